/*
 * Immutable event carrying one cast presentation status (loading, ready or stopped), fixed when it
 * is constructed.
 */
package com.zalvizo.panosphere.events;

/**
 * Start Cast Presentation
 */
public class CastPresentationEvent {

    public enum Status {
        LOADING,
        READY,
        STOPPED,
    }

    private final Status status;

    public CastPresentationEvent(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
