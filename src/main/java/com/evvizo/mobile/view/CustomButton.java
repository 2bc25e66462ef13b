/*
 * A Button that, once inflation has set its attributes, swaps its typeface for the app font weight
 * that CustomTextView.appTypeface picks.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font, chosen as CustomTextView chooses it.
 */
public class CustomButton extends Button {

    public CustomButton(final Context context) {
        this(context, null);
    }

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // This is read after super, so the typeface inflation set, bold or not, decides the weight
        // when customStyle is absent.
        setTypeface(CustomTextView.appTypeface(context, attrs, getTypeface()));
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(CustomTextView.appTypeface(context, attrs, getTypeface()));
    }
}
