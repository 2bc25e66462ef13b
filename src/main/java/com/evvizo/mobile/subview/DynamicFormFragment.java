package com.evvizo.mobile.subview;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.FlowActivity;
import com.evvizo.mobile.flow.FlowEngine;
import com.evvizo.mobile.forms.DynamicFormRenderer;

/**
 * Fragment that holds the dynamic form view.
 */

public class DynamicFormFragment extends Fragment {

    private static final String LOGTAG = DynamicFormFragment.class.getSimpleName();

    // The parent view (holder of all the form
    // related views, layouts and widgets)

    private View rootView;
    private ProgressBar progressBar;
    private RelativeLayout loadingIndicator;

    private DynamicFormRenderer mRenderer;

    // When true, onResume() navigates back instead of leaving the form
    // screen showing.
    private boolean pollingCompletedInBackground = false;

    @Override
    public void onAttach(Activity aAttachedActivity) {
        super.onAttach(aAttachedActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.form_layout, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_indicator);
        loadingIndicator = (RelativeLayout) rootView.findViewById(R.id.form_layout_loading_indicator);

        // The loading overlay is shown from creation until a caller hides it.
        setLoadingIndicatorVisible(true);

        // The renderer is rebuilt only when restoring saved state. On a fresh create it stays null
        // until setRenderer is called, which is why the later null checks exist.
        if (savedInstanceState != null) {
            Activity host = getActivity();
            // Under FlowActivity the new renderer is bound to the flow engine, and the engine is
            // repointed at this recreated fragment instance.
            if (host instanceof FlowActivity) {
                FlowEngine engine = ((FlowActivity) host).getEngine();
                mRenderer = new DynamicFormRenderer(host, this, engine);
                engine.setFragment(this);
            }
            else mRenderer = new DynamicFormRenderer(getActivity(), this);

            mRenderer.restoreDataFromBundle(savedInstanceState);
        }
        return rootView;
    }


    /**
     * Shows or hides the progress indicator.
     * @param show true to show the indicator, false to hide it
     */
    public final void setProgressIndicator(boolean show) {
        // INVISIBLE keeps the bar's layout space, whereas the loading indicator uses GONE and
        // collapses.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setLoadingIndicatorVisible(boolean show) {
        loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the root view of this DynamicFormFragment
     * @return the root view
     */
    public final View getRootView() { return rootView; }

    @Override
    public void onPause() {
        super.onPause();
        // Pause polling while the fragment is not visible.
        if (mRenderer != null) mRenderer.pausePolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If polling completed in the background, go back rather than leave
        // the form screen showing.
        if (this.pollingCompletedInBackground) {
            this.getActivity().onBackPressed();
            // Reset so one background completion triggers only one back navigation.
            this.pollingCompletedInBackground = false;
        }
        if (mRenderer != null) mRenderer.resumePolling();
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        if (mRenderer != null) mRenderer.saveDataToBundle(out);
        else CrashlyticsHelper.log(Log.WARN, LOGTAG, "Renderer was null while saving instance state");
        super.onSaveInstanceState(out);
    }

    // == Public data management API ==

    public final void setRenderer(DynamicFormRenderer renderer) {
        mRenderer = renderer;
    }

    public final void clearDynamicForm() {
        // getView() is null before onCreateView returns or after the view is destroyed. In that
        // case the failure is logged rather than thrown.
        ViewGroup root = (ViewGroup) this.getView();
        if (root != null) {
            LinearLayout container0 = (LinearLayout) root.findViewById(R.id.formSubmitContainer);
            LinearLayout formview = (LinearLayout) root.findViewById(R.id.formContainer);

            container0.removeAllViews();
            formview.removeAllViews();
        } else CrashlyticsHelper.log(Log.ERROR, LOGTAG, "DynamicFormFragment unable to render as getView() was null");
    }
}
