/*
 * Shows a hidden settings dialog for choosing the server environment and toggling debug mode,
 * preloaded from AppPreferences, with the app version shown below. Saving writes both choices and
 * closes the dialog. If either setting changed and the context is an Activity, it schedules the
 * splash screen to open shortly afterwards and ends the process, so the app starts over under the
 * new settings.
 */
package com.evvizo.mobile.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.Splash;
import com.evvizo.mobile.environment.Environment;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.view.CustomButton;

public class EasterEggDialog extends Dialog {

    private static final String LOGTAG = EasterEggDialog.class.getSimpleName();

    RadioButton radProduction;
    RadioButton radAlpha;
    RadioButton radTest;

    AppPreferences appPrefs;

    CustomButton btnSave;

    TextView versionText;
    private CheckBox toggleDebugMode;

    Context context;

    /**
     * Lets the anonymous click listener dismiss this dialog.
     */
    Dialog thisDialog;

    public EasterEggDialog(Context context) {

        super(context, R.style.CustomDialogTransparentTheme);
        this.context = context;
        this.thisDialog = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_easter_egg);
        radProduction = (RadioButton) findViewById(R.id.radEnviProduction);
        radAlpha = (RadioButton) findViewById(R.id.radEnviAlpha);
        radTest = (RadioButton) findViewById(R.id.radEnviTest);
        btnSave = (CustomButton) findViewById(R.id.btnSave);
        versionText = (TextView) findViewById(R.id.versionText);
        toggleDebugMode = (CheckBox) findViewById(R.id.toggleDebugMode);
        appPrefs = AppPreferences.getAppPreferences();

        // IDs 1, 5 and 3 check production, alpha and test; any other ID leaves all three
        // unchecked.
        int environmentId = appPrefs.getEnvironmentId();

        if (environmentId == 1)
            radProduction.setChecked(true);
        else if (environmentId == 5)
            radAlpha.setChecked(true);
        else if (environmentId == 3)
            radTest.setChecked(true);

        toggleDebugMode.setChecked(appPrefs.isDebugModeOn());

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured before saving so the change test below has something to compare
                // against.
                Environment originalEnvironment = EnvironmentManager.getInstance().getEnvironment();
                if (radProduction.isChecked()) {
                    EnvironmentManager.getInstance().saveEnvironment(EnvironmentManager
                        .getEnvironmentById(1));

                } else if (radAlpha.isChecked()) {
                    EnvironmentManager.getInstance().saveEnvironment(EnvironmentManager
                        .getEnvironmentById(5));

                } else if (radTest.isChecked()) {
                    EnvironmentManager.getInstance().saveEnvironment(EnvironmentManager
                        .getEnvironmentById(3));
                }

                boolean isDebugModeChanged = false;
                // Must be read before saveDebugMode below overwrites the stored value, or a change
                // would never be seen.
                if (appPrefs.isDebugModeOn() != toggleDebugMode.isChecked()) {
                    isDebugModeChanged = true;
                }

                boolean isEnvironmentChanged = false;
                // Compares by reference: a change is detected only when getEnvironment returns a
                // different object after the save.
                if (EnvironmentManager.getInstance().getEnvironment() != originalEnvironment) {
                    isEnvironmentChanged = true;
                }

                appPrefs.saveDebugMode(toggleDebugMode.isChecked());

                thisDialog.dismiss();

                // Restart the app through the splash screen so the new settings take effect
                if ((isDebugModeChanged || isEnvironmentChanged)
                    && context instanceof Activity) {
                    Intent intent = new Intent(context, Splash.class);

                    // FLAG_CANCEL_CURRENT cancels any existing pending intent with request code 1
                    // for this intent and creates a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires about 100 ms later by wall-clock time. System.exit ends the
                    // process immediately, so the restart relies entirely on this alarm.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);
                }
            }
        });

        // A failed version lookup is only logged, and the version text keeps its layout default.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                0);
            String version = pInfo.versionName;
            versionText.setText("v. " + version);
        } catch (PackageManager.NameNotFoundException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Version info could not be retrieved", e);
        }
    }
}
