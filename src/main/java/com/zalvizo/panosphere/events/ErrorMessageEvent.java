package com.zalvizo.panosphere.events;

/**
 * Posted when an error message should be shown.
 */
public class ErrorMessageEvent extends MessageEvent {

    public ErrorMessageEvent(String message) {
        super(message);
    }

}
