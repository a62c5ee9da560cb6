package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;

/**
 * Stands for Play services' CastRemoteDisplayLocalService: the app's service that shows a
 * presentation on the remote display. RemoteDisplayCastManager creates it and hands it the display.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
    public abstract void onCreatePresentation(Display display);
    public abstract void onDismissPresentation();
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
