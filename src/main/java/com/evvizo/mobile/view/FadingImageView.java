/*
 * Cross-fades a fixed drawable into a full-size layer. Each setImage call stacks a new ImageView
 * over the current one. Over one second it animates the new layer's alpha from 0 to 1 and the old
 * layer's from 1 to 0, then removes the old layer when the animation ends. The currentImage field
 * points at the newest layer, so the next call fades out whatever the previous call added.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FadingImageView extends RelativeLayout {
    /**
     * Kept only to create the ImageView for each new layer.
     */
    private Context             context;
    private ImageView           currentImage = null;

    public FadingImageView(final Context aContext) {
        super(aContext);
        context = aContext;
    }

    public FadingImageView(final Context aContext, final AttributeSet attrs) {
        super(aContext, attrs);
        context = aContext;
    }

    public FadingImageView(final Context aContext, final AttributeSet attrs, final int defStyle) {
        super(aContext, attrs, defStyle);
        context = aContext;
    }

    public final void setImage()
    {
        // Captures the outgoing layer before the field is replaced, so the listeners below fade
        // and remove that layer even if another call changes the field in the meantime.
        final ImageView currentImage = this.currentImage;
        final ImageView nextImage = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        nextImage.setLayoutParams(layoutParams);

        nextImage.setImageResource(R.drawable.detail_of_factory_tools);
        nextImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.currentImage = nextImage;

        addView(nextImage);
        nextImage.setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator animation) {
                // Runs from 0 to 1, and the two alphas always sum to 1; at 0.5 both layers are
                // half transparent.
                float progress = (Float) animation.getAnimatedValue();
                if (currentImage != null) {
                    currentImage.setAlpha(1-progress);
                }
                nextImage.setAlpha(progress);

            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(final Animator aAnimation) {

            }

            @Override
            public final void onAnimationEnd(final Animator aAnimation) {
                // Null on the first call, when there is no layer beneath to remove.
                if (currentImage != null) {
                    removeView(currentImage);
                }
            }

            @Override
            public final void onAnimationCancel(final Animator aAnimation) {

            }

            @Override
            public final void onAnimationRepeat(final Animator aAnimation) {

            }
        });
        anim.start();
    }
}
