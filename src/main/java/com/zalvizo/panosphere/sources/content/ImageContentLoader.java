/*
 * Loads a panorama image from a content URI or a byte array, works out its stereo layout and
 * projection, cuts it into tiles and hands each decoded tile to a ContentLoaderHandler as a lazily
 * built texture. A URI load runs on a background thread. That thread reads the whole image into
 * memory, picks a layout path in loadByFormat and then, if an MRU context was set up, stores a
 * copy and a thumbnail. Each layout path ends in loadBytesRegions or loadStreamRegions. These
 * build a tile list for the projection, post a start notice to the GL thread, decode the tiles and
 * post an end notice. Stereo layouts decode the two eyes on separate threads, and a
 * PairedContentHandler with two child handlers joins them.
 */
package com.zalvizo.panosphere.sources.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvizo.panosphere.io.StreamUtils;
import com.zalvizo.panosphere.io.bitmapregion.RegionLoader;
import com.zalvizo.panosphere.io.bitmapregion.RegionSplitter;
import com.zalvizo.panosphere.renderer.loaders.TextureLoader;
import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.services.MRUItemBuilder;
import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.zalvizo.panosphere.sources.metadata.CubicPanoramaArea;
import com.zalvizo.panosphere.sources.metadata.ExifOrientationConverter;
import com.zalvizo.panosphere.sources.metadata.GImageMetadata;
import com.zalvizo.panosphere.sources.metadata.ImageMetadata;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;
import com.zalvizo.panosphere.sources.metadata.ProjectionType;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;
import com.zalvizo.panosphere.sources.metadata.SourceMetadataImpl;
import com.zalvizo.panosphere.sources.metadata.StereoscopicFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Holds no state of its own, so one instance can serve several loads; every load carries its
 * settings in a LoadOptions object and its progress in the handler passed along.
 */
class ImageContentLoader implements ContentLoader {

    /**
     * Per-load settings passed down the call chain. A null MRU context means the image must not be
     * saved to the MRU. The stereoscopic format is a starting hint given to metadata parsing.
     * supportsStereo decides whether stereo images are split into two eyes or shown as one.
     */
    protected static class LoadOptions {
        private MRUContext mruContext;
        private StereoscopicFormat stereoscopicFormat;
        private boolean supportsStereo;

        /**
         * Starts from Monoscopic, so only the metadata or size detection can make the load stereo.
         */
        public LoadOptions(boolean supportsStereo, MRUContext mruContext) {
            this(StereoscopicFormat.Monoscopic, supportsStereo, mruContext);
        }

        public LoadOptions(StereoscopicFormat stereoscopicFormat, boolean supportsStereo, MRUContext mruContext) {
            this.stereoscopicFormat = stereoscopicFormat;
            this.supportsStereo = supportsStereo;
            this.mruContext = mruContext;
        }

        public MRUContext getMruContext() {
            return mruContext;
        }

        public StereoscopicFormat getStereoscopicFormat() {
            return stereoscopicFormat;
        }

        public boolean isSupportsStereo() {
            return supportsStereo;
        }
    }

    /**
     * Key and MIME type under which a newly opened image is recorded in the MRU. It exists only
     * for images that are to be added.
     */
    protected static  class MRUContext {
        private String key;
        private String mimeType;

        public MRUContext(String key, String mimeType) {
            this.key = key;
            this.mimeType = mimeType;
        }

        /**
         * Saves the thumbnail through the builder under this context's key and MIME type, so the
         * thumbnail and the file copy added earlier share one MRU key.
         */
        public void addThumbnail(Context context, MRUItemBuilder mruBuilder, Bitmap thumbnail, String thumbnailName) {
            mruBuilder.addThumbnailAndSave(context, thumbnail, thumbnailName, getKey(), getMimeType());
        }

