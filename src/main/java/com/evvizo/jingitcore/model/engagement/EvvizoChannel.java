/*
 * Gson model of a channel used as a visual tile, labelled by its name and carrying hero and tile
 * images, a retailer id list and typed content references. Its string getters turn a missing value
 * into an empty string and store it, so later reads return that empty string instead of null.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Evvizo Channel object.
 *
 * Depends on the ChannelContent class, which is also a model.
 */
public class EvvizoChannel implements VisualTileData, Serializable {

    @SerializedName("name")
	private String mName;

    @SerializedName("heroImageUri")
    private String mHeroImageUri;

    @SerializedName("tileImageUri")
    private String mTileImageUri;

    /**
     * Starts false, and no method in this class changes it.
     */
    private boolean dirty = false;

    /**
     * Has no SerializedName and is given through setURI; getURI reports a null here as an empty
     * string.
     */
    private String mURI;

    @SerializedName("retailerIds")
    private List<Integer> mRetailerIds = new ArrayList<>();

    @SerializedName("content")
    private List<ChannelContent> mContent = new ArrayList<>();

    @Override
    public final String getTileLabel(){
        return mName;
    }

    @Override
    public final boolean isDirty(){
        return dirty;
    }

    public final void setURI(String uri){
        this.mURI = uri;
    }

    public final String getURI() {
        if (mURI == null){
            mURI = "";
        }
        return mURI; }

    public final String getName() {
        if(mName == null){
            mName = "";
        }
        return mName;
    }

    @Override
    public final String getTileImageURI(){
        if(mTileImageUri == null){
            mTileImageUri = "";
        }
        return mTileImageUri;
    }

    public final String getHeroImageURI(){
        if(mHeroImageUri == null){
            mHeroImageUri = "";
        }
        return mHeroImageUri;
    }

    public final List<ChannelContent> getContent() {
        return mContent;
    }

    /**
     * True when the content list is empty, including the initial list kept when the JSON has no
     * content key.
     */
    public final boolean isEmpty(){
        return (mContent.isEmpty());
    }

    public static class ChannelContent implements Serializable {

        @SerializedName("type")
        private String type;

        @SerializedName("uri")
        private String uri;

        public  final String getType(){
            return type;
        }

        public final String getUri(){
            return uri;
        }
    }
}
