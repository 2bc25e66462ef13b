/*
 * Shows the first-choice screen, which sends the user into a registration or login flow and, after
 * a successful result, moves on to the main channel screen. onCreate picks a test environment on
 * debug-signed builds, drops a duplicate launcher instance, and calls setup to inflate the layout
 * and wire the buttons. Each button starts FlowActivity for a result. onActivityResult only
 * records success in loginSuccessful, and onResume, which Android runs after the result is
 * delivered, acts on it. Four hidden buttons pressed in order open an environment dialog, after
 * which setup rebuilds the screen.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.admarvel.installtracker.AdMarvelInstallTracker;
import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.DeviceInfo;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.SocialMediaManager;
import com.evvizo.mobile.dialog.EasterEggDialog;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.view.StatefulButton;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EvvizoFirstChoice extends EvvizoBaseActivity {

    private static final String LOGTAG = EvvizoFirstChoice.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult; onActivityResult treats both the same way.
     */
    private static final int REQUEST_CODE_REGISTRATION = 1;
    private static final int REQUEST_CODE_LOGIN = 2;

    private AppPreferences appPreferences;
    private StatefulButton btnGetStarted;
    private StatefulButton btnFCSignIn;
    private Button btnEaster1;
    private Button btnEaster2;
    private Button btnEaster3;
    private Button btnEaster4;
    /**
     * Progress through the hidden button sequence: 0 means nothing matched yet, 3 means the first
     * three buttons were pressed in order.
     */
    private int easterCount;
    /**
     * Set by onActivityResult when a flow returns RESULT_OK, and read by the next onResume.
     */
    private boolean loginSuccessful = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = AppPreferences.getAppPreferences();

        try {
            // Reads the first signing certificate of this package and parses it as X.509 so that
            // its issuer can be compared.
            Signature sig = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
            final String certName = cert.getIssuerDN().getName();
            // A debug-signed build gets the environment with id 3, but only when no environment
            // was saved before, so a choice made from the hidden dialog survives restarts. Any
            // exception leaves the environment untouched.
            if ("CN=Android Debug,O=Android,C=US".equalsIgnoreCase(certName)) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Setting mode to test");
                if (!appPreferences.isEnvironmentSet()) {
                    EnvironmentManager.getInstance().saveEnvironment(EnvironmentManager.getEnvironmentById(3));
                }
            }
        } catch (Exception ex) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Unable to determine if we signed with a debug key, so assume we are in production and make no changes.");
        }

        /**
         * If launched from the launcher while this activity is not the task root,
         * close this instance instead of launching it again.
         */
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            // A launcher MAIN intent reaching a non-root instance means the task already holds
            // this app. Finishing inside onCreate makes onDestroy follow directly, so onStart,
            // onResume and setup never run for this instance, although the debug check above has
            // already run.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // used for collecting user installs
        AdMarvelInstallTracker tracker = new AdMarvelInstallTracker(this);
        // call registerTrackingEvent to collect user installs
        tracker.registerTrackingEvent();

        // Must run before onResume, which uses btnFCSignIn.
        setup();
    }

    @Override
    protected void onResume() {
        // super.onResume clears the application paused flag and flushes any deferred intent, so
        // the startActivity below starts at once instead of being held.
        super.onResume();

        // onActivityResult runs before onResume, so a successful login or registration lands here.
        // It opens the root channel and finishes, so back does not return to this screen.
        if (loginSuccessful) {
            startActivity(EvvizoMainActivity.newIntentRootChannel(EvvizoFirstChoice.this));
            finish();
        } else {

            loginSuccessful = false;
            unblockDisplay();

            /**
             * Flurry: log "App Launched" or "App has been launched" for any launch after this point
             */
            if (appPreferences.getIsFirstRun()) {
                // The first-run event is logged once and the flag cleared; the repeat event below
                // is logged on every resume, including the first.
                FlurryAgent.logEvent(getString(R.string.log_app_launched));
                appPreferences.setIsFirstRun(false);
            }
            FlurryAgent.logEvent(getString(R.string.log_app_launched_repeat));

            //Flurry: log "FC opened" for this launch
            FlurryAgent.logEvent(getString(R.string.log_evvizo_fc_shown));

            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, String.format("Device is a tablet: %b", DeviceInfo.isTabletDevice(this)));

            // Restores full opacity and enables the sign-in button each time the screen resumes.
            setupButton(btnFCSignIn, Boolean.TRUE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with killFlurry in onStop.
        SessionDataManager.initiateFlurry(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionDataManager.killFlurry(this);
    }

    /**
     * Creates the intent that starts this activity in a cleared task.
     *
     * @param context The context to be used when creating the intent.
     * @return The new intent instance.
     */
    public static Intent newIntent(final Context context) {
        Intent i = new Intent(context, EvvizoFirstChoice.class);
        // NEW_TASK with CLEAR_TASK removes the existing task, so this instance becomes the task
        // root and the isTaskRoot check in onCreate does not finish it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /**
     * Builds the screen and wires up its buttons.
     */
    final void setup() {
        // Called from onCreate and again when the hidden dialog closes. Inflating anew replaces
        // all views and listeners and resets the sequence counter.
        setContentView(R.layout.activity_evvizo_fc);

        btnEaster1 = (Button) findViewById(R.id.fc_button_easter_one);
        btnEaster2 = (Button) findViewById(R.id.fc_button_easter_two);
        btnEaster3 = (Button) findViewById(R.id.fc_button_easter_three);
        btnEaster4 = (Button) findViewById(R.id.fc_button_easter_four);
        btnGetStarted = (StatefulButton) findViewById(R.id.fc_button_getstarted);
        btnFCSignIn = (StatefulButton) findViewById(R.id.fc_button_signin);

        easterCount = 0;

        btnEaster1.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The first hidden button always sets the count to 1, even mid-sequence. Example:
                // pressing 1, 1, 2, 3, 4 still opens the dialog, because the second press keeps
                // the count at 1.
                easterCount = (easterCount == 0) ? easterCount + 1 : 1;
            }
        });

        btnEaster2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Each later button advances only from the step before it and otherwise resets to
                // 0. For example, pressing 1 then 3 gives 0.
                easterCount = (easterCount == 1) ? easterCount + 1 : 0;
            }
        });

        btnEaster3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                easterCount = (easterCount == 2) ? easterCount + 1 : 0;
            }
        });

        btnEaster4.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {

                // Only the full order 1, 2, 3, 4 reaches 3 here; the count returns to 0 afterwards
                // either way.
                if (easterCount == 3) {
                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Show Environment settings triggered");

                    final EasterEggDialog easterEggDialog = new EasterEggDialog(EvvizoFirstChoice.this);
                    easterEggDialog.show();
                    easterEggDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            // On dismiss, the social media app id is refreshed and the screen is
                            // rebuilt, so settings picked in the dialog take effect.
                            SocialMediaManager.forceFBAppIDRefresh();
                            // refresh the setup
                            setup();
                        }
                    });
                }

                // reset easter count back to 0
                easterCount = 0;
            }
        });

        // Tablets get larger button text; setTextSize takes scaled pixels.
        if (DeviceInfo.isTabletDevice(this)) {
            btnGetStarted.setTextSize(26);
        }
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                FlurryAgent.logEvent(getString(R.string.log_evvizo_fc_create_account));
                // The flow URI is read from the current environment at click time, so a change
                // made from the hidden dialog applies to the next tap.
                startActivityForResult(FlowActivity.newIntent(EvvizoFirstChoice.this, EnvironmentManager.getInstance().getEnvironment().getLobby().getRegistrationFlowUri()), REQUEST_CODE_REGISTRATION);
            }
        });

        if (DeviceInfo.isTabletDevice(this)) {
            btnFCSignIn.setTextSize(26);
        }
        btnFCSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                //Flurry: tap FC button
                FlurryAgent.logEvent(getString(R.string.log_evvizo_fc_sign_in));
                startActivityForResult(FlowActivity.newIntent(EvvizoFirstChoice.this, EnvironmentManager.getInstance().getEnvironment().getLobby().getLoginFlowUri()), REQUEST_CODE_LOGIN);
            }
        });
    }

    /**
     * setup the style of the button
     *
     * @param btn = StatefulButton
     * @param enabled = Boolean
     */
    private void setupButton(StatefulButton btn, Boolean enabled) {
        // Enabled restores full alpha on the background and text. Disabled instead applies a fixed
        // 0.45 alpha animation that is kept after it ends, and turns off clicks.
        if (enabled) {
            btn.getBackground().setAlpha(255);
            btn.setTextColor(btn.getTextColors().withAlpha(255));
            btn.setEnabled(true);
        } else {
            AlphaAnimation alphaDown = new AlphaAnimation(.45f, .45f);
            alphaDown.setFillAfter(true);
            btn.startAnimation(alphaDown);
            btn.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK counts as success. FlowActivity returns RESULT_CANCELED on back and
        // RESULT_FIRST_USER from finishWithError, and both are only logged here.
        if (requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_REGISTRATION) {
            if (resultCode == Activity.RESULT_OK) {
                loginSuccessful = true;
            } else {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Recieved unsuccessful login result.");
            }
        }
    }
}
