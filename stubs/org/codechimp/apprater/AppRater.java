package org.codechimp.apprater;

import android.content.Context;

public class AppRater {
    public static void setMarket(Object market) {
    }

    public static void app_launched(Context context) {
    }
}
