package com.evvizo.mobile.dialog.edustep;

import android.content.Context;

/**
 * This edustep happens when you are about to be shown offers.
 */
public final class ConfirmOffersEdustepDialog extends EdustepDialog {
    /**
     * Constructor sets specific text for this edustep
     * @param aContext
     */
    public ConfirmOffersEdustepDialog(Context aContext) {
        super(aContext);

        this.setTitle(getString(2131230823));
        this.setTitleImage(2130837676);
        this.setTextForStep(1, getString(2131230820));
        this.setTextForStep(2, getString(2131230821));
        this.setTextForStep(3, getString(2131230822));
        // Only three steps are filled in here, so the fourth step's bullet and text are hidden.
        this.clearStep(4);
    }

    @Override
    protected final void setDontShowAgainPreference() {
        // Runs only when the user taps "don't show again", just before the dialog dismisses
        // itself.
        this.getAppPreferences().setShowConfirmOffersEdustep();
    }

}
