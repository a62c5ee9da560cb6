/*
 * Event wrapping one loaded LazyPartialTexture; the reference is stored exactly as given, with no
 * null check, and returned by the getter.
 */
package com.zalvizo.panosphere.events;

import com.zalvizo.panosphere.sources.content.LazyPartialTexture;

/**
 * Carries a loaded part of the panorama texture.
 */
public class PartialTextureEvent {

    private LazyPartialTexture partialTexture;

    public PartialTextureEvent(LazyPartialTexture partialTexture) {
        this.partialTexture = partialTexture;
    }

    public LazyPartialTexture getPartialTexture() {
        return partialTexture;
    }
}
