/*
 * Shows the panoramas whose URI strings arrive in the intent as a side-by-side stereo pair on one
 * GL surface, with the activity as the surface's renderer. Each frame draws two PanoramaRenderer
 * instances, each with its own StereoscopicCamera, into the left and right halves. The sensors'
 * rotation goes to both cameras, and the surface size sets the perspective they share. Loading
 * runs on the UI thread after each surface creation and each tap, and tiles go to one or both
 * renderers according to their eye. The event bus is registered only between onResume and onPause.
 */
package com.zalvizo.panosphere;

import android.app.Activity;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalvizo.panosphere.events.ErrorMessageEvent;
import com.zalvizo.panosphere.events.TitleEvent;
import com.zalvizo.panosphere.io.TypedUri;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.image2d.camera.StereoscopicCamera;
import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;
import com.zalvizo.panosphere.sensors.CalibrationNeededListener;
import com.zalvizo.panosphere.sensors.OrientationListener;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.UriImageSource;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;
import com.zalvizo.panosphere.sources.collections.ListImageSourceCollection;
import com.zalvizo.panosphere.sources.content.ContentLoaderHandler;
import com.zalvizo.panosphere.sources.content.EyeType;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Side-by-side stereo view for a Cardboard viewer: one GL view draws the left eye in the left half
 * and the right eye in the right half; the head's orientation comes from the sensors and a tap
 * opens the next panorama.
 */
