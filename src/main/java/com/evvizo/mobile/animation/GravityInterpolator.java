package com.evvizo.mobile.animation;

import android.animation.TimeInterpolator;

/**
 * <p>
 * This is an interpolator for use in controlling the accelereation/deceleration of 
 * a <code>PropertyAnimator</code> using the cosine function.
 * </p>
 * 
 * This provides a gravity effect at the edges.
 */
public final class GravityInterpolator implements TimeInterpolator {

  @Override public final float getInterpolation(float aInputTime) {
    return (float) Math.cos((aInputTime + 2) * (Math.PI / 2.0f)) + 1.0f;
  }

}
