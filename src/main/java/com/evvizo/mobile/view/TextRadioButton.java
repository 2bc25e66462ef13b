/*
 * Builds a row from a radio indicator and a text label, where the whole row takes the click and
 * the indicator only mirrors its state. Clicking checks this row; when the parent is a
 * TextRadioGroup, that group unchecks the other rows and notifies its listener. The answer id
 * passed in is the value the group reports for the checked row.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvizo.mobile.display.DisplayUtils;

public final class TextRadioButton extends LinearLayout {
    private RadioButton radioButton;
    private TextView    textView;
    private int         answerId;
    private int compoundDrawablePadding = 10;

    public TextRadioButton(final Context context, final String text, final int aAnswerId) {
        super(context);
        answerId = aAnswerId;
        radioButton = new RadioButton(context);
        radioButton.setButtonDrawable(R.drawable.radio_button);
        // The indicator takes its pressed and other states from the row, while setClickable(false)
        // keeps it from handling taps itself.
        radioButton.setDuplicateParentStateEnabled(true);
        radioButton.setClickable(false);
        int widthOfButtonIncludingPadding = DisplayUtils.convertDpToPixel(16);
        radioButton.setPadding(0, 0, widthOfButtonIncludingPadding, 0);

        textView = new TextView(context);
        textView.setText(text);
        textView.setTextAppearance(getContext(), R.style.body_regular_medium);
        // Fills the width and wraps the height (-1 and -2).
        textView.setLayoutParams(new LayoutParams(-1, -2));
        // Set after the text appearance, so 20 sp replaces the style's size.
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        setClickable(true);
        addView(radioButton);
        addView(textView);
        setGravity(Gravity.CENTER_VERTICAL);

        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                setChecked(true);
            }
        });
    }

    public final int getAnswerId() {
        return answerId;
    }

    public final void setChecked(final boolean checked) {
        // This button is checked before the group unchecks the others and fires its listener, so
        // a getCheckedRadioButtonId call from that listener returns this button's answer id.
        radioButton.setChecked(checked);
        if (checked && getParent() instanceof TextRadioGroup) {
            ((TextRadioGroup) getParent()).uncheckAll(this);
        }
    }

    public final boolean isChecked() {
        return radioButton.isChecked();
    }
}
