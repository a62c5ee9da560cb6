package com.zalvizo.panosphere;

import android.app.Activity;

import com.zalvizo.panosphere.events.ErrorMessageEvent;
import com.zalvizo.panosphere.events.TitleEvent;

public class CardboardPanoramaActivity extends Activity {
    public static boolean isDeviceCompatible() { return true; }
    public void onErrorMessageEvent(ErrorMessageEvent ev) { }
    public void onTitleEvent(TitleEvent ev) { }
}
