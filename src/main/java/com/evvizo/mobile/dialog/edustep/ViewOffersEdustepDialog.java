/*
 * A four-step tutorial for the offer list, filled in through the EdustepDialog setters; its "don't
 * show again" choice turns off the pre-offer preference.
 */
package com.evvizo.mobile.dialog.edustep;

import android.content.Context;

/**
 * This alert is for the offer list flow.
 */
public final class ViewOffersEdustepDialog extends EdustepDialog{
        public ViewOffersEdustepDialog(Context aContext) {
                super(aContext);

                // All four steps get text, so no clearStep call is needed here.
                this.setTitle(getString(2131230840));
                this.setTitleImage(2130837676);
                this.setTextForStep(1, getString(2131230836));
                this.setTextForStep(2, getString(2131230837));
                this.setTextForStep(3, getString(2131230838));
                this.setTextForStep(4, getString(2131230839));
        }

        @Override
        protected final void setDontShowAgainPreference() {
                // Passing false records the user's choice not to see this dialog again.
                this.getAppPreferences().setShowPreOfferEdustep(false);
        }

}
