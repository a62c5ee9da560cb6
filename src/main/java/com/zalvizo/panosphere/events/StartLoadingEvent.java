/*
 * Event carrying the SourceMetadata of a panorama that has started loading; the value is stored
 * unchecked, so it can be null.
 */
package com.zalvizo.panosphere.events;

import com.zalvizo.panosphere.sources.metadata.SourceMetadata;

/**
 * Posted when a panorama starts loading.
 */
public class StartLoadingEvent {

    private SourceMetadata metadata;

    public StartLoadingEvent(SourceMetadata metadata) {
        this.metadata = metadata;
    }

    public SourceMetadata getMetadata() {
        return metadata;
    }
}
