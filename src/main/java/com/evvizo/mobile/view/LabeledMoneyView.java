/*
 * Inflates a label and a money amount into this row and keeps the name and amount in fields,
 * pushing them to the child views in setData. The other methods show or hide the plus container,
 * or restyle the amount through the inner money view.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.model.Money;

/**
 * Shows a money amount next to a label, with an optional plus sign.
 */
public final class LabeledMoneyView extends LinearLayout {
    private String name = "";
    private Money  amount = null;

    private MoneyView moneyView;
    private TextView labelView;
    private LinearLayout plusContainer;

    public LabeledMoneyView(final Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.labeled_money, this);
        moneyView = (MoneyView) findViewById(R.id.earning);
        labelView = (TextView) findViewById(R.id.label);
        plusContainer = (LinearLayout) findViewById(R.id.plus_container);

        // Both fields still hold their defaults at this point, so this step skips the money and
        // sets an empty label.
        if (amount != null) {
            moneyView.setMoney(amount);
        }
        labelView.setText(name);
    }

    public final void setData(final String aName, final Money aAmount) {
        name = aName;
        amount = aAmount;
        if (labelView != null && moneyView != null) {
            labelView.setText(name);
            moneyView.setMoney(amount);
        }
    }

    public final void setShowPlus(final boolean aValue) {
        // GONE, unlike INVISIBLE, also frees the container's layout space.
        plusContainer.setVisibility((aValue) ? View.VISIBLE : View.GONE);
    }

    public final void setEvvizoStyle() {
        moneyView.setEvvizoStyle();
    }
}
