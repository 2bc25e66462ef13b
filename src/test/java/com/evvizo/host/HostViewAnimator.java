package com.evvizo.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's ViewAnimator and ViewFlipper run Android's own code (Robolectric's shadow only swaps
 * the visible child): a flip plays its in and out animations, and their listeners are told when
 * they end, as on a device.
 */
@Implements(ViewAnimator.class)
public class HostViewAnimator extends ShadowViewGroup {
}
