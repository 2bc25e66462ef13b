package com.evvizo.mobile.subview;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.mobile.ErrorHandlingActivity;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoBaseFragmentActivity;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.animation.AnimationAdapter;

import java.util.List;

/**
 * Base for fragments that must sit in an ErrorHandlingActivity. Subclasses set up the action bar
 * after every resume.
 */
public abstract class EvvizoBaseFragment extends Fragment {

    private static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Runnable animationCompleteListener;

    /**
     * Loads nextAnim when no default animation is supplied, and runs the
     * animation complete listener, if any, when the animation ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);

        // When no animation comes back, nextAnim is loaded instead. A nextAnim of 0 means none,
        // and null is returned.
        if (a == null && nextAnim != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (a != null) {
            // This replaces any listener already on the animation. The complete listener is read
            // when the animation ends, not when it is created.
            a.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animationCompleteListener != null) animationCompleteListener.run();
                }
            });
        }

        return a;
    }

    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "onAttach called for fragment " + EvvizoBaseFragment.this.getClass().getSimpleName());

        // Hosting outside an ErrorHandlingActivity is a hard error. A host that is not a
        // EvvizoBaseFragmentActivity is only logged.
        if (!(aActivity instanceof ErrorHandlingActivity)) {
            throw new IllegalStateException("The EvvizoBaseFragment (" + this + ") can only be put inside of ErrorHandlingActivity, not " + getActivity());
        }

        if (!(aActivity instanceof EvvizoBaseFragmentActivity)) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Unexpected activity attached which is not derived from EvvizoBaseFragmentActivity");
        }
    }

    @Override
    public void onDetach() {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "onDetach called for fragment " + EvvizoBaseFragment.this.getClass().getSimpleName());
        super.onDetach();
    }

    @Override
    public void onPause() {
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "onPause called for fragment " + EvvizoBaseFragment.this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "onResume called for fragment " + EvvizoBaseFragment.this.getClass().getSimpleName());

        ThreadHelper.runAfterLayoutPerformed(EvvizoBaseFragment.this.getView(), new java.lang.Runnable() {

            @Override
            public void run() {

                // The host must be an EvvizoMainActivity here, a stricter rule than onAttach
                // checks, and it must contain the nav bar under R.id.toolbar. Other hosts are skipped.
                Activity host = EvvizoBaseFragment.this.getActivity();
                if (!(host instanceof EvvizoMainActivity)) return;
                EvvizoMainActivity mainActivity = (EvvizoMainActivity) host;

                EvvizoNavBar toolbarHost = (EvvizoNavBar) (mainActivity.findViewById(R.id.toolbar));
                toolbarHost.reset();

                // make sure the action bar is visible for this fragment
                if (!mainActivity.getSupportActionBar().isShowing())
                    mainActivity.getSupportActionBar().show();

                // Runs after the toolbar reset and the action bar check, so the subclass starts
                // from a visible, reset bar.
                EvvizoBaseFragment.this.setUpActionBarForFragment(mainActivity, toolbarHost);
            }
        });
    }

    /**
     * Shows the given errors through the hosting ErrorHandlingActivity, if
     * the fragment is attached to one.
     *
     * @param someErrorReasons
     */
    public void displayError(List<FutureWebResult.ErrorReason> someErrorReasons) {
        // Does nothing when detached, since getActivity() then returns null, or when the host is
        // not an ErrorHandlingActivity.
        Activity actHost = getActivity();
        if (actHost instanceof ErrorHandlingActivity) {
            ErrorHandlingActivity ehaHost = (ErrorHandlingActivity) actHost;

            ehaHost.displayError(someErrorReasons, getErrorDialogDismissListener());
        }
    }

    /**
     * Override to supply a listener that is handed to the error dialog shown
     * by displayError().
     *
     * @return
     */
    public Runnable getErrorDialogDismissListener() {
        return null;
    }

    public boolean isOutdated() {
        return false;
    }

    /**
     * Uses the application context, so it also works while no fragment is attached.
     */
    public static String safeGetString(int aResID) {
        return EvvizoApplication.getContext().getString(aResID);
    }

    public abstract void setUpActionBarForFragment(ActionBarActivity aHostActivity, EvvizoNavBar aToolbarHost);
}
