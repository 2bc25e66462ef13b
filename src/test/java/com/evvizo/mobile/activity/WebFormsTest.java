/*
 * Turns on debug mode, opens WebForms from the side menu, saves a form entry and a flow entry,
 * opens each from its row and finally deletes every entry. Each step waits for its activity or
 * text with host.until, because each screen comes up only after the looper has run.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;

import org.junit.Test;

/** In debug mode the side menu's WebForms keeps form and flow entries and opens each from the server. */
public class WebFormsTest extends AppTest {

    @Test
    public void savedFormAndFlowEntriesOpenTheirScreens() {
        AppPreferences.getAppPreferences().saveDebugMode(true);
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        // The left button gets its click listener only after setup, so the test waits for it
        // before clicking.
        host.until(() -> host.current().findViewById(R.id.lefttButtonContainer).hasOnClickListeners(), 20000);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500);
        host.tap("WebForms").until(WebFormsManagerActivity.class, 20000);

        final TextView name = host.find("Form name");
        final TextView id = host.find("Form id");
        name.setText("Sign up");
        id.setText("registration");
        host.tap("Save");
        name.setText("Sign in");
        id.setText("login");
        // Toggling Flow before the second Save marks that entry as a flow; the stored string holds
        // name|id|flow entries joined by semicolons.
        host.find("Flow").performClick();
        host.tap("Save");
        assertEquals("Sign up|registration|false;Sign in|login|true",
                AppPreferences.getAppPreferences().getManagedDynamicFormsData());

        host.tap("Sign up").until(NativeDynamicFormActivity.class, 20000);
        host.until(() -> host.shows("Create Account"), 20000);
        host.current().onBackPressed();
        host.until(WebFormsManagerActivity.class, 20000);

        // Flow entries are listed with a " - Flow" suffix and open in FlowActivity rather than the
        // form activity.
        host.tap("Sign in - Flow").until(FlowActivity.class, 20000);
        host.until(() -> host.shows("Welcome back."), 20000);

        // Deleting every form sticks: a reopened WebForms screen lists none.
        host.current().onBackPressed();
        final WebFormsManagerActivity forms = host.until(WebFormsManagerActivity.class, 20000);
        final ListView list = (ListView) forms.findViewById(R.id.list_view);
        // Each pass long-clicks the first row and confirms the dialog's positive button; the 200
        // ms run lets the list shrink before its count is read again.
        while (list.getAdapter().getCount() > 0) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(200);
        }
        forms.onBackPressed();
        host.until(EvvizoMainActivity.class, 20000);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500);
        host.tap("WebForms").until(WebFormsManagerActivity.class, 20000);
        assertEquals(0, ((ListView) host.current().findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
