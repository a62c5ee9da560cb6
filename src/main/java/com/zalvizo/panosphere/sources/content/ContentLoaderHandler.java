package com.zalvizo.panosphere.sources.content;

import com.zalvizo.panosphere.sources.metadata.SourceMetadata;

/**
 * Callbacks for a single load. onStartedLoading comes before onLoaded, and onEnded or onFailed
 * finishes the sequence.
 */
public interface ContentLoaderHandler {
    /**
     * Called when loading begins.
     *
     * @param metadata Source metadata, may be null.
     */
    void onStartedLoading(SourceMetadata metadata);

    /**
     * Called when a texture has been loaded.
     *
     * @param loadedTexture LazyPartialTexture containing newly-loaded texture.
     */
    void onLoaded(LazyPartialTexture loadedTexture);

    /**
     * Called when loading ended.
     *
     * @param success True if every part of the loading succeeded, false if at least one failed.
     */
    void onEnded(boolean success);

    /**
     * Called when loading failed.
     *
     * @param err Error that caused loading to fail.
     */
    void onFailed(Throwable err);

    /**
     * Schedules Runnable to run on OpenGL thread which has access to OpenGL state.
     *
     * @param runnable Runnable that should run on OpenGL thread.
     */
    void runOnGLThread(Runnable runnable);

    /**
     * Called instead of onFailed when reading the source hits a permission problem.
     */
    void onAskRequestPermission();
}
