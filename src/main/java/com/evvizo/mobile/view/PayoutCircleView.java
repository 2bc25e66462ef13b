/*
 * Shows an image with a resizable amount and a caption, all inflated from the payout_circle
 * layout; setData fills all three after logging the values.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.Money;

public class PayoutCircleView extends RelativeLayout {
    private final static String     LOGTAG = PayoutCircleView.class.getSimpleName();

    private ImageView               image;
    /**
     * Each time setData changes its text, the text shrinks between the limits set in the
     * constructor, because a text change flags a resize on the next layout.
     */
    private AutoResizeTextView      amount;
    private TextView                earnIt;

    public PayoutCircleView(final Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.payout_circle, this);
        image = (ImageView) findViewById(R.id.image);
        amount = (AutoResizeTextView) findViewById(R.id.amount);
        earnIt = (TextView) findViewById(R.id.earn_it);
        // Upper limit 50 px, lower 8 sp.
        amount.setMaxTextSize();
        amount.setMinTextSize();
    }

    public final void setData(final Bitmap aImage, final Money aAmount, final String aWording) {
        // aAmount must not be null: it is read here for the log before any view is updated, so a
        // null throws and leaves the views unchanged.
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "setting data to " + aAmount.getDisplayableAmount() + ", " + aWording);
        image.setImageBitmap(aImage);
        amount.setText(aAmount.getDisplayableAmount());
        earnIt.setText(aWording);
    }
}
