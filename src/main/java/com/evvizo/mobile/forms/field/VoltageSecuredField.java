/*
 * A text field whose submitted value is a protected form of the typed text instead of the text
 * itself. buildView builds the normal text box, then starts a background task that fetches
 * protection settings from the configured key URL. Once setPIESettings receives those settings,
 * getData can produce output; before that it returns null. Matching against a paired field
 * compares the typed text, not the protected output.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.renralia.pie.PIEClient;
import com.renralia.pie.PIEException;
import com.renralia.pie.PIESettings;
import com.renralia.pie.android.RetrievePIECallback;
import com.renralia.pie.android.RetrievePIESettingsTask;

public class VoltageSecuredField extends TextFormField implements RetrievePIECallback {
    private static final String LOGTAG = VoltageSecuredField.class.getSimpleName();
    private PIESettings pieClientSettings;
    private PIEClient pieClient;
    private String getKeyUrl;

    public VoltageSecuredField(DynamicFormSchemaModel jsonModel, JSONModelOptionsField options, boolean required) {
        super(jsonModel, options, required);
        // The options must not be null here, because they are read before any check; missing
        // key-fetch options are only logged and leave the URL null.
        JSONModelOptionsField.VoltageOptions voltageOptions = options.getVoltageOptions();
        if (voltageOptions == null) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "No voltage options for a secured field.");
        } else {
            this.getKeyUrl = voltageOptions.getGetKeyUrl();
        }
    }

    /**
     *
     * @return data String
     */
    public final String getData() {
        String protectedData = null;

        // Until the settings task has delivered its result there is no client, so the data stays
        // null and an error is logged.
        if (pieClient == null) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "PIE settings could not be resolved");
        } else {

            try {
                // The value joins three parts with colons: the protected text, the key id in
                // hexadecimal and the phase, so a key id of 255 appears as ff.
                protectedData = pieClient.protectString(textView.getText().toString()) + ":" + Long.toHexString(this.pieClientSettings.getKeyId()) + ":" + this.pieClientSettings.getPhase();
            } catch (PIEException e) {
                // A protection failure is logged and leaves the result null.
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "An PIEException occured ", e);
            }
        }

        return protectedData;
    }

    public final View buildView(Activity aActivity, ViewGroup aParent) {
        // The parent call creates textView, which getData and the match check below depend on.
        View view = super.buildView(aActivity, aParent);

        //retrieve PIE settings from server
        RetrievePIESettingsTask retrSettings = new RetrievePIESettingsTask();
        // This instance receives the task's result as its callback.
        retrSettings.setCallback(this);
        retrSettings.executeOnExecutor(ThreadHelper.getPool(), this.getKeyUrl);

        return view;
    }

    public final void setPIESettings(PIESettings pieSettings) {
        this.pieClientSettings = pieSettings;
        // Each call replaces the client, so later getData calls use the newest settings.
        this.pieClient = new PIEClient();
        this.pieClient.setPIESettings(pieSettings);
    }

    /**
     * The types for secure fields are strings, we're not comparing the encrypted string, just the input data
     * @return valid
     */
    @Override
    protected final boolean matchVerifyField() {
        boolean valid = true;
        if (this.getVerifiedField() == null) {
            valid = true;
        } else if (!(this.getVerifiedField() instanceof  VoltageSecuredField)){
            valid = false;
        } else if (!this.getRawData().equals(((VoltageSecuredField) this.getVerifiedField()).getRawData())){
            valid = false;
            textView.setError(this.assetCatalog.getFieldError(getKey(), DynamicFormAssetCatalog.ERROR_VERIFY_FIELD));
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Mismatch in verify field");
        }

        return valid;
    }

    private String getRawData () {
        return this.textView.getText().toString();
    }
}
