package com.evvizo.mobile.gesture_detectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotation from the MotionEvents handed to onTouchEvent. A gesture starts when
 * a second finger goes down and ends when fewer than two stay. The listener is told once, when the
 * gesture ends, and getRotationDegreesDelta then gives the whole turn of the line between the
 * first two fingers, in degrees (clockwise on screen is positive; it can pass 360). A cancelled
 * gesture is not reported.
 */
public final class RotateGestureDetector {

    /**
     * Told of each rotation gesture once, when it ends.
     */
    public interface OnRotateGestureListener {
        /**
         * @return whether the event was handled
         */
        boolean onRotate(RotateGestureDetector detector);
    }

    /**
     * A listener that handles nothing; override onRotate.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(final RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress = false;
    /** Set when the fingers changed, so the next move only takes the new angle as its base. */
    private boolean mRebase = false;
    private float mPreviousAngle;
    private float mRotationDegrees;

    public RotateGestureDetector(final Context context, final OnRotateGestureListener listener) {
        mListener = listener;
    }

    /**
     * @return whether the listener handled the event
     */
    public final boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (!mInProgress && event.getPointerCount() == 2) {
                mInProgress = true;
                mRotationDegrees = 0;
                mPreviousAngle = angle(event);
            } else if (mInProgress) {
                mRebase = true;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger going up is still counted in this event.
            if (event.getPointerCount() <= 2) {
                if (mInProgress) {
                    mInProgress = false;
                    return mListener.onRotate(this);
                }
            } else {
                mRebase = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mInProgress && event.getPointerCount() >= 2) {
                float angle = angle(event);
                if (mRebase) {
                    mRebase = false;
                } else {
                    float delta = angle - mPreviousAngle;
                    // atan2 jumps by 360 where the line crosses the negative x axis.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    mRotationDegrees += delta;
                }
                mPreviousAngle = angle;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mInProgress = false;
            mRebase = false;
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Degrees turned since the current (or last) gesture started.
     */
    public final float getRotationDegreesDelta() {
        return mRotationDegrees;
    }

    private static float angle(final MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