public class CardboardPanoramaActivity
		extends Activity
		implements GLSurfaceView.Renderer, OrientationListener, CalibrationNeededListener {

	private final static String logTag = CardboardPanoramaActivity.class.getSimpleName();
	/**
	 * Each renderer draws through its own camera, but this activity always gives both the same
	 * rotation and the same perspective matrix.
	 */
	private final StereoscopicCamera leftCamera = new StereoscopicCamera();
	private final StereoscopicCamera rightCamera = new StereoscopicCamera();
	private PanoramaRenderer leftRenderer;
	private PanoramaRenderer rightRenderer;
	private GLSurfaceView glSurfaceView;
	private ImageSourceCollection collection;
	private SensorsListener sensorsListener;
	/**
	 * Surface size in pixels, stored by onSurfaceChanged. Each eye gets width / 2 of it, so on a
	 * 1280-wide surface the right eye starts at x = 640.
	 */
	private int width;
	private int height;

	/**
	 * True from API level 19 (KitKat) on.
	 */
	public static boolean isDeviceCompatible() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Runs on the GL thread once per eye, with x set to 0 for the left eye and width / 2 for the
	 * right. Integer division drops the last column when the width is odd: 1281 gives two halves
	 * of 640.
	 */
	private void drawEye(GL10 gl, PanoramaRenderer renderer, int x) {
		// The scissor keeps the renderer's clear inside its own half.
		GLES20.glScissor(x, 0, width / 2, height);
		GLES20.glViewport(x, 0, width / 2, height);
		renderer.onDrawFrame(gl);
	}

	/**
	 * Loads the collection's current source from the start, on the UI thread. The handler's
	 * callbacks reach the UI only through Utils.showMessageDialog and the event bus, and reach GL
	 * only through the view's queue.
	 */
	private void loadPanorama() {
		final ImageSource source = collection.getCurrent();
		try {
			source.loadContent(this, true, new ContentLoaderHandler() {

				// Set by the first onFailed, so that a second failure or a later onEnded(false)
				// shows no further dialog. It is volatile because the callbacks may run on
				// different threads.
				private volatile boolean failed = false;

				@Override
				public void onStartedLoading(SourceMetadata sourceMetadata) {
					// Both renderers get the same metadata before any tile arrives.
					leftRenderer.startPanoramaLoading(sourceMetadata);
					rightRenderer.startPanoramaLoading(sourceMetadata);
				}

				@Override
				public void onLoaded(LazyPartialTexture partialTexture) {
					// Both eyes draw in the same GL context, so a monocular tile's texture serves
					// both.
					if (partialTexture.getEyeType() != EyeType.RIGHT) {
						// A LEFT tile reaches only the left renderer and a RIGHT tile only the
						// right one; any other eye type reaches both.
						leftRenderer.addPartialTexture(partialTexture);
					}
					if (partialTexture.getEyeType() != EyeType.LEFT) {
						rightRenderer.addPartialTexture(partialTexture);
					}
				}

				@Override
				public void onEnded(boolean success) {
					// Once onFailed has shown its dialog, the end of loading adds nothing.
					if (failed) {
						return;
					}
					// A failure with no exception shows the generic message. On success, the title
					// goes out as a TitleEvent, which onTitleEvent turns into a toast while the
					// bus is registered.
					if (!success) {
						showLoadingFailure(null);
					} else if (Settings.getInstance().isShowImageTitle()) {
						EventBus.getDefault().post(new TitleEvent(source.getTitle()));
					}
				}

				@Override
				public void onFailed(Throwable exception) {
					Log.e(logTag, "Error while loading image", exception);
					if (!failed) {
						failed = true;
						showLoadingFailure(exception);
					}
				}

				@Override
				public void onAskRequestPermission() {
					// A request for permission is reported as the generic loading error, and
					// nothing further is done.
					showLoadingFailure(null);
				}

				@Override
				public void runOnGLThread(Runnable runnable) {
					// Work the loader hands over runs on the surface's GL thread, where the
					// context is current.
					glSurfaceView.queueEvent(runnable);
				}
			});
		} catch (Exception e) {
			// Exceptions thrown by loadContent itself end in the same dialog as failures reported
			// through the handler.
			Log.e(logTag, "Error while loading image", e);
			showLoadingFailure(e);
		}
	}

	private void showLoadingFailure(Throwable error) {
		// A null exception, or one with no message, falls back to the generic string.
		if (error == null || error.getMessage() == null) {
			Utils.showMessageDialog(this, getString(R.string.error_load_image));
		} else {
			Utils.showMessageDialog(this, error.getMessage());
		}
	}

	@Override
	public void calibrationIsNeeded(int accuracy) {
		// Android's accuracy levels rise from unreliable to high, so the toast shows at every
		// level up to medium and is skipped only at high.
		if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			Toast.makeText(this, R.string.message_calibration, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		leftRenderer = new PanoramaRenderer(this, leftCamera);
		rightRenderer = new PanoramaRenderer(this, rightCamera);
		glSurfaceView = new GLSurfaceView(this);
		// Asks for an OpenGL ES 2.0 context, which the GLES20 calls need.
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setRenderer(this);
		glSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap moves the collection on and reloads; the collection decides what follows
				// its last source.
				collection.next();
				loadPanorama();
			}
		});
		setContentView(glSurfaceView);

		List<ImageSource> sources = new ArrayList<>();
		// Each string is parsed as a URI and resolved through TypedUri. Its URI and MIME type
		// build the source, and the title is the display name or else the last path segment. The
		// list order sets the viewing order.
		for (String file : getIntent().getStringArrayExtra("EXTRA_FILES")) {
			TypedUri typedUri = new TypedUri(Uri.parse(file), getContentResolver());
			Uri uri = typedUri.getUri();
			sources.add(new UriImageSource(uri, Utils.getTitle(this, uri), typedUri.getMimeType()));
		}
		collection = new ListImageSourceCollection(sources);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The scissor test stays on for both eyes; drawEye sets the box before each renderer
		// draws.
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		drawEye(gl, leftRenderer, 0);
		// On a 1280-wide surface, the left eye covers x 0 to 639 and the right eye x 640 to 1279.
		drawEye(gl, rightRenderer, width / 2);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onErrorMessageEvent(ErrorMessageEvent ev) {
		// Missing or empty messages are dropped.
		if (ev != null && ev.getMessage() != null && !ev.getMessage().isEmpty()) {
			Utils.showMessageDialog(this, ev.getMessage());
		}
	}

	@Override
	protected void onPause() {
		// Undoes onResume's work: the bus registration, then the sensors, then the GL view.
		EventBus.getDefault().unregister(this);
		// Null before the first resume, or if sensor setup failed.
		if (sensorsListener != null) {
			sensorsListener.stop();
		}
		glSurfaceView.onPause();
		// The GL context goes with the surface, and the programs with it.
		ShadersLoader.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glSurfaceView.onResume();
		EventBus.getDefault().register(this);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		// The main viewer may have captured another display rotation.
		SensorsFactory.resetDisplayOrientation();
		try {
			// Sensor errors are only logged; the cameras then get no rotation updates.
			sensorsListener = SensorsFactory.getSensorsListener(this, this, this);
			sensorsListener.start();
		} catch (Exception e) {
			Log.e(logTag, "Unable to initialize sensors", e);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		float[] perspective = new float[16];
		// Each eye's aspect uses half the width, so 1280×720 gives 640 / 720 ≈ 0.89 with a 90°
		// vertical field. The near and far planes are read from the left camera, and both cameras
		// share the one matrix.
		Matrix.perspectiveM(perspective, 0, 90f, width / 2f / height, leftCamera.getzNear(), leftCamera.getzFar());
		leftCamera.setStereoPerspectiveMatrix(perspective);
		rightCamera.setStereoPerspectiveMatrix(perspective);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Both renderers set up their GL state in the same context.
		leftRenderer.onSurfaceCreated(gl, config);
		rightRenderer.onSurfaceCreated(gl, config);
		// A new GL context has no textures, so the panorama is loaded again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, where the collection is used and the dialogs are shown,
				// while onSurfaceCreated itself runs on the GL thread.
				loadPanorama();
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTitleEvent(TitleEvent ev) {
		if (ev == null) {
			return;
		}

		final String title = ev.getTitle();
		if (title != null && !title.isEmpty()) {
			Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setRotationMatrix(float[] rotationMatrix) {
		// One rotation for both eyes, delivered by the sensors listener started in onResume.
		leftCamera.setRotationMatrix(rotationMatrix);
		rightCamera.setRotationMatrix(rotationMatrix);
	}
}