        public String getKey() {
            return key;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    @Override
    public void load(Context context, ImageSource imageSource, boolean supportsStereo, ContentLoaderHandler contentLoaderHandler) {
        String key = imageSource.getHashKey(context);
        boolean isInMRU  = MRUCollection.getInstance().isKeyInMRU(key);
        boolean considerAddingToMRU = !isInMRU && imageSource.shouldAddToMRU();
        MRUContext mruContext = considerAddingToMRU? new MRUContext(key, imageSource.getMimeType()) : null;
        LoadOptions options = new LoadOptions(supportsStereo, mruContext);

        loadFromUri(context, imageSource.getImageUri(context), contentLoaderHandler, options);
    }

    /**
     * Thumbnail at the fixed MRU dimensions. It blocks until Glide has decoded the bytes, so it is
     * only reached from the loader thread inside saveToMru.
     */
    protected Bitmap createThumbnail(Context context, byte[] imageBytes) throws InterruptedException, ExecutionException {
        return createScaledThumbnail(context, imageBytes, MRUCollection.THUMBNAIL_WIDTH, MRUCollection.THUMBNAIL_HEIGHT);
    }

    /**
     * Decodes the in-memory bytes with Glide, bypassing both disk and memory caches so that
     * one-off thumbnails take no cache space. fitCenter scales the image to fit inside width by
     * height while keeping its aspect ratio. get() blocks the calling thread until the bitmap is
     * ready and rethrows decode errors as ExecutionException.
     */
    protected Bitmap createScaledThumbnail(Context context, byte[] imageBytes, int width,  int height) throws InterruptedException, ExecutionException {
        return  Glide.with(context.getApplicationContext())
                .load(imageBytes)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter().into(width, height).get();
    }

    /**
     * Runs the whole URI load on a new thread. The image is displayed first and saved to the MRU
     * second, so a slow or failing MRU save does not delay or block display. loadByFormat may
     * start further threads of its own, so saveToMru can run while tiles are still decoding.
     */
    protected void loadFromUri(@NonNull final Context context, @NonNull final Uri uri, @NonNull final ContentLoaderHandler contentLoaderHandler, LoadOptions options) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The stream is closed when the block exits, including on exceptions, because
                    // the bytes are fully copied before any decoding starts.
                    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                        if (inputStream == null) {
                            throw new Exception("Null input stream");
                        }

                        // The image is buffered whole because its bytes are read several times:
                        // metadata, bounds, region decoding and the MRU copy. The 2 MiB figure is
                        // only the starting capacity; the buffer grows for larger images.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2 * 1024 * 1024);

                        StreamUtils.copyStream(inputStream, outputStream, 8 * 1024);
                        byte[] imageBytes = outputStream.toByteArray();
                        loadByFormat(imageBytes, contentLoaderHandler, options);
                        saveToMru(context, imageBytes, options);
                    }
                } catch (SecurityException ex) {
                    contentLoaderHandler.onAskRequestPermission();
                } catch (Exception ex) {
                    Log.e("ImageContentLoader", "Error while reading MPO", ex);
                    // Other exceptions can still come from a permission problem wrapped in another
                    // type. StreamUtils decides which case applies, and only the remaining errors
                    // reach onFailed.
                    if (StreamUtils.detectPermissionIssue(ex)) {
                        contentLoaderHandler.onAskRequestPermission();
                    } else {
                        contentLoaderHandler.onFailed(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Decodes an in-memory image as a single eye chosen by the caller, skipping the stereo and
     * size-based detection in loadByFormat, and does all of it on a new thread. The whole oriented
     * image is tiled. A size that cannot be read goes to onFailed, and nothing else is decoded.
     */
    protected void loadFromBytes(@NonNull final byte[] imageBytes, EyeType eyeType, @NonNull final ContentLoaderHandler contentLoaderHandler, LoadOptions options) {
        new Thread() {
            @Override
            public void run() {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageBytes);
                SourceMetadata sourceMetadata = readSourceMetadata(byteArrayInputStream, options);
                // The metadata reader has consumed the stream. ByteArrayInputStream.reset rewinds
                // to position 0 because no mark was set, so the bounds decode sees the image from
                // its start.
                byteArrayInputStream.reset();
                Size size = readImageSize(byteArrayInputStream);
                // Rewound again because the bounds decode also consumed bytes, and the region
                // loader must read the image from the beginning.
                byteArrayInputStream.reset();
                if (size == null) {
                    contentLoaderHandler.onFailed(new Exception("Unable to open image"));
                    return;
                }
                // The raw decoded size is mapped through the EXIF orientation, and the result is
                // used both as the area to tile and as the decode bounds.
                Rect decodeRect = orientationConverterOf(sourceMetadata).transform(size);
                loadStreamRegions(
                        byteArrayInputStream,
                        sourceMetadata,
                        projectionOf(sourceMetadata),
                        eyeType,
                        decodeRect, decodeRect, contentLoaderHandler);
            }
        }.start();
    }

    /**
     * Parses metadata, reads the size and possibly auto-detects a cubic layout, then sends the
     * image to the loader for its stereoscopic format. Every branch except CardboardCamera's
     * stereo path runs its first decode steps on the current thread.
     */
    private void loadByFormat(@NonNull byte[] imageBytes, @NonNull  ContentLoaderHandler contentLoaderHandler, LoadOptions options) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageBytes);
        SourceMetadata sourceMetadata = readSourceMetadata(byteArrayInputStream, options);
        byteArrayInputStream.reset();
        // Must run before the format is read below, because detectProjection can rewrite the
        // metadata. For example, a 12288×1024 image whose metadata says monoscopic becomes
        // SideBySide with a CubicHorizontalStrip projection when auto-detection is on.
        Size size = detectProjection(byteArrayInputStream, sourceMetadata);

        StereoscopicFormat stereoscopicFormat = sourceMetadata != null?
                sourceMetadata.getStereoscopicFormat() :
                StereoscopicFormat.Monoscopic;

        switch (stereoscopicFormat) {
            // Cardboard images hold the second eye in embedded GImage data. Without stereo support
            // only the primary image is shown, as a monocular view.
            case CardboardCamera:
                if (options.isSupportsStereo()) {
                    loadWithGImage(imageBytes, sourceMetadata, size, contentLoaderHandler);
                } else {
                    loadMonoscopic(imageBytes, sourceMetadata, size, contentLoaderHandler);
                }
                break;
            case TopBottom:
                loadTopBottom(imageBytes, sourceMetadata, size, options, contentLoaderHandler);
                break;
            case SideBySide:
                loadSideBySide(imageBytes, sourceMetadata, size, options, contentLoaderHandler);
                break;
            case Monoscopic:
            default:
                loadMonoscopic(imageBytes, sourceMetadata, size, contentLoaderHandler);
                break;
        }
    }

