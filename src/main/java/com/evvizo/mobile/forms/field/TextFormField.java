package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.util.MarkdownHelper;
import com.evvizo.mobile.util.RoutingNumberValidator;

import java.util.regex.Pattern;

/**
 *
 * Field rendering logic for JSON type `string`. By default the renderer is a text box. Input options for masking
 * can be set via the options model.
 *
 */
public class TextFormField implements FormDataField {

    private static final String LOGTAG = TextFormField.class.getSimpleName();

    private JSONModelOptionsField options;
    private DynamicFormSchemaModel jsonModel;
    protected DynamicFormAssetCatalog assetCatalog;
    protected EditText textView;
    private boolean required;
    private FormDataField<String> verifiedField;

    public TextFormField(DynamicFormSchemaModel jsonModel, JSONModelOptionsField options, boolean required) {
        this.options = options;
        this.jsonModel = jsonModel;
        this.required = required;
    }

    /**
     * The data must be a String, or the cast throws. Null leaves the current text as it is.
     * buildView must have run first.
     */
    public final void setData(Object data) {
        String string = (String) data;
        if (string != null) {
            textView.setText(string);
        }

    }

    /**
     * The checks run in this order: required, length, pattern, verify field, checksum. Each check
     * runs only while the earlier ones passed, so only the first failure's message is shown. Any
     * earlier error is cleared first.
     */
    public final boolean validate() {
        boolean valid = true;

        // reset the error
        if ((this.textView.getError() != null ? this.textView.getError().toString() : null) != null) {
            setError(null);
        }


        // check required
        if (!this.required) {
            valid = true;
        } else {
            String textVal = this.textView.getText().toString();
            if (textVal != null && !"".equals(textVal)) {
                valid = true;
            } else {
                valid = false;
            }
            if (!valid) {
                setError(this.assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_REQUIRED));
                CrashlyticsHelper.log(Log.WARN, LOGTAG, "A required checkbox was not selected");
            }
        }

