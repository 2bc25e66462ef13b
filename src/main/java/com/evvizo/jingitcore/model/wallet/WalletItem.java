/*
 * Models one item of a wallet as read from JSON, whose keys are given by the Gson annotations, and
 * answers questions about it. Each capability lookup walks the capability groups in list order,
 * and each group's capabilities in order, and returns the first match or null. postProcess must be
 * run with the enclosing wallet before isItemOfPrimaryWallet means anything. setWalletBalances
 * must be called before getBalance or getLastUpdate, which pass this item to that shared balances
 * object to get its values.
 */
package com.evvizo.jingitcore.model.wallet;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class WalletItem implements Serializable {
    private static final String LOGTAG = WalletItem.class.getSimpleName();

    @SerializedName("itemId")
    private String id;

    @SerializedName("externalAccountCreateTimestamp")
    private String externalAccountCreateTimestamp;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("visible")
    private boolean visible;

    @SerializedName("assetCatalog")
    private AssetCatalogReference assetCatalogReference;

    @SerializedName("capabilityGroups")
    private List<WalletCapabilityGroup> capabilityGroups;

    @SerializedName("displayInline")
    private boolean displayInline;

    /**
     * Set to a fresh random value by postProcess; null before that.
     */
    private UUID downloadUID;

    public final BalanceCapabilityStatus getBalanceCapabilityStatus() {
        return balanceCapabilityStatus;
    }

    @SerializedName("balanceCapabilityStatus")
    private BalanceCapabilityStatus balanceCapabilityStatus = null;

    @SerializedName("reportingName")
    private String reportingName;

    /**
     * Supplied through setWalletBalances; getBalance and getLastUpdate dereference it, so it must
     * be set first.
     */
    private WalletBalances walletBalances;

    /**
     * False until postProcess copies the enclosing wallet's primary flag.
     */
    private boolean isItemOfPrimaryWallet;

    public final void setWalletBalances(WalletBalances walletBalances) {
        this.walletBalances = walletBalances;
    }

    public final List<WalletCapabilityGroup> getCapabilityGroups() {
        // Returns a read-only view, so callers cannot add or remove groups but still see the
        // backing list. capabilityGroups must be non-null here and in every lookup below, since
        // each one iterates it directly.
        return Collections.unmodifiableList(capabilityGroups);
    }

    public final String getId() {
        return id;
    }

    public final boolean canGetBalance() {
        // True exactly when some capability in some group reports isGetBalance.
        return getBalanceRequest() != null;
    }

    /**
     * Only the first balance capability found is returned; later ones in the same or other groups
     * are ignored.
     */
    public final WalletCapability getBalanceRequest() {
        for (WalletCapabilityGroup group : capabilityGroups) {
            for (WalletCapability walletCapability : group.getCapabilities()) {
                if (walletCapability.isGetBalance()) {
                    return walletCapability;
                }
            }
        }
        return null;
    }

    public final boolean canGetCertificate() {
        return getCertificateCapability() != null;
    }

    /**
     * Same first-match walk as getBalanceRequest, but it logs at debug level both a hit, with its
     * endpoint, and a miss.
     */
    public final WalletCapability getCertificateCapability() {
        for (WalletCapabilityGroup group : capabilityGroups) {
            for (WalletCapability walletCapability : group.getCapabilities()) {
                if (walletCapability.isGetCertificate()) {
                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "found certificate " + walletCapability.toString() + ", returning " + walletCapability.getEndpoint());
                    return walletCapability;
                }
            }
        }
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "no certificate found");
        return null;
    }

    /**
     * This lookup and the delete and link-account lookups below use the same first-match walk and
     * log only when nothing matches.
     */
    public final WalletCapability getToggleVisibilityCapability() {
        for (WalletCapabilityGroup group : capabilityGroups) {
            for (WalletCapability walletCapability : group.getCapabilities()) {
                if (walletCapability.isToggleVisibility()) {
                    return walletCapability;
                }
            }
        }
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "No toggle visibility capability found");
        return null;
    }

    public final WalletCapability getDeleteCapability() {
        for (WalletCapabilityGroup group : capabilityGroups) {
            for (WalletCapability walletCapability : group.getCapabilities()) {
                if (walletCapability.isDeleteCapability()) {
                    return walletCapability;
                }
            }
        }
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "No delete capability found");
        return null;
    }

    public final WalletCapability getLinkAccountCapability() {
        for (WalletCapabilityGroup group : capabilityGroups) {
            for (WalletCapability walletCapability : group.getCapabilities()) {
                if (walletCapability.isLinkAccount()) {
                    return walletCapability;
                }
            }
        }
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "No link account capability found");
        return null;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final Date getExternalAccountCreateTimestamp()
    {
        // Returns null both when the timestamp is absent and when it does not match the pattern; a
        // parse failure is also logged at error level.
        if (null != externalAccountCreateTimestamp)
        {
            // The trailing 'Z' is matched as literal text, not as a zone, so the formatter is
            // set to UTC explicitly. A new formatter is built per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(externalAccountCreateTimestamp);
            } catch (ParseException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Date could not be parsed.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Each capability group is followed by ", ", so two groups print as "[g1, g2, ]"; displayName,
     * displayInline and the balances are left out.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{itemId: ").append(id)
                .append(", externalAccountCreateTimestamp: ").append(externalAccountCreateTimestamp)
                .append(", visible: ").append(visible)
                .append(", reportingName: ").append(reportingName)
                .append(", assetCatalog: ").append(assetCatalogReference)
                .append(", capability groups: [");
        for (WalletCapabilityGroup capabilityGroup : capabilityGroups) {
            stringBuilder.append(capabilityGroup.toString());
            stringBuilder.append(", ");
        }
        stringBuilder.append("]");
        stringBuilder.append(", balanceCapabilityStatus: ");
        stringBuilder.append(balanceCapabilityStatus);
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    public final AssetCatalogReference getAssetCatalogReference() {
        return assetCatalogReference;
    }

    public final boolean isItemOfPrimaryWallet() {
        return isItemOfPrimaryWallet;
    }

    public final boolean displayCapabilitiesInline() {
        return displayInline;
    }

    /**
     * Must be called with the wallet that contains this item; a second call draws a new
     * downloadUID and post-processes the groups again with the given list.
     */
    public final void postProcess(WalletList walletList, Wallet enclosingWallet) {
        downloadUID = UUID.randomUUID();
        isItemOfPrimaryWallet = enclosingWallet.isPrimaryWallet();

        for (WalletCapabilityGroup walletCapabilityGroup : capabilityGroups) {
            walletCapabilityGroup.postProcess(walletList);
        }
    }

    public final Money getBalance() {
        // Delegates to the WalletBalances set earlier, passing this item.
        return walletBalances.getBalance(this);
    }

    public final Date getLastUpdate() {
        return walletBalances.getLastUpdate(this);
    }

    /**
     * Each constant is read from the JSON string equal to its name.
     */
    public enum BalanceCapabilityStatus {
        @SerializedName("AVAILABLE")
        AVAILABLE,

        @SerializedName("NOT_AVAILABLE")
        NOT_AVAILABLE,

        @SerializedName("LOCKED")
        LOCKED;
    }
}
