package com.evvizo.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The start: the server replacement comes up on this machine, then the app starts as Android
 * would start it (Application, then the launcher activity) and goes on by itself to the screen it
 * opens. That screen's texts and buttons are printed and its picture saved as
 * target/start-screen.png. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        final AppHost host = AppHost.launch();
        final Class<? extends Activity> launcher = host.current().getClass();
        host.until(() -> host.current() != null && !launcher.isInstance(host.current()) || AppHost.dialog() != null,
                60000);
        host.run(3000);
        System.out.println("\n=== The screen the app opened ===\n" + host.describe());
        final View screen = AppHost.dialog() != null ? AppHost.dialog().getWindow().getDecorView()
                : host.current().getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        final File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