    /**
     * Adds the image file and a thumbnail to the MRU, but only when the load created an MRU
     * context. Any failure is only logged, so it never affects the image already being shown. The
     * finally block closes the stream returned by addFile and removes the builder's temporary
     * files, whether or not the save succeeded.
     */
    private void saveToMru(@NonNull Context context, @NonNull final byte[] imageBytes, LoadOptions options) {
        if (options.getMruContext() == null) {
            return;
        }

        MRUItemBuilder mruItemBuilder = new MRUItemBuilder();

        InputStream imageInputStream = null;
        try {
            // The stream returned by addFile belongs to this method and is closed in the finally
            // block.
            imageInputStream = mruItemBuilder.addFile(context, new ByteArrayInputStream(imageBytes), null);
            Bitmap thumbnailBitmap = createThumbnail(context, imageBytes);
            options.getMruContext().addThumbnail(context, mruItemBuilder, thumbnailBitmap, null);
        } catch (Exception ex) {
            Log.e("ImageContentLoader", "Unable to save to MRU");
        } finally {
            if (imageInputStream != null) {
                try {
                    imageInputStream.close();
                } catch (IOException ex) {
                    // Not interesting
                }
            }
            mruItemBuilder.cleanupTemporary(context);
        }
    }

    /**
     * Tiles the whole oriented image as one monocular eye on the calling thread. A null size,
     * meaning the bounds could not be decoded, ends the load through onFailed.
     */
    private void loadMonoscopic(@NonNull final byte[] imageBytes, SourceMetadata sourceMetadata, Size size, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        if (size == null) {
            contentLoaderHandler.onFailed(new Exception("Unable to open image"));
        } else {
            ProjectionType projectionType = projectionOf(sourceMetadata);
            ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

            Rect decodeRect = exifOrientationConverter.transform(size);

            loadBytesRegions(
                    imageBytes,
                    sourceMetadata,
                    projectionType,
                    EyeType.MONOCULAR,
                    decodeRect, decodeRect, contentLoaderHandler);
        }
    }

    /**
     * Decodes a Cardboard Camera pair. The left eye comes from the main JPEG bytes on the current
     * thread, while the right eye comes from the embedded GImage on a new thread, so the two eyes
     * decode at the same time. Both feed child handlers of one PairedContentHandler created for
     * two children, and that handler forwards to realHandler.
     */
    private void loadWithGImage(@NonNull final byte[] imageBytes, @NonNull final SourceMetadata sourceMetadata, @NonNull final Size size, @NonNull final ContentLoaderHandler realHandler) {
        final PairedContentHandler pairedContentHandler = new PairedContentHandler(realHandler, 2);

        final ProjectionType projectionType = projectionOf(sourceMetadata);
        final  ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

        // The right eye comes from the embedded GImage, decoded on its own thread
        new Thread() {
            @Override
            public void run() {
                // When the metadata has no GImage, this thread does nothing and creates no child
                // handler.
                GImageMetadata gImageMetadata = sourceMetadata.getGImageMetadata();
                if (gImageMetadata != null && gImageMetadata.hasGImage()) {
                    ContentLoaderHandler contentLoaderHandler = pairedContentHandler.createChildHandler();
                    byte[] gImageBytes = gImageMetadata.getGImage();

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(gImageBytes);
                    byteArrayInputStream.reset();
                    Size gSize = readImageSize(byteArrayInputStream);
                    byteArrayInputStream.reset();
                    if (gSize == null) {
                        realHandler.onFailed(new Exception("Unable to open image"));
                    } else {
                        // The GImage size goes through the main image's orientation converter, so
                        // both eyes get the same orientation.
                        Rect decodeRect = exifOrientationConverter.transform(gSize);
                        loadStreamRegions(
                                byteArrayInputStream,
                                sourceMetadata,
                                projectionType,
                                EyeType.RIGHT,
                                decodeRect, decodeRect, contentLoaderHandler);
                    }
                }
            }
        }.start();

        // The left-eye child handler is created here on the calling thread, while the right eye's
        // is created inside the thread above.
        ContentLoaderHandler jpegLoadHandler = pairedContentHandler.createChildHandler();

        Rect decodeRect = exifOrientationConverter.transform(size);
        loadBytesRegions(
                imageBytes,
                sourceMetadata,
                projectionType,
                EyeType.LEFT,
                decodeRect, decodeRect, jpegLoadHandler);

    }

