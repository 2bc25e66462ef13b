package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvizo.mobile.display.DisplayUtils;

/**
 * Shrinks the text in 2 px steps, from the larger of the base and maximum size down to the
 * minimum, until the laid-out height fits. At the minimum, text that is still too tall or too wide
 * is cut and ends in "...".
 */
public class AutoResizeTextView extends TextView {
    private float mTextSize;
    private float minTextSize = DisplayUtils.convertSpToPx(16);
    private float mMinTextSize = minTextSize;
    private float mMaxTextSize = 0;

    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;

    private boolean mAddEllipsis = true;

    /**
     * When text changes, set the force resize flag to true and reset the text
     * size.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        mNeedsResize = true;
        // Since this view may be reused, it is good to reset the text size
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    /**
     * If the text view size changed, set the force resize flag to true
     */
    @Override
    protected void onSizeChanged(final int controlWidth, final int controlHeight, final int oldControlWidth, final int oldControlHeight) {
        if (controlWidth != oldControlWidth || controlHeight != oldControlHeight) {
            mNeedsResize = true;
        }
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        // getTextSize returns pixels whatever unit was passed, so mTextSize is always the pixel
        // base for resizeText.
        mTextSize = getTextSize();
    }

    /**
     * Override the set text size to update our internal reference values
     */
    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
    }

    /**
     * Set the upper text size limit and invalidate the view
     */
    public final void setMaxTextSize() {
        // Raw pixels as compared in resizeText, not converted from sp as the minimum is.
        mMaxTextSize = 50;
        requestLayout();
        invalidate();
    }

    /**
     * Set the lower text size limit and invalidate the view
     */
    public final void setMinTextSize() {
        mMinTextSize = DisplayUtils.convertSpToPx(8);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fit only the content area: compound padding covers both padding and compound drawables.
        if (changed || mNeedsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
    }

    /**
     * Resize the text size with specified width and height
     *
     */
    private void resizeText(final int width, final int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text
        // or if mTextSize has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }
        // Get the text view's paint object
        TextPaint textPaint = getPaint();
        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // If there is a max text size set, use the greater of that and the
        // default text size
        float targetTextSize = mTextSize;
        if (mMaxTextSize > 0) {
            // For example, base 30 and max 50 start the search at 50.
            targetTextSize = Math.max(mTextSize, mMaxTextSize);
        }
        // Get the required text height
        int textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        // Clamping makes the last step land exactly on mMinTextSize, which the == test below
        // relies on. For example, 50 with min 21 goes 50, 48, …, 22, 21.
        while (textHeight > height && targetTextSize > mMinTextSize) {
            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
            textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        }
        // getTextHeight left the chosen size on the paint, so this is the text's single-line width
        // at that size.
        int textWidth = (int)textPaint.measureText(getText().toString());

        if (mAddEllipsis && targetTextSize == mMinTextSize && (textHeight > height || textWidth > width)) {
            StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            if (layout.getLineCount() > 0) {
                // The line at offset height is the first one not fully shown, so the one before it
                // is the last visible line. When even the first line does not fit, the text is
                // cleared.
                int lastLine = layout.getLineForVertical(height) - 1;
                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText("...");
                    // Drops one character at a time from the end of that line until the line plus
                    // "..." fits.
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }

        // Must follow the setText calls above, because onTextChanged restores the base size on the
        // paint.
        textPaint.setTextSize(targetTextSize);
        // Reapply the line spacing and invalidate the layout as a side effect
        setLineSpacing(mSpacingAdd, mSpacingMult);
        invalidate();
        // Reset force resize flag
        mNeedsResize = false;
    }

    /**
     * Field initializers run after the TextView constructor, so this resets any flag set by
     * onTextChanged during construction.
     */
    private boolean mNeedsResize = false;

    // Set the text size of the text paint object and use a static layout to
    // render text off screen before measuring
    private int getTextHeight(final CharSequence source, final TextPaint paint, final int width, final float textSize) {
        // Update the text paint object
        paint.setTextSize(textSize);
        // Draw using a static layout
        StaticLayout layout = new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        // The paint keeps textSize afterwards; resizeText depends on that.
        return layout.getHeight();
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    public AutoResizeTextView(final Context context) {
        this(context, null);
        minTextSize = DisplayUtils.convertSpToPx(16);
        mMinTextSize = minTextSize;
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        minTextSize = DisplayUtils.convertSpToPx(16);
        mMinTextSize = minTextSize;
        setCustomFont(context, attrs);
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Base size in pixels, from XML or the theme.
        mTextSize = getTextSize();
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

        // Index 0 is the font name and index 1 the style. They are joined into the asset name,
        // e.g. "Font" + "Bold" gives "FontBold.ttf". A missing attribute becomes "null" in the
        // concatenation.
        String customFont = a.getString(0);
        String customStyle = a.getString(1);
        setCustomFont(context, customFont, customStyle);
        a.recycle();
    }

    private boolean setCustomFont(Context context, String asset, String style) {
        String customFont = asset + style + ".ttf";
        Typeface tf = null;
        // Set even when the font cannot be loaded.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        try {
            tf = Typeface.createFromAsset(context.getAssets(), customFont);
        } catch (Exception e) {
            // A missing asset makes createFromAsset throw, and the current typeface is kept.
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
