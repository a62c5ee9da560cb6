/*
 * Declares the browsing contract: a cursor over image sources with next and previous moves,
 * neighbour thumbnails without moving, and every item's image URI.
 */
package com.zalvizo.panosphere.sources.collections;

import android.content.Context;
import android.net.Uri;

import com.zalvizo.panosphere.sources.ImageSource;

import java.util.List;

public interface ImageSourceCollection {

    int size();
    List<String> getAllUris(Context context);

    boolean isFirst();
    boolean isLast();

    ImageSource next();
    Uri getNextThumbnailUri(Context context);

    ImageSource previous();
    Uri getPreviousThumbnailUri(Context context);

    ImageSource getCurrent();
}
