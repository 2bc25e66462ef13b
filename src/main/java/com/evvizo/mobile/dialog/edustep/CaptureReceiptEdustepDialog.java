package com.evvizo.mobile.dialog.edustep;

import android.content.Context;

/**
 * This is the pre-scan tutorial for the Receipt Scanner.
 */
public final class CaptureReceiptEdustepDialog extends EdustepDialog {
    /**
     * Constructor sets specific text for this edustep
     * @param aContext
     */
    public CaptureReceiptEdustepDialog(Context aContext) {
        super(aContext);

        this.setTitle(getString(2131230819));
        this.setTitleImage(2130837675);
        this.setTextForStep(1, getString(2131230816));
        this.setTextForStep(2, getString(2131230817));
        this.setTextForStep(3, getString(2131230818));
        // Only three steps are filled in here, so the fourth step's bullet and text are hidden.
        this.clearStep(4);
    }

    @Override
    protected final void setDontShowAgainPreference() {
        // Runs only when the user taps "don't show again", just before the dialog dismisses
        // itself.
        this.getAppPreferences().setShowPreScanEdustep(false);
    }
}
