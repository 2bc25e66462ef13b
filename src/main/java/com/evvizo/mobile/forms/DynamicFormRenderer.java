/*
 * Builds a native Android form from a server-supplied JSON schema, fills its text from a
 * separately downloaded asset catalog, and submits or polls it. initializeRenderer fetches the
 * form model; then setData flattens the schema into renderable models, render sorts them, inflates
 * one field view per model and wires the submit button, and downloadAssetCatalog fetches the copy
 * catalog. A one-shot latch joins the two paths: setAssetCatalog counts it down, and waiting
 * pooled threads then post UI work that applies copy to every built field, collects the data
 * fields and seeds their initial values. Submission validates fields and sends the data model,
 * then shows a success dialog or maps server field errors back onto fields. Completion goes to the
 * StepListener when one was given; otherwise the activity finishes with RESULT_OK, and
 * saveDataToBundle and restoreDataFromBundle carry the model and entered values across recreation.
 */
package com.evvizo.mobile.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormAction;
import com.evvizo.jingitcore.model.flow.DynamicFormDataModel;
import com.evvizo.jingitcore.model.flow.DynamicFormFieldError;
import com.evvizo.jingitcore.model.flow.DynamicFormModel;
import com.evvizo.jingitcore.model.flow.DynamicFormResult;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.DynamicFormValidator;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.jingitcore.model.flow.FormField;
import com.evvizo.jingitcore.model.flow.JSONModelOptions;
import com.evvizo.jingitcore.model.flow.JSONModelOptionsField;
import com.evvizo.jingitcore.networking.AuthToken;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoBaseActivity;
import com.evvizo.mobile.auth.LoginManager;
import com.evvizo.mobile.flow.FlowRenderer;
import com.evvizo.mobile.flow.StepListener;
import com.evvizo.mobile.forms.field.CheckBoxDataField;
import com.evvizo.mobile.forms.field.DatePickerField;
import com.evvizo.mobile.forms.field.DropdownFormDataField;
import com.evvizo.mobile.forms.field.FormActionButton;
import com.evvizo.mobile.forms.field.ImageField;
import com.evvizo.mobile.forms.field.StaticTextField;
import com.evvizo.mobile.forms.field.TextFormField;
import com.evvizo.mobile.forms.field.VoltageSecuredField;
import com.evvizo.mobile.subview.DynamicFormFragment;
import com.evvizo.mobile.util.FormPoller;
import com.evvizo.mobile.util.MarkdownHelper;
import com.evvizo.mobile.view.CustomButton;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements FlowRenderer so a flow can drive it as one step, and FormPoller.PollingCallback so it
 * receives poll outcomes for forms that define a polling action.
 */
