package com.evvizo.mobile.animation;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose callbacks do nothing, so a listener overrides only the
 * ones it needs.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
