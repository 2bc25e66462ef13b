package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvizo.mobile.R;
import com.evvizo.mobile.forms.DynamicFormRenderer;
import com.evvizo.mobile.subview.DynamicFormFragment;

/**
 * Shows the single dynamic form at a URL. Its DynamicFormRenderer runs in standalone mode: a good
 * submission finishes this activity with RESULT_OK, a form that cannot be loaded finishes it, and
 * back returns RESULT_CANCELED.
 */
public class NativeDynamicFormActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_dynamic_form);

        // On a restore the fragment manager recreates the fragment, which rebuilds its own
        // standalone renderer from its saved state.
        if (savedInstanceState == null) {
            // Start this activity through newIntent, which always puts the formUrl extra.
            String formUrl = getIntent().getExtras().getString("formUrl");

            DynamicFormFragment formFragment = new DynamicFormFragment();
            getFragmentManager().beginTransaction().replace(R.id.native_dynamic_form_fragment, formFragment).commitAllowingStateLoss();

            // The form arrives asynchronously, after the fragment has laid out its view.
            DynamicFormRenderer renderer = new DynamicFormRenderer(this, formFragment);
            formFragment.setRenderer(renderer);
            renderer.initializeRenderer(formUrl);
        }
    }

    /**
     * Creates the intent that shows the dynamic form at the given absolute URL.
     */
    public static Intent newIntent(final Context aContext, final String aFormUrl) {
        Intent intent = new Intent(aContext, NativeDynamicFormActivity.class);
        intent.putExtra("formUrl", aFormUrl);
        return intent;
    }
}
