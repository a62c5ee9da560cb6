/*
 * Drives which panorama is on screen and how the view is steered. It holds the current image
 * collection and picks a startup collection from the settings. It loads the current source through
 * a content handler that feeds metadata and partial textures to the renderer and reports the
 * outcome to the ViewHandler. Next and previous move the collection cursor and load the result.
 * onPause marks a reload as pending and stops the sensors; onResume schedules that reload for when
 * the renderer is created and restarts the sensors. Autoplay swaps the sensors for auto-rotation,
 * and a repeat counter decides when to advance to the next image.
 */
package com.zalvizo.panosphere.controllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.zalvizo.panosphere.PanoGLSurfaceView;
import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.Utils;
import com.zalvizo.panosphere.events.TitleEvent;
import com.zalvizo.panosphere.events.WarningMessageEvent;
import com.zalvizo.panosphere.io.TypedUri;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.sensors.CalibrationNeededListener;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.services.Analytics;
import com.zalvizo.panosphere.services.settings.AutoPlayRepeat;
import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.services.settings.StartupAction;
import com.zalvizo.panosphere.sources.ExampleSource;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.UriImageSource;
import com.zalvizo.panosphere.sources.collections.ExamplesCollection;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;
import com.zalvizo.panosphere.sources.collections.ListImageSourceCollection;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.zalvizo.panosphere.sources.content.ContentLoaderHandler;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;
import com.zalvizo.panosphere.sources.metadata.StereoscopicFormat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * This class "adapts" the renderer/surface view to Panosphere.
 */
public class PanoramaViewController implements CalibrationNeededListener {

    /**
     * Everything the controller needs from the screen that hosts it. For a load that reaches
     * loadContent, onBeforeLoading comes first, then either onLoadingSuccess or onLoadingFailure.
     */
    public interface ViewHandler {

        Activity getActivity();

        PanoramaRenderer getPanoramaRenderer();

        PanoGLSurfaceView getPanoGLSurfaceView();

        void selectImage();

        void selectFolder();

        void onBeforeLoading();

        /**
         * Receives null when loading ended unsuccessfully without onFailed being called.
         */
        void onLoadingFailure(Exception exception);

        /**
         * The format is Monoscopic unless the source metadata reported another one.
         */
        void onLoadingSuccess(StereoscopicFormat format);

        void onAskRequestPermission();

        /**
         * Schedule to run on GL thread (for OpenGL calls).
         */
        void runOnGLThread(Runnable runnable);

        /**
         * Called after every collection change and every next or previous step, so it can query
         * hasImagesAfter and hasImagesBefore.
         */
        void updatePreviousNext();

        /**
         * @return true if user switched to VR.
         */
        boolean switchToVRIfPossible();
    }

    private static final String TAG = "PanoramaViewController";

    private ViewHandler viewHandler;
    private Settings settings;
    /**
     * Stays null until the first setPanoramaCollection; next and previous do nothing while it is
     * null.
     */
    private ImageSourceCollection imageSourceCollection = null;

    /**
     * Created lazily by startSensors and set to null by stopSensors, so each start after a stop
     * builds a new listener.
     */
    private SensorsListener sensorsListener;

    /**
     * Starts true so the first onResume schedules a load. onPause sets it again and loadPanorama
     * clears it.
     */
    private boolean reloadPending = true;

    private boolean playing = false;
    /**
     * Non-null only between startAutoPlay and stopAutoPlay; resumeAutoPlayAfterLoad restarts it.
     */
    private AutoPlayRepeat.Counter autoPlayCounter = null;

    /**
     * @param viewHandler interface to access view elements.
     */
    public PanoramaViewController(ViewHandler viewHandler) {
        this.viewHandler = viewHandler;
        this.settings = Settings.getInstance(viewHandler.getActivity().getApplicationContext());
    }

