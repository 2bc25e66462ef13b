/*
 * Renders an array-typed schema field as a list of checkboxes, one for each entry in the schema's
 * items list, and reads or writes the checked item ids as a List of strings. buildView must run
 * before applyAssetCatalog, because the latter fills labels into the container and into the
 * CheckboxData entries that buildView creates. validate relies on the catalog stored by
 * applyAssetCatalog for its required-field message. Each CheckboxData ties an item id to its
 * checkbox, label and error view, and getData, setData, validate and setError all work by
 * iterating over that list.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.support.design.R;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.mobile.util.MarkdownHelper;
import com.evvizo.mobile.view.CustomTextView;

import java.util.LinkedList;
import java.util.List;

public class CheckBoxDataField implements FormDataField {
    private static final String LOGTAG = CheckBoxDataField.class.getSimpleName();

    private DynamicFormSchemaModel jsonModel;
    /**
     * Filled by buildView in item order; calling buildView again appends a second set of entries
     * rather than replacing the first.
     */
    public List<CheckboxData> checkboxDataList;
    private boolean required;

    private DynamicFormAssetCatalog assetCatalog;

    public View container;

    public CheckBoxDataField(DynamicFormSchemaModel jsonModel, boolean required) {
        this.jsonModel = jsonModel;
        this.required = required;
        this.checkboxDataList = new LinkedList<CheckboxData>();
    }

    @Override
    public final Object getData() {
        // Collects the ids of checked boxes in list order; for example, items a, b and c with a
        // and c checked give [a, c].
        List<String> checkedUids = new LinkedList<String>();
        for (CheckboxData checkboxData : checkboxDataList) {
            if (checkboxData.getCheckboxView().isChecked()) {
                checkedUids.add(checkboxData.getId());
            }
        }
        // No selection is reported as null rather than as an empty list.
        return checkedUids.isEmpty()? null : checkedUids;
    }

    @Override
    public final void setData(Object data) {
        // Unchecked cast, so data must be a List of String or null. Ids with no matching checkbox
        // are ignored, and boxes not named in the list are left as they are rather than unchecked.
        List<String> checkedUids = (List<String>)data;
        if (checkedUids != null) {
            for (CheckboxData checkboxData : checkboxDataList) {
                for (String selectedId : checkedUids) {
                    if (checkboxData.getId().equals(selectedId)) {
                        checkboxData.getCheckboxView().setChecked(true);
                    }
                }
            }
        }
    }

    @Override
    public final boolean validate() {
        boolean isValid = true;

        // Remove any error messages that may have been previously set by cursory searching
        String previousErrorMessage = null;
        // Only checks whether any box currently shows an error; the message text itself is not
        // used beyond that.
        for (CheckboxData checkboxData : checkboxDataList) {
            if (checkboxData.getErrorView().getError() != null) {
                previousErrorMessage = checkboxData.getErrorView().getError().toString();
                break;
            }
        }
        if (previousErrorMessage != null) {
            // Clearing goes through setError, which clears the error view of every box, not just
            // the one that was found.
            setError(null);
        }

        // Show error if no checkbox is selected
        boolean checkboxSelected = false;
        // Optional fields always pass, after any old error has been cleared.
        if (required) {
            for (CheckboxData checkboxData : checkboxDataList) {
                if (checkboxData.getCheckboxView().isChecked()) {
                    checkboxSelected = true;
                    break;
                }
            }

            if (!checkboxSelected) {
                // Looks up the required-field message in the asset catalog, so applyAssetCatalog
                // must have been called before validate.
                String errorMessage = assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_REQUIRED);
                setError(errorMessage);
                isValid = false;
                CrashlyticsHelper.log(Log.WARN, LOGTAG, "A required checkbox was not selected");
            }
        }
        return isValid;
    }

    @Override
    public final String getKey() {
        return jsonModel.getKey();
    }

    @Override
    public final View buildView(Activity aActivity, ViewGroup aParent) {
        // Rejects anything other than an ARRAY schema, because the options come from the schema's
        // items list.
        if (jsonModel == null || jsonModel.getType() != DynamicFormSchemaModel.JSONSchemaType.ARRAY) {
            throw new IllegalArgumentException("Unable to render a non-array type");
        }

        LayoutInflater inflater = aActivity.getLayoutInflater();
        // Every checkbox row is added to this inflated container, which also holds the list title
        // that applyAssetCatalog looks up.
        ViewGroup container = (ViewGroup) inflater.inflate(2130968635, aParent, false);

        for (String enumerableOption : jsonModel.getItemsList().getItems()) {
            final ViewGroup checkboxContainer = (ViewGroup) inflater.inflate(2130968636, container, false);
            final CheckBox cb = (CheckBox) checkboxContainer.findViewById(R.id.checkbox);
            CustomTextView cbText = (CustomTextView) checkboxContainer.findViewById(2131624110);
            TextView cbError = (TextView) checkboxContainer.findViewById(2131624111);

            // Allow either the checkbox or text to toggle the box
            checkboxContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.setChecked(!cb.isChecked());
                }
            });

            // The option string becomes the id that getData returns and that setData and the
            // catalog lookups match against.
            checkboxDataList.add(new CheckboxData(enumerableOption, cb, cbText, cbError));
            container.addView(checkboxContainer);
        }

        // Kept in the public field so that applyAssetCatalog and getView reach the same container.
        this.container = container;
        return container;
    }

    @Override
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;

        String title = assetCatalog.getFieldName(jsonModel.getKey());
        MarkdownHelper markdownHelper = MarkdownHelper.getInstance();

        // Apply title to checkbox list, if any
        if (title != null && title.length() > 0) {
            // When the catalog gives a null or empty name, the title view keeps its layout's
            // default visibility; it is made visible only here.
            final CustomTextView checkboxFieldTitle = (CustomTextView) container.findViewById(2131624109);
            checkboxFieldTitle.setText(markdownHelper.getStyledCharSequence(title));
            checkboxFieldTitle.setMovementMethod(LinkMovementMethod.getInstance());
            checkboxFieldTitle.setVisibility(View.VISIBLE);
        }

        for (CheckboxData checkboxData : checkboxDataList) {
            CustomTextView checkboxText = checkboxData.getTextView();
            // Each label is the catalog's display text for this field key and option id, passed
            // through the markdown helper, and LinkMovementMethod makes any links in it respond to
            // taps.
            checkboxText.setText(markdownHelper.getStyledCharSequence(assetCatalog.getFieldEnumValue(jsonModel.getKey(), checkboxData.getId())));
            checkboxText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public final void setError(String error) {
        for (CheckboxData checkboxData : checkboxDataList) {
            // Passing null clears the error on every row.
            checkboxData.getErrorView().setError(error);
        }
    }

    @Override
    public final View getView() {
        return container;
    }

    private final class CheckboxData {
        private String id;
        private CheckBox checkboxView;
        private CustomTextView textView;
        private TextView errorView;

        public CheckboxData(String id, CheckBox checkboxView, CustomTextView textView, TextView errorView) {
            this.id = id;
            this.checkboxView = checkboxView;
            this.textView = textView;
            this.errorView = errorView;
        }

        public final CheckBox getCheckboxView() {
            return checkboxView;
        }

        public final CustomTextView getTextView() {
            return textView;
        }

        public final TextView getErrorView() {
            return errorView;
        }

        public final String getId() {
            return id;
        }
    }
}
