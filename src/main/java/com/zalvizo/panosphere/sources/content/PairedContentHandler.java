/*
 * Merges the callbacks of several loaders, here the two eyes of a stereo pair, into one sequence
 * on a single delegate. Each child handler updates counters and flags shared in the parent. The
 * delegate gets one onStartedLoading once every child has started, and textures that arrive
 * earlier are queued and flushed in arrival order. It gets one onEnded once every child has ended,
 * with success true only if every child succeeded. After the first onFailed, no further start,
 * texture or end is passed on.
 */
package com.zalvizo.panosphere.sources.content;

import com.zalvizo.panosphere.sources.metadata.ExifOrientationConverter;
import com.zalvizo.panosphere.sources.metadata.ProjectionType;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;
import com.zalvizo.panosphere.sources.metadata.SourceMetadataImpl;
import com.zalvizo.panosphere.sources.metadata.StereoscopicFormat;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class PairedContentHandler {
    /**
     * Holds textures that arrive before all children have started; offer never blocks.
     */
    private final BlockingQueue<LazyPartialTexture> pending = new ArrayBlockingQueue<>(256);
    private final ContentLoaderHandler delegate;
    private final int expectedCount;
    private final SourceMetadata[] metadata;
    private boolean failed = false;
    private boolean allStarted = false;
    private boolean allEnded = false;
    private int startedCount = 0;
    private int endedCount = 0;
    private boolean success = true;

    public PairedContentHandler(ContentLoaderHandler delegate, int expectedCount) {
        this.delegate = delegate;
        this.expectedCount = expectedCount;
        metadata = new SourceMetadata[expectedCount];
    }

    private void flushPending() {
        // Queued textures go out only after the merged onStartedLoading, and never after a failure
        // or after the merged onEnded.
        if (!allStarted || failed || allEnded) {
            return;
        }

        while (!pending.isEmpty()) {
            delegate.onLoaded(pending.poll());
        }
    }

    public ContentLoaderHandler createChildHandler() {
        return new ChildHandler();
    }

    private class ChildHandler implements ContentLoaderHandler {

        public ChildHandler() {}

        @Override
        public void onStartedLoading(SourceMetadata metadata) {
            if (failed) {
                return;
            }
            // Slots fill in start order, so metadata[0] comes from whichever child started first,
            // not necessarily the left eye.
            if (startedCount < PairedContentHandler.this.metadata.length) {
                PairedContentHandler.this.metadata[startedCount] = metadata;
            }
            ++startedCount;

            if (startedCount == expectedCount) {
                allStarted = true;

                // Use the first non-null entry.
                SourceMetadata res = null;
                // Reads slots 0 and 1, so this path needs an expectedCount of at least 2.
                if (PairedContentHandler.this.metadata[0] != null) {
                    res = PairedContentHandler.this.metadata[0];
                }
                else if (PairedContentHandler.this.metadata[1] != null) {
                    res = PairedContentHandler.this.metadata[1];
                }
                else {
                    // No metadata available; this is a stereo file, so produce a basic MPO
                    // metadata.
                    res = new SourceMetadataImpl(
                            null,
                            null,
                            null,
                            null,
                            null,
                            StereoscopicFormat.MPO,
                            ProjectionType.Equirectangular,
                            null,
                            new ExifOrientationConverter());
                }

                delegate.onStartedLoading(res);
            }
            flushPending();
        }

        @Override
        public void onLoaded(LazyPartialTexture loadedTexture) {
            if (failed) {
                return;
            }
            // Once all children have started, textures skip the queue; the flushPending call below
            // still drains anything queued earlier.
            if (allStarted) {
                delegate.onLoaded(loadedTexture);
            }
            else {
                pending.offer(loadedTexture);
            }
            flushPending();
        }

        @Override
        public void onEnded(boolean success) {
            // The count rises before the failure check, but after a failure the delegate's onEnded
            // is never called.
            ++endedCount;
            if (failed) {
                return;
            }

            flushPending();
            // ANDs each child's result: LEFT true and RIGHT false yields onEnded(false).
            PairedContentHandler.this.success = PairedContentHandler.this.success && success;

            if (endedCount == expectedCount) {
                allEnded = true;
                delegate.onEnded(PairedContentHandler.this.success);
            }
        }

        @Override
        public void onFailed(Throwable err) {
            // Only notify the delegate on the first failure.
            if (!failed) {
                failed = true;
                delegate.onFailed(err);
            }
        }

        @Override
        public void runOnGLThread(Runnable runnable) {
            delegate.runOnGLThread(runnable);
        }

        @Override
        public void onAskRequestPermission() {
            delegate.onAskRequestPermission();
        }
    }
}