    /**
     * Splits the oriented image at its horizontal centre. For example, 12288×1024 gives the left
     * half 0–6144 and the right half 6144–12288, since Rect.centerX is (left + right) >> 1. Each
     * half is tiled alone, but the full oriented rectangle stays the decode bounds.
     */
    private void loadSideBySide(@NonNull final byte[] imageBytes, SourceMetadata sourceMetadata, Size size, LoadOptions options, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        if (size == null) {
            contentLoaderHandler.onFailed(new Exception("Unable to open image"));
        } else {
            ProjectionType projectionType = projectionOf(sourceMetadata);
            ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

            Rect transformedSize = exifOrientationConverter.transform(size);

            int middleX  = transformedSize.centerX();

            Rect leftRect = new Rect(transformedSize);
            leftRect.right = middleX;

            Rect rightRect = new Rect(transformedSize);
            rightRect.left = middleX;

            if (options.isSupportsStereo()) {
                final PairedContentHandler pairedContentHandler = new PairedContentHandler(contentLoaderHandler, 2);

                ContentLoaderHandler leftContentLoaderHandler = pairedContentHandler.createChildHandler();

                // Horizontal cubic strips hold the eyes in reverse order
                boolean swap = projectionType == ProjectionType.CubicHorizontalStrip;

                // Each eye is decoded on its own thread through loadRegionsAsync, and both feed
                // the same paired handler.
                loadRegionsAsync(
                        imageBytes,
                        sourceMetadata,
                        projectionType,
                        swap ? EyeType.RIGHT : EyeType.LEFT,
                        leftRect, transformedSize, leftContentLoaderHandler);

                ContentLoaderHandler rightContentLoaderHandler = pairedContentHandler.createChildHandler();

                loadRegionsAsync(
                        imageBytes,
                        sourceMetadata,
                        projectionType,
                        swap ? EyeType.LEFT : EyeType.RIGHT,
                        rightRect, transformedSize, rightContentLoaderHandler);
            } else {
                // Without stereo support only the left half is decoded, as a monocular view; the
                // right half is never read.
                loadBytesRegions(
                        imageBytes,
                        sourceMetadata,
                        projectionType,
                        EyeType.MONOCULAR,
                        leftRect, transformedSize, contentLoaderHandler);
            }
        }
    }

    /**
     * Splits the oriented image at its vertical centre. The top half becomes the left eye and the
     * bottom half the right eye, each decoded on its own thread. For example, 4096×4096 gives top
     * rows 0–2048 and bottom rows 2048–4096. Unlike loadSideBySide, the supportsStereo option is
     * not checked here.
     */
    private void loadTopBottom(@NonNull final byte[] imageBytes, SourceMetadata sourceMetadata, Size size, LoadOptions options, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        if (size == null) {
            contentLoaderHandler.onFailed(new Exception("Unable to open image"));
        } else {
            ProjectionType projectionType = projectionOf(sourceMetadata);
            ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

            Rect transformedSize = exifOrientationConverter.transform(size);

            int middleY  = transformedSize.centerY();

            Rect topRect = new Rect(transformedSize);
            topRect.bottom = middleY;

            Rect bottomRect = new Rect(transformedSize);
            bottomRect.top = middleY;

            final PairedContentHandler pairedContentHandler = new PairedContentHandler(contentLoaderHandler, 2);

            ContentLoaderHandler leftContentLoaderHandler = pairedContentHandler.createChildHandler();

            loadRegionsAsync(
                    imageBytes,
                    sourceMetadata,
                    projectionType,
                    EyeType.LEFT,
                    topRect, transformedSize, leftContentLoaderHandler);

            ContentLoaderHandler rightContentLoaderHandler = pairedContentHandler.createChildHandler();

            loadRegionsAsync(
                    imageBytes,
                    sourceMetadata,
                    projectionType,
                    EyeType.RIGHT,
                    bottomRect, transformedSize, rightContentLoaderHandler);
        }
    }