public final class DynamicFormRenderer implements FlowRenderer, FormPoller.PollingCallback {
    /**
     * These six segments build the asset-catalog keys for the polling timeout dialog, e.g.
     * action[polling][error][timeout][title].
     */
    private static final String FORM_POLLING = "polling";
    private static final String FORM_ERROR = "error";
    private static final String FORM_TIMEOUT = "timeout";
    private static final String FORM_TITLE = "title";
    private static final String FORM_MESSAGE = "message";
    private static final String FORM_BUTTON = "button";
    /**
     * Resolves to the simple name of the class enclosing the anonymous Object subclass, which is
     * DynamicFormRenderer, and tags the log lines written here.
     */
    static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Prefilled values keyed by field key; taken from the form model in setData and replaced by
     * bundle values in restoreDataFromBundle, then pushed into fields once the asset catalog is
     * applied.
     */
    Map<String, Object> mInitialData;
    /**
     * Data-bearing fields only, in display order. setData resets it to empty and it is filled only
     * on the UI thread after the asset catalog arrives, so validation, submission and error
     * mapping see fields only from then on.
     */
    List<FormDataField> mDataFieldsList;
    /**
     * Every field built by buildFormViewForChild, including static text, images and buttons, in
     * sorted order; also searched to find the target of a verify-field link.
     */
    List<FormField> mFieldsList;
    /**
     * Where and how the form is submitted and what response type to expect; a null or empty URL
     * suppresses the submit button.
     */
    DynamicFormAction mSubmitAction;
    /**
     * Submission payload; render hands it mDataFieldsList and the submit handler passes it to
     * submitForm.
     */
    DynamicFormDataModel mData;
    /**
     * Null until setAssetCatalog runs; the UI work in render and restoreDataFromBundle waits on
     * assetCatalogLatch before reading it.
     */
    DynamicFormAssetCatalog assetCatalog;
    /**
     * Supplies the root view holding the form and submit containers, and the loading indicator
     * that is hidden once copy is applied.
     */
    DynamicFormFragment mFragment;
    /**
     * Used to inflate views, host dialogs, and finish with a result in standalone mode; callbacks
     * check isFinishing before touching it.
     */
    Activity mActivity;
    /**
     * Added empty during render and given the formName and formDescription copy, rendered as
     * markdown with clickable links, once the catalog is applied.
     */
    TextView formTitle;
    TextView formSubtitle;
    /**
     * Scrolled by the submit handler to bring the first invalid field into view.
     */
    ScrollView scrollContainer;
    /**
     * Success dialog copy read from the catalog; the dialog appears only when title, body and
     * button are all non-null, otherwise completion happens immediately.
     */
    String formSuccessTitle;
    String formSuccessBody;
    /**
     * Inflated only when the submit action has a URL, so it can be null; the catalog step checks
     * for that before setting its label.
     */
    CustomButton submitButton;
    String formSuccessButton;
    /**
     * A latch to control the asset download and application
     */
    CountDownLatch assetCatalogLatch = new CountDownLatch(1);
    /**
     * Root schema from the form model; render refuses to run until setData has set it.
     */
    private DynamicFormSchemaModel mSchema;
    /**
     * Kept whole so saveDataToBundle can serialize it and restoreDataFromBundle can rebuild the
     * form from it.
     */
    private DynamicFormModel mModelData;
    /**
     * Filled by setData with one entry, mapping STRING to the edit-text item layout.
     */
    private Map<DynamicFormSchemaModel.JSONSchemaType, Integer> mTypeIdMap;
    /**
     * Flat list of STRING, NULL and ARRAY models that traverseModel collects from any depth of
     * nested objects, reordered by sortSchemaModels.
     */
    private List<DynamicFormSchemaModel> mModelsToRender;
    /**
     * Null in standalone mode; when present, render reports onStepLoaded and completeSuccessfully
     * reports onStepFinished instead of finishing the activity.
     */
    private StepListener mCompletionCallback;

    /**
     * Each plain TextFormField overwrites this while building, so after the loop it holds the last
     * one in display order, which render marks as the last text field.
     */
    private TextFormField lastTextFormField;
    /**
     * Per-field options, field order, polling action and asset catalog reference from the form
     * model; may be null, and each use checks for that.
     */
    private JSONModelOptions fieldOptions;
    /**
     * Created only when the options carry a polling action; null otherwise, and pause and resume
     * check for that.
     */
    private FormPoller poller;

    /**
     * Constructors.
     * If only an activity is given, this FlowRenderer goes in "standalone mode," where it handles its own navigation
     * and doesn't provide a completion callback
     */
    public DynamicFormRenderer(final Activity aActivity, DynamicFormFragment fragment) {
        // Passing a null StepListener is what puts the renderer in standalone mode.
        this(aActivity, fragment, null);
    }

    /**
     * Only stores references; nothing is fetched or inflated until initializeRenderer or
     * restoreDataFromBundle runs.
     */
    public DynamicFormRenderer(Activity aActivity, DynamicFormFragment fragment, StepListener completionCallback) {
        mActivity = aActivity;
        mCompletionCallback = completionCallback;
        mFragment = fragment;
    }


    /**
     * Fetches the form model from url and, on success, runs setData, render and
     * downloadAssetCatalog in that order: render needs the schema from setData, and it starts the
     * thread that waits for the catalog this download delivers. On failure it shows the error
     * reason and passes a runnable that finishes the activity. Both paths do nothing if the
     * activity is already finishing.
     */
    @Override
    public final void initializeRenderer(final String url) {
        WebCallback<DynamicFormModel> callback = new WebCallback<DynamicFormModel>() {
            @Override
            public final void onSuccess(DynamicFormModel result) {
                if (mActivity.isFinishing()) {
                    return;
                }
                setData(result);
                render();
                downloadAssetCatalog();
            }

            @Override
            public final void onFailure(FutureWebResult.ErrorReason errorReason, String message) {
                if (mActivity.isFinishing()) {
                    return;
                }
                String errorMessage = "Failed to render NativeDynamicFormActivity because: " + errorReason.name();
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, errorMessage);
                EvvizoBaseActivity.displayError(mActivity, Arrays.asList(errorReason), new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
            }
        };
        WebAPICommunicator communicator = WebAPICommunicator.getInstance();
        communicator.getDynamicForm(url, callback);
    }

