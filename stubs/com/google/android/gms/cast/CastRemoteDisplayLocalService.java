package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;

public abstract class CastRemoteDisplayLocalService extends Service {
    public abstract void onCreatePresentation(Display display);
    public abstract void onDismissPresentation();
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
