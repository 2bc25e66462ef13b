package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.R;
import com.evvizo.mobile.flow.FlowEngine;
import com.evvizo.mobile.subview.DynamicFormFragment;

/**
 * Displays a form and hands the communication with the form server to a FlowEngine.
 */
public class FlowActivity extends Activity {
    /** Log tag */
    private static final String LOGTAG = FlowActivity.class.getSimpleName();

    /** The engine responsible for managing the form. */
    private FlowEngine engine;
    /** When a new form is created, this is the server URL where the template is located. */
    private String flowUrl;
    /** Spinner displayed while loading data from the server. */
    private RelativeLayout loadingIndicator;

    /**
     * A restore takes the engine back from the bundle written in onSaveInstanceState. A first
     * start builds a new engine from the intent's flowUrl extra.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow);

        loadingIndicator = (RelativeLayout) findViewById(R.id.activity_flow_form_loading_progress);

        if (savedInstanceState != null) {
            // This key must match the one used in onSaveInstanceState.
            engine = (FlowEngine) savedInstanceState.getSerializable("flowEngine");
            // The deserialized engine is bound to this new activity instance before use.
            engine.setActivity(this);
        } else {
            // getExtras() must not be null here. Start this activity through newIntent, which
            // always puts the flowUrl extra.
            flowUrl = getIntent().getExtras().getString("flowUrl", null);

            // Set up the placeholder fragment so we don't get
            // any issues with trying to access it when it's not in the stack.
            DynamicFormFragment formFragment = new DynamicFormFragment();
            // commitAllowingStateLoss lets the commit go ahead even after state has been saved.
            getFragmentManager().beginTransaction().replace(R.id.activity_flow_form_fragment, formFragment).commitAllowingStateLoss();

            engine = new FlowEngine();

            // The activity and fragment are set on the engine before beginFlow is called.
            engine.setActivity(this);
            engine.setFragment(formFragment);
            engine.beginFlow(flowUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_CANCELED, which EvvizoFirstChoice treats as an unsuccessful
        // result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Close the soft keyboard if it is showing.
        InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
        mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onPause();
    }

    /**
     * Creates the intent that starts this activity for the given flow.
     *
     * @param aFlowUrl    The absolute string URL to the flows definition file
     * @return the intent that starts this activity
     */
    public static Intent newIntent(final Context aContext, final String aFlowUrl) {
        Intent intent = new Intent(aContext, FlowActivity.class);
        intent.putExtra("flowUrl", aFlowUrl);
        return intent;
    }

    public static Intent newIntent(final Context aContext, final Uri flowUri) {
        return newIntent(aContext, flowUri.toString());
    }

    /**
     * Close the flow activity, indicating that something went wrong.  The error message is delivered
     * via the intent result data (key = intent.key.error.message)
     *
     * @param aErrorMessage human readable error message
     */
    public final void finishWithError(String aErrorMessage) {
        // A second call after finish() keeps the first result and only logs.
        if (isFinishing()) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Form already dismissed.");
        } else {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Flow finished with error: " + aErrorMessage);
            Intent i = new Intent();
            i.putExtra("intent.key.error.message", aErrorMessage);

            // RESULT_FIRST_USER keeps an error apart from back-press cancel (RESULT_CANCELED) and
            // success (RESULT_OK).
            setResult(Activity.RESULT_FIRST_USER, i);
            finish();
        }
    }

    /**
     * Valid only after onCreate has set loadingIndicator. GONE also removes the spinner from
     * layout.
     */
    public final void showLoading(final boolean pShow) {
        loadingIndicator.setVisibility(pShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The engine must be Serializable, and the key must match the one onCreate reads.
        outState.putSerializable("flowEngine", engine);
        super.onSaveInstanceState(outState);
    }

    public final FlowEngine getEngine() {
        return engine;
    }
}
