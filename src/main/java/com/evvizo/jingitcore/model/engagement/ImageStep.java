/*
 * Gson model of an image slide step with a background image, button text and a timeout, each read
 * through a null-safe getter.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class represents an image slide step.
 *
 * Depends on the Slide class, which is also this model.
 */
public class ImageStep extends EvvizoStep {

    @SerializedName("slide")
    private Slide slide;

    private class Slide implements Serializable {

        @SerializedName("backgroundImageUrl")
        private String backgroundImageUrl;

        @SerializedName("timeoutInMilliseconds")
        private long timeoutInMilliseconds;

        @SerializedName("buttonText")
        private String buttonText;
    }

    public final String getImageURL(){
        return slide != null ?  slide.backgroundImageUrl : null;
    }

    public final String getButtonText() { return slide != null ? slide.buttonText : null; }

    /**
     * Returns a boxed Long, so a missing slide gives null, while a slide without a timeout gives
     * 0.
     */
    public final Long getDelay() {
        return slide != null ? slide.timeoutInMilliseconds : null; }
}
