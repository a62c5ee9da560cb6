/*
 * Static helpers for stream and asset I/O: copying between streams in caller-sized chunks, reading
 * a whole stream or asset as text, writing a stream to a file, listing assets, making a random
 * name without hyphens and recognising a permission-denied open. The methods keep no shared state,
 * so they can be called in any order, and the private constructor prevents instances.
 */
package com.zalvizo.panosphere.io;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 *
 * Helper class for stream operations.
 *
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Loops until read returns -1 and writes only bytesRead bytes of each chunk, so a short last
     * read is not padded. Neither stream is closed here. capacity must be at least 1: a
     * zero-length buffer makes read return 0 rather than -1.
     */
    public static void copyStream(InputStream input, OutputStream output, int capacity) throws IOException {
        byte[] buf = new byte[capacity];
        int bytesRead;
        while ((bytesRead = input.read(buf)) != -1) {
            output.write(buf, 0, bytesRead);
        }
    }

    /**
     * Returns true only on API level 23 (M) or later, and only for a FileNotFoundException whose
     * message contains EACCES. Older levels, null messages and all other throwables return false
     * without logging.
     */
    public static boolean detectPermissionIssue(Throwable e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (e instanceof FileNotFoundException && e.getMessage() != null && e.getMessage().contains("EACCES")) {
                Log.e("StreamUtils", "Access forbidden, check permissions");
                return true;
            }
        }
        return false;
    }

    /**
     * Removing the four hyphens from the 36-character UUID text leaves 32 hex characters, which
     * can be used directly in a file name.
     */
    public static String generateUniqueName() {
        return UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * A listing failure is logged and turned into an empty array, so the catch path never hands
     * null to the caller.
     */
    public static String[] listAssets(Context context, String path) {
        try {
            return context.getAssets().list(path);
        } catch (IOException ex) {
            Log.e("StreamUtils", "Unable to list assets in path: " + path, ex);
        }
        return new String[0];
    }

    /**
     * The opened asset stream is closed by readTextFileFromInputStream, so the caller does not
     * need to close it.
     */
    public static String readTextFileFromAssets(Context context, String path) throws IOException {
        InputStream is = context.getAssets().open(path);
        return readTextFileFromInputStream(is);
    }

    /**
     * Every line, the last included, gets a trailing '\n', because readLine strips "\n" and
     * "\r\n". A file without a final newline therefore gains one, and CRLF endings come back as
     * LF. Bytes are decoded with the platform default charset, and the finally block closes both
     * the reader and the stream even when reading throws.
     */
    public static String readTextFileFromInputStream(InputStream is) throws IOException {
        BufferedReader reader = null;
        try {
            reader =
                    new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * The file is created or overwritten and filled in 1 KB chunks. IOExceptions are logged rather
     * than thrown, so a partial file can remain with no signal to the caller. Only the output
     * stream is closed here; inputStream stays open.
     */
    public static void saveInputStream(InputStream inputStream, File file) {
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);

            int read;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

        } catch (IOException e) {
            Log.e("StreamUtils", "Unable to save stream to file", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("StreamUtils", "Unable to close stream", e);
                }
            }
        }
    }
}
