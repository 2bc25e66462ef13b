package com.evvizo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvizo.jingitcore.EvvizoCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.State;
import stubserver.StubServer;

/**
 * Does the host's part that Android does for the app under Robolectric: launches the manifest's
 * launcher activity, runs the main looper, starts the activities and services the app asks for,
 * finishes activities that finish, and hands results back to the activity that asked for them.
 */
public final class AppHost {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(final ActivityController<? extends Activity> controller, final Intent intent, final int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static final Duration UPTIME = Duration.ofHours(3);

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Intents the app started that no activity of this app answers (a browser, a chooser, ...). */
    public final List<Intent> outside = new ArrayList<>();
    /** The app's services, made when the host starts, by class name. */
    public final Map<String, Service> services = new HashMap<>();

    private AppHost() {
        // The device has been on for hours, not the moments a new sandbox's clock has run.
        if (SystemClock.elapsedRealtime() < UPTIME.toMillis()) {
            ShadowSystemClock.advanceBy(UPTIME);
        }
        // The device plays what a URL serves: a served file is a short clip; one not served fails
        // to prepare, as a player reports a failed download.
        ShadowMediaPlayer.setMediaInfoProvider(source -> served(source)
                ? new ShadowMediaPlayer.MediaInfo(2000, 100) : new ShadowMediaPlayer.MediaInfo(0, -1));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Frames come as the host's clock passes, as on a device, and not at once in every idle:
        // an animation that never ends (a blinking guide) no longer keeps the looper from idling.
        ShadowChoreographer.setPaused(true);
        final Application app = RuntimeEnvironment.getApplication();
        try {
            final ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (final ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                final Intent intent = new Intent().setClassName(app, info.name);
                final Service service = Robolectric.buildService(
                        Class.forName(info.name).asSubclass(Service.class), intent).create().get();
                services.put(info.name, service);
                // What a bindService for this service connects to.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, info.name), service.onBind(intent));
            }
            // The device plays the sounds the app ships (its raw resources), as MediaPlayer.create asks.
            for (final Field raw : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                        + "/" + raw.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        } catch (final ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean served(final DataSource source) {
        try {
            // DataSource keeps the URL the app gave in a field it does not show.
            final Field url = DataSource.class.getDeclaredField("dataSource");
            url.setAccessible(true);
            final HttpURLConnection connection = (HttpURLConnection) new URL((String) url.get(source)).openConnection();
            final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return ok;
        } catch (final IOException | ReflectiveOperationException e) {
            return false;
        }
    }

    /** The device's position: location on, and a GPS fix at this place, accurate to so many metres. */
    public static void locate(final double latitude, final double longitude, final float accuracyMetres) {
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracyMetres);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Starts the app as the launcher would: the activity of the manifest's MAIN/LAUNCHER filter. */
    public static AppHost launch() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("The manifest names no launcher activity");
        }
        main.setClassName(app, found.get(0).activityInfo.name);
        final AppHost host = new AppHost();
        host.start(main, -1);
        return host;
    }

    /**
     * Starts the app for a user who signed in before: the refresh token the server issued to the
     * account is stored, as a sign-in stores it, and the app starts from its launcher.
     */
    public static AppHost launchSignedIn(final StubServer server, final String email) {
        signedIn(server, email);
        return launch();
    }

    /** The user signed in before: the refresh token the server issued to the account is stored. */
    public static void signedIn(final StubServer server, final String email) {
        final State.Account account = server.state.accountByEmail(email);
        EvvizoCore.getInstance().saveRefreshToken(
                server.state.issueTokens(account, "user").get("refresh_token").getAsString());
    }

    /**
     * Starts one activity of the app, as an intent from outside (a link, a notification) would;
     * an intent that names no activity goes to the one whose intent filter matches it.
     */
    public static AppHost start(final Intent intent) {
        final AppHost host = new AppHost();
        if (intent.getComponent() == null) {
            final Application app = RuntimeEnvironment.getApplication();
            intent.setClassName(app, app.getPackageManager().queryIntentActivities(
                    new Intent(intent).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        }
        host.start(intent, -1);
        return host;
    }

    @SuppressWarnings("unchecked")
    private void start(final Intent intent, final int requestCode) {
        final Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final Entry below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Entry(controller, intent, requestCode));
        controller.setup().visible();
        // The first frame: the new screen is laid out, its lists hold their rows.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(final Class<T> type) {
        final Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("The screen is " + (activity == null ? "none" : activity.getClass().getName())
                    + ", not " + type.getName());
        }
        return (T) activity;
    }

    /** Lets the app run by itself for a while: its main looper, its background work, its new screens. */
    public AppHost run(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        return this;
    }

    /** Lets the app run until the condition holds; fails after the timeout. */
    public AppHost until(final BooleanSupplier condition, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; the screen is " + describe());
            }
            step();
        }
        return this;
    }

