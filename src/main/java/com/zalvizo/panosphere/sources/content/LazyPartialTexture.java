package com.zalvizo.panosphere.sources.content;

/**
 * Stores texture and relevant metadata (eye, area), lazily created on the first poll().
 *
 * get() needs to be called on the OpenGL thread so derived classes do any OpenGL operations in it.
 */
public abstract class LazyPartialTexture {
    private PartialTexture cachedTexture = null;

    protected abstract PartialTexture get();

    public abstract EyeType getEyeType();

    /**
     * Synchronized so two concurrent polls cannot both create a texture; get runs at most once
     * after a non-null result.
     */
    public synchronized PartialTexture poll() {
        if (cachedTexture == null) {
            cachedTexture = get();
        }

        return cachedTexture;
    }
}
