/*
 * Simulates a process restart inside one Robolectric sandbox. restart first clears the app's
 * static state by reflection: flags go back to false, holders go to null, both in-memory LruCaches
 * are evicted, and three singletons are overwritten field by field from newly built instances.
 * Only then does Application.onCreate run against that cleared state. Last, the image disk cache
 * is reopened and handed to the existing DiskCacheSingleton instance.
 */
package com.evvizo.host;

import android.app.Application;
import android.support.v4.util.LruCache;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.networking.DiskCacheSingleton;
import com.evvizo.jingitcore.networking.FutureWebResultCache;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.UrlConnectionManager;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.SocialMediaManager;
import com.evvizo.mobile.activity.Channel;
import com.evvizo.mobile.activity.Engagement;
import com.evvizo.mobile.api.EvvizoAPICommunicator;
import com.evvizo.mobile.dialog.ErrorDialog;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.location.DefaultAndroidLocationProvider;
import com.evvizo.mobile.util.MarkdownHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A new process for the app, as Android gives it after the old one died: Robolectric keeps one
 * class loader, so what the app holds in static fields is forgotten here by hand, and the
 * Application is started again. Its files and preferences stay, as they would on a device.
 */
public final class AppProcess {

    private AppProcess() {
    }

    /**
     * Order matters: statics are reset before onCreate, and the disk cache is renewed only after
     * it. A field or class not found under the given name becomes an IllegalStateException.
     */
    public static void restart() {
        try {
            setStatic(UrlConnectionManager.class, "isRefreshingLobby", false);
            setStatic(UrlConnectionManager.class, "cookieManager", null);
            setStatic(WebAPICommunicator.class, "_instance", null);
            setStatic(CrashlyticsHelper.class, "instance", null);
            setStatic(MarkdownHelper.class, "instance", null);
            setStatic(ErrorDialog.class, "isShowingSessionExpired", false);
            setStatic(Channel.class, "ignoreLocationDisabled", false);
            setStatic(Engagement.class, "isEncore", false);
            setStatic(SocialMediaManager.class, "facebook", null);
            setStatic(SocialMediaManager.class, "_instance", null);
            setStatic(SessionDataManager.class, "_instance", null);
            setStatic(EvvizoAPICommunicator.class, "_instance", null);
            setStatic(DefaultAndroidLocationProvider.class, "sInstance", null);
            // The cache objects stay in their fields. evictAll empties them, so results from the
            // old process are not served again.
            final Field cache = FutureWebResultCache.class.getDeclaredField("cache");
            cache.setAccessible(true);
            ((LruCache<?, ?>) cache.get(null)).evictAll();
            // The image cache lives in a nested holder class, reached by its binary name with a
            // dollar sign.
            final Field images = Class.forName(ImageCacheSingleton.class.getName() + "$CacheHolder")
                    .getDeclaredField("sWebImageCache");
            images.setAccessible(true);
            ((LruCache<?, ?>) images.get(null)).evictAll();
            // renew keeps each instance but copies a new one's instance fields into it, so
            // references already held elsewhere see the reset state.
            renew(EvvizoCore.getInstance());
            renew(AppPreferences.getAppPreferences());
            renew(EnvironmentManager.getInstance());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final Application app = RuntimeEnvironment.getApplication();
        // The same Application object runs its start-up again, as a new process would on launch.
        app.onCreate();
        try {
            // This runs after onCreate, so the DiskCacheSingleton instance in use afterwards
            // receives the newly opened cache.
            renewDiskCache();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(final Class<?> type, final String name, final Object value)
            throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The disk cache of images, as a new process opens it: on the device's cache folder (each test
     * is a new device), in the background; its files stay from one process to the next.
     */
    private static void renewDiskCache() throws ReflectiveOperationException {
        final Constructor<DiskCacheSingleton> constructor = DiskCacheSingleton.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        final DiskCacheSingleton fresh = constructor.newInstance();
        final Field starting = DiskCacheSingleton.class.getDeclaredField("mDiskCacheStarting");
        starting.setAccessible(true);
        // The new instance opens its cache in the background. This waits up to five seconds for
        // mDiskCacheStarting to turn false and carries on either way.
        final long end = System.currentTimeMillis() + 5000;
        while ((Boolean) starting.get(fresh) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        final Field opened = DiskCacheSingleton.class.getDeclaredField("mDiskLruCache");
        opened.setAccessible(true);
        // Only the opened cache and the starting flag move onto the shared instance; its other
        // fields stay as they were.
        opened.set(DiskCacheSingleton.getInstance(), opened.get(fresh));
        starting.set(DiskCacheSingleton.getInstance(), false);
    }

    /** Gives a singleton held in a final field the state a new one would have. */
    private static void renew(final Object singleton) throws ReflectiveOperationException {
        final Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        final Object fresh = constructor.newInstance();
        // Walks the superclasses up to Object so inherited instance fields are reset too. Static
        // fields are skipped because they belong to the class, not the instance.
        for (Class<?> type = singleton.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        }
    }
}
