/*
 * A management row that shows a wallet item's name and date and lets the user toggle the item's
 * visibility on the server with a switch. setData detaches the listener before setting the checked
 * state, then attaches a new listener only when the item offers a visibility-toggle capability. A
 * toggle updates the model first and disables the switch during the web call. On failure it
 * reverts the model and, if the row still shows that item, the switch as well.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class WalletManageListItem extends RelativeLayout {
    private CustomTextView itemName;
    private CustomTextView itemDate;
    private Switch visibilitySwitch;

    private WalletItem walletItem;

    public WalletManageListItem(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thisView = inflater.inflate(R.layout.wallet_manage_list_item, this);

        itemName = (CustomTextView)thisView.findViewById(R.id.wmli_item_name);
        itemDate = (CustomTextView)thisView.findViewById(R.id.wmli_purchase_date);
        visibilitySwitch = (Switch)thisView.findViewById(R.id.wmli_visibility_switch);
    }

    public final void setData(final WalletItem walletItem, WalletItemAssetCatalog itemAssets, Date date) {
        this.walletItem = walletItem;

        // Detaching first stops setChecked from firing the listener left by earlier data, which
        // would otherwise send a request.
        visibilitySwitch.setOnCheckedChangeListener(null);
        visibilitySwitch.setChecked(walletItem.isVisible());

        if (walletItem.getToggleVisibilityCapability() != null) {
            visibilitySwitch.setVisibility(View.VISIBLE);
            visibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The model changes before the request is sent. Disabling the switch until
                    // onFinish blocks a second toggle while one is in flight.
                    walletItem.setVisible(isChecked);
                    visibilitySwitch.setEnabled(false);
                    // Kept so the failure path can reattach this same listener after its silent
                    // revert.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    WebAPICommunicator.getInstance().toggleWalletItemVisibility(
                            walletItem.getToggleVisibilityCapability().getEndpoint(), isChecked,
                            new WebCallback() {
                                @Override
                                public void onSuccess(Object result) {}

                                @Override public void onFailure(FutureWebResult.ErrorReason reason,
                                                                String errorBody) {
                                    // The model is always reverted, but the switch only if this
                                    // row still shows the same item. The listener is detached
                                    // around setChecked so the revert sends no new request.
                                    walletItem.setVisible(!isChecked);
                                    if (WalletManageListItem.this.walletItem == walletItem) {
                                        visibilitySwitch.setOnCheckedChangeListener(null);
                                        visibilitySwitch.setChecked(!isChecked);
                                        visibilitySwitch.setOnCheckedChangeListener(listener);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    visibilitySwitch.setEnabled(true);
                                }
                            });
                }
            });
        }
        else {
            // INVISIBLE, unlike GONE, keeps the switch's space in the layout.
            visibilitySwitch.setVisibility(View.INVISIBLE);
        }

        if (walletItem.getDisplayName() != null) {
            itemName.setText(walletItem.getDisplayName());
        }
        else {
            itemName.setText(itemAssets.getCopyAsset("walletItemText"));
        }

        // Uses the default locale, unlike WalletListItem. A null date leaves only the prefix
        // followed by a space.
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        itemDate.setText(itemAssets.getCopyAsset("datePrefix")
                + " " + ((date != null) ? format.format(date) : ""));
    }
}
