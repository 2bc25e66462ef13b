package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evvizo.mobile.FontLoaderSingleton;

/**
 * A TextView in the app's font. The weight comes from the customStyle attribute ("Bold", "Light"
 * or "Regular"); without it a bold textStyle gives Bold and anything else Regular. Code can still
 * change it with setTypeface.
 */
public class CustomTextView extends TextView {

    public CustomTextView(final Context context) {
        this(context, null);
    }

    public CustomTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(appTypeface(context, attrs, getTypeface()));
    }

    public CustomTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(appTypeface(context, attrs, getTypeface()));
    }

    /**
     * The app's typeface for a view inflated with attrs (null when built in code), whose typeface
     * after inflation is current.
     */
    static Typeface appTypeface(final Context context, final AttributeSet attrs, final Typeface current) {
        String style = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            // Index 1 is customStyle, as in AutoResizeTextView.
            style = a.getString(1);
            a.recycle();
        }
        FontLoaderSingleton fonts = FontLoaderSingleton.getInstance();
        if ("Bold".equalsIgnoreCase(style) || (style == null && current != null && current.isBold())) {
            return fonts.get_HelveticaNeue_Bold();
        }
        if ("Light".equalsIgnoreCase(style)) {
            return fonts.get_HelveticaNeue_Light();
        }
        return fonts.get_HelveticaNeue_Regular();
    }
}
