package com.google.android.libraries.cast.companionlibrary.cast;

/**
 * Stands for the cast companion library's CastConfiguration: it keeps the receiver application id,
 * which names the route category RemoteDisplayCastManager looks for. Auto-reconnect and the
 * notification have no part in the stand-in.
 */
public class CastConfiguration {
    final String applicationId;

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableAutoReconnect() { return this; }
        public Builder enableNotification() { return this; }
        public Builder addNotificationAction(int action, boolean showInCompact) { return this; }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }
}
