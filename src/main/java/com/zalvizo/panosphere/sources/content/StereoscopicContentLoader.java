/*
 * Loads a stereo MPO file on a background thread by splitting the stream into its images. The
 * images are then decoded through the inherited image loading, either as a LEFT and RIGHT pair or,
 * without stereo support, as one monocular image. If the source is not yet in the recently used
 * list and asks to be added, the stream runs through an MRUItemBuilder so the file is cached, and
 * a thumbnail made from the first image is stored too. Errors that look like missing permissions
 * ask the handler to request permission; all others go to onFailed.
 */
package com.zalvizo.panosphere.sources.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.io.MPOParser;
import com.zalvizo.panosphere.io.StreamUtils;
import com.zalvizo.panosphere.services.MRUItemBuilder;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.zalvizo.panosphere.sources.metadata.StereoscopicFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class StereoscopicContentLoader extends ImageContentLoader {
    //region Private helpers
    private void loadMpoStream(Context context,
                               InputStream contentStream,
                               boolean supportsStereoscopic,
                               boolean addToMru,
                               String key,
                               String mimeType,
                               @NonNull ContentLoaderHandler handler) throws Exception {

        // On MRU, copy the data of the incoming stream to the disk cache
        MRUItemBuilder builder = null;
        MRUContext mruContext = null;

        // Save the MPO file to the MRU
        if (addToMru) {
            builder = new MRUItemBuilder();
            // The returned stream replaces the original, so every read below goes through the
            // builder.
            contentStream = builder.addFile(context, contentStream, "mpo");
            mruContext = new MRUContext(key, mimeType);
        }

        // Read images
        List<byte[]> images;
        try {
            // The finally block closes the stream whether or not parsing throws; a close failure
            // is only logged.
            images = MPOParser.getImageData(contentStream);
        } finally {
            // Close the stream
            try {
                contentStream.close();
            } catch (IOException ex) {
                Log.e("StereoscopicContentLoad", "Unable to close stream");
            }
        }

        // This check comes before any handler call, so a file with the wrong image count gets
        // onFailed without onStartedLoading, and its temporaries are removed.
        if (images.size() != 2) {
            // Exactly two images are expected; report an error otherwise.
            handler.onFailed(new Exception("MPO: #images=" + Integer.toString(images.size())));
            if (builder != null) {
                builder.cleanupTemporary(context);
            }
            return;
        }

        // Load the left and right stereo images within a PairedContentHandler (which waits
        // until both have started before calling out to the delegate handler).
        LoadOptions loadOptions = new LoadOptions(StereoscopicFormat.MPO, supportsStereoscopic, mruContext);

        // Without stereo support only images.get(0) is decoded, and the caller's handler is used
        // directly because there is nothing to pair.
        if (supportsStereoscopic) {
            PairedContentHandler pairedHandler = new PairedContentHandler(handler, 2);
            // The order of these calls ties LEFT to the first image in the file and RIGHT to the
            // second.
            loadFromBytes(images.get(0), EyeType.LEFT, pairedHandler.createChildHandler(), loadOptions);
            loadFromBytes(images.get(1), EyeType.RIGHT, pairedHandler.createChildHandler(), loadOptions);
        }
        else {
            loadFromBytes(images.get(0), EyeType.MONOCULAR, handler, loadOptions);
        }

        // Generate and cache a thumbnail for this file
        if (addToMru) {
            try {
                // The thumbnail comes from the first image in both modes; a failure here is only
                // logged and does not affect the loaded panorama.
                Bitmap previewBitmap = createThumbnail(context, images.get(0));
                loadOptions.getMruContext().addThumbnail(context, builder, previewBitmap, null);
            }
            catch(Exception ex) {
                Log.e("StereoscopicContentLoad", "Unable to generate thumbnail for the MRU");
            }
            finally {
                // Clean up temporaries
                builder.cleanupTemporary(context);
            }
        }

    }
    //endregion

    @Override
    public void load(final Context context,
                     final ImageSource source,
                     final boolean supportsStereoscopic,
                     final ContentLoaderHandler handler) {

        new Thread() {
            @Override
            public void run() {
                try {
                    String key = source.getHashKey(context);

                    // Only add to MRU if we don't already have it in cache
                    MRUCollection mru = MRUCollection.getInstance();
                    // A hash key already in the recently used list skips caching, so reopening a
                    // cached file adds no second entry through this path.
                    boolean addToMru = mru.isKeyInMRU(key) == false && source.shouldAddToMRU();

                    // get InputStream from content resolver
                    Uri imageUri = source.getImageUri(context);
                    InputStream contentStream = context.getContentResolver().openInputStream(imageUri);
                    String mimeType = source.getMimeType();

                    loadMpoStream(context,
                            contentStream, supportsStereoscopic, addToMru, key, mimeType, handler);
                } catch (Exception err) {
                    Log.e("StereoscopicContentLoad", "Error while reading MPO", err);

                    // Any exception from opening or parsing ends up here, and the handler receives
                    // either a permission request or onFailed, never both.
                    if( StreamUtils.detectPermissionIssue(err) ) {
                        handler.onAskRequestPermission();
                    }
                    else {
                        handler.onFailed(err);
                    }
                }
            }
        }.start();
    }
}