    /**
     * Stream counterpart of loadBytesRegions, used when the bytes come from a GImage or from
     * loadFromBytes. The start notice is posted first, then tiles are built for the projection and
     * decoded, each tile tagged with eyeType.
     */
    private void loadStreamRegions(@NonNull final InputStream inputStream, SourceMetadata sourceMetadata, ProjectionType projectionType, EyeType eyeType, Rect rect, Rect decodeRect, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        notifyStarted(sourceMetadata, contentLoaderHandler);

        // Cubic strips are split face by face; every other projection is tiled as one flat
        // panorama.
        List<RegionLoader.Region> regions = projectionType == ProjectionType.CubicHorizontalStrip?
                createHorizontalCubicRegions(rect, sourceMetadata) :
                projectionType == ProjectionType.CubicVerticalStrip?
                        createVerticalCubicRegions(rect, sourceMetadata) :
                        createPanoramaRegions(rect, sourceMetadata);

        ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

        decodeRegionsFromStream(inputStream, regions, eyeType, exifOrientationConverter, decodeRect, contentLoaderHandler);
    }

    /**
     * Starts loadBytesRegions on a new thread and returns at once, so both eyes of a stereo image
     * can decode in parallel.
     */
    private void loadRegionsAsync(@NonNull final byte[] imageBytes, SourceMetadata sourceMetadata, ProjectionType projectionType, EyeType eyeType, Rect rect, Rect decodeRect, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        new Thread() {
            @Override
            public void run() {
                loadBytesRegions(imageBytes, sourceMetadata, projectionType, eyeType, rect, decodeRect, contentLoaderHandler);
            }
        }.start();
    }

    /**
     * Tiles only rect, such as one eye's half, while decodeRect, the whole oriented image, is
     * passed to the region loader as the decode bounds.
     */
    private void loadBytesRegions(@NonNull final byte[] imageBytes, SourceMetadata sourceMetadata, ProjectionType projectionType, EyeType eyeType, Rect rect, Rect decodeRect, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        notifyStarted(sourceMetadata, contentLoaderHandler);

        List<RegionLoader.Region> regions = projectionType == ProjectionType.CubicHorizontalStrip?
                createHorizontalCubicRegions(rect, sourceMetadata) :
                projectionType == ProjectionType.CubicVerticalStrip?
                        createVerticalCubicRegions(rect, sourceMetadata) :
                        createPanoramaRegions(rect, sourceMetadata);

        ExifOrientationConverter exifOrientationConverter = orientationConverterOf(sourceMetadata);

        decodeRegionsFromBytes(imageBytes, regions, eyeType, exifOrientationConverter, decodeRect,  contentLoaderHandler);
    }

