package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A shortcode link opens the engagement or offer its code stands for, whatever the app was
 * doing; an install referrer carrying such a link is kept for the next start.
 */
public class ShortcodeLinkTest extends AppTest {

    private static Intent link(final String code) {
        // The code travels as the URI fragment after #; FLAG_ACTIVITY_NEW_TASK is required because
        // the tests start it from the application context rather than an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("evvizo://shortcode#" + code))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static AppHost mainScreen(final AppHost host) {
        host.until(EvvizoMainActivity.class, 20000);
        return host.until(() -> host.shows("Sunny Orange Juice"), 20000);
    }

    @Test
    public void linkWithTheAppNotRunningGoesThroughSplashToTheEngagement() {
        AppHost.locate(44.9778, -93.265, 20);
        // Only stores the sign-in; the link itself starts the app, so Splash comes first.
        AppHost.signedIn(server, "pat@example.com");
        final AppHost host = AppHost.start(link("CRUNCH"));
        host.until(Splash.class, 5000);
        host.until(() -> OfferSteps.top(host) instanceof Engagement && host.shows("Begin"), 30000);
        host.find("Crunch Crackers");
        // After the engagement opens, no active shortcode remains stored.
        assertNull(AppPreferences.getAppPreferences().getActiveShortcode());
    }

    @Test
    public void linkWhileSignedInOpensTheOfferOnTheMainScreen() {
        final AppHost host = mainScreen(OfferSteps.launch(server));
        RuntimeEnvironment.getApplication().startActivity(link("SPARKLE"));
        host.until(() -> OfferSteps.top(host) instanceof OfferDetails && host.shows("Sparkle"), 20000);
        host.find("Cash back on a Sparkle Soda 6-pack");
        // Signed in already: no new sign-in on the way.
        assertEquals(1, server.requestsTo("/identity/oauth/token").size());
    }

    @Test
    public void linkWhileSignedOutFindsNoLoginToRefreshAndWaitsForTheSignIn() {
        final AppHost host = AppHost.launch();
        host.until(EvvizoFirstChoice.class, 20000);
        RuntimeEnvironment.getApplication().startActivity(link("SPARKLE"));
        host.until(Splash.class, 5000);
        // Signed out, the link passes through Splash back to the first screen; the code is held
        // through the sign-in below, after which the offer opens.
        host.until(EvvizoFirstChoice.class, 20000);

        host.tap("Sign In").until(FlowActivity.class, 20000);
        host.until(() -> host.shows("Welcome back."), 20000);
        host.type("Email", "pat@example.com").type("Password", "sunflower7");
        host.tap("Sign In").until(EvvizoMainActivity.class, 20000);
        host.until(() -> OfferSteps.top(host) instanceof OfferDetails && host.shows("Sparkle"), 20000);
    }

    @Test
    public void unknownCodeShowsTheInvalidCodeMessage() {
        final AppHost host = mainScreen(OfferSteps.launch(server));
        RuntimeEnvironment.getApplication().startActivity(link("NOSUCHCODE"));
        host.until(() -> host.shows("Sorry, that does not appear to be a valid code."), 20000);
        host.tap("OK");
        host.until(() -> host.shows("Sunny Orange Juice"), 10000);
        // After OK the channel is on top again rather than an offer.
        assertTrue(OfferSteps.top(host) instanceof Channel);
    }

    @Test
    public void installReferrerWithTheShortcodePrefixIsResolvedOnTheNextStart() {
        // A referrer without the shortcode link stores nothing.
        referrer("utm_source=ads&utm_medium=banner");
        assertNull(AppPreferences.getAppPreferences().getActiveShortcode());
        referrer("evvizo%3A%2F%2Fshortcode%23SPARKLE");

        AppProcess.restart();
        final AppHost host = OfferSteps.launch(server);
        host.until(() -> OfferSteps.top(host) instanceof OfferDetails && host.shows("Sparkle"), 20000);
        assertNull(AppPreferences.getAppPreferences().getActiveShortcode());
    }

    /** The store tells the newly installed app what brought it there. */
    private static void referrer(final String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Runs queued main-looper work so the receiver has handled the referrer before the caller
        // reads preferences.
        ShadowLooper.idleMainLooper();
    }
}
