/*
 * Every constructor removes the overscroll header and footer drawables, which the list would
 * otherwise show when pulled past either end.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TransparentListView extends ListView {
    private void makeTransparent() {
        setOverscrollFooter(null);
        setOverscrollHeader(null);
    }

    public TransparentListView(final Context context) {
        super(context);
        makeTransparent();
    }

    public TransparentListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        makeTransparent();
    }

    public TransparentListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        makeTransparent();
    }
}
