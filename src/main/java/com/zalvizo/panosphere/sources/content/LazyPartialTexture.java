package com.zalvizo.panosphere.sources.content;

/**
 * Stores texture and relevant metadata (eye, area), lazily created on the first poll() of each
 * GL thread: texture names of one GL context mean nothing in another (the remote display's).
 *
 * get() needs to be called on the OpenGL thread so derived classes do any OpenGL operations in it.
 */
public abstract class LazyPartialTexture {
    private final ThreadLocal<PartialTexture> cachedTexture = new ThreadLocal<>();

    protected abstract PartialTexture get();

    public abstract EyeType getEyeType();

    /**
     * Synchronized so two threads never run get at once; get runs at most once on a thread after
     * a non-null result there.
     */
    public synchronized PartialTexture poll() {
        if (cachedTexture.get() == null) {
            cachedTexture.set(get());
        }

        return cachedTexture.get();
    }
}
