/*
 * A list row that can show a whole wallet, a single wallet item, or a total-balance summary. setup
 * inflates wallet_list_item into the view and caches its child views. Each entry point, setData
 * for a wallet, setData for an item and setTotalBalance, rewrites the name, balance, date labels
 * and background for its mode. The two setData overloads also reset the balance visibility and the
 * text container's right-alignment rule. The wallet stored by the wallet overload drives the
 * default click, which opens WalletDetails through EvvizoMainActivity unless setClickable(false)
 * or setCustomClickListener replaces that behavior.
 */
package com.evvizo.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.WalletAssetCatalog;
import com.evvizo.jingitcore.assets.WalletItemAssetCatalog;
import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.activity.WalletDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WalletListItem extends RelativeLayout {
    private static final String LOGTAG = WalletListItem.class.getSimpleName();

    private RelativeLayout clickTarget;
    private TextView itemName;
    private MoneyView balance;
    private TextView purchaseDatePrefix;
    private TextView purchaseDate;
    private TextView accountCreateDate;
    private ImageView logo;

    private WalletItem item;
    private Wallet walletData;
    /**
     * Read by the default click listener and changed only through setClickable; it starts true, so
     * new rows navigate on click.
     */
    private boolean isClickable = true;

    private RelativeLayout walletItemTextContainer;

    public WalletListItem(Context context) {
        super(context);
        setup();
    }

    public WalletListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public WalletListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Called by every constructor. The inflated layout must contain each ID looked up here,
     * because the cached fields are later used without null checks.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wallet_list_item, this);

        clickTarget = (RelativeLayout) findViewById(R.id.click_target);
        logo = (ImageView) findViewById(R.id.wli_logo);
        itemName = (TextView) findViewById(R.id.wli_item_name);
        balance = (MoneyView) findViewById(R.id.wli_balance);
        purchaseDatePrefix = (TextView) findViewById(R.id.wli_purchase_date_prefix);
        purchaseDate = (TextView) findViewById(R.id.wli_purchase_date);
        accountCreateDate = (TextView) findViewById(R.id.wli_account_create_date);
        walletItemTextContainer = (RelativeLayout) findViewById(R.id.wallet_item_text_container);

        clickTarget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // walletData stays null until the wallet overload of setData runs, so a row that
                // has only ever shown an item or a total ignores the default click.
                if (isClickable && walletData != null) {
                    WalletDetails walletFragment = WalletDetails.getNewFragment(walletData.getId());
                    Context parentContext = getContext();
                    // Navigation happens only when the view's context is EvvizoMainActivity
                    // itself. In any other context, such as a wrapped context, the click is
                    // ignored.
                    if (parentContext instanceof EvvizoMainActivity) {
                        ((EvvizoMainActivity) parentContext).loadWalletScreen(walletFragment);
                    }
                }
            }
        });
    }

    public final void setLogo(Bitmap bitmap) {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Calling setLogo with :" + bitmap);
        logo.setImageBitmap(bitmap);
    }

    public final void setData(Wallet walletdata, WalletAssetCatalog walletAssetCatalog) {
        this.walletData = walletdata;

        // The wallet row always shows the balance. addRule with 0 clears the right-alignment rule
        // that the item overload adds when no balance is available.
        itemName.setText(walletAssetCatalog.getCopyAsset("walletName"));
        balance.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams)walletItemTextContainer.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        // There are three states: a visible balance is shown, a locked wallet passes null to
        // MoneyView.setMoney, and otherwise the balance is treated as still loading.
        if (walletdata.hasBalance()) {
            setData(walletdata.getVisibleBalance());
        } else if (walletdata.isLocked()) {
            setData((SimpleMoney) null);
        } else {
            // Balance still loading: clear the amount and show the spinner
            balance.money.setText("");
            balance.progress.setVisibility(View.VISIBLE);
        }

        if (walletdata.isPrimaryWallet()) {
            balance.setEvvizoStyle();
            clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_blue));
        } else {
            balance.setNormalStyle();
            clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_gray));
        }
    }

    public final void setData(WalletItem item, WalletItemAssetCatalog itemAssets,
                              String datePrefix, FutureWebResult<Bitmap> futureLogo) {
        // Picks the style and date display from the item's wallet. An item of the primary wallet
        // calls through with (true, false), giving the blue style and no date; any other item gets
        // (false, true), the gray style with a date.
        setData(item, itemAssets, datePrefix, futureLogo,
                item.isItemOfPrimaryWallet(), !item.isItemOfPrimaryWallet());
    }

    public final void setData(final WalletItem walletItem, WalletItemAssetCatalog itemAssets,
                              String datePrefix, FutureWebResult<Bitmap> futureLogo,
                              boolean isPrimaryWalletStyle, boolean displayDate) {
        // Recorded before the asynchronous logo request so its callback can compare against the
        // item it was started for.
        this.item = walletItem;

        if (item.getDisplayName() != null) {
            itemName.setText(item.getDisplayName());
        }
        else {
            itemName.setText(itemAssets.getCopyAsset("walletItemText"));
        }

        String tempLastUpdate = null;
        Date lastUpdate = item.getLastUpdate();
        // Created on each call with a fixed US locale, so dates always render as zero-padded
        // month/day/four-digit year regardless of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        if (lastUpdate != null) {
            tempLastUpdate = format.format(lastUpdate);
        }

        String displayAccountCreateDate = null;
        if (item.getExternalAccountCreateTimestamp() != null) {
            displayAccountCreateDate = format.format(item.getExternalAccountCreateTimestamp());
        }

        //If external account create date is there, show that date else show last update time
        if ((item.getBalanceCapabilityStatus().equals(WalletItem.BalanceCapabilityStatus.NOT_AVAILABLE)
                || item.getBalanceCapabilityStatus().equals(WalletItem.BalanceCapabilityStatus.LOCKED))
                && displayAccountCreateDate != null) {
            // The creation date replaces the purchase date only when the status is NOT_AVAILABLE
            // or LOCKED and a creation timestamp exists. The string resource is prepended
            // directly, with no separator added here.
            accountCreateDate.setText(getResources().getString(R.string.account_create_date) + displayAccountCreateDate);
            accountCreateDate.setVisibility(View.VISIBLE);
            purchaseDate.setVisibility(View.GONE);
            purchaseDatePrefix.setVisibility(View.GONE);
        } else {
            accountCreateDate.setVisibility(View.GONE);
            // The last-update date shows only when the caller asks for dates and the item has one.
            // Otherwise the date and its prefix are both hidden, so no prefix label is left on its
            // own.
            if (displayDate && lastUpdate != null) {
                purchaseDate.setText(tempLastUpdate);
                purchaseDatePrefix.setText(datePrefix);
                purchaseDate.setVisibility(View.VISIBLE);
                purchaseDatePrefix.setVisibility(View.VISIBLE);
            } else {
                purchaseDate.setVisibility(View.GONE);
                purchaseDatePrefix.setVisibility(View.GONE);
            }
        }

        // Only update if the target tag is the same as the current item.
        futureLogo.getWithCallback(new Handler(), new FutureWebResult.FutureGetCallback<Bitmap>() {
            @Override
            public void doWhenReady(Bitmap webResult) {
                // Only set icon if we are being asked to display the same wallet item.
                if (WalletListItem.this.item == walletItem) {
                    setLogo(webResult);
                }
            }

            @Override
            public void doIfWaiting() {
                // While the bitmap is still loading, any logo left from earlier data is cleared.
                setLogo(null);
            }
        });

        // NOT_AVAILABLE hides the balance and pins the text container to the right edge. Any other
        // status, LOCKED included, shows the balance and clears that rule.
        if (item.getBalanceCapabilityStatus() != WalletItem.BalanceCapabilityStatus.NOT_AVAILABLE) {
            balance.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams)walletItemTextContainer.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            setData(item.getBalance());
        } else {
            balance.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)walletItemTextContainer.getLayoutParams()).addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (isPrimaryWalletStyle) {
            balance.setEvvizoStyle();
            clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_blue));
        } else {
            balance.setNormalStyle();
            clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_gray));
        }
    }

    /**
     * Turns the row into the summary line: dates and logo are hidden, the given total is shown,
     * and the primary blue style is applied.
     */
    public final void setTotalBalance(SimpleMoney totalBalance) {
        itemName.setText(R.string.wallet_total);
        purchaseDate.setVisibility(View.GONE);
        purchaseDatePrefix.setVisibility(View.GONE);
        logo.setVisibility(View.GONE);
        this.setData(totalBalance);
        balance.setEvvizoStyle();
        clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_blue));
    }

    /**
     * Shared by all three modes; it forwards to MoneyView, which receives null for locked wallets.
     */
    private void setData(SimpleMoney funds) {
        balance.setMoney(funds);
    }

    /**
     * This should only be used for overriding the default click behavior.
     */
    public final void setCustomClickListener(OnClickListener listener) {
        // Replaces the default navigation listener entirely. Passing null leaves no listener and
        // keeps the current background.
        clickTarget.setOnClickListener(listener);
        if (listener != null) {
            clickTarget.setBackgroundResource(R.drawable.list_item_state);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // super is not called, so the View's own clickable state is untouched; the flag only gates
        // the default listener. Passing true re-enables that click but leaves the background as it
        // is.
        isClickable = clickable;
        if (!isClickable)
            clickTarget.setBackgroundColor(getResources().getColor(R.color.bg_gray));
    }

    public final Wallet getWallet() {
        return walletData;
    }
}
