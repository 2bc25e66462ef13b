/*
 * Holds TextRadioButton rows among any other children and keeps at most one of them checked by
 * unchecking the rest whenever one is checked. A single listener is told after each such change
 * and reads the result through getCheckedRadioButtonId.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextRadioGroup extends LinearLayout {
    private OnCheckedChangeListener onCheckedChangeListener;

    public TextRadioGroup(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * setChecked(false) on children never calls back here, because only checking calls uncheckAll.
     * The listener fires once per call, after the others are unchecked.
     */
    public final void uncheckAll(final TextRadioButton checkedButton) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextRadioButton && getChildAt(i) != checkedButton) {
                ((TextRadioButton) getChildAt(i)).setChecked(false);
            }
        }
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged();
        }
    }

    public final int getCheckedRadioButtonId() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextRadioButton) {
                TextRadioButton radio = (TextRadioButton) getChildAt(i);
                // The first checked row wins; with no checked row the method returns -1, so an
                // answer id of -1 cannot be told apart from no selection.
                if (radio.isChecked()) {
                    return radio.getAnswerId();
                }
            }
        }
        return -1;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged();
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public final void setOnCheckedChangeListener(final OnCheckedChangeListener aOnCheckedChangeListener) {
        onCheckedChangeListener = aOnCheckedChangeListener;
    }
}
