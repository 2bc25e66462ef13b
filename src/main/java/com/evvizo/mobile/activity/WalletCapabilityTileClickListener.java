/*
 * Handles a tap on a capability tile from WalletDetails: when the tile has a capability and sits
 * in an EvvizoMainActivity, it opens the multi-source transfer screen for capabilities with more
 * than one source, or the buy-card screen otherwise, each built with the owner's wallet.
 */
package com.evvizo.mobile.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;

final class WalletCapabilityTileClickListener implements View.OnClickListener {
    final WalletDetails owner;
    final WalletDetails.WalletCapabilityTile tile;

    WalletCapabilityTileClickListener(WalletDetails aOwner, WalletDetails.WalletCapabilityTile aTile) {
        owner = aOwner;
        tile = aTile;
    }

    @Override
    public final void onClick(final View v) {
        Log.i(WalletDetails.LOGTAG, "clicked on " + tile.capability);
        Context context = tile.getContext();
        // Tiles with no capability yet, or hosted outside EvvizoMainActivity, ignore the tap after
        // logging it.
        if ((tile.capability == null) || !(context instanceof EvvizoMainActivity)) {
            return;
        }

        if (tile.capability.getSources().size() > 1) {
            WalletMultiTransferInfo fragment = WalletMultiTransferInfo.getNewFragment(owner.wallet, tile.capability);
            ((EvvizoMainActivity) context).loadWalletScreen(fragment);
        } else {
            WalletBuyCardFragment fragment = WalletBuyCardFragment.getNewFragment(tile.capability, owner.wallet);
            ((EvvizoMainActivity) context).loadWalletScreen(fragment);
        }
    }
}
