package com.zalvizo.panosphere.sources.content;

import android.content.Context;

import com.zalvizo.panosphere.sources.ImageSource;

public class ContentLoaderFactory {
    private ContentLoaderFactory() {
    }

    /**
     * Returns null for a null source. Video wins over stereoscopic, and anything else is treated
     * as a plain image.
     */
    public static ContentLoader getContentLoader(ImageSource source,
                                                 Context context) {
        if (source == null) {
            return null;
        }

        // do we have a video file?
        String mimeType = source.getMimeType();
        // Any video MIME subtype is handled by MediaPlayer, whatever its projection.
        if (mimeType != null && mimeType.startsWith("video/")) {
            return new VideoContentLoader();
        }

        // If the source is stereoscopic, instantiate the stereoscopic loader.
        if (source.isStereoscopic(context)) {
            return new StereoscopicContentLoader();
        }

        // Fall back to the default image loader
        return new ImageContentLoader();
    }
}
