package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One encoding of an engagement's video, as listed under "videoUrls" of a video step. The path is
 * relative to the step's host URL; the width tells the Video screen which file suits the display.
 */
public class VideoMetadata implements Serializable {

    @SerializedName("url")
    private String url;

    @SerializedName("width")
    private int width;

    public final String getUrl() {
        return url;
    }

    public final int getWidth() {
        return width;
    }
}
