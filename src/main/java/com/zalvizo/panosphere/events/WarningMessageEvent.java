package com.zalvizo.panosphere.events;

/**
 * Posted when a warning message should be shown.
 */
public class WarningMessageEvent extends MessageEvent {

    public WarningMessageEvent(String message) {
        super(message);
    }

}
