/*
 * Loads one image source, reporting start, textures, end or failure through the handler, without
 * blocking in the shown implementations.
 */
package com.zalvizo.panosphere.sources.content;

import android.content.Context;

import com.zalvizo.panosphere.sources.ImageSource;

public interface ContentLoader {
    void load(Context context,
              ImageSource source,
              boolean supportsStereoscopic,
              ContentLoaderHandler handler);
}
