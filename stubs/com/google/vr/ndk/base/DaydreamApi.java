/*
 * Stand-in for Google VR's DaydreamApi (com.google.vr.ndk.base). Daydream's VR services are a device
 * service (package com.google.vr.vrcore): create gives an API only where they are installed, and
 * it starts VR activities through the context it was created with.
 */
package com.google.vr.ndk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DaydreamApi {
    private final Context context;

    private DaydreamApi(Context context) {
        this.context = context;
    }

    public static DaydreamApi create(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.vr.vrcore", 0);
            return new DaydreamApi(context);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Intent createVrIntent(ComponentName component) {
        return new Intent().setComponent(component);
    }

    /**
     * Daydream shows a headset transition first; here the activity simply starts.
     */
    public void launchInVr(Intent intent) {
        context.startActivity(intent);
    }

    public void close() {
        // The stand-in holds no connection to the VR services.
    }
}
