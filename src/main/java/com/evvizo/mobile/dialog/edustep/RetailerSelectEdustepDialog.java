/*
 * A two-step tutorial for retailer selection, filled in through the EdustepDialog setters; its
 * "don't show again" choice is recorded through AppPreferences.
 */
package com.evvizo.mobile.dialog.edustep;

import android.content.Context;

/**
 * This alert is for the retailer selection part of the offer list flow.
 */
public final class RetailerSelectEdustepDialog extends EdustepDialog{
        public RetailerSelectEdustepDialog(Context aContext) {
                super(aContext);

                this.setTitle(getString(2131230831));
                this.setTitleImage(2130837677);
                this.setTextForStep(1, getString(2131230829));
                this.setTextForStep(2, getString(2131230830));
                // Only steps 1 and 2 get text, so clearing steps 3 and 4 hides their headers and
                // messages.
                this.clearStep(3);
                this.clearStep(4);
        }

        @Override
        protected final void setDontShowAgainPreference() {
                this.getAppPreferences().setShowRetailerSelectEdustep();
        }
}
