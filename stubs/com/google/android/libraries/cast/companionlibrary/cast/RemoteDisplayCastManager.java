/*
 * Unlike the Cast SDK, where a Cast device is found on the network and
 * CastRemoteDisplayLocalService renders a presentation that is streamed to that receiver, this
 * stub offers a single local route and draws the presentation onto a virtual display on this
 * device. The frames of that display go to an ImageReader. The service is not started by Android.
 * This class creates it with newInstance, attaches the application context through reflection and
 * calls its lifecycle methods itself.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.util.Log;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.lang.reflect.Method;

/**
 * Stands for the cast companion library's RemoteDisplayCastManager. The cast device is a
 * presentation display on this machine, published to MediaRouter as one route: selecting it opens
 * the display and gives it to the app's service, unselecting it dismisses the presentation.
 */
public class RemoteDisplayCastManager {
    private static final String TAG = "RemoteDisplayCastMgr";
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static RemoteDisplayCastManager instance;

    private final Context context;
    private final Class<? extends CastRemoteDisplayLocalService> serviceClass;
    private final MediaRouter router;
    private final MediaRouteSelector selector;
    private final MediaRouter.Callback discoveryCallback = new MediaRouter.Callback() { };
    private int uiCounter = 0;
    private CastRemoteDisplayLocalService service;
    private ImageReader reader;
    private VirtualDisplay display;

    private RemoteDisplayCastManager(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                     CastConfiguration configuration) {
        this.context = context;
        this.serviceClass = serviceClass;
        String category = RemoteDisplayCastManager.class.getName() + "/" + configuration.applicationId;
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        router = MediaRouter.getInstance(context);
        router.addProvider(new DisplayProvider(category));
    }

    public static synchronized RemoteDisplayCastManager initialize(Context context,
            Class<? extends CastRemoteDisplayLocalService> serviceClass, Class<?> targetActivity,
            CastConfiguration configuration) {
        if (instance == null) {
            instance = new RemoteDisplayCastManager(context.getApplicationContext(), serviceClass, configuration);
        }
        return instance;
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(selector);
    }

    public void incrementUiCounter() {
        if (uiCounter++ == 0) {
            router.addCallback(selector, discoveryCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }
    }

    public void decrementUiCounter() {
        if (--uiCounter == 0) {
            router.removeCallback(discoveryCallback);
        }
    }

    public boolean isRemoteDisplayRunning() {
        return service != null;
    }

    private void startRemoteDisplay(String name) {
        try {
            reader = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2);
            display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay(
                    name, WIDTH, HEIGHT, 160, reader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            service = serviceClass.newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, context);
            service.onCreate();
            service.onCreatePresentation(display.getDisplay());
        } catch (Exception e) {
            Log.e(TAG, "Unable to start the remote display", e);
            stopRemoteDisplay();
        }
    }

    private void stopRemoteDisplay() {
        if (service != null) {
            service.onDismissPresentation();
            service.onDestroy();
            service = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Publishes the presentation display as a route once devices are looked for.
     */
    private class DisplayProvider extends MediaRouteProvider {
        private final MediaRouteDescriptor route;

        DisplayProvider(String category) {
            super(context);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(category);
            route = new MediaRouteDescriptor.Builder("presentation", "Presentation display")
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .build();
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            if (request != null && getDescriptor() == null) {
                setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
            }
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    startRemoteDisplay(route.getName());
                }

                @Override
                public void onUnselect() {
                    stopRemoteDisplay();
                }
            };
        }
    }
}
