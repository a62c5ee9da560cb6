package com.zalvizo.panosphere.events;

/**
 * Posted when a message should be shown.
 */
public class MessageEvent {

    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
