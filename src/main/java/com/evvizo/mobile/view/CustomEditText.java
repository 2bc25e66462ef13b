/*
 * An EditText that, after inflation, swaps its typeface for the app font weight
 * CustomTextView.appTypeface picks, so typed text and hints use that font.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the app's font, chosen as CustomTextView chooses it.
 */
public class CustomEditText extends EditText {

    public CustomEditText(final Context context) {
        // When the view is built in code, the attributes are null, so the weight follows only
        // whether the default typeface is bold.
        this(context, null);
    }

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(CustomTextView.appTypeface(context, attrs, getTypeface()));
    }

    public CustomEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(CustomTextView.appTypeface(context, attrs, getTypeface()));
    }
}