    /**
     * Resets all per-form state from jsonData and collects the renderable models, but builds no
     * views. jsonData must be non-null because getSchema is called on it. The field lists are
     * emptied here and refilled by render and the catalog step, so calling this again discards
     * previously built fields.
     */
    public final void setData(DynamicFormModel jsonData) {
        this.mModelData = jsonData;
        mTypeIdMap = new HashMap<>();

        mTypeIdMap.put(DynamicFormSchemaModel.JSONSchemaType.STRING, R.layout.form_item_edittext);

        mData = new DynamicFormDataModel();
        mModelsToRender = new LinkedList<>();

        // traverseModel appends to the fresh mModelsToRender created just above, so it must come
        // after that reset.
        mSchema = mModelData.getSchema();
        traverseModel(mSchema);

        fieldOptions = mModelData.getOptions();

        this.mSubmitAction = mModelData.getSubmitAction();

        mFieldsList = new LinkedList<>();
        mDataFieldsList = new LinkedList<>();
        // May be null; the catalog step checks for null before looking up values.
        this.mInitialData = jsonData.getInitialDataMap();
    }

    /**
     * Builds the form views inside the fragment and schedules the catalog-dependent work. It needs
     * setData to have run and the fragment root to exist, and throws IllegalArgumentException
     * otherwise. Views are added as title, subtitle, one view per sorted model, then the submit
     * button in its own container. Copy and initial values are applied later, on the UI thread
     * once assetCatalogLatch opens, and polling starts at the end if the options define it.
     */
    public final void render() {
        if (mSchema == null) {
            throw new IllegalArgumentException("Must provide a schema to be rendered");
        }

        View fragmentRootView = mFragment.getRootView();
        if (fragmentRootView == null) {
            throw new IllegalArgumentException("Fragment hasn't been laid out yet");
        }

        LinearLayout layout = (LinearLayout) fragmentRootView.findViewById(R.id.formContainer);
        scrollContainer = (ScrollView) fragmentRootView.findViewById(R.id.scrollContainer);

        // Title and subtitle start without text; the catalog step fills them.
        formTitle = (TextView) mActivity.getLayoutInflater().inflate(R.layout.native_form_title, null);
        formTitle.setPadding(0, 0, 0, 20);
        layout.addView(formTitle);

        formSubtitle = (TextView) mActivity.getLayoutInflater().inflate(R.layout.native_form_subtitle, null);
        formSubtitle.setPadding(0, 0, 0, 40);
        layout.addView(formSubtitle);

        //So that the order properly matches the fieldOrder property of the JSON blob,
        //change the order num so that we can sort the entries displayed.
        sortSchemaModels();

        for (DynamicFormSchemaModel currentInput : mModelsToRender) {
            // A model without an options entry gets null options, which selects the default widget
            // for its type.
            JSONModelOptionsField optionsField = null;
            if (fieldOptions != null) {
                optionsField = fieldOptions.getOptions(currentInput.getKey());
            }
            // Required is decided by whether the schema's required list contains the model key,
            // e.g. key email is required only if that list holds email.
            buildFormViewForChild(layout, currentInput, optionsField, mSchema.getRequiredAttributes().contains(currentInput.getKey()));
        }

        // Only done when at least one plain text field was built.
        if (lastTextFormField != null) {
            lastTextFormField.setTextFieldAsLast();
        }

        //go through all fields that were loaded on layout and add them to the data model
        mData.setData(mDataFieldsList);

        LinearLayout submitLayout = (LinearLayout) fragmentRootView.findViewById(R.id.formSubmitContainer);
        // A null URL and an empty URL both mean no submit button; the rest of render still runs.
        if (mSubmitAction.getUrl() == null || mSubmitAction.getUrl().isEmpty()) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "The current form does not have a Post Data URL. The submit button will not be rendered on the form.");
        } else {
            submitButton = (CustomButton) mActivity.getLayoutInflater().inflate(R.layout.sl_action_button, submitLayout, false);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The response type decides both which class the result is expected to be and
                    // which success branch runs.
                    final DynamicFormAction action = mSubmitAction;
                    final Class type = action.getResponseType().getResultImplementation();

                    WebCallback o = new WebCallback() {
                        @Override
                        public final void onSuccess(Object result) {
                            final DynamicFormResult dynamicFormResult = (DynamicFormResult) result;

                            // All three checks must hold before the result is treated as an auth
                            // token and handed to LoginManager to finish the login; the success
                            // dialog or completion follows only once that second call succeeds.
                            if (action.getResponseType() == DynamicFormAction.ResponseType.OAUTH_TOKEN &&
                                    type == AuthToken.class &&
                                    dynamicFormResult instanceof AuthToken) {
                                AuthToken auth = (AuthToken) dynamicFormResult;
                                LoginManager.finalizeLogin(auth, new WebCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void ignore) {
                                        if (mActivity == null || mActivity.isFinishing()) {
                                            return;
                                        }

                                        if (formSuccessTitle != null && formSuccessBody != null && formSuccessButton != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                            builder.setCancelable(false);
                                            builder.setTitle(formSuccessTitle);
                                            builder.setMessage(formSuccessBody);
                                            builder.setNeutralButton(formSuccessButton, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    completeSuccessfully();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            Button alertLink = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                                            // Truncates long button copy with a trailing ellipsis.
                                            alertLink.setEllipsize(TextUtils.TruncateAt.END);
                                        } else {
                                            completeSuccessfully();
                                        }

                                        // Re-enables the button after a successful login, whether
                                        // or not the dialog is still showing.
                                        submitButton.setEnabled(true);
                                    }

                                    @Override
                                    public void onFailure(FutureWebResult.ErrorReason errorReason, String errorResponse) {
                                        if (mActivity == null || mActivity.isFinishing()) {
                                            return;
                                        }

                                        // Only a BAD_REQUEST with a body is parsed as per-field
                                        // errors; any other failure goes straight to the generic
                                        // dialog below.
                                        if (errorReason != null && errorResponse != null &&
                                                errorReason == FutureWebResult.ErrorReason.BAD_REQUEST) {
                                            Gson gson = new Gson();
                                            try {
                                                DynamicFormFieldError fieldErrors = gson.fromJson(errorResponse, DynamicFormFieldError.class);

                                                if (fieldErrors != null && fieldErrors.getFieldErrors() != null
                                                        && !fieldErrors.getFieldErrors().isEmpty()) {
                                                    for (DynamicFormFieldError.FieldError error : fieldErrors.getFieldErrors()) {
                                                        for (FormDataField entry : mDataFieldsList) {
                                                            if (entry.getKey().equals(error.getFieldName())) {
                                                                // Each server error is shown on every data field
                                                                // whose key equals its field name, with text looked
                                                                // up as key[error][fieldError][code]; e.g. field
                                                                // email with code invalid reads
                                                                // email[error][fieldError][invalid], or an empty
                                                                // string if the catalog lacks it.
                                                                entry.setError(assetCatalog.getCopyAsset(entry.getKey() + "[error][fieldError]" + '[' + error.getErrorCode() + ']', ""));
                                                            }
                                                        }
                                                    }
                                                    // Field errors replace the generic dialog, so the
                                                    // method returns after re-enabling the button.
                                                    submitButton.setEnabled(true);
                                                    return;
                                                }
                                            } catch (JsonSyntaxException e) {
                                                // A body that is not valid JSON is logged and falls
                                                // through to the generic dialog.
                                                Log.e(LOGTAG, "Unexpected error when parsing field errors. Bad request?", e);
                                            }
                                        }


                                        // Copy is looked up first under the callback's HTTP status
                                        // code, then under the default key, then a literal; e.g.
                                        // status 409 tries
                                        // action[submission][error][http][409][button], then
                                        // action[submission][error][default][button], then OK.
                                        // Title and message follow the same chain, ending in an
                                        // empty string.
                                        String okButtonCopy = assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][button]", assetCatalog.getCopyAsset("action[submission][error][default][button]", "OK"));
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                        builder.setCancelable(false);
                                        builder.setTitle(assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][title]", assetCatalog.getCopyAsset("action[submission][error][default][title]", "")));
                                        builder.setMessage(assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][message]", assetCatalog.getCopyAsset("action[submission][error][default][message]", "")));
                                        builder.setNeutralButton(okButtonCopy, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                        submitButton.setEnabled(true);
                                    }
                                });
                            } else if (action.getResponseType() == DynamicFormAction.ResponseType.EMPTY) {
                                if (mActivity == null || mActivity.isFinishing()) {
                                    return;
                                }

                                if (formSuccessTitle != null && formSuccessBody != null && formSuccessButton != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                    builder.setCancelable(false);
                                    builder.setTitle(formSuccessTitle);
                                    builder.setMessage(formSuccessBody);
                                    builder.setNeutralButton(formSuccessButton, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            completeSuccessfully();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button alertLink = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                                    alertLink.setEllipsize(TextUtils.TruncateAt.END);
                                } else {
                                    completeSuccessfully();
                                }

                                submitButton.setEnabled(true);
                            }
                        }

                        @Override
                        public final void onFailure(FutureWebResult.ErrorReason errorReason, String errorResponse) {
                            // Same handling as the login failure callback, applied to a failed
                            // submission of the form itself.
                            if (mActivity == null || mActivity.isFinishing()) {
                                return;
                            }

                            if (errorReason != null && errorResponse != null &&
                                    errorReason == FutureWebResult.ErrorReason.BAD_REQUEST) {
                                Gson gson = new Gson();
                                try {
                                    DynamicFormFieldError fieldErrors = gson.fromJson(errorResponse, DynamicFormFieldError.class);

                                    if (fieldErrors != null && fieldErrors.getFieldErrors() != null
                                            && !fieldErrors.getFieldErrors().isEmpty()) {
                                        for (DynamicFormFieldError.FieldError error : fieldErrors.getFieldErrors()) {
                                            for (FormDataField entry : mDataFieldsList) {
                                                if (entry.getKey().equals(error.getFieldName())) {
                                                    entry.setError(assetCatalog.getCopyAsset(entry.getKey() + "[error][fieldError]" + '[' + error.getErrorCode() + ']', ""));
                                                }
                                            }
                                        }
                                        submitButton.setEnabled(true);
                                        return;
                                    }
                                } catch (JsonSyntaxException e) {
                                    Log.e(LOGTAG, "Unexpected error when parsing field errors. Bad request?", e);
                                }
                            }


                            String okButtonCopy = assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][button]", assetCatalog.getCopyAsset("action[submission][error][default][button]", "OK"));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                            builder.setCancelable(false);
                            builder.setTitle(assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][title]", assetCatalog.getCopyAsset("action[submission][error][default][title]", "")));
                            builder.setMessage(assetCatalog.getCopyAsset("action[submission][error][http][" + Integer.toString(this.getHttpResponseCode()) + "][message]", assetCatalog.getCopyAsset("action[submission][error][default][message]", "")));
                            builder.setNeutralButton(okButtonCopy, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            submitButton.setEnabled(true);
                        }
                    };

                    // Disabled before validation so repeated taps cannot send the form twice; the
                    // validation failure path and the response handlers re-enable it.
                    submitButton.setEnabled(false);
                    // Validates only the fields collected so far in mDataFieldsList.
                    DynamicFormValidator validator = new DynamicFormValidator(mDataFieldsList);

                    // On failed validation, scroll to the first invalid field unless an invalid field is already in view.
                    if (!validator.validate()) {
                        submitButton.setEnabled(true);
                        // The check compares the visible rectangle of the field's enclosing scroll
                        // child against half the field's own height; e.g. height 200 gives 100, so
                        // a visible rectangle from 40 to 180 counts as in view and no scroll
                        // happens.
                        for (FormDataField field : mDataFieldsList) {
                            Rect r = new Rect();
                            View fieldView = getViewInScrollView(field.getView());
                            if (fieldView.getLocalVisibleRect(r)) {
                                if (!field.validate() && (r.top < field.getView().getHeight() / 2) && r.bottom > (field.getView().getHeight() / 2)) {
                                    return;
                                }
                            }
                        }

                        // Otherwise scrolls to the top of the enclosing scroll child of the first
                        // invalid field in list order.
                        for (FormDataField field : mDataFieldsList) {
                            if (!field.validate()) {
                                View fieldView = getViewInScrollView(field.getView());
                                scrollContainer.smoothScrollTo(0, fieldView.getTop());
                                break;
                            }
                        }
                        return;
                    }

                    // Otherwise, submit the form.
                    WebAPICommunicator communicator = WebAPICommunicator.getInstance();
                    // Validated data goes out with the action, and callback o handles the response
                    // on the paths above.
                    communicator.submitForm(mData, action, o);
                }
            });


            submitLayout.addView(submitButton);
        }

        /**
         * TODO: need to put on the UI thread?
         */
        if (mCompletionCallback != null) {
            // Reported before the asset catalog arrives, so the flow sees the step as loaded while
            // copy and initial values are still pending.
            mCompletionCallback.onStepLoaded();
        }
        // Waiting happens on a pooled thread so the UI thread is not blocked; view changes are
        // posted back with runOnUiThread.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most two minutes for setAssetCatalog; a timeout or interruption
                    // finishes the activity instead of showing a form without copy.
                    boolean successfullyCounted = assetCatalogLatch.await(2, TimeUnit.MINUTES);
                    if (!successfullyCounted) {
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Asset catalog could not be loaded");
                        if (!mActivity.isFinishing()) {
                            mActivity.finish();
                        }
                        return;
                    }
                } catch (InterruptedException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Asset catalog could not be loaded");
                    if (!mActivity.isFinishing()) {
                        mActivity.finish();
                    }
                    return;
                }
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Missing catalog entries fall back to empty text or, for the submit
                        // label, Submit.
                        formTitle.setText(MarkdownHelper.getInstance().getStyledCharSequence(assetCatalog.getCopyAsset("formName", "")));
                        formTitle.setMovementMethod(LinkMovementMethod.getInstance());

                        formSubtitle.setText(MarkdownHelper.getInstance().getStyledCharSequence(assetCatalog.getCopyAsset("formDescription", "")));
                        formSubtitle.setMovementMethod(LinkMovementMethod.getInstance());

                        // These use the one-argument lookup with no default; the success dialog is
                        // shown only when all three come back non-null.
                        formSuccessTitle = assetCatalog.getCopyAsset("formSuccessTitle");
                        formSuccessBody = assetCatalog.getCopyAsset("formSuccessBody");
                        formSuccessButton = assetCatalog.getCopyAsset("formSuccessButton");

                        if (submitButton != null) {
                            submitButton.setText(assetCatalog.getCopyAsset("action[submission][button]", "Submit"));
                        }

                        // Applying copy and collecting data fields happen together here, so
                        // mDataFieldsList grows only once the catalog is known, in the same order
                        // as mFieldsList.
                        for (FormField field : mFieldsList) {
                            field.applyAssetCatalog(assetCatalog);
                            if (field instanceof FormDataField) {
                                FormDataField dataField = (FormDataField) field;
                                mDataFieldsList.add(dataField);
                                // A field whose key is absent from the initial data, or any field
                                // when there is no initial data, is set to null.
                                dataField.setData(
                                        mInitialData != null && mInitialData.containsKey(dataField.getKey()) ?
                                                mInitialData.get(dataField.getKey()) : null);
                            }
                        }
                        // Hiding the indicator last keeps it visible until every field has its
                        // copy and value.
                        mFragment.setLoadingIndicatorVisible(false);
                    }
                });
            }
        });

        // Polling needs options with a polling action and a live activity; the poller reports back
        // through the PollingCallback methods below.
        if (fieldOptions != null && fieldOptions.getPollingAction() != null && !mActivity.isFinishing()) {
            DynamicFormAction action = fieldOptions.getPollingAction();
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Found polling type action: " + action);

            //TODO: should do validation here
            Uri uri = Uri.parse(action.getUrl());
            // Timeout and interval come from the action in milliseconds, and this renderer is the
            // callback.
            poller = new FormPoller(uri, action.getTimeoutMillis(), action.getIntervalMillis(), action.getAuthenticationType(), this);
            poller.startPolling();
        }
    }

    /**
     * TODO: have to do other ordering, but post-that, can do username and password first
     */
    private void sortSchemaModels() {
        // Models whose key appears in fieldOrder get ascending numbers in that order, so
        // fieldOrder [b, a] gives b 0 and a 1. A key listed twice keeps the later number, and
        // unlisted models keep their existing orderNum. The final order comes from
        // DynamicFormSchemaModel's natural ordering, and Collections.sort keeps ties in their
        // current order. Without options or a fieldOrder, every model keeps its orderNum.
        List<String> fieldOrder = this.fieldOptions != null && this.fieldOptions.getFieldOrder() != null
                ? this.fieldOptions.getFieldOrder() : Collections.<String>emptyList();

        int counter = 0;
        for (String id : fieldOrder) {
            for (DynamicFormSchemaModel model : mModelsToRender) {
                if (model.getKey().equals(id)) {
                    model.setOrderNum(counter);
                    counter++;
                }
            }
        }

        Collections.sort(mModelsToRender);
    }

    /**
     * Actually builds the child and attaches it to its parent
     */
    private void buildFormViewForChild(LinearLayout aLayout, DynamicFormSchemaModel aModel, JSONModelOptionsField aModelOptions, boolean required) {
        // Picks one widget class from the model type and its options, builds its view, links a
        // verify field if asked, and appends it to both the layout and mFieldsList. A null model
        // throws IllegalArgumentException; a combination with no widget adds nothing.
        FormField field = null;

        if (aModel == null) {
            throw new IllegalArgumentException("Must provide a model to be rendered");
        }


        switch (aModel.getType()) {
            case STRING: {
                // For STRING models the checks run in order: options with getVoltageOptions set
                // win over a DATE input type, which wins over free text; only an input-restricted
                // model without either becomes a dropdown.
                if (aModelOptions != null && aModelOptions.getVoltageOptions() != null) {
                    field = new VoltageSecuredField(aModel, aModelOptions, required);
                } else if (aModelOptions != null && aModelOptions.getInputType() == JSONModelOptionsField.InputType.DATE) {
                    field = new DatePickerField(aModel, required);
                } else if (!aModel.isInputRestricted()) {
                    field = new TextFormField(aModel, aModelOptions, required);
                    lastTextFormField = (TextFormField) field;
                } else {
                    field = new DropdownFormDataField(aModel, aModelOptions, required);
                }
                break;
            }
            // Every ARRAY model becomes a checkbox field regardless of options.
            case ARRAY: {
                field = new CheckBoxDataField(aModel, required);
                break;
            }
            // NULL models render only as static text, an image or an action button, chosen by
            // input type; other input types or missing options produce nothing.
            case NULL: {
                if (aModelOptions != null && aModelOptions.getInputType() == JSONModelOptionsField.InputType.STATIC_TEXT) {
                    field = new StaticTextField(aModel, aModelOptions);
                } else if (aModelOptions != null && aModelOptions.getInputType() == JSONModelOptionsField.InputType.IMAGE) {
                    field = new ImageField(aModel, aModelOptions);
                } else if (aModelOptions != null && aModelOptions.getInputType() == JSONModelOptionsField.InputType.BUTTON) {
                    field = new FormActionButton(mFragment, aModel, aModelOptions);
                }
                break;
            }
            // traverseModel collects only STRING, NULL and ARRAY models, so render never passes
            // other types here.
            default:
                //any other type is not rendered
                break;
        }

        if (field != null) {
            View v = field.buildView(mActivity, aLayout);
            v.setVisibility(View.VISIBLE);

            // The verify target must already be in mFieldsList, so it has to come earlier in
            // display order; both fields are cast to TextFormField.
            if (aModelOptions != null && aModelOptions.getVerifyField() != null) {
                for (FormField test : mFieldsList) {
                    if (test.getKey().equals(aModelOptions.getVerifyField())) {
                        ((TextFormField) field).setVerifyField(((TextFormField) test));
                    }
                }
            }

            // Layout order and mFieldsList order match because both are appended here together.
            aLayout.addView(v);
            mFieldsList.add(field);
        }
    }

    /**
     * In the event that the field given to this is nested inside of other views inside the scroll container, this walks up the views
     * until the direct child of the ScrollView is retrieved (since when scrolling, you want absolute position there).
     */
    static View getViewInScrollView(View field) {
        // Climbs while the parent is a View and the grandparent is not the ScrollView, so it stops
        // at the view whose parent is the ScrollView's content layout, or at the top if no
        // ScrollView is found; its getTop is then a position within the scrolled content.
        while (field.getParent() instanceof View && !(field.getParent().getParent() instanceof ScrollView)) {
            field = (View) field.getParent();
        }
        return field;
    }

    /**
     * Resolves the catalog named in the field options, or passes null when there are none, and
     * hands a result to setAssetCatalog, which opens the latch. A null result or a failure
     * finishes the activity; on failure the loading indicator is hidden first.
     */
    private void downloadAssetCatalog() {
        WebAPICommunicator communicator = WebAPICommunicator.getInstance();
        communicator.resolveAssetCatalogReference(fieldOptions != null ? fieldOptions.getAssetCatalog() : null, DynamicFormAssetCatalog.class, new WebCallback<DynamicFormAssetCatalog>() {
            @Override
            public void onSuccess(DynamicFormAssetCatalog result) {
                if (result == null) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Asset catalog could not be loaded");
                    if (!mActivity.isFinishing()) {
                        mActivity.finish();
                    }
                } else {
                    setAssetCatalog(result);
                }
            }

            @Override
            public void onFailure(FutureWebResult.ErrorReason errorReason, String error) {
                Log.e(LOGTAG, "Failed to apply asset catalog - " + errorReason + " : " + error);
                mFragment.setLoadingIndicatorVisible(false);
                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Recursively flattens the schema: each property takes its map key as its key, STRING, NULL
     * and ARRAY properties are appended in the map's iteration order, and OBJECT properties are
     * descended into. Nested keys are not prefixed, so a nested property named name and a
     * top-level one both end up with key name. Other types are dropped.
     */
    private void traverseModel(DynamicFormSchemaModel aModel) {
        Map<String, DynamicFormSchemaModel> submodels = aModel.getAllProperties();
        for (String key : submodels.keySet()) {
            DynamicFormSchemaModel nextModel = submodels.get(key);
            nextModel.setKey(key);
            switch (nextModel.getType()) {
                case STRING:
                case NULL:
                case ARRAY: {
                    mModelsToRender.add(nextModel);
                    break;
                }
                case OBJECT: {
                    //we have more work to do, we've hit another object
                    traverseModel(nextModel);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Hides the soft keyboard while the activity is live, then either reports the step finished to
     * the StepListener or, in standalone mode, sets RESULT_OK and finishes the activity. Called
     * from submission success, the success dialog button and each polling outcome except continue.
     */
    final void completeSuccessfully() {
        if (!mActivity.isFinishing()) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (mCompletionCallback != null) {
            mCompletionCallback.onStepFinished();
        } else {
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    /**
     * A success poll completes the form without any submission.
     */
    @Override
    public final void onPollingSuccess() {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "NativeDynamicFormActivity polled and received 'SUCCESS' result.");
        completeSuccessfully();
    }

    /**
     * Only logs; no state changes here.
     */
    @Override
    public final void onPollingContinue() {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "NativeDynamicFormActivity polled and received 'CONTINUE_POLLING' result.");
    }

    /**
     * Shows a non-cancelable dialog with catalog copy under action[polling][error][timeout][...],
     * empty when missing; its button still completes the form successfully.
     */
    @Override
    public final void onPollingTimeout() {
        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "NativeDynamicFormActivity polled and timed out.");
        if (mActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(assetCatalog.getCopyAsset("action[" + FORM_POLLING + "][" + FORM_ERROR + "][" + FORM_TIMEOUT + "][" + FORM_TITLE + "]", ""))
                .setMessage(assetCatalog.getCopyAsset("action[" + FORM_POLLING + "][" + FORM_ERROR + "][" + FORM_TIMEOUT + "][" + FORM_MESSAGE + "]", ""))
                .setPositiveButton(assetCatalog.getCopyAsset("action[" + FORM_POLLING + "][" + FORM_ERROR + "][" + FORM_TIMEOUT + "][" + FORM_BUTTON + "]", ""), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        completeSuccessfully();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A polling error is logged and then treated the same as success, completing the step.
     */
    @Override
    public final void onPollingError(FormPoller.PollingException exception) {
        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "NativeDynamicFormActivity encountered an Exception while polling.", exception);
        completeSuccessfully();
    }

    /**
     * Does nothing when no poller was created.
     */
    public final void pausePolling() {
        if (poller != null) {
            poller.pausePolling();
        }
    }

    /**
     * Resuming calls startPolling again on the existing poller; nothing happens without one.
     */
    public final void resumePolling() {
        if (poller != null) {
            poller.startPolling();
        }
    }

    /**
     * Stores the form model under json-data, each non-null field value under key- plus its field
     * key, e.g. key-email, and the list of stored keys under initialDataKeys. Values must be
     * Serializable or the cast throws ClassCastException. The key list is written only when
     * mDataFieldsList exists, and fields whose value is null are left out.
     */
    public final void saveDataToBundle(Bundle bundle) {
        bundle.putSerializable("json-data", mModelData);
        List<String> names = new LinkedList<>();
        if (mDataFieldsList != null) {
            for (FormDataField<Object> data : mDataFieldsList) {
                if (data.getData() != null) {
                    bundle.putSerializable("key-" + data.getKey(), (Serializable) data.getData());
                    names.add(data.getKey());
                }
            }
            bundle.putStringArray("initialDataKeys", names.toArray(new String[0]));
        }
    }

    /**
     * Rebuilds the form from a bundle written by saveDataToBundle: it reruns setData, render and
     * the catalog download, then waits on the same latch and, on the UI thread, replaces
     * mInitialData with the saved values and sets them on each data field. Fields without a saved
     * value are set to null.
     */
    public final void restoreDataFromBundle(final Bundle bundle) {
        setData((DynamicFormModel) bundle.getSerializable("json-data"));
        render();
        downloadAssetCatalog();

        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean successfullyCounted = assetCatalogLatch.await(2, TimeUnit.MINUTES);
                    if (!successfullyCounted) {
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Asset catalog could not be loaded");
                        if (!mActivity.isFinishing()) {
                            mActivity.finish();
                        }
                        return;
                    }

                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInitialData = new HashMap<>();
                            // Each saved key maps back to the value stored under key- plus that
                            // key.
                            for (String s : bundle.getStringArray("initialDataKeys")) {
                                mInitialData.put(s, bundle.getSerializable("key-" + s));
                            }
                            for (FormDataField<Object> data : mDataFieldsList) {
                                data.setData(mInitialData != null && mInitialData.containsKey(data.getKey()) ?
                                        mInitialData.get(data.getKey()) : null);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Asset catalog could not be loaded");
                    if (!mActivity.isFinishing()) {
                        mActivity.finish();
                    }
                }
            }
        });
    }

    /**
     * Stores the catalog and opens the one-shot latch, releasing the threads waiting in render and
     * restoreDataFromBundle; later calls replace the catalog but the latch stays open.
     */
    public final void setAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;
        assetCatalogLatch.countDown();
    }
}