    /**
     * Called for fresh new panoramas.
     */
    private void loadStartupPanorama() {
        final StartupAction startupAction = settings.getStartupAction();

        // Any action that matches none of the branches loads nothing and leaves the collection
        // unchanged.
        if (startupAction == StartupAction.MRU) {
            final MRUCollection panoramaCollection = MRUCollection.getInstance();
            // An empty MRU list falls back to the examples, so startup still shows an image.
            if (panoramaCollection.isEmpty()) {
                setPanoramaCollection(new ExamplesCollection(), false);
            } else {
                setPanoramaCollection(panoramaCollection, false);
            }
        } else if (startupAction == StartupAction.SelectImage) {
            // The examples load before the picker opens, so the controller already has a
            // collection while it is shown.
            setPanoramaCollection(new ExamplesCollection(), false);
            viewHandler.selectImage();
        } else if (startupAction == StartupAction.SelectFolder) {
            setPanoramaCollection(new ExamplesCollection(), false);
            viewHandler.selectFolder();
        } else if (startupAction == StartupAction.LastFolderUsed) {
            final String lastFolder = settings.getLastFolderUsed();
            // If no folder was remembered, the examples are shown instead.
            if (lastFolder == null) {
                setPanoramaCollection(new ExamplesCollection(), false);
            } else {
                // This goes through setMultiplePanoramasFromUri with askForVR true, writes the
                // same folder back to the settings and sends a picker analytics event.
                setMultiplePanoramasFromFolder(new File(lastFolder));
            }
        } else if (startupAction == StartupAction.Examples) {
            setPanoramaCollection(new ExamplesCollection(), false);
        }
    }

    /**
     * Set the panorama to be Visible.
     *
     * @param source ImageSource.
     */
    private void loadPanorama(final ImageSource source, boolean askForVR) {
        // A null source returns before reloadPending is cleared, so a pending reload stays
        // pending.
        if (source == null) {
            Log.e(TAG, "No source given");
            return;
        }

        // just in case there was a reload pending.
        reloadPending = false;

        // Taken before the VR check, so the time logged in onEnded covers the whole load.
        final long startTime = System.currentTimeMillis();

        // The VR switch is offered only when asked for, and never for the examples. If the switch
        // happens, nothing loads here and onBeforeLoading is not called.
        if (askForVR && !(source instanceof ExampleSource)) {
            if (source.isStereoscopic(viewHandler.getActivity())) {
                if (viewHandler.switchToVRIfPossible()) {
                    // we'll be back.
                    return;
                }
            }
        }

        viewHandler.onBeforeLoading();

        try {
            // The handler can be called from threads other than this one. That is why failed is
            // volatile: a write in onFailed is then visible to onEnded.
            source.loadContent(viewHandler.getActivity(), false, new ContentLoaderHandler() {

                // Keeps Monoscopic when onStartedLoading receives null metadata.
                private StereoscopicFormat stereoscopicFormat = StereoscopicFormat.Monoscopic;

                // Set by onFailed, which reports the failure, so onEnded reports nothing more.
                private volatile boolean failed = false;

                @Override
                public void onStartedLoading(SourceMetadata sourceMetadata) {
                    // The renderer is told a load started even when the metadata is null; only the
                    // format update is guarded.
                    viewHandler.getPanoramaRenderer().startPanoramaLoading(sourceMetadata);

                    if (sourceMetadata != null) {
                        stereoscopicFormat = sourceMetadata.getStereoscopicFormat();
                    }
                }

                @Override
                public void onLoaded(LazyPartialTexture partialTexture) {
                    // A null part is sent to Crashlytics and skipped, and the load goes on.
                    if (partialTexture == null) {
                        FirebaseCrashlytics.getInstance()
                                .recordException(new NullPointerException("partialTexture is null"));
                        return;
                    }
                    viewHandler.getPanoramaRenderer().addPartialTexture(partialTexture);
                }

                @Override
                public void onEnded(boolean success) {
                    if (failed) {
                        return;
                    }
                    Log.i(TAG, "Panorama loaded in " + Long.toString(System.currentTimeMillis() - startTime) + " ms");
                    if (success) {
                        Log.d(TAG, "Loaded successfully!");
                        viewHandler.onLoadingSuccess(stereoscopicFormat);

                        // The setting is read when loading ends, not when it starts, so a change
                        // made during the load applies.
                        if (Settings.getInstance().isShowImageTitle()) {
                            EventBus.getDefault().post(new TitleEvent(source.getTitle()));
                        }
                    } else {
                        Log.e(TAG, "Loading failed!");
                        // Reached when loading ended unsuccessfully without onFailed, so there is
                        // no exception to pass on.
                        viewHandler.onLoadingFailure(null);
                    }
                }

                @Override
                public void onFailed(Throwable exception) {
                    Log.e(TAG, "Error while loading image", exception);
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    // loadFailed runs on every onFailed call, but the view is notified only on the
                    // first one.
                    source.loadFailed(viewHandler.getActivity());
                    if (!failed) {
                        failed = true;
                        // A Throwable that is not an Exception, such as an OutOfMemoryError, is
                        // wrapped so the view always receives an Exception.
                        viewHandler.onLoadingFailure(exception instanceof Exception ? (Exception) exception : new Exception(exception));
                    }
                }

                @Override
                public void onAskRequestPermission() {
                    viewHandler.onAskRequestPermission();
                }

                @Override
                public void runOnGLThread(Runnable runnable) {
                    viewHandler.runOnGLThread(runnable);
                }
            });
        } catch (Exception e) {
            // This covers exceptions thrown by loadContent itself. onBeforeLoading has already
            // run, so the view still gets a failure; loadFailed and Crashlytics are not called on
            // this path.
            Log.e(TAG, "Error while loading image", e);
            viewHandler.onLoadingFailure(e);
        }
    }

