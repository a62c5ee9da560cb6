package com.google.vr.ndk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class DaydreamApi {
    public static DaydreamApi create(Context context) { return null; }
    public static Intent createVrIntent(ComponentName component) { return new Intent().setComponent(component); }
    public void launchInVr(Intent intent) { }
    public void close() { }
}
