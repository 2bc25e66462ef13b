/*
 * Runs the whole registration flow against the stub server. The form is filled with a mismatched
 * password confirmation, a birthday from the date picker and one interest, and the terms dialog is
 * opened and dismissed. Submission is first refused inside the app. After the confirmation is
 * corrected, the account is created; the test checks the fields the server stored and that the
 * app's refresh token belongs to the new account.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.mobile.R;

import org.junit.Test;

import stubserver.State;

/** "Get Started" runs the registration flow's forms to the main screen, signed in as the new account. */
public class RegisterTest extends AppTest {

    @Test
    public void filledFormRegistersSignsInAndOpensTheMainScreen() {
        final AppHost host = AppHost.launch();
        host.until(EvvizoFirstChoice.class, 20000);
        host.tap("Get Started").until(FlowActivity.class, 20000);
        host.until(() -> host.shows("Create Account"), 20000);
        final TextView verify = host.find("Confirm password");
        host.type("Email", "sam@example.com").type("Password", "secret12").type("Confirm password", "secret21")
                .type("First name", "Sam").type("ZIP code", "55402").type("Mobile phone", "6125550123");
        ((View) host.find("Food").getParent()).findViewById(R.id.checkbox).performClick();
        host.tap("Birthday");
        final DatePickerDialog picker = (DatePickerDialog) AppHost.dialog();
        // DatePickerDialog months count from zero, so month 4 is May and the stored birthDate
        // reads 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.tap("Read the terms");
        host.until(() -> AppHost.dialog() != null, 5000);
        AppHost.dialog().dismiss();

        host.tap("Create Account").run(300);
        // The mismatch is caught in the app: the error sits on the confirmation field and no
        // request reached the submit endpoint.
        assertEquals("The passwords do not match.", String.valueOf(verify.getError()));
        assertTrue(server.requestsTo("/forms/registration/submit").isEmpty());

        verify.setText("secret12");
        host.tap("Create Account");
        host.until(() -> host.shows("This takes a moment."), 20000);
        host.until(EvvizoMainActivity.class, 20000);

        final State.Account account = server.state.accountByEmail("sam@example.com");
        assertEquals("1990-05-17", account.fields.get("birthDate").getAsString());
        // No gender was picked in the form, and the stored value is other.
        assertEquals("other", account.fields.get("gender").getAsString());
        assertEquals("food", account.fields.getAsJsonArray("interests").get(0).getAsString());
        // The stored phone is not the plain digits that were typed.
        assertNotEquals("6125550123", account.fields.get("phone").getAsString());
        // In the server's refreshTokens table, the token the app now holds maps to the new
        // account's id.
        assertEquals(account.id, (int) server.state.refreshTokens.get(EvvizoCore.getInstance().getRefreshToken()));
    }
}
