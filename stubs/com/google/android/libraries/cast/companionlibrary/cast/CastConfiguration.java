package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {
    public static class Builder {
        public Builder(String applicationId) { }
        public Builder enableAutoReconnect() { return this; }
        public Builder enableNotification() { return this; }
        public Builder addNotificationAction(int action, boolean showInCompact) { return this; }
        public CastConfiguration build() { return new CastConfiguration(); }
    }
}
