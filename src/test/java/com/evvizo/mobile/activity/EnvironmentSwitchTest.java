/*
 * On the first-choice screen, clicks four hidden buttons to open the environment dialog, picks the
 * test environment and debug mode, and saves. Saving makes the app call System.exit, so a
 * temporary SecurityManager turns the exit into a SecurityException. The test then checks the
 * saved preferences and the alarm that restarts Splash. After a simulated restart, it checks that
 * the core uses the test lobby and debug mode.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

/** The hidden buttons open the environment dialog; a saved change restarts the app in it. */
public class EnvironmentSwitchTest extends AppTest {

    @Test
    public void savedEnvironmentAndDebugModeAreUsedByTheNextStart() {
        final AppHost host = AppHost.launch();
        final EvvizoFirstChoice firstChoice = host.until(EvvizoFirstChoice.class, 20000);
        // The four buttons are clicked in this order on the same screen to open the dialog.
        for (final int button : new int[] {R.id.fc_button_easter_one, R.id.fc_button_easter_two,
                R.id.fc_button_easter_three, R.id.fc_button_easter_four}) {
            firstChoice.findViewById(button).performClick();
        }
        // run(100) gives the dialog time to show before its views are looked up.
        host.run(100);
        ((RadioButton) AppHost.dialog().findViewById(R.id.radEnviTest)).setChecked(true);
        ((CheckBox) AppHost.dialog().findViewById(R.id.toggleDebugMode)).setChecked(true);

        // The previous manager is kept so finally can restore it, and later tests run without the
        // override.
        final SecurityManager before = System.getSecurityManager();
        // checkExit throws to stop System.exit from ending the test JVM. The empty checkPermission
        // lets every other check pass, so installing this manager changes nothing but exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(final int status) {
                throw new SecurityException("the host keeps this JVM");
            }

            @Override
            public void checkPermission(final Permission perm) {
            }
        });
        try {
            AppHost.dialog().findViewById(R.id.btnSave).performClick();
            // Reached only if saving returned without trying to exit.
            fail("the app should have asked to exit");
        } catch (final SecurityException exitRefused) {
            // the app exits to restart itself in the new environment
        } finally {
            System.setSecurityManager(before);
        }
        // Checking the test radio button is saved as environment id 3.
        assertEquals(3, AppPreferences.getAppPreferences().getEnvironmentId());
        assertTrue(AppPreferences.getAppPreferences().isDebugModeOn());
        // The restart works through an alarm whose pending intent opens Splash, so the next
        // scheduled alarm must target that class.
        final ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(Splash.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        AppProcess.restart();
        AppHost.launch().until(EvvizoFirstChoice.class, 20000);
        // assertSame requires the current lobby to be the test lobby object itself.
        assertSame(EvvizoCore.getInstance().getLobby().getTestLobby(), EvvizoCore.getInstance().getCurrentLobby());
        assertTrue(EvvizoCore.getInstance().isDebugModeOn());
    }
}
