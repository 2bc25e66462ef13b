/*
 * A header view that shows a section name and a wallet logo loaded asynchronously. The logo is
 * cleared while the bitmap is still loading and whenever no future is given.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.mobile.R;

public final class WalletManageSection extends LinearLayout {

    private ImageView logo;
    private CustomTextView name;
    private Wallet wallet;

    public WalletManageSection(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thisView = inflater.inflate(R.layout.wallet_manage_section, this);

        logo = (ImageView)thisView.findViewById(R.id.wms_logo);
        name = (CustomTextView)thisView.findViewById(R.id.wms_name);
    }

    public final void setWallet(Wallet wallet, String sectionName, FutureWebResult<Bitmap> futureLogo) {
        this.wallet = wallet;
        name.setText(sectionName);
        if (futureLogo != null) {
            // new Handler() binds to the calling thread's Looper, so setWallet must run on a
            // thread that has one, such as the UI thread.
            futureLogo.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback<Bitmap>() {
                @Override
                public void doWhenReady(Bitmap webResult) {
                    logo.setImageBitmap(webResult);
                }

                @Override
                public void doIfWaiting() {
                    logo.setImageBitmap(null);
                }
            });
        }
        else {
            // A null future clears any earlier logo immediately instead of waiting.
            logo.setImageBitmap(null);
        }
    }
}
