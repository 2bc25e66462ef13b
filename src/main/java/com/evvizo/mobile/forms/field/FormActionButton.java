/*
 * Builds a button with a transparent background for a NULL-typed schema field, and the field's
 * options choose what the button does. WEBVIEW loads the action URL into a WebView inside an alert
 * dialog and shows the dialog once the page finishes loading, while START_FLOW launches a
 * FlowActivity for that URL. For the web view, the inProgress flag and the fragment's progress
 * indicator are set on click and cleared when the page finishes, so repeated taps during a load
 * are ignored. applyAssetCatalog sets the button text and must run after buildView, which creates
 * the button.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormField;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.mobile.activity.FlowActivity;
import com.evvizo.mobile.api.CharlesWebViewClient;
import com.evvizo.mobile.subview.DynamicFormFragment;
import com.evvizo.mobile.util.MarkdownHelper;
import com.evvizo.mobile.view.CustomButton;

/**
 * Form field that renders an action button, opening a web view or starting a new flow.
 */
public class FormActionButton implements FormField {
    private static final String LOGTAG = FormActionButton.class.getSimpleName();

    private DynamicFormSchemaModel jsonModel;
    private JSONModelOptionsField options;
    private DynamicFormFragment fragment;

    private CustomButton actionButton;
    private DynamicFormAssetCatalog assetCatalog;
    private boolean inProgress;

    public FormActionButton(DynamicFormFragment fragment, DynamicFormSchemaModel jsonModel, JSONModelOptionsField options){
        this.fragment = fragment;
        this.jsonModel = jsonModel;
        this.options = options;
    }

    @Override
    public final View buildView(final Activity aActivity, ViewGroup aParent) {
        // Rejects any type other than NULL; a null model is reported with the type null in the
        // message.
        if (jsonModel == null || jsonModel.getType() != DynamicFormSchemaModel.JSONSchemaType.NULL ) {
            throw new IllegalArgumentException("Unable to render a button - wrong type: "
                    + (jsonModel == null ? null : jsonModel.getType()));
        }

        LayoutInflater inflater = aActivity.getLayoutInflater();
        LinearLayout container = (LinearLayout) inflater.inflate(2130968628, aParent, false);
        actionButton = new CustomButton(aActivity);
        actionButton.setMovementMethod(LinkMovementMethod.getInstance());
        actionButton.setTextColor(aActivity.getResources().getColor(2131558455));
        actionButton.setBackgroundColor(aActivity.getResources().getColor(android.R.color.transparent));
        if (JSONModelOptionsField.Action.WEBVIEW == options.getAction()) {
            final WebView wv = new WebView(aActivity);
            // JavaScript is enabled for pages loaded in this dialog's web view.
            wv.getSettings().setJavaScriptEnabled(true);

            AlertDialog.Builder alert = new AlertDialog.Builder(aActivity);
            alert.setView(wv);
            // The dialog is created once in each buildView call and reused by every click; it is
            // shown from onPageFinished rather than on click.
            final AlertDialog alertDialog = alert.create();

            wv.setWebViewClient(new CharlesWebViewClient(aActivity) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only a navigation to exactly the configured action URL is loaded; because
                    // the method returns true for every URL, any other link is not followed in
                    // this view.
                    if (url.equals(options.getActionContext().getUrl())) {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clears the busy state so the button works again, and the dialog is not shown
                    // if the activity is already finishing.
                    inProgress = false;
                    fragment.setProgressIndicator(false);
                    if (!aActivity.isFinishing()) {
                        alertDialog.show();
                    }
                    super.onPageFinished(view, url);
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while a page is loading.
                    if (!inProgress) {
                        inProgress = true;
                        fragment.setProgressIndicator(true);
                        wv.loadUrl(options.getActionContext().getUrl());
                    }
                }
            });
        } else if (JSONModelOptionsField.Action.START_FLOW == options.getAction()) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click starts a separate FlowActivity for the same action URL, with no
                    // progress flag in this branch.
                    Intent intent = FlowActivity.newIntent(aActivity, options.getActionContext().getUrl());
                    aActivity.startActivity(intent);
                }
            });
        } else {
            // Any other action leaves the button without a click listener and only logs a warning.
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "CustomButton type could not be recognized.");
        }

        container.addView(actionButton);
        return container;
    }

    @Override
    public final String getKey() {
        return jsonModel.getKey();
    }

    @Override
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;
        // If buildView has not run there is no button to label, so only a warning is logged.
        if(actionButton != null){
            // The label is the catalog's field name passed through the markdown helper, and link
            // movement lets any links in it respond to taps.
            CharSequence cs = MarkdownHelper.getInstance().getStyledCharSequence(assetCatalog.getFieldName(this.jsonModel.getKey()));
            actionButton.setText(cs);
            actionButton.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "CustomButton instance \'actionButton\' is null.");
        }
    }
}
