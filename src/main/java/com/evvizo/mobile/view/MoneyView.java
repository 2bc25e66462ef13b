/*
 * Inflates a layout that holds a text view for an amount and a progress bar. setMoney writes the
 * amount text and hides the progress bar. The two style methods switch the amount's text
 * appearance and background between a green box and a plain box.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.mobile.FontLoaderSingleton;

public class MoneyView extends RelativeLayout {
    CustomTextView   money;
    ProgressBar progress;

    public MoneyView(final Context context) {
        super(context);
        setup();
    }

    public MoneyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MoneyView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.money, this);
        money = (CustomTextView) findViewById(R.id.money);
        progress = (ProgressBar) findViewById(R.id.progress);
    }

    public final void setMoney(final SimpleMoney m) {
        String amount;
        // A null amount shows a dash instead of an empty field.
        if (m == null) {
            amount = "-";
        } else {
            amount = m.getRawDisplayableAmount();
        }
        money.setText(amount);
        // Hidden on every call, including the null case, so the bar disappears once any value is
        // set.
        progress.setVisibility(View.GONE);
    }
    
    public final void setEvvizoStyle(){
        money.setTextAppearance(getContext(), R.style.money_view_text_style_evvizo);
        // Set after setTextAppearance so the bold typeface is applied last and the style cannot
        // replace it.
        money.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        money.setBackgroundResource(R.drawable.box_green);
    }

    public final void setNormalStyle(){
        money.setTextAppearance(getContext(), R.style.money_view_text_style_normal);
        money.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        money.setBackgroundResource(R.drawable.box);
    }

}
