/*
 * Turns a newly opened image into an entry of the recently-used list in two steps. addFile copies
 * the incoming stream into a uniquely named file in the app cache, records it as the pending item,
 * and returns a stream over that copy. Later, addThumbnailAndSave takes the pending item, builds a
 * 400x200 JPEG thumbnail on a background thread and hands the completed item to the MRU
 * collection. Only one item is pending at a time; starting a new file or calling cleanupTemporary
 * discards the files of an unfinished one, and addThumbnailAndSave does nothing unless addFile ran
 * first.
 */
package com.zalvizo.panosphere.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvizo.panosphere.io.StreamUtils;
import com.zalvizo.panosphere.sources.MRUItemSource;
import com.zalvizo.panosphere.sources.collections.MRUCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MRUItemBuilder {

    /**
     * Set by createFile, handed off by addThumbnailAndSave, discarded by cleanupTemporary.
     */
    private MRUItemSource pendingItem = null;

    /**
     * Synchronized with addThumbnailAndSave so the pending item is never replaced mid-handoff;
     * returns null if anything throws, after dropping any pending files.
     */
    private synchronized File createFile(Context context, @Nullable String extension) {
        try {
            // Make sure we cleanup any temporary files
            cleanupTemporary(context);

            String filename = StreamUtils.generateUniqueName();
            if(extension != null)
                filename = filename + "." + extension;

            File rootPath = context.getCacheDir();
            File file = new File(rootPath, filename);
            // Only the cached filename is known yet; the thumbnail, key and MIME type are filled
            // in by addThumbnailAndSave.
            pendingItem = new MRUItemSource(null, null, filename, null, null);

            return file;
        }
        catch(Exception e) {
            Log.e("MRUItemBuilder", "Unable to add new item to the MRU", e);
            cleanupTemporary(context);
            return null;
        }
    }

    /**
     * Scales the bitmap to cover the target box and crops the centre. Example: a 1000x400 source
     * for a 400x200 target compares 400*400=160000 against 200*1000=200000, takes the height
     * branch, scales to 500x200 and crops from x=50.
     */
    private Bitmap scaleAndCrop(@NonNull Bitmap source, int targetX, int targetY) {
        int sourceX = source.getWidth();
        int sourceY = source.getHeight();

        // A zero width gives null, which saveThumbnail then logs and skips.
        if(targetX == 0 || sourceX == 0)
            return null;
        // Same size returns the source bitmap itself, with no copy.
        if(sourceX == targetX && sourceY == targetY) {
            return source;
        }

        int scaledX, scaledY;
        // Compares aspect ratios by cross-multiplying integers; the true branch means the source
        // is relatively taller, so width is matched and height overflows.
        if((sourceY * targetX) >= (targetY * sourceX)) { // On target taille proportionnellement : X
            scaledX = targetX;
            scaledY = (sourceY * targetX) / sourceX;
        }
        else { // ok on target taille proportionnellement : Y
            scaledX = (targetY * sourceX) / sourceY;
            scaledY = targetY;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledX, scaledY, true);
        // One offset is zero and the other centres the crop; integer division truncates any odd
        // excess.
        return Bitmap.createBitmap(scaled, (scaledX - targetX) / 2, (scaledY - targetY) / 2, targetX, targetY);
    }

    /**
     * Writes the bitmap as JPEG at quality 60 under a fresh unique name and returns that name, or
     * null on any failure.
     */
    private String saveThumbnail(Bitmap bitmap, File rootPath) {

        if (bitmap == null) {
            Log.e("MRUItemBuilder", "Trying to save a null bitmap");
            return null;
        }

        String filename = StreamUtils.generateUniqueName() + ".jpg";
        File saveFile = new File(rootPath, filename);
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(saveFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            outputStream.close();
            return filename;
        } catch (FileNotFoundException e) {
            Log.e("MRUItemBuilder", "File not found: " + filename, e);
        } catch (IOException e) {
            Log.e("MRUItemBuilder", "Unable to store file: " + filename, e);
        }
        return null;
    }

    /**
     * Returns the original stream untouched when no cache file could be prepared, so the caller
     * can still read the image.
     */
    public InputStream addFile(Context context, InputStream inputStream, @Nullable String extension) throws FileNotFoundException {
        // Create new file name in cache with the given extension
        File file = createFile(context, extension);
        if(file == null) {
            return inputStream;
        }

        // Saving the file
        StreamUtils.saveInputStream(inputStream, file);

        // Now that we have our cached file, close the original inputStream
        try {
            // The copy is complete, so the source stream is no longer needed; a close failure is
            // only logged.
            inputStream.close();
        } catch (IOException e) {
            Log.e("MRUItemBuilder", "Unable to close original stream");
        }

        // Throws FileNotFoundException if the cached copy cannot be opened.
        return new FileInputStream(file);
    }

    public synchronized void addThumbnailAndSave(Context context, final Bitmap bitmap,
                                                 final String source, final String cachedKey,
                                                 final String mimeType) {
        if(pendingItem == null)
            return;

        final MRUItemSource item = pendingItem;
        // Cleared before the thread starts so a later cleanupTemporary or createFile cannot delete
        // the files of the item being completed.
        pendingItem = null;

        // Save Thumbnail asynchronously
        new Thread() {
            public void run() {
                try {
                    Bitmap sBitmap = scaleAndCrop(bitmap, 400, 200);
                    File rootPath = context.getCacheDir();
                    String thumbnail = saveThumbnail(sBitmap, rootPath);

                    // The thumbnail name may be null if scaling or saving failed; the item is
                    // still added.
                    item.setThumbnailFilename(thumbnail);
                    item.setCachedKey(cachedKey);
                    item.setMimeType(mimeType);

                    MRUCollection.getInstance().addItemToMRU(context, item);
                }
                catch(Exception e) {
                    // Failures are only logged; the item is then not added to the MRU.
                    Log.e("MRUItemBuilder", "Unable to add new item to the MRU", e);
                }
            }
        }.start();
    }

    /**
     * Drops the pending item and its cached files, for when the opened image never reaches
     * addThumbnailAndSave.
     */
    public void cleanupTemporary(Context context) {
        // Cleanup files not moved into MRU yet
        if (pendingItem != null) {
            pendingItem.deleteCachedFiles(context);
            pendingItem = null;
        }
    }
}
