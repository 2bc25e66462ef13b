package com.evvizo.host;

import android.app.AppComponentFactory;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Android makes a manifest receiver only when a broadcast for it arrives, after the Application
 * has started; Robolectric makes them all before Application.onCreate. The host's manifest
 * (target/host/AndroidManifest.xml, the app's own plus this factory) restores Android's timing.
 */
public class HostComponentFactory extends AppComponentFactory {

    @Override
    public BroadcastReceiver instantiateReceiver(final ClassLoader loader, final String className, final Intent intent) {
        return new BroadcastReceiver() {
            private BroadcastReceiver receiver;

            @Override
            public void onReceive(final Context context, final Intent received) {
                try {
                    if (receiver == null) {
                        receiver = HostComponentFactory.super.instantiateReceiver(loader, className, received);
                    }
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                receiver.onReceive(context, received);
            }
        };
    }
}