        // check minimum and maximum length (will pass if not set or not tested because of previous failing validations)
        if (valid) {
            String inputText = this.textView.getText().toString();
            // Empty input on an optional field skips the length checks, so an optional field may
            // stay blank.
            if (inputText.length() == 0) {
                // no input, the required check already covers this case
            } else {
                int minLength = this.jsonModel.getMinLength();
                int maxLength = this.jsonModel.getMaxLength();
                // A limit of zero or less means no limit. For example, minLength 9 rejects "1234",
                // and maxLength 4 rejects "12345".
                if (minLength > 0 && inputText.length() < minLength) {
                    valid = false;
                    setError(this.assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_MIN_LENGTH));
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Minimum length not reached - length: " + inputText.length() + ", minLength: " + minLength);
                } else if (maxLength > 0 && inputText.length() > maxLength) {
                    valid = false;
                    setError(this.assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_MAX_LENGTH));
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Maximum length exceeded - length: " + inputText.length() + ", maxLength: " + maxLength);
                }
            }
        }


        // check pattern
        if (valid) {
            String pattern = this.jsonModel.getPattern();
            if (pattern == null || pattern.isEmpty() || !valid) {
               // no pattern to check
            } else {
                String inputText = this.textView.getText().toString();
                if (inputText.length() == 0) {
                    // no input, the required check already covers this case
                } else if (!Pattern.matches(this.jsonModel.getPattern(), inputText)) {
                    valid = false;
                    setError(this.assetCatalog.getFieldError(this.jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_PATTERN));
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Mismatch in pattern");
                }
            }
        }

        // check verify field - for string type fields this means that the data of this field
        // must match the data of the verified field
        valid = valid && this.matchVerifyField();

        // check checksum (will pass if not set or not tested because of previous failing validations)
        if (valid) {
            // The routing number check runs only when the options ask for ROUTING_TRANSIT_NUMBER
            // and the input is not empty. A field without options has no checksum.
            if (this.textView.getText().toString().length() == 0 || options == null || options.getChecksum() != JSONModelOptionsField.ChecksumAlgorithm.ROUTING_TRANSIT_NUMBER) {
                // no checksum was set (for example for an account number)
            } else {
                valid = RoutingNumberValidator.isRoutingNumberValid(this.textView.getText().toString());
                if (!valid) {
                    setError(this.assetCatalog.getFieldError(this.jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_CHECKSUM));
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "The input was not a valid routing number.");
                }
            }
        }
        return valid;
    }

    /**
     *
     * @return data String
     */
    public String getData() {
        // Empty text is reported as null, so blank input counts as no value.
        String returnValue = this.textView.getText().toString();
        if ("".equals(returnValue)) {
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Returns the key of the current field
     * @return key String
     */
    public final String getKey() {
        return this.jsonModel.getKey();
    }

    /**
     * Check that this field and the verified field match
     * @return success
     */
    protected boolean matchVerifyField() {
        boolean valid = true;
        // With no verify field, or with both fields empty, the fields match. If only one side is
        // empty, or the texts differ, they do not match.
        if (this.verifiedField == null || (this.getData() == null && this.verifiedField.getData() == null)) {
            valid = true;
        } else if (this.getData() == null || !this.getData().equals(this.verifiedField.getData())){
            valid = false;
        }
        if (!valid) {
            textView.setError(this.assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_VERIFY_FIELD));
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Mismatch in verify field");
        }
        return valid;
    }

    public View buildView(Activity aActivity, ViewGroup aParent) {
        // ensure this is the correct type
        if (jsonModel == null || !(jsonModel.getType() == DynamicFormSchemaModel.JSONSchemaType.STRING)) {
            throw new IllegalArgumentException("Unable to render a non-string type");
        }

        // The layout is inflated without being attached to aParent. The view returned is the inner
        // container found by id, not the layout root.
        ViewGroup stringFormContainer = (ViewGroup) aActivity.getLayoutInflater().inflate(R.layout.form_field_string, aParent, false)
                .findViewById(2131624101);
        final EditText text = (EditText)stringFormContainer.findViewById(R.id.editview_stringfield);
        text.setSingleLine();
        text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        text.measure(0,0);
        text.setCursorVisible(false);
        // The height is twice the text size. For example, a 16px text size gives a 32px field.
        text.setHeight((int) (2 * text.getTextSize()));
        text.setMaxEms(jsonModel.getMaxLength());

        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cursor is shown only while the field has focus.
                if (hasFocus) {
                    text.setCursorVisible(true);
                } else {
                    text.setCursorVisible(false);
                }
            }
        });
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.textView = text;

        if (options != null) {
            // Input types other than NUMBER and TEXT keep TYPE_NULL.
            int type = InputType.TYPE_NULL;

            if (options.getInputType() == JSONModelOptionsField.InputType.NUMBER) {
                type = InputType.TYPE_CLASS_NUMBER;
            } else if (options.getInputType() == JSONModelOptionsField.InputType.TEXT) {
                type = InputType.TYPE_CLASS_TEXT;
            }

            // Masking sets both the password input variation and a transformation method, so the
            // entered characters are shown as dots.
            if (options.isMasked()) {
                type = type | (type == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textView.setTransformationMethod(new PasswordTransformationMethod());
            }

            textView.setInputType(type);
            // Returning false from onCreateActionMode stops the selection menu from opening.
            // Turning off long click removes the other way to reach copy and paste.
            if (!options.isCopyPasteAllowed()) {

                // disable copying and pasting
                textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public void onDestroyActionMode(ActionMode mode) {}

                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }
                });
                textView.setLongClickable(false);

            }
        }

        // sets text all custom font
        text.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());

        return stringFormContainer;
    }

    public final void setVerifyField(FormDataField<String> verifiedField) {
        this.verifiedField = verifiedField;
    }

    /**
     * The keyboard shows Done instead of Next for the last field. Call this only after buildView.
     */
    public final void setTextFieldAsLast() {
        textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public final FormDataField<String> getVerifiedField() {
        return this.verifiedField;
    }

    /**
     * Apply an asset catalog and apply resulting assets to the actual view item
     * @param assetCatalog DynamicFormAssetCatalog
     */
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;
        textView.setHint(MarkdownHelper.getInstance().getStyledCharSequence(assetCatalog.getFieldName(this.jsonModel.getKey())));
    }

    /**
     * Set the error
     * @param error String
     */
    public final void setError(String error) {
        this.textView.setError(error);
    }

    /**
     * Get the view for this field
     * @return view
     */
    public final View getView() {
        return this.textView;
    }
}