    /**
     * Show a warning message to the user.
     */
    private void showWarningMessage(int stringId) {
        // The string is resolved through the activity and posted on the default bus. The index
        // delivers it to PanoSphereActivity on the main thread.
        EventBus.getDefault().post(new WarningMessageEvent(viewHandler.getActivity().getString(stringId)));
    }

    /**
     * Callback: sensor is saying it needs calibration.
     */
    @Override
    public void calibrationIsNeeded(int accuracy) {
        // Medium accuracy or lower shows the calibration warning; higher values are ignored.
        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            // With the Android constants, LOW (1) shows the warning and HIGH (3) does not.
            showWarningMessage(R.string.message_calibration);
        }
    }

    /**
     * @return the current collection.
     */
    public ImageSourceCollection getPanoramaCollection() {
        return imageSourceCollection;
    }

    /**
     * @return true if there is an image after this one
     */
    public boolean hasImagesAfter() {
        // More than two images always counts as having a next one; with one or two images it
        // depends on isLast. For example, size 3 at the last position gives true, and size 2 at
        // the last position gives false.
        return imageSourceCollection != null && (imageSourceCollection.size() > 2 || !imageSourceCollection.isLast());
    }

    /**
     * @return true if there is an image before this one
     */
    public boolean hasImagesBefore() {
        // Mirrors hasImagesAfter: size 3 at the first position gives true, and size 1 gives false.
        return imageSourceCollection != null && (imageSourceCollection.size() > 2 || !imageSourceCollection.isFirst());
    }

    /**
     * @return true if auto-play is running
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Go to next panorama.
     */
    public void nextPanorama() {
        if (imageSourceCollection != null) {
            // A null result from next() is ignored by loadPanorama, but the buttons and analytics
            // are still updated.
            ImageSource next = imageSourceCollection.next();
            loadPanorama(next, false);

            viewHandler.updatePreviousNext();

            // analytics
            Analytics.sendEvent(FirebaseAnalytics.getInstance(viewHandler.getActivity()), "open_panorama", "next");
        }
    }

    /**
     * onPause to update sensors.
     */
    public void onPause() {
        reloadPending = true;
        stopSensors();
    }

    /**
     * onResume - load panorama if needed.
     */
    public void onResume() {
        PanoramaRenderer renderer = viewHandler.getPanoramaRenderer();
        // If the renderer does not exist yet, no reload is scheduled and reloadPending stays true
        // until a later resume.
        if (reloadPending && renderer != null) {
            renderer.setRunOnCreate(new Runnable() {
                @Override
                public void run() {
                    // we don't know which thread this will run on, do this on UI thread.
                    viewHandler.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // reloadPanorama clears reloadPending through loadPanorama.
                            reloadPanorama();
                        }
                    });
                }
            });
        }

        startSensors();
    }

    /**
     * Go to previous panorama.
     */
    public void previousPanorama() {
        if (imageSourceCollection != null) {
            ImageSource previous = imageSourceCollection.previous();
            loadPanorama(previous, false);

            viewHandler.updatePreviousNext();

            // analytics
            Analytics.sendEvent(FirebaseAnalytics.getInstance(viewHandler.getActivity()), "open_panorama", "previous");
        }
    }

    /**
     * Reload the current panorama.
     */
    public void reloadPanorama() {
        // A null or empty collection falls back to the startup action, the same as a fresh start.
        if (imageSourceCollection != null && imageSourceCollection.size() > 0) {
            loadPanorama(imageSourceCollection.getCurrent(), false);
        } else {
            loadStartupPanorama();
        }
    }

    /**
     * Resumes autoplay after a load.
     */
    public void resumeAutoPlayAfterLoad() {
        // Does nothing unless autoplay is running with a counter.
        if (playing) {
            // use a counter for autoplay
            if (autoPlayCounter != null) {
                // The surface view's rotation accumulator is reset right before the counter
                // restarts, so both begin counting from the same point.
                viewHandler.getPanoGLSurfaceView().resetAutoRotateAccumulator();
                autoPlayCounter.start();
            }
        }
    }

    /**
     * Set the current collection of panoramas from a folder.
     *
     * @param folder the folder
     */
    public void setMultiplePanoramasFromFolder(File folder) {
        Activity activity = viewHandler.getActivity();

        // listFiles returns null for a missing path or a non-directory. The empty array then gives
        // an empty collection, and the folder is still saved as last used.
        File[] files = folder.listFiles();
        if (files == null) {
            Log.e(TAG, "Folder doesn't seem to exist");
            files = new File[0];
        }

        List<TypedUri> lst = new ArrayList<>(files.length);
        ContentResolver contentResolver = activity.getContentResolver();

        // Every entry is added, with no filter on file type or on subdirectories.
        for (File file : files) {
            Uri fileUri = Uri.fromFile(file);
            lst.add(new TypedUri(fileUri, contentResolver));
        }

        setMultiplePanoramasFromUri(lst, true);

        // Saved after the load has started. The analytics label that follows depends on the count:
        // 0 or 1 entries give "image_picker", 2 or more give "image_picker_multiple".
        settings.setLastFolderUsed(activity, folder.toString());

        // analytics
        Analytics.sendEvent(FirebaseAnalytics.getInstance(activity), "open_panorama",
                lst.size() > 1 ? "image_picker_multiple" : "image_picker");
    }

    /**
     * Set the current collection of panoramas.
     *
     * @param uriList           the list of URIs.
     * @param keepOriginalPath  whether each source keeps its URI as original path.
     */
    public void setMultiplePanoramasFromUri(List<TypedUri> uriList, boolean keepOriginalPath) {
        // A null list keeps the current collection; an empty list still replaces it.
        if (uriList == null) {
            return;
        }

        List<ImageSource> imageSources = new ArrayList<>(uriList.size());
        for (TypedUri typedUri : uriList) {
            final Uri uri = typedUri.getUri();
            // When keepOriginalPath is false, the source gets no original path.
            final Uri originalPath = keepOriginalPath ? uri : null;
            imageSources.add(new UriImageSource(uri, originalPath, Utils.getTitle(viewHandler.getActivity(), uri), typedUri.getMimeType()));
        }

        setPanoramaCollection(new ListImageSourceCollection(imageSources), true);
    }

    /**
     * Set the current collection of panoramas.
     *
     * @param collection the collection of panoramas.
     * @param askForVR   whether to switch to VR for stereoscopic images.
     */
    public void setPanoramaCollection(ImageSourceCollection collection, boolean askForVR) {
        // The collection must be non-null, since getCurrent is called on it next. It is stored
        // before loading so that updatePreviousNext sees it.
        this.imageSourceCollection = collection;

        // load current panorama
        final ImageSource current = collection.getCurrent();
        loadPanorama(current, askForVR);

        viewHandler.updatePreviousNext();
    }

    /**
     * Set the current panorama unique one and load it.
     *
     * @param typedUri the URI.
     */
    public void setSinglePanoramaFromUri(TypedUri typedUri) {
        Uri uri = typedUri.getUri();
        // Uses the constructor without an original path, unlike the multi-URI path.
        ImageSource source = new UriImageSource(uri, Utils.getTitle(viewHandler.getActivity(), uri), typedUri.getMimeType());
        setPanoramaCollection(new ListImageSourceCollection(source), true);
    }

    /**
     * Starts autoplay.
     */
    public void startAutoPlay() {
        // stop sensors
        stopSensors();

        // A missing repeat setting falls back to no repetition.
        AutoPlayRepeat autoPlayRepeat = settings.getAutoPlayRepeat();
        if (autoPlayRepeat == null) {
            autoPlayRepeat = AutoPlayRepeat.noRepetition();
        }

        // use a counter for autoplay
        final AutoPlayRepeat.Counter counter = autoPlayRepeat.getCounter();
        // The counter is started before auto-rotation begins, so the first rotation callback
        // already counts.
        counter.start();
        autoPlayCounter = counter;

        viewHandler.getPanoGLSurfaceView().startAutoRotate(new PanoGLSurfaceView.RotationHandler() {
            // Lets onRotation advance only when nextStep turns from false to true. Three true
            // steps in a row give one nextPanorama, not three.
            private boolean wasAdvancing = false;

            @Override
            public void onRotation(double rotation) {
                boolean advance = counter.nextStep(rotation);
                if (advance && !wasAdvancing) {
                    // Rotation callbacks may come from another thread, so the advance is posted to
                    // the UI thread.
                    viewHandler.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PanoramaViewController.this.nextPanorama();
                        }
                    });
                }
                wasAdvancing = advance;
            }
        });
        playing = true;
    }

    /**
     * Start sensors.
     */
    public void startSensors() {
        // The display orientation is reset on every call, even when sensors are turned off.
        SensorsFactory.resetDisplayOrientation();

        // sensors are ON.
        if (settings == null || settings.isUseSensors()) {
            // An existing listener is reused. If creation fails, the field stays null and the next
            // call tries again.
            if (sensorsListener == null) {
                try {
                    // The renderer's camera is handed to the listener, and this controller
                    // receives its calibration callbacks.
                    sensorsListener = SensorsFactory.getSensorsListener(viewHandler.getActivity(), viewHandler.getPanoramaRenderer().getCamera(), PanoramaViewController.this);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to initialize sensors", e);
                    showWarningMessage(R.string.error_no_orientation_sensors);
                }
            }
            if (sensorsListener != null) {
                Log.d(TAG, "Starting sensors");
                sensorsListener.start();
            }
        }
    }

    /**
     * Stops autoplay.
     */
    public void stopAutoPlay() {
        // Auto-rotation stops before the sensors restart. Clearing the counter turns
        // resumeAutoPlayAfterLoad into a no-op.
        viewHandler.getPanoGLSurfaceView().stopAutoRotate();

        startSensors();
        playing = false;
        autoPlayCounter = null;
    }

    /**
     * Stop sensors.
     */
    public void stopSensors() {
        // Safe to call again: a second call finds null and does nothing.
        if (sensorsListener != null) {
            sensorsListener.stop();
            sensorsListener = null;
        }
    }
}
