package com.zalvizo.panosphere;

import android.content.Context;

import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.google.android.libraries.cast.companionlibrary.cast.RemoteDisplayCastManager;

import androidx.mediarouter.media.MediaRouter;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The app's Application, started as a new process would start it: Robolectric keeps one class
 * loader for many tests, so the process-wide singletons are set back before the app's own start.
 */
public class TestPanoSphereApplication extends PanoSphereApplication {

    /**
     * Reflection on private fields: a renamed field fails here with NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * What a new process of the app starts with: Settings and the recent list read from the saved
     * preferences.
     */
    static void restartSettings(Context context) throws Exception {
        // The private constructor gives a new Settings in place of one left by an earlier test;
        // getInstance(context) then works on that new instance.
        Constructor<Settings> constructor = Settings.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(Settings.class, "instance", constructor.newInstance());
        Settings.getInstance(context);
        // Items and index are cleared before loading, so nothing from an earlier test is kept
        // beside the loaded ones.
        MRUCollection mru = MRUCollection.getInstance();
        set(mru, "items", new ArrayList<>());
        set(mru, "currentIndex", 0);
        Method load = MRUCollection.class.getDeclaredMethod("loadFromSettings");
        load.setAccessible(true);
        load.invoke(mru);
    }

    @Override
    public void onCreate() {
        // The singletons are cleared before super.onCreate(), so the app's own start creates them
        // anew rather than finding them from an earlier test.
        try {
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(MediaRouter.class, "sGlobal", null);
            setStatic(RemoteDisplayCastManager.class, "instance", null);
            setStatic(Class.forName("com.google.firebase.analytics.FirebaseAnalytics"), "instance", null);
            restartSettings(this);
        } catch (Exception e) {
            // onCreate() cannot throw checked exceptions, so reflection failures are wrapped.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
