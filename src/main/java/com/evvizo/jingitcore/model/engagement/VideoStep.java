package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoStep extends EvvizoStep implements Serializable {
    /**
     * Class used for serialization
     */
    private class VideoObj implements Serializable {
        @SerializedName("hostUrl")
        private String hostUrl;
        /**
         * The JSON key "videoUrls" fills videoFileInfos.
         */
        @SerializedName("videoUrls")
        private ArrayList<VideoMetadata> videoFileInfos;
    }

    /** The referenced video object */
    @SerializedName("video")
    private VideoObj video;

    /**
     * Private, so instances come from Gson and not from new elsewhere.
     */
    private VideoStep() {
    }

    /**
     * Returns the host portion of the url to the video on the server.
     */
    public final String getHostUrl() {
        return (video != null) ? video.hostUrl : null;
    }

    /**
     * Returns a reference to the set of video files available for this video (typically one per resolution).
     */
    public final ArrayList<VideoMetadata> getVideoFileInfos() {
        // Returns null without a "video" object; otherwise the step's own list, so changes to it
        // show in the step.
        return (video != null) ? video.videoFileInfos : null;
    }

}