    /**
     * Posted to the GL thread instead of being called directly, so the decoding thread goes on
     * without waiting. An exception thrown by the handler there is logged and reported through
     * onFailed on the GL thread.
     */
    private void notifyStarted(final SourceMetadata sourceMetadata, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        contentLoaderHandler.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentLoaderHandler.onStartedLoading(sourceMetadata);
                } catch (Throwable t) {
                    Log.e("ImageContentLoader", "Failed to load content", t);
                    contentLoaderHandler.onFailed(t);
                }
            }
        });
    }

    /**
     * Posts onEnded(true) to the GL thread. It is reached both after a normal decode and when
     * region loading could not start or threw, and passes true in every case.
     */
    private void notifyEnded(@NonNull final ContentLoaderHandler contentLoaderHandler) {
        contentLoaderHandler.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentLoaderHandler.onEnded(true);
                } catch (Throwable t) {
                    Log.e("ImageContentLoader", "Failed to load content", t);
                    contentLoaderHandler.onFailed(t);
                }
            }
        });
    }

    /**
     * Cuts a horizontal strip into six equal-width faces, left to right in the array's order, then
     * splits each face with RegionSplitter at size 512. Side faces get a mirrored x range and top
     * and bottom faces a flipped y range. For example, on a 6000×1000 strip with rect.left 0, a
     * Right-face tile with left 512 and width 488 gets x origin 1000 − 512 = 488 and width −488. A
     * Top-face tile starting at row 0 with height 512 gets y origin 1000 and height −512.
     */
    private List<RegionLoader.Region> createHorizontalCubicRegions(@NonNull Rect rect, SourceMetadata sourceMetadata) {
        CubicPanoramaArea.Face[] faces = new CubicPanoramaArea.Face[] {
                CubicPanoramaArea.Face.Right,
                CubicPanoramaArea.Face.Left,
                CubicPanoramaArea.Face.Top,
                CubicPanoramaArea.Face.Bottom,
                CubicPanoramaArea.Face.Back,
                CubicPanoramaArea.Face.Front
        };

        int height = rect.height();
        // Integer division drops any remainder. For example, a width of 6005 gives faces 1000
        // wide, and columns 6000–6004 fall in no face.
        int faceWidth = rect.width() / faces.length;

        int faceTop = rect.top;
        int faceLeft = rect.left;
        RegionSplitter splitter = new RegionSplitter();

        List<RegionLoader.Region> regions = new ArrayList<>();

        for (CubicPanoramaArea.Face face : faces) {
            int regionWidth = Math.min(faceWidth, rect.right - faceLeft);

            Rect cubeFaceRect = new Rect(faceLeft, faceTop, faceLeft + regionWidth, faceTop + height);

            List<Rect> splits = splitter.split(cubeFaceRect, 512);

            for (Rect split  : splits) {
                CubicPanoramaArea cubeArea;
                if (face == CubicPanoramaArea.Face.Top || face == CubicPanoramaArea.Face.Bottom) {
                    cubeArea = new CubicPanoramaArea(
                            face,
                            regionWidth, height,
                            split.width(), -split.height(),
                            split.left - faceLeft, height - split.top);
                } else {
                    cubeArea = new CubicPanoramaArea(
                            face,
                            regionWidth, height,
                            -split.width(), split.height(),
                            regionWidth - (split.left - faceLeft), split.top);
                }

                regions.add(new RegionLoader.Region(split, cubeArea));
            }

            // Faces are laid side by side, each starting where the previous one ended.
            faceLeft += regionWidth;
        }

        return regions;
    }

    /**
     * Cuts a vertical strip into six equal-height faces, top to bottom in the same face order as
     * the horizontal layout, and splits each with RegionSplitter at size 512. Unlike the
     * horizontal layout, no face is mirrored. The y origin is relative to the face top, while the
     * x origin uses the tile's left edge as it stands. For example, on a 1000×6000 strip the Left
     * face starts at row 1000, so a tile at row 1512 gets y origin 512.
     */
    private List<RegionLoader.Region> createVerticalCubicRegions(@NonNull Rect rect, SourceMetadata sourceMetadata) {
        CubicPanoramaArea.Face[] faces = new CubicPanoramaArea.Face[] {
                CubicPanoramaArea.Face.Right,
                CubicPanoramaArea.Face.Left,
                CubicPanoramaArea.Face.Top,
                CubicPanoramaArea.Face.Bottom,
                CubicPanoramaArea.Face.Back,
                CubicPanoramaArea.Face.Front
        };

        int height = rect.height();
        int width = rect.width();

        int faceTop = rect.top;
        int faceLeft = rect.left;
        int faceHeight = height / faces.length;
        RegionSplitter splitter = new RegionSplitter();
        List<RegionLoader.Region> regions = new ArrayList<>();

        for (CubicPanoramaArea.Face face : faces) {
            int regionHeight = Math.min(faceHeight, rect.bottom - faceTop);

            Rect cubeFaceRect = new Rect(faceLeft, faceTop, faceLeft + width, faceTop + regionHeight);

            List<Rect> splits = splitter.split(cubeFaceRect, 512);

            for (Rect split  : splits) {
                CubicPanoramaArea cubeArea = new CubicPanoramaArea(
                        face,
                        width, regionHeight,
                        split.width(), split.height(),
                        split.left, split.top - faceTop);

                regions.add(new RegionLoader.Region(split, cubeArea));
            }

            faceTop += regionHeight;
        }

        return regions;
    }

    /**
     * Flat panorama tiling. When the metadata gives no area, one is built from the tiled
     * rectangle's size; otherwise the metadata area is checked against that size with validate.
     * Each 512-split tile then gets the part of the area it covers through partialArea.
     */
    private List<RegionLoader.Region> createPanoramaRegions(Rect rect, SourceMetadata sourceMetadata)  {
        PanoramaArea panoramaArea = sourceMetadata != null ? sourceMetadata.getArea() : null;
        if (panoramaArea == null) {
            panoramaArea = PanoramaArea.fromImageSize(rect.width(), rect.height());
        } else {
            panoramaArea.validate(rect.width(), rect.height());
        }

        RegionSplitter splitter = new RegionSplitter();

        List<Rect> splits = splitter.split(rect, 512);
        List<RegionLoader.Region> regions = new ArrayList<>(splits.size());

        for(Rect split : splits) {
            PanoramaArea splitPanoramaArea = panoramaArea.partialArea(split);

            regions.add(
                    new RegionLoader.Region(split, splitPanoramaArea)
            );
        }

        return regions;
    }

    @Nullable
    private SourceMetadata readSourceMetadata(InputStream inputStream, LoadOptions options) {
        SourceMetadata sourceMetadata = null;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            if (metadata != null) {
                sourceMetadata = new ImageMetadata(metadata, options.getStereoscopicFormat()).getRelevantMetadata();
            }
        } catch (ImageProcessingException ex) {
            FirebaseCrashlytics.getInstance().log("Unable to read metadata");
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().log("I/O error for metadata reading");
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Unable to read metadata, unknown exception");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (sourceMetadata == null) {
            sourceMetadata = new SourceMetadataImpl();
        }

        return sourceMetadata;
    }

    @NonNull
    private ProjectionType projectionOf(@Nullable SourceMetadata sourceMetadata) {
        return sourceMetadata != null ? sourceMetadata.getProjectionType() : ProjectionType.Equirectangular;
    }

    @NonNull
    private ExifOrientationConverter orientationConverterOf(@Nullable SourceMetadata sourceMetadata) {
        return  sourceMetadata != null && sourceMetadata.getOrientationConverter() != null? sourceMetadata.getOrientationConverter() : new ExifOrientationConverter();
    }

    /**
     * Only the bounds are decoded, so no pixel memory is allocated for the image. Gives null when
     * the bounds could not be read.
     */
    private Size readImageSize(@NonNull InputStream inputStream) {
        BitmapFactory.Options mTempBitmapOptions = new BitmapFactory.Options();
        mTempBitmapOptions.inJustDecodeBounds = true;
        // The return value is ignored. With inJustDecodeBounds the call decodes no pixels, and the
        // dimensions land in the options object. BitmapFactory reports a failed decode with
        // non-positive dimensions, which the check below turns into null.
        BitmapFactory.decodeStream(inputStream, null, mTempBitmapOptions);
        int height = mTempBitmapOptions.outHeight;
        int width = mTempBitmapOptions.outWidth;
        if (width <= 0 || height <= 0) {
            return null;
        }

        return new Size(width, height);
    }

    /**
     * Builds a RegionLoader over the bytes and decodes only when that succeeds. When construction
     * fails, the error is recorded and the load is closed with notifyEnded; onFailed is not
     * called.
     */
    private void decodeRegionsFromBytes(@NonNull byte[] imageBytes, @NonNull List<RegionLoader.Region> regions, EyeType eyeType, @NonNull ExifOrientationConverter exifOrientationConverter, @NonNull Rect decodeRect, @NonNull ContentLoaderHandler contentLoaderHandler) {
        RegionLoader regionLoader = null;
        try {
            regionLoader = new RegionLoader(imageBytes);
        } catch (FileNotFoundException ex) {
            FirebaseCrashlytics.getInstance().log("File not found for region loading");
            FirebaseCrashlytics.getInstance().recordException(ex);
            notifyEnded(contentLoaderHandler);
        } catch (Throwable ex) {
            FirebaseCrashlytics.getInstance().log("Unable to load regions, unknown exception");
            FirebaseCrashlytics.getInstance().recordException(ex);
            notifyEnded(contentLoaderHandler);
        }

        if (regionLoader != null) {
            decodeRegions(regionLoader, regions, eyeType, exifOrientationConverter, decodeRect, contentLoaderHandler);
        }
    }

    /**
     * Same as decodeRegionsFromBytes but reads from a stream, which must already be rewound to the
     * start of the image.
     */
    private void decodeRegionsFromStream(@NonNull InputStream inputStream, @NonNull List<RegionLoader.Region> regions, EyeType eyeType, @NonNull ExifOrientationConverter exifOrientationConverter, @NonNull Rect decodeRect, @NonNull ContentLoaderHandler contentLoaderHandler) {
        RegionLoader regionLoader = null;
        try {
            regionLoader = new RegionLoader(inputStream);
        } catch (FileNotFoundException ex) {
            FirebaseCrashlytics.getInstance().log("File not found for region loading");
            FirebaseCrashlytics.getInstance().recordException(ex);
            notifyEnded(contentLoaderHandler);
        } catch (Throwable ex) {
            FirebaseCrashlytics.getInstance().log("Unable to load regions, unknown exception");
            FirebaseCrashlytics.getInstance().recordException(ex);
            notifyEnded(contentLoaderHandler);
        }

        if (regionLoader != null) {
            decodeRegions(regionLoader, regions, eyeType, exifOrientationConverter, decodeRect, contentLoaderHandler);
        }
    }

    /**
     * Decodes all tiles through the region loader and reports progress through the handler. Each
     * decoded bitmap is handed over as a LazyPartialTexture, so the GL texture is built only when
     * the handler calls get(). A texture build that throws is logged and yields null instead of an
     * exception. onFinished, or an exception from decode, posts the end notice.
     */
    private void decodeRegions(@NonNull final RegionLoader regionLoader, @NonNull List<RegionLoader.Region> regions, final EyeType eyeType, @NonNull ExifOrientationConverter exifOrientationConverter, @NonNull Rect decodeRect, @NonNull final ContentLoaderHandler contentLoaderHandler) {
        try {
            final long startAt = System.currentTimeMillis();
            regionLoader.decode(regions, exifOrientationConverter, decodeRect, new RegionLoader.RegionHandler() {
                @Override
                public void onDecoded(@NonNull final Bitmap bitmap, @NonNull RegionLoader.Region region) {
                    // The area attached when the tiles were built travels with the tile, so the
                    // texture can be placed on the sphere or cube.
                    final PanoramaArea customData = (PanoramaArea)region.getCustomData();

                    contentLoaderHandler.onLoaded(new LazyPartialTexture() {
                        @Override
                        public PartialTexture get() {
                            try {
                                Texture2D texture = TextureLoader.loadTexture(bitmap, 512);
                                return new PartialTexture(texture, customData, eyeType);
                            } catch (Throwable t) {
                                Log.e("ImageContentLoader", "Failed to load content", t);
                                return null;
                            }
                        }

                        @Override
                        public EyeType getEyeType() {
                            return eyeType;
                        }
                    });

                }

                @Override
                public void onFailed(RegionLoader.Region region) {
                }

                @Override
                public void onFinished() {
                    notifyEnded(contentLoaderHandler);
                    // The elapsed time is measured from just before decode was called, so it
                    // covers every tile of this eye.
                    long loadTime = System.currentTimeMillis() - startAt;
                    Log.i("ImageContentLoader", "Decoding done in " + Long.toString(loadTime) + " ms");
                }
            });
        } catch (Throwable ex) {
            FirebaseCrashlytics.getInstance().log("Unable to load regions, unknown exception");
            FirebaseCrashlytics.getInstance().recordException(ex);
            notifyEnded(contentLoaderHandler);
        }
    }

    /**
     * Reads the image size and, for monoscopic metadata when auto-detection is enabled in
     * Settings, infers a cubic layout from the aspect ratio alone, writing the result into the
     * metadata. Metadata that already declares a stereo format is left as it is. Returns the size,
     * or null when the bounds could not be read. The stream is consumed in either case.
     */
    private Size detectProjection(InputStream inputStream, SourceMetadata sourceMetadata) {

        StereoscopicFormat stereoscopicFormat = sourceMetadata != null?
                sourceMetadata.getStereoscopicFormat() :
                StereoscopicFormat.Monoscopic;

        Size size = readImageSize(inputStream);

        if (sourceMetadata != null && stereoscopicFormat == StereoscopicFormat.Monoscopic) {
            ProjectionType projectionType = detectCubicProjection(size);
            if (projectionType != ProjectionType.Undefined) {
                sourceMetadata.setProjectionType(projectionType);
                sourceMetadata.setStereoscopicFormat(StereoscopicFormat.Monoscopic);
            } else if (isSideBySideSize(size)) {
                sourceMetadata.setProjectionType(ProjectionType.CubicHorizontalStrip);
                sourceMetadata.setStereoscopicFormat(StereoscopicFormat.SideBySide);
            }
        }

        return size;
    }

    private boolean isSideBySideSize(Size size) {
        // True only for an exact 12:1 width-to-height ratio, such as 12288×1024, and only with
        // cubic auto-detection turned on.
        return  size != null && Settings.getInstance().isAutodetectCubic() && size.getWidth() == 12 * size.getHeight();
    }

    /**
     * Needs exact ratios: 6144×1024 becomes a horizontal strip and 1024×6144 a vertical strip,
     * while 6145×1024 stays Undefined. It also returns Undefined when the size is null or
     * auto-detection is off.
     */
    private ProjectionType detectCubicProjection(Size size) {
        ProjectionType projectionType = ProjectionType.Undefined;
        if (size != null && Settings.getInstance().isAutodetectCubic()) {
            if (size.getWidth() == 6 * size.getHeight()) {
                projectionType = ProjectionType.CubicHorizontalStrip;
            } else if (size.getHeight() == 6 * size.getWidth()) {
                projectionType = ProjectionType.CubicVerticalStrip;
            }
        }
        return projectionType;
    }
}
