/*
 * Decodes rectangular parts of one image through a single BitmapRegionDecoder built from a stream
 * or a byte array. For each requested rect, decode maps the rect back to the stored pixel
 * orientation, decodes that area, transforms the bitmap into the converter's orientation and hands
 * it to the handler. On the first error it stops, calls onFailed once, and then calls onFinished.
 */
package com.zalvizo.panosphere.io.bitmapregion;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.sources.metadata.ExifOrientationConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RegionLoader {
    private static final String TAG = "RegionLoader";

    /**
     * Holds a rect in the orientation-transformed coordinate space, plus opaque caller data that
     * comes back unchanged in onDecoded.
     */
    public static class Region {
        private Rect rect;
        private Object customData;

        public Region(Rect rect, Object customData) {
            this.rect = rect;
            this.customData = customData;
        }

        public Object getCustomData() {
            return customData;
        }

        public Rect getRect() {
            return rect;
        }
    }

    public interface RegionHandler {
        void onDecoded(@NonNull Bitmap bitmap, @NonNull Region region);
        void onFailed(Region region);
        void onFinished();
    }

    private BitmapRegionDecoder regionDecoder;

    /**
     * Passing true requests a shareable decoder, which may keep a reference to the input instead
     * of copying it.
     */
    public RegionLoader(@NonNull InputStream inputStream) throws IOException {
        regionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
    }

    public RegionLoader(@NonNull byte[] data) throws IOException {
        regionDecoder = BitmapRegionDecoder.newInstance(data, 0, data.length, true);
    }

    /**
     * Synchronized so only one thread uses the shared decoder at a time. Regions after a failing
     * one are never decoded, and onFailed receives null rather than the region that failed.
     * Catching Throwable also turns an OutOfMemoryError from a huge region into this failure path.
     */
    public synchronized void decode(@NonNull List<Region> regions, @NonNull ExifOrientationConverter orientationConverter, @NonNull Rect imageSize, @NonNull RegionHandler regionHandler) {
        try {
            for (Region region : regions) {
                Rect untransformedRect = orientationConverter.reverseTransform(region.getRect(), imageSize);
                Bitmap part = regionDecoder.decodeRegion(untransformedRect, null);
                part = orientationConverter.transform(part);
                regionHandler.onDecoded(part, region);
            }
        } catch (Throwable throwable) {
            /* Throwable is caught because the decoded bitmap can be enormous and run out of memory */
            Log.e(TAG, "Failure in region decoding", throwable);
            regionHandler.onFailed(null);
        }
        // Reached after the loop completes or after onFailed returns, so callers can use it as the
        // single completion signal.
        regionHandler.onFinished();

    }

}
