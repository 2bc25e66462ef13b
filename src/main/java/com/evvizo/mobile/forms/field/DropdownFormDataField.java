/*
 * Shows the schema's enumerable options in a Spinner. The code treats position 0 as a prompt entry
 * that comes before the options, so every spinner position is one more than the option's index.
 * getData and setData translate between a position and an option string, and validate treats
 * position 0 as no choice. buildView creates the spinner and keeps the activity as its context.
 * applyAssetCatalog must follow buildView, because only it installs the adapter with the catalog's
 * display names, and validate needs the catalog it stores.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.mobile.view.CustomArrayAdapter;

import java.util.LinkedList;
import java.util.List;

public class DropdownFormDataField implements FormDataField {
    private static final String LOGTAG = DropdownFormDataField.class.getSimpleName();

    private DynamicFormSchemaModel aModel;
    private JSONModelOptionsField aModelOptions;
    private Spinner spinner;
    private Context context;
    private boolean required;
    private TextView errorView;

    private DynamicFormAssetCatalog assetCatalog;

    public DropdownFormDataField(DynamicFormSchemaModel aModel, JSONModelOptionsField aModelOptions, boolean required) {
        this.aModel = aModel;
        this.aModelOptions = aModelOptions;
        this.required = required;
    }

    @Override
    public final Object getData() {
        // Position 0, or -1 when nothing is selected, returns null; otherwise, for example,
        // position 3 gives the option at index 2.
        return spinner.getSelectedItemPosition() <= 0?
                null : aModel.getEnumerableOptions().get(spinner.getSelectedItemPosition() - 1) /* Subtract 1 to make up for {SELECT A VALUE} */;
    }

    @Override
    public final void setData(Object data) {
        String selection = (String)data;
        if(selection != null){
            // The loop does not stop at the first match, so if a string appears twice the later
            // match wins; an unknown string leaves the selection unchanged.
            for(int i = 0; i < aModel.getEnumerableOptions().size(); i++){
                if(selection.equals(aModel.getEnumerableOptions().get(i))){
                    spinner.setSelection(i + 1, true); /* Add 1 to make up for {SELECT A VALUE} */
                }
            }
        }
    }

    @Override
    public final boolean validate() {
        boolean isValid = true;
        // Remove any error messages that may have been previously set
        String previousErrorMessage = null;
        // Any existing error is cleared before the check, so a valid dropdown ends with no error
        // shown.
        if(errorView.getError() != null) {
            previousErrorMessage = errorView.getError().toString();
        }
        if (previousErrorMessage != null) {
            setError(null);
        }

        // If this Dropdown is required, the first item (which always represents {SELECT A VALUE}) should not have the
        // positioning ID, 0
        if (required && spinner.getSelectedItemId() == 0L) { // 'item' is '{SELECT A VALUE }'
            // The message comes from the catalog stored by applyAssetCatalog.
            String errorMessage = assetCatalog.getFieldError(aModel.getKey(), DynamicFormAssetCatalog.ERROR_REQUIRED);
            setError(errorMessage);
            isValid = false;
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Spinner selection was required");
        }
        return isValid;
    }

    @Override
    public final String getKey() {
        return aModel.getKey();
    }

    @Override
    public final View buildView(Activity aActivity, ViewGroup aParent) {
        this.context = aActivity;
        LayoutInflater inflater = aActivity.getLayoutInflater();
        View parentView = inflater.inflate(2130968627, aParent, false);
        spinner = (Spinner) parentView.findViewById(2131624102);
        // Measuring with zero specs, which are unspecified, gives the spinner's natural height,
        // and the minimum height is set to twice that; for example, a measured 48 px becomes a 96
        // px minimum.
        spinner.measure(0,0);
        int textHeightInPx = spinner.getMeasuredHeight();
        spinner.setMinimumHeight(((2 * (textHeightInPx))));
        errorView = (TextView) parentView.findViewById(2131624103);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new selection clears the error that validate showed.
                setError(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return parentView;
    }

    @Override
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;

        // The position is saved before the adapter is replaced and set again afterwards; positions
        // still line up because the options keep their order.
        int originalSelection = spinner.getSelectedItemPosition();
        String fieldName = aModel.getKey();
        List<String> fieldValues = new LinkedList<String>();
        for (String enumValue : aModel.getEnumerableOptions()) {
            // Display text comes from the catalog for each option, while getData still returns the
            // raw option strings.
            fieldValues.add(assetCatalog.getFieldEnumValue(fieldName, enumValue));
        }
        spinner.setAdapter(new CustomArrayAdapter(context, fieldValues, assetCatalog.getFieldName(fieldName)));
        spinner.setSelection(originalSelection);
    }

    @Override
    public final void setError(String error) {
        errorView.setError(error);
    }

    @Override
    public final View getView() {
        // Returns the spinner itself, not the whole layout that buildView returned.
        return spinner;
    }
}
