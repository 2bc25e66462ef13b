/*
 * Each constructor installs a touch listener that lowers the background alpha while a finger is
 * down and restores it on release or cancel.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Dims the button's background while it is being pressed.
 */
public class StatefulButton extends Button {
    public StatefulButton(final Context context) {
        super(context);
        setup();
    }

    public StatefulButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public StatefulButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 150 out of 255 leaves the background at about 59 percent opacity.
                    getBackground().setAlpha(150);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_UP and ACTION_CANCEL restore full opacity; other actions fall through to default.
                    getBackground().setAlpha(255);
                    break;
                default:
                    break;
                }
                // Returning false leaves the event unconsumed, so the button's own press and click
                // handling still run.
                return false;
            }
        });
        // Starts fully opaque, matching the released state.
        getBackground().setAlpha(255);
        clearAnimation();
    }
}
