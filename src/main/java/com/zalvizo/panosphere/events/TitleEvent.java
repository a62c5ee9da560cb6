package com.zalvizo.panosphere.events;

/**
 * Posted when an image title is captured.
 */
public class TitleEvent {

    private final String title;

    public TitleEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