    /** Runs until the given activity is on top. */
    public <T extends Activity> T until(final Class<T> type, final long timeoutMillis) {
        until(() -> type.isInstance(current()), timeoutMillis);
        return current(type);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            int requestCode = -1;
            final Activity top = current();
            if (top != null) {
                final ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == next) {
                    requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
            }
            if (next.getComponent() == null) {
                next.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(next, 0);
                if (found.isEmpty()) {
                    outside.add(next);
                    continue;
                }
                next.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
            }
            start(next, requestCode);
        }
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            startService(service);
        }
        for (final ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getMediaInfo().getPreparationDelay() < 0) {
                player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
        while (!stack.isEmpty() && stack.peek().controller.get().isFinishing()) {
            final Entry done = stack.pop();
            final Activity finished = done.controller.get();
            done.controller.pause().stop().destroy();
            final Entry below = stack.peek();
            if (below != null) {
                if (done.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(done.intent, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                below.controller.restart().resume();
            }
        }
        Thread.yield();
        try {
            Thread.sleep(5);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startService(final Intent intent) {
        final Service service = services.get(intent.getComponent().getClassName());
        if (service != null) {
            service.onStartCommand(intent, 0, services.size());
        }
    }

    /** The dialog showing now, if any. */
    public static Dialog dialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Whether the screen or its dialog shows this text (or, in an empty field, this hint). */
    public boolean shows(final String text) {
        final Dialog dialog = dialog();
        return dialog != null && find(dialog.getWindow().getDecorView(), text) != null
                || current() != null && find(current().getWindow().getDecorView(), text) != null;
    }

    /** Types text into the visible empty text field whose hint shows this text, as a user would. */
    public AppHost type(final String hint, final String text) {
        ((EditText) find(hint)).setText(text);
        step();
        return this;
    }

    /** The screen's name and the texts and buttons it shows, one per line. */
    public String describe() {
        final StringBuilder out = new StringBuilder();
        final Activity activity = current();
        out.append(activity == null ? "no screen" : activity.getClass().getName()).append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out);
        }
        final Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(final View view, final StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(view instanceof Button ? "  [button] " : "  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** Finds the visible text view or button showing this text (or, while empty, this hint) on the screen or dialog. */
    public TextView find(final String text) {
        final Dialog dialog = dialog();
        TextView found = dialog != null ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null && current() != null) {
            found = find(current().getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("No \"" + text + "\" on " + describe());
        }
        return found;
    }

    private static TextView find(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).length() == 0 && ((TextView) view).getHint() != null
                && text.contentEquals(((TextView) view).getHint()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the visible view showing this text, then lets the app handle it. As a touch does, the
     * tap goes to the nearest view around the text that reacts: the row that holds it, or a list's item.
     */
    public AppHost tap(final String text) {
        View view = find(text);
        // A finger's tap does nothing on a disabled view, or on one inside a disabled parent.
        for (View around = view; around != null; around = around.getParent() instanceof View ? (View) around.getParent() : null) {
            if (!around.isEnabled()) {
                step();
                return this;
            }
        }
        while (!click(view)) {
            if (!(view.getParent() instanceof View)) {
                throw new AssertionError("\"" + text + "\" does not react to a tap");
            }
            view = (View) view.getParent();
        }
        step();
        return this;
    }

    private static boolean click(final View view) {
        if (view.performClick()) {
            return true;
        }
        if (view.getParent() instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            final int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return false;
    }
}
