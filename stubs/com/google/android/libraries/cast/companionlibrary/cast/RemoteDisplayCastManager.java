package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public class RemoteDisplayCastManager {
    public static RemoteDisplayCastManager initialize(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass, Class<?> targetActivity, CastConfiguration configuration) {
        return new RemoteDisplayCastManager();
    }
    public void addMediaRouterButton(MediaRouteButton button) { }
    public void incrementUiCounter() { }
    public void decrementUiCounter() { }
    public boolean isRemoteDisplayRunning() { return false; }
}
