/*
 * Renders a read-only block of styled text whose content comes from the asset catalog rather than
 * the schema. buildView checks the field type, inflates a TextView with clickable links and a
 * fixed typeface, and sets its gravity. applyAssetCatalog fills in the text afterwards, so it must
 * be called after buildView.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.util.MarkdownHelper;

public final  class StaticTextField implements FormField {
    private DynamicFormSchemaModel jsonModel;
    private JSONModelOptionsField options;
    protected DynamicFormAssetCatalog assetCatalog;
    private TextView textView;

    public StaticTextField(DynamicFormSchemaModel jsonModel, JSONModelOptionsField options) {
        this.jsonModel = jsonModel;
        this.options = options;
    }

    public final View buildView(Activity aActivity, ViewGroup aParent) {

        // A null model or null options, a schema type other than NULL, or an input type other than
        // STATIC_TEXT throws.
        if (jsonModel == null || !(jsonModel.getType() == DynamicFormSchemaModel.JSONSchemaType.NULL)
                || options == null || !(options.getInputType() == JSONModelOptionsField.InputType.STATIC_TEXT)) {
            throw new IllegalArgumentException("Unable to render a non-static-text type");
        }

        // The layout's root view is the TextView itself; with no parent passed, the returned view
        // is not attached to anything yet.
        textView = (TextView) aActivity.getLayoutInflater().inflate(R.layout.form_field_statictext, null);

        //make links clickable
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // sets text all custom font
        textView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

        // Any alignment other than CENTER or RIGHT ends up left-aligned.
        switch (options.getAlignment()) {
            case LEFT:
                textView.setGravity(Gravity.LEFT);
                break;
            case CENTER:
                textView.setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                textView.setGravity(Gravity.RIGHT);
                break;
            default:
                textView.setGravity(Gravity.LEFT);
                break;
        }

        return textView;
    }

    /**
     *
     * @return key String
     */
    public final String getKey() {
        return this.jsonModel.getKey();
    }

    /**
     * Apply an asset catalog and apply resulting assets to the actual view item
     * @param assetCatalog DynamicFormAssetCatalog
     */
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;

        // The copy is looked up under the field key plus the literal suffix [staticText], so a key
        // named terms reads terms[staticText]; the result is styled by the markdown helper before
        // it is shown.
        textView.setText(MarkdownHelper.getInstance().getStyledCharSequence(assetCatalog.getCopyAsset(jsonModel.getKey() + "[staticText]" , "")));
    }

}
