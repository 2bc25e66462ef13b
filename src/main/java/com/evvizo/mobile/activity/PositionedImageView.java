package com.evvizo.mobile.activity;

import android.graphics.Point;
import android.widget.ImageView;

/**
 * Wraps an ImageView so that an ObjectAnimator can move it by its "position" property, a Point
 * whose x and y become the view's x and y.
 */
public final class PositionedImageView {
    private final ImageView mImageView;

    public PositionedImageView(final ImageView aImageView) {
        mImageView = aImageView;
    }

    public final ImageView getImageView() {
        return mImageView;
    }

    /**
     * Setter of the animated "position" property.
     */
    public final void setPosition(final Point aPosition) {
        mImageView.setX(aPosition.x);
        mImageView.setY(aPosition.y);
    }

    public final void setX(final float aX) {
        mImageView.setX(aX);
    }

    public final void setY(final float aY) {
        mImageView.setY(aY);
    }

    /**
     * Shows the image.
     */
    public final void setVisibility() {
        mImageView.setVisibility(ImageView.VISIBLE);
    }

    public final void invalidate() {
        mImageView.invalidate();
    }
}
