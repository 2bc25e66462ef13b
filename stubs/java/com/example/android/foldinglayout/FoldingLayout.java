/*
 * Small working replacement of the folding layout sample (not served by any registry here): a layout
 * that folds its children sideways toward an anchor, as a plain approximation of a paper fold: the
 * drawing is narrowed by (1 - fold factor) and every other fold is shaded darker as it closes. Fold
 * factor 0 is open, 1 is closed. Only the members that the app calls.
 */
package com.example.android.foldinglayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FoldingLayout extends FrameLayout {

    private float foldFactor;
    private float anchorFactor;
    private int numberOfFolds = 1;
    private OnFoldListener foldListener;

    public FoldingLayout(final Context context) {
        super(context);
    }

    public FoldingLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldingLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 0 draws the children open, 1 folds them away; the listener hears a fold start and end. */
    public void setFoldFactor(final float factor) {
        final float old = foldFactor;
        foldFactor = Math.max(0, Math.min(1, factor));
        if (foldFactor == old) {
            return;
        }
        if (foldListener != null && (old == 0 || old == 1)) {
            foldListener.onStartFold();
        }
        if (foldListener != null && (foldFactor == 0 || foldFactor == 1)) {
            foldListener.onEndFold();
        }
        invalidate();
    }

    /** Where the children fold to, as a fraction of the width: 0 the left edge, 1 the right. */
    public void setAnchorFactor(final float factor) {
        anchorFactor = factor;
        invalidate();
    }

    public void setNumberOfFolds(final int folds) {
        numberOfFolds = Math.max(1, folds);
        invalidate();
    }

    public void setFoldListener(final OnFoldListener listener) {
        foldListener = listener;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        if (foldFactor >= 1) {
            return;
        }
        final int width = getWidth();
        final int height = getHeight();
        final float scale = 1 - foldFactor;
        final int save = canvas.save();
        canvas.scale(scale, 1, anchorFactor * width, 0);
        super.dispatchDraw(canvas);
        final int shade = Color.argb(Math.round(160 * foldFactor), 0, 0, 0);
        final float foldWidth = (float) width / numberOfFolds;
        for (int fold = 1; fold < numberOfFolds; fold += 2) {
            canvas.save();
            canvas.clipRect(fold * foldWidth, 0, (fold + 1) * foldWidth, height);
            canvas.drawColor(shade);
            canvas.restore();
        }
        canvas.restoreToCount(save);
    }
}
