/*
 * Hosts the flat panorama viewer and acts as the ViewHandler for a PanoramaViewController, which
 * asks it for the GL surface view, the renderer, permission prompts and loading feedback. Images
 * come from launch intents, the content picker, a folder chooser, a URL dialog or the recent-items
 * grid, and each source hands its URIs to the controller. A menuHidden flag keeps the slide-in
 * menu in step with immersive system UI, and taps on the surface toggle it. EventBus events,
 * received from onCreate or onResume until onPause, show titles, errors and warnings, and
 * Chromecast start or stop events swap the renderer. Tutorial showcases pass through a queue that
 * each onResume clears and refills.
 */
package com.zalvizo.panosphere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.zalvizo.panosphere.controllers.PanoramaViewController;
import com.zalvizo.panosphere.events.CastPresentationEvent;
import com.zalvizo.panosphere.events.ErrorMessageEvent;
import com.zalvizo.panosphere.events.TitleEvent;
import com.zalvizo.panosphere.events.WarningMessageEvent;
import com.zalvizo.panosphere.io.TypedUri;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.image2d.cast.CastPanoramaRenderer;
import com.zalvizo.panosphere.services.Analytics;
import com.zalvizo.panosphere.services.MRUAdapter;
import com.zalvizo.panosphere.services.Marketplace;
import com.zalvizo.panosphere.services.cast.RemotePresentationService;
import com.zalvizo.panosphere.services.settings.AutoPlayRepeat;
import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;
import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.zalvizo.panosphere.sources.metadata.MetadataUtils;
import com.zalvizo.panosphere.sources.metadata.StereoscopicFormat;
import com.zalvizo.panosphere.widget.AutoPlayRepetitionChooserView;
import com.zalvizo.panosphere.widget.ScalableShowcaseDrawer;
import com.zalvizo.panosphere.widget.ShowcaseViewQueue;
import com.zalvizo.panosphere.widget.WhatsNewDialogFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.RemoteDisplayCastManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.vr.ndk.base.DaydreamApi;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codechimp.apprater.AmazonMarket;
import org.codechimp.apprater.AppRater;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements TapListener so setupWithRenderer can register this activity on every surface view it
 * creates.
 */
public class PanoSphereActivity
		extends FragmentActivity
		implements PanoramaViewController.ViewHandler, PanoGLSurfaceView.TapListener {

	private final static String logTag = PanoSphereActivity.class.getSimpleName();
	/**
	 * Created in onCreate before the first setupWithRenderer call, because that method calls
	 * stopSensors on it.
	 */
	private PanoramaViewController panoramaViewController;
	/**
	 * Set by onBeforeLoading, and null when loading starts with the menu hidden. It is not cleared
	 * after dismissal, so dismissDialog checks isShowing before dismissing.
	 */
	private ProgressDialog loadingDialog;
	private FirebaseAnalytics analytics;
	private Settings settings;
	/**
	 * glSurfaceView and panoramaRenderer are replaced together by setupWithRenderer, and the
	 * controller reads both through the ViewHandler getters.
	 */
	private PanoGLSurfaceView glSurfaceView;
	private PanoramaRenderer panoramaRenderer;
	/**
	 * Makes showMenu and hideMenu idempotent. It also suppresses the loading dialog and the
	 * previous and next arrows while in fullscreen.
	 */
	private boolean menuHidden = false;
	/**
	 * Launch-intent URIs kept for a retry once storage permission is granted. loadPendingPanoramas
	 * consumes them once.
	 */
	private ArrayList<TypedUri> pendingUris = null;
	private final ShowcaseViewQueue showcaseQueue = new ShowcaseViewQueue();

	// Cast
	// Whether the Chromecast is connected.
	private boolean castConnected = false;
	/**
	 * Stays null on non-Google Play builds, before KitKat, or when initialization throws. Every
	 * use checks for null.
	 */
	private RemoteDisplayCastManager castManager = null;


	/**
	 * Shared by the VR menu button and the action on the stereoscopic-file snackbar.
	 */
	private final View.OnClickListener vrClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			launchVrMode();
		}
	};

	////////////////////////////////////////////////////////////////////////////
	private void hideLoadingDialog() {
		// Nothing to dismiss before the first load has started.
		if (loadingDialog == null) {
			return;
		}

		// Posted to the UI thread so any caller can use it, since dialogs are dismissed there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(loadingDialog);
			}
		});
	}

	private void dismissDialog(Dialog dialog) {
		// Skips dialogs that are not showing and activities that are finishing. Dismissal errors
		// are logged and not rethrown.
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(logTag, "Illegal argument when closing dialog", e);
			} catch (Exception e) {
				Log.e(logTag, "Unknown exception when closing dialog", e);
			}
		}
	}

	private void openAppSettings() {
		// Opens the system details page for this package, so the user can grant storage access
		// after refusing it.
		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Starts the settings screen in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 87);
	}

	private void loadPendingPanoramas() {
		// Clearing the list after the handoff means a later grant does not load the same images
		// again.
		if (pendingUris != null) {
			panoramaViewController.setMultiplePanoramasFromUri(pendingUris, true);
			pendingUris = null;
		}
	}


	////////////////////////////////////////////////////////////////////////////
	private void hideMenu() {
		// The system UI listener calls hideMenu again when immersive mode takes effect, and this
		// guard turns that echo into a no-op.
		if (menuHidden) {
			return; // already hidden
		}

		menuHidden = true;

		View menuLayout = findViewById(R.id.main_menu_layout);
		View previousLayout = findViewById(R.id.layout_previous_image);
		View nextLayout = findViewById(R.id.layout_next_image);

		// Each side arrow slides out only if it is visible, so an absent neighbour produces no
		// stray animation.
		if (previousLayout != null && previousLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
			previousLayout.setAnimation(animation);
			previousLayout.setVisibility(View.INVISIBLE);
		}

		if (nextLayout != null && nextLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
			nextLayout.setAnimation(animation);
			nextLayout.setVisibility(View.INVISIBLE);
		}

		// Immersive mode is entered only when the menu's slide-out finishes. The visibility
		// listener then sees hide-navigation set and calls hideMenu, which returns at the guard.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hideSystemUi();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		if (menuLayout != null) {
			menuLayout.setAnimation(animation);
			menuLayout.setVisibility(View.INVISIBLE);
		}

		// The speed slider is on screen only during autoplay, so it is hidden only then.
		if (panoramaViewController.isPlaying()) {
			hideSpeedView();
		}
	}

	/**
	 * Delay is in milliseconds. new Handler() binds to the calling thread's looper, which is the
	 * main looper when called from onLoadingSuccess's runOnUiThread block. A delay of zero or less
	 * hides at once.
	 */
	private void hideMenuDelayed(int delay) {
		if (delay > 0) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					hideMenu();
				}
			}, delay);
		} else {
			hideMenu();
		}
	}

	private void hideSpeedView() {
		View speedView = findViewById(R.id.pano_speed_view);
		if (speedView != null) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
			speedView.setAnimation(animation);
			speedView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Plain IMMERSIVE rather than sticky: an edge swipe brings the bars back and clears the flags,
	 * which the listener treats as leaving fullscreen. Before KitKat nothing changes.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	/**
	 * Turns a send or view intent into pending URIs and loads them straight away. It
	 * returns true when the launch carried images, and in that case onCreate skips the rater and
	 * the what's-new dialog. Intents with no stream or data return false.
	 */
	private boolean handleLaunchIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String mimeType = intent.resolveType(this);
		Log.i(logTag, "ACTION: " + action);

		ArrayList<TypedUri> uriAtLaunch = null;
		// ACTION_SEND and ACTION_SEND_MULTIPLE need a resolvable MIME type, while ACTION_VIEW is
		// accepted even when mimeType is null. Multiple sends type each URI through the content
		// resolver instead of the single intent type.
		if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
			Log.i(logTag, "ACTION_SEND: " + mimeType);
			// A single shared stream is typed with the intent's resolved MIME type.
			Uri extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (extra != null) {
				uriAtLaunch = new ArrayList<>(1);
				TypedUri data = new TypedUri(extra, mimeType);
				uriAtLaunch.add(data);
				Analytics.sendEvent(analytics, "open_panorama", "send_intent");
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
			Log.i(logTag, "ACTION_SEND_MULTIPLE: " + mimeType);
			ArrayList<Uri> extra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (extra != null && !extra.isEmpty()) {
				ContentResolver resolver = getContentResolver();
				uriAtLaunch = new ArrayList<>(extra.size());
				for (Uri uri : extra) {
					// Each URI gets its own type from the resolver, because one intent type cannot
					// describe a mixed selection.
					uriAtLaunch.add(new TypedUri(uri, resolver));
				}
				Analytics.sendEvent(analytics, "open_panorama", "send_intent_multiple");
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Log.i(logTag, "ACTION_VIEW");
			Uri uri = intent.getData();
			if (uri != null) {
				uriAtLaunch = new ArrayList<>(1);
				// mimeType may be null here, since ACTION_VIEW does not require it.
				TypedUri data = new TypedUri(uri, mimeType);
				uriAtLaunch.add(data);
				Analytics.sendEvent(analytics, "open_panorama", "send_intent");
			}
		}

		if (uriAtLaunch != null) {
			// Kept so that, if the controller asks for storage permission, loadPendingPanoramas
			// can hand the same list over again after the grant.
			pendingUris = uriAtLaunch;
			panoramaViewController.setMultiplePanoramasFromUri(uriAtLaunch, true);
			return true;
		}

		return false;
	}

	private ShowcaseView.Builder newShowcaseBuilder(int stringId) {

		// The showcase circle is scaled by a fraction resource read with base 1, so screen-size
		// qualifiers can change it.
		ScalableShowcaseDrawer drawer = new ScalableShowcaseDrawer(getResources());
		float scale = getResources().getFraction(R.fraction.showcase_scale, 1, 1);
		drawer.setScale(scale);

		// Touching anywhere outside the target dismisses the showcase.
		return new ShowcaseView.Builder(this)
				.setStyle(R.style.TurnMeShowcaseTheme)
				.setShowcaseDrawer(drawer)
				.setContentTitle(stringId)
				.hideOnTouchOutside();
	}

	private void requestStoragePermission() {
		// If access is already granted, the pending URIs load at once. Otherwise the request uses
		// code 63, whose result onRequestPermissionsResult handles.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
					63);
		} else {
			loadPendingPanoramas();
		}
	}

	private void initCast() {
		// Casting exists only in Google Play builds on KitKat or later; otherwise castManager
		// stays null.
		if ((BuildConfig.APP_STORE != Marketplace.GOOGLE_PLAY) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT))
			return;

		Utils.checkGooglePlayServices(this);

		CastConfiguration.Builder builder = new CastConfiguration.Builder("YOUR_CAST_APP_ID")
				.enableAutoReconnect()
				.enableNotification()
				.addNotificationAction(4, true);

		// A failure is only logged. castManager then stays null, and setupViews leaves the cast
		// button without a router.
		try {
			castManager = RemoteDisplayCastManager.initialize(this, RemotePresentationService.class,
					getClass(), builder.build());
		} catch (Exception ex) {
			Log.e(logTag, "Unable to initialize cast manager", ex);
		}
	}

	private void setupSystemUiListener() {
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// A cleared hide-navigation flag means the user revealed the system bars,
						// and the menu follows them. The fullscreen flag can't tell it: the window's
						// FLAG_FULLSCREEN keeps the status bar hidden, and newer systems report
						// that flag. showMenu and hideMenu ignore repeated calls, so the echo of
						// their own system UI changes does not loop.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							// Event: exit fullscreen
							Log.d(logTag, "Leaving fullscreen");
							showMenu();
						} else {
							// Event: enter fullscreen
							Log.d(logTag, "Entering fullscreen");
							hideMenu();
						}
					}
				});
	}

	/**
	 * Must run after initCast, because the cast button is wired only when castManager exists. It
	 * must also run after setupWithRenderer, because setting the slider's progress calls into
	 * glSurfaceView.
	 */
	private void setupViews() {
		View btnOpenFile = findViewById(R.id.btn_open_file);
		btnOpenFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});

		View btnFullscreen = findViewById(R.id.btn_fullscreen);
		btnFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});

		View btnOpenFolder = findViewById(R.id.btn_select_folder);
		btnOpenFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFolder();
			}
		});

		// The VR button is removed from the layout on incompatible devices rather than left inert.
		if (CardboardPanoramaActivity.isDeviceCompatible()) {
			View btnVR = findViewById(R.id.btn_virtual_reality);
			btnVR.setOnClickListener(vrClickListener);
		} else {
			View btnVR = findViewById(R.id.btn_virtual_reality);
			btnVR.setVisibility(View.GONE);
		}

		View btnAutoPlay = findViewById(R.id.btn_autoplay);
		btnAutoPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAutoPlay();
				// Checked after the toggle, so the analytics event is sent only when autoplay has
				// just started.
				if (panoramaViewController.isPlaying()) {
					Analytics.sendEvent(analytics, "user_experience", "autoplay");
				}
			}
		});

		View btnFromUrl = findViewById(R.id.btn_from_url);
		btnFromUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getString(R.string.dlg_from_url_title);
				String msg = getString(R.string.dlg_from_url_message);
				showUrlDialog(title, msg);
			}
		});

		View btnInfo = findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PanoSphereActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		Button btnRecent = (Button) findViewById(R.id.btn_recent);
		btnRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecentDialog();
			}
		});

		// get next and previous buttons
		View.OnClickListener onClickListenerPrevious = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panoramaViewController.previousPanorama();
			}
		};

		View.OnClickListener onClickListenerNext = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panoramaViewController.nextPanorama();
			}
		};

		// Previous responds to both its thumbnail and its arrow; next responds to its thumbnail
		// only.
		findViewById(R.id.btn_previous_image).setOnClickListener(onClickListenerPrevious);
		findViewById(R.id.btn_previous_arrow).setOnClickListener(onClickListenerPrevious);
		findViewById(R.id.btn_next_image).setOnClickListener(onClickListenerNext);


		// Speed slider
		SeekBar seekBar = (SeekBar) findViewById(R.id.pano_play_speed_slider);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider's raw progress is used directly as the auto-rotate speed.
				glSurfaceView.setAutoRotateSpeed(progress);
				// Only user drags are saved. The programmatic setProgress below also fires this
				// callback, which pushes the stored speed to the view without writing it back.
				if (fromUser) {
					settings.setAutoplaySpeed(PanoSphereActivity.this, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		seekBar.setProgress(settings.getAutoplaySpeed());

		// repeat
		AutoPlayRepetitionChooserView chooserView = (AutoPlayRepetitionChooserView)
				findViewById(R.id.pano_play_repeat_spinner);
		chooserView.setSelection(settings.getAutoPlayRepeat());
		chooserView.setOnRepetitionSelectedListener(
				new AutoPlayRepetitionChooserView.OnRepetitionSelectedListener() {
					@Override
					public void onRepetitionSelected(AutoPlayRepeat mode) {
						// Selecting the mode that is already active does nothing.
						if (!mode.equals(settings.getAutoPlayRepeat())) {
							settings.setAutoPlayRepeat(PanoSphereActivity.this, mode);

							if (panoramaViewController.isPlaying()) {
								// stop and start to apply new repeat mode
								stopAutoPlayUi();
								startAutoPlayUi();
							}
						}
					}
				});

		// cast
		MediaRouteButton btn = (MediaRouteButton) findViewById(R.id.btn_cast);
		if (castManager != null) {
			castManager.addMediaRouterButton(btn);
		}
	}

	/**
	 * Order matters: the old renderer is cleaned up and the sensors and old view paused before the
	 * new view is installed. The fields are set before startSensors so the controller's getters
	 * return the new pair. Called from onCreate and whenever the cast state flips.
	 */
	private void setupWithRenderer(final PanoramaRenderer renderer) {

		Log.w(logTag, "setupWithRenderer: " + renderer.getClass().getSimpleName());

		if (panoramaRenderer != null) {
			panoramaRenderer.cleanup();
		}
		panoramaViewController.stopSensors();
		if (glSurfaceView != null) {
			glSurfaceView.onPause();
		}

		final PanoGLSurfaceView view = new PanoGLSurfaceView(this, renderer, renderer);

		final FrameLayout placeHolder = (FrameLayout) findViewById(R.id.glview_placeholder);
		// Removing the old surface view leaves the placeholder with exactly one GL view.
		placeHolder.removeAllViews();
		placeHolder.addView(view);
		view.setTapListener(this);
		// Keeps the display awake while a panorama is on screen.
		view.setKeepScreenOn(true);

		panoramaRenderer = renderer;
		glSurfaceView = view;

		panoramaViewController.startSensors();
	}

	private void setupAppRater() {
		// Google Play uses the rater's default market, Amazon sets its own market, and any other
		// store returns before the rater is started.
		switch (BuildConfig.APP_STORE) {
			case GOOGLE_PLAY:
				break;
			case AMAZON:
				AppRater.setMarket(new AmazonMarket());
				break;
			default:
				return;
		}

		AppRater.app_launched(PanoSphereActivity.this);
	}

	private void showCastTutorial() {
		// The outer check avoids queueing at all. make() checks again because the queue builds the
		// showcase later, and it returns null if the tutorial was turned off in the meantime.
		if (Settings.getInstance(this).isShowMessageCastUsage()) {
			final ShowcaseViewQueue.ShowcaseViewBuilder bldCast = new ShowcaseViewQueue.ShowcaseViewBuilder() {
				@Override
				public ShowcaseView.Builder make() {

					if (!Settings.getInstance(PanoSphereActivity.this).isShowMessageCastUsage()) {
						return null;
					}

					ShowcaseView.Builder builder = newShowcaseBuilder(R.string.label_cast_usage_tutorial)
							.setTarget(new ViewTarget(R.id.img_cast_pointer, PanoSphereActivity.this))
							.setShowcaseEventListener(new OnShowcaseEventListener() {
								@Override
								public void onShowcaseViewHide(ShowcaseView showcaseView) {
								}

								@Override
								public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
									// Clearing the setting after the first dismissal makes the
									// tutorial show once; the queue is then told this showcase has
									// ended.
									Settings.getInstance(PanoSphereActivity.this)
											.setShowMessageCastUsage(PanoSphereActivity.this, false);
									showcaseQueue.finishedCurrentShowcase();
								}

								@Override
								public void onShowcaseViewShow(ShowcaseView showcaseView) {
								}

								@Override
								public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
								}
							});
					return builder;
				}
			};
			showcaseQueue.enqueue(bldCast, 200, "tutorial_cast_usage");
		}
	}

	private void showFullscreenTutorial() {
		// Same pattern as the cast tutorial: checked when queued, rechecked in make(), and
		// switched off after it is dismissed.
		if (Settings.getInstance(this).isShowMessageFullscreen()) {
			final ShowcaseViewQueue.ShowcaseViewBuilder builder = new ShowcaseViewQueue.ShowcaseViewBuilder() {
				@Override
				public ShowcaseView.Builder make() {

					if (!Settings.getInstance(PanoSphereActivity.this).isShowMessageFullscreen()) {
						return null;
					}

					return newShowcaseBuilder(R.string.label_fullscreen_tutorial)
							.setTarget(new ViewTarget(R.id.btn_fullscreen, PanoSphereActivity.this))
							.setShowcaseEventListener(new OnShowcaseEventListener() {
								@Override
								public void onShowcaseViewHide(ShowcaseView showcaseView) {
								}

								@Override
								public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
									// Turning the flag off here keeps later onResume calls from
									// queueing the fullscreen tutorial again.
									Settings.getInstance(PanoSphereActivity.this).setShowMessageFullscreen(PanoSphereActivity.this, false);
									showcaseQueue.finishedCurrentShowcase();
								}

								@Override
								public void onShowcaseViewShow(ShowcaseView showcaseView) {
								}

								@Override
								public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
								}
							});
				}
			};
			showcaseQueue.enqueue(builder, 2500, "tutorial_fullscreen");

		}
	}

	/**
	 * The typed text is parsed as-is and typed through the context-based TypedUri constructor.
	 * Empty text still yields a Uri that is handed to the controller.
	 */
	private void showUrlDialog(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri uri = Uri.parse(input.getText().toString());
						panoramaViewController.setSinglePanoramaFromUri(new TypedUri(uri, PanoSphereActivity.this));
						Analytics.sendEvent(analytics, "open_panorama", "url");
					}
				});

		alert.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	private void showMenu() {
		// Mirrors hideMenu's guard, which absorbs the listener echo caused by showSystemUi below.
		if (!menuHidden) {
			return;
		}
		menuHidden = false;
		// System bars are restored first. The flag change then reaches the listener, whose
		// showMenu call returns at the guard.
		showSystemUi();
		View menuLayout = findViewById(R.id.main_menu_layout);
		View previousLayout = findViewById(R.id.layout_previous_image);
		View nextLayout = findViewById(R.id.layout_next_image);
		menuLayout.setVisibility(View.VISIBLE);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		menuLayout.setAnimation(animation);
		// Side arrows come back only when the controller reports a neighbour in that direction.
		if (panoramaViewController.hasImagesBefore()) {
			Animation leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
			previousLayout.setAnimation(leftInAnimation);
			previousLayout.setVisibility(View.VISIBLE);
		}
		if (panoramaViewController.hasImagesAfter()) {
			Animation rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
			nextLayout.setAnimation(rightInAnimation);
			nextLayout.setVisibility(View.VISIBLE);

		}

		if (panoramaViewController.isPlaying()) {
			showSpeedView();
		}
	}

	private void showSpeedView() {
		View speedView = findViewById(R.id.pano_speed_view);
		if (speedView != null) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
			speedView.setAnimation(animation);
			speedView.setVisibility(View.VISIBLE);
		}
	}

	private void showRecentDialog() {

		final MRUCollection collection = MRUCollection.getInstance();
		// An empty recent list opens no dialog at all.
		if (collection.isEmpty()) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		View alertLayout = inflater.inflate(R.layout.dialog_image_grid, null);
		final GridView grid = (GridView) alertLayout.findViewById(R.id.image_grid_view);
		final Button btnClear = (Button) alertLayout.findViewById(R.id.button_clear_mru);
		alert.setTitle(R.string.dialog_recent).setView(alertLayout);

		final AlertDialog dialog = alert.create();
		// The grid shows the shared MRU collection itself, so clearing it also changes what the
		// adapter reads.
		grid.setAdapter(new MRUAdapter(this, collection));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				dismissDialog(dialog);
				// The adapter's item id is used as the collection index. The whole collection is
				// then handed to the controller so next and previous work within recent items.
				collection.setCurrentIndex((int) id);
				panoramaViewController.setPanoramaCollection(collection, true);

			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog(dialog);
				// Clears the recent items through the application context, then confirms with a
				// snackbar on the GL placeholder.
				collection.clear(getApplicationContext());
				Snackbar.make(findViewById(R.id.glview_placeholder), R.string.message_cleared, Snackbar.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}

	private void showSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Leaving only LAYOUT_STABLE clears every hide flag, so both bars return without the
			// layout shifting.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	private void launchVrMode() {

		// Nothing happens without a collection that has a current image. Otherwise every URI is
		// passed to the VR activity as a string array under EXTRA_FILES.
		final ImageSourceCollection collection = panoramaViewController.getPanoramaCollection();
		if (collection != null) {
			if (collection.getCurrent() != null) {
				List<String> listUris = collection.getAllUris(this);
				String[] uris = listUris.toArray(new String[listUris.size()]);

				DaydreamApi api = DaydreamApi.create(this);
				// When DaydreamApi.create returns null, a plain startActivity of the same activity
				// is used instead. Only the Daydream path also forwards the launch intent's data
				// URI.
				if (api != null) {
					ComponentName component = new ComponentName(this, CardboardPanoramaActivity.class);
					Intent intent = DaydreamApi.createVrIntent(component);
					intent.setData(getIntent().getData());
					intent.putExtra("EXTRA_FILES", uris);
					api.launchInVr(intent);
					// The API handle is released right after the launch request.
					api.close();
				} else {
					Intent intent = new Intent(this, CardboardPanoramaActivity.class);
					intent.putExtra("EXTRA_FILES", uris);
					startActivity(intent);
				}
			}
		}
	}

	private void showWhatsNew() {
		Settings settings = Settings.getInstance(this);
		// The dialog appears only on the first launch of this version, and only if the fragment
		// reports something new.
		if (settings.isVersionFirstLaunch()) {
			WhatsNewDialogFragment fragment = new WhatsNewDialogFragment();
			if (fragment.hasNewFeatures(this)) {
				fragment.show(getSupportFragmentManager(), "whatsnew");
			}
		}
	}

	/**
	 * startAutoPlayUi and stopAutoPlayUi keep the controller state, the play or pause icon and the
	 * speed slider in step.
	 */
	private void startAutoPlayUi() {
		panoramaViewController.startAutoPlay();
		ImageButton btnAutoPlay = (ImageButton) findViewById(R.id.btn_autoplay);
		btnAutoPlay.setImageResource(R.drawable.ic_pause_white_24dp);
		showSpeedView();
	}

	private void stopAutoPlayUi() {
		panoramaViewController.stopAutoPlay();
		ImageButton btnAutoPlay = (ImageButton) findViewById(R.id.btn_autoplay);
		btnAutoPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
		hideSpeedView();
	}

	private void toggleAutoPlay() {
		if (!panoramaViewController.isPlaying()) {
			startAutoPlayUi();
		} else {
			stopAutoPlayUi();
		}
	}

	/**
	 * The analytics event is sent only when leaving fullscreen through this toggle.
	 */
	private void toggleFullscreen() {
		if (menuHidden) {
			showMenu();
			Analytics.sendEvent(analytics, "user_experience", "fullscreen");
		} else {
			hideMenu();
		}
	}

	// region PanoramaViewController.ViewHandler:

	@Override
	public PanoGLSurfaceView getPanoGLSurfaceView() {
		return glSurfaceView;
	}

	@Override
	public PanoramaRenderer getPanoramaRenderer() {
		return panoramaRenderer;
	}
	// endregion

	// region Activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 845 is the code used by selectImage. Cancelled picks and null data are ignored.
		if (requestCode == 845 && resultCode == RESULT_OK) {
			if (data != null) {

				List<TypedUri> uris = new ArrayList<>(4);

				// Retrieve data in the intent
				Uri uri = data.getData();
				// A single pick arrives as the intent data and is typed with the intent's resolved
				// type.
				if (uri != null) {
					String mimeType = data.resolveType(this);
					TypedUri typedUri = new TypedUri(uri, mimeType);
					uris.add(typedUri);
				}

				// Retrieve data in the intent object
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// On API 18 and later, multiple picks arrive as ClipData, and each URI is
					// typed through the resolver. Items without a URI are skipped.
					ClipData clip = data.getClipData();
					if (clip != null) {
						int count = clip.getItemCount();
						ContentResolver resolver = getContentResolver();
						for (int i = 0; i < count; ++i) {
							ClipData.Item item = clip.getItemAt(i);
							if (item.getUri() != null) {
								TypedUri typedUri = new TypedUri(item.getUri(), resolver);
								uris.add(typedUri);
							}
						}
					}
				}

				// The list is handed over even when empty. That case is then recorded in
				// Crashlytics as a non-fatal exception.
				panoramaViewController.setMultiplePanoramasFromUri(uris, true);
				// For example, three ClipData items log image_picker_multiple, and one item logs
				// image_picker.
				Analytics.sendEvent(analytics, "open_panorama", (uris.size() > 1) ? "image_picker_multiple" : "image_picker");
				if (uris.size() <= 0) {
					FirebaseCrashlytics.getInstance().recordException(new Exception("No image selected"));
				}
			}
		}
	}
	// endregion

	// region PanoGLSurfaceView.TapListener:

	@Override
	public void onTap() {
		toggleFullscreen();
	}
	// endregion

	// region PanoramaViewController.ViewHandler:

	@Override
	public void onAskRequestPermission() {
		// The loading dialog is closed before the permission prompt appears. A grant calls
		// loadPendingPanoramas, so only launch-intent URIs are retried automatically.
		hideLoadingDialog();
		this.runOnUiThread(new Runnable() {
			public void run() {
				requestStoragePermission();
			}
		});
	}

	@Override
	public void onBeforeLoading() {
		// No dialog is shown while in fullscreen, so a load started from there stays unobtrusive,
		// and loadingDialog is null.
		loadingDialog = menuHidden ? null : ProgressDialog.show(this, "", getString(R.string.dialog_loading), true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCastPresentationEvent(CastPresentationEvent ev) {
		if (ev == null) {
			return;
		}

		// READY installs a CastPanoramaRenderer, reloads the current panorama into it, shows the
		// cast pointer and queues the cast tutorial. Any other status restores the local
		// PanoramaRenderer. castConnected turns repeats of the current state into logged no-ops.
		if (ev.getStatus() == CastPresentationEvent.Status.READY) {
			if (castConnected) {
				Log.e(logTag, "Already casting");
			} else {
				castConnected = true;
				Log.d(logTag, "Connected to Chromecast");
				setupWithRenderer(new CastPanoramaRenderer(this));
				panoramaViewController.reloadPanorama();
				findViewById(R.id.img_cast_pointer).setVisibility(View.VISIBLE);
				showCastTutorial();
				Analytics.sendEvent(analytics, "user_experience", "chomecast");
			}
		} else {
			if (!castConnected) {
				Log.e(logTag, "Already disconnected");
			} else {
				castConnected = false;
				Log.d(logTag, "Disconnected from Chromecast");
				findViewById(R.id.img_cast_pointer).setVisibility(View.INVISIBLE);
				setupWithRenderer(new PanoramaRenderer(this));
				panoramaViewController.reloadPanorama();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate and setContentView so the status bar is hidden from the first
		// frame.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.activity_panosphere);
		settings = Settings.getInstance(getApplicationContext());
		// The controller must exist before setupWithRenderer, and the renderer before setupViews,
		// as those steps depend on each other.
		panoramaViewController = new PanoramaViewController(this);
		setupWithRenderer(new PanoramaRenderer(this));

		initCast();
		setupViews();
		setupSystemUiListener();

		// A launch image can finish loading before onResume, and its title goes through the bus.
		EventBus.getDefault().register(this);
		// The rater and what's-new dialog run only on plain launches, not when the app was opened
		// with images.
		if (!handleLaunchIntent()) {
			setupAppRater();
			showWhatsNew();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onErrorMessageEvent(ErrorMessageEvent ev) {
		if (ev == null) {
			return;
		}

		final String msg = ev.getMessage();
		// Null or empty messages are dropped without showing a dialog.
		if (msg != null && msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onLoadingFailure(Exception error) {
		hideLoadingDialog();

		// Falls back to the generic load-error string when there is no exception or it has no
		// message.
		if (error == null || error.getMessage() == null) {
			Utils.showMessageDialog(this, getString(R.string.error_load_image));
		} else {
			Utils.showMessageDialog(this, error.getMessage());
		}
	}

	@Override
	public void onLoadingSuccess(StereoscopicFormat format) {
		hideLoadingDialog();

		// The VR prompt is offered only when the loaded file is stereoscopic and the device can
		// run the VR activity.
		if (CardboardPanoramaActivity.isDeviceCompatible() && MetadataUtils.isStereoscopic(format)) {
			// only show message if VR is compatible
			Snackbar.make(findViewById(R.id.glview_placeholder),
					R.string.message_vr_file_detected,
					Snackbar.LENGTH_LONG)
					.setAction(R.string.menu_virtual_reality, vrClickListener)
					.show();
		}

		panoramaViewController.resumeAutoPlayAfterLoad();

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After a successful load, the menu hides itself 1500 ms later.
				hideMenuDelayed(1500);
			}
		});
	}

	@Override
	protected void onPause() {
		// Unregistered on each pause and registered again in onResume, so bus events reach the
		// activity only while it is in the foreground.
		EventBus.getDefault().unregister(this);
		if (castManager != null) {
			// Balances the incrementUiCounter call in onResume.
			castManager.decrementUiCounter();
		}

		glSurfaceView.onPause();
		// Autoplay is stopped through the UI path, so the icon and slider reset too. The user has
		// to restart it after returning.
		if (panoramaViewController.isPlaying()) {
			stopAutoPlayUi();
		}
		panoramaViewController.onPause();
		super.onPause();
	}

	// region androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback:
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String permissions[],
	                                       @NonNull int[] grantResults) {
		switch (requestCode) {
			// Result of requestStoragePermission. A grant loads the pending launch URIs. A refusal
			// is reported to Crashlytics and analytics, and a snackbar stays up whose OK button
			// opens the app's system settings.
			case 63: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadPendingPanoramas();
					Analytics.sendEvent(analytics, "open_panorama", "storage_permission_granted");
				} else {
					FirebaseCrashlytics.getInstance().recordException(new Exception("Permission denied: READ_LOCAL_STORAGE"));
					Analytics.sendEvent(analytics, "open_panorama", "storage_permission_denied");
					Snackbar.make(findViewById(R.id.glview_placeholder), R.string.message_forbidden_storage_access, Snackbar.LENGTH_INDEFINITE)
							.setAction(getString(R.string.button_ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.e(logTag, "Go to settings");
									openAppSettings();
								}
							})
							.show();
				}
				break;
			}

			// Result of selectFolder's request. A grant calls selectFolder again, which now passes
			// its permission check and opens the chooser. A refusal is handled the same way as
			// code 63.
			case 402: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					selectFolder();
				} else {
					FirebaseCrashlytics.getInstance().recordException(new Exception("Permission denied: READ_LOCAL_STORAGE"));
					Analytics.sendEvent(analytics, "open_panorama", "storage_permission_denied");
					Snackbar.make(findViewById(R.id.glview_placeholder), R.string.message_forbidden_storage_access, Snackbar.LENGTH_INDEFINITE)
							.setAction(getString(R.string.button_ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.e(logTag, "Go to settings");
									openAppSettings();
								}
							})
							.show();
				}
				break;
			}
		}
	}
	// endregion

	@Override
	protected void onRestart() {
		// Brings back the renderer that onStop cleaned up, before the framework continues to
		// onStart and onResume.
		if (panoramaRenderer != null) {
			panoramaRenderer.resume();
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the GL thread paused in onPause.
		glSurfaceView.onResume();

		Log.d(logTag, "onResume");

		// The first onResume follows onCreate's registration, so the check prevents EventBus from
		// rejecting a second register call. Later resumes follow an onPause that unregistered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		panoramaViewController.onResume();

		if (castManager != null) {
			castManager.incrementUiCounter();
			// Reposting the live cast state lets the renderer catch up with a presentation that
			// started or stopped while the activity was paused. castConnected ignores it if
			// nothing changed.
			EventBus.getDefault().post(new CastPresentationEvent(
					castManager.isRemoteDisplayRunning()
							? CastPresentationEvent.Status.READY
							: CastPresentationEvent.Status.STOPPED));
		}

		// Pending showcases from the previous visit are dropped, then the fullscreen tutorial is
		// queued again if still enabled.
		showcaseQueue.clear();
		showFullscreenTutorial();
	}

	@Override
	protected void onStop() {
		// Autoplay, renderer resources and sensors are released together. onRestart and
		// setupWithRenderer bring them back.
		if (panoramaViewController.isPlaying()) {
			stopAutoPlayUi();
		}
		if (panoramaRenderer != null) {
			panoramaRenderer.cleanup();
		}
		panoramaViewController.stopSensors();
		super.onStop();
	}
	// endregion

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTitleEvent(TitleEvent ev) {
		if (ev == null) {
			return;
		}

		final String title = ev.getTitle();
		// Non-empty titles appear briefly as a toast; null or empty ones are ignored.
		if (title != null && !title.isEmpty()) {
			Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWarningMessageEvent(WarningMessageEvent ev) {
		if (ev == null) {
			return;
		}

		final String msg = ev.getMessage();
		if (msg != null && msg.length() > 0) {
			// Warnings use a long snackbar rather than a dialog; null or empty messages are
			// ignored.
			Snackbar.make(findViewById(R.id.glview_placeholder), msg, Snackbar.LENGTH_LONG).show();
		}
	}

	// region PanoramaViewController.ViewHandler:

	@Override
	public void runOnGLThread(Runnable r) {
		// Runs the task on the GL thread of the current surface view, which changes whenever
		// setupWithRenderer replaces it.
		glSurfaceView.queueEvent(r);
	}

	@Override
	public void selectFolder() {

		// Without read access, the request uses code 402, and the grant handler calls this method
		// again.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
					402);
		} else {
			String lastFolder = settings.getLastFolderUsed();
			// A null last folder becomes an empty start path for the chooser.
			if (lastFolder == null) lastFolder = "";

			new ChooserDialog().with(this)
					.withFilter(true, false)
					.withStartFile(lastFolder)
					.withChosenListener(new ChooserDialog.Result() {
						@Override
						public void onChoosePath(String path, File pathFile) {
							// The chosen path's File is handed to the controller, which loads the
							// folder's panoramas.
							PanoSphereActivity.this.panoramaViewController.setMultiplePanoramasFromFolder(pathFile);
						}
					})
					.build()
					.show();
		}
	}

	@Override
	public void selectImage() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Multiple selection exists only from API 18, matching the ClipData handling in
			// onActivityResult.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		startActivityForResult(intent, 845);
	}

	@Override
	public boolean switchToVRIfPossible() {
		// VR is not offered while casting. The result is true whenever launchVrMode was reached.
		if (CardboardPanoramaActivity.isDeviceCompatible() && !castConnected) {
			launchVrMode();
			return true;
		}
		return false;
	}

	@Override
	public void updatePreviousNext() {
		// For each side with a neighbour, the button shows its thumbnail if one exists and is
		// hidden otherwise. The enclosing layouts are then shown only when a neighbour exists and
		// the menu is visible.
		boolean hasPrevious = panoramaViewController.hasImagesBefore();

		if (hasPrevious) {
			ImageButton btnPrevious = (ImageButton) findViewById(R.id.btn_previous_image);
			Uri previousIconUri = panoramaViewController.getPanoramaCollection().getPreviousThumbnailUri(this);

			if (previousIconUri != null) {
				try {
					// Thumbnails skip Glide's disk cache. A load error is only logged, and the
					// button is still made visible.
					Glide.with(this).load(previousIconUri).diskCacheStrategy(DiskCacheStrategy.NONE).into(btnPrevious);
				} catch (Exception ex) {
					Log.e(logTag, "Unable to getPreviousThumbnail", ex);
				}

				btnPrevious.setVisibility(View.VISIBLE);
			} else {
				btnPrevious.setVisibility(View.INVISIBLE);
			}
		}

		boolean hasNext = panoramaViewController.hasImagesAfter();

		if (hasNext) {
			ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next_image);
			Uri nextIconUri = panoramaViewController.getPanoramaCollection().getNextThumbnailUri(this);

			if (nextIconUri != null) {
				try {
					Glide.with(this).load(nextIconUri).diskCacheStrategy(DiskCacheStrategy.NONE).into(btnNext);
				} catch (Exception ex) {
					Log.e(logTag, "Unable to getNextThumbnail", ex);
				}

				btnNext.setVisibility(View.VISIBLE);
			} else {
				btnNext.setVisibility(View.INVISIBLE);
			}
		}

		// Booleans joined with a non-short-circuit operator give the same result as &&. For
		// example, hasPrevious true with menuHidden true hides the layout.
		findViewById(R.id.layout_previous_image).setVisibility((hasPrevious & !menuHidden) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.layout_next_image).setVisibility((!menuHidden & hasNext) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public Activity getActivity() {
		// Lets the controller reach this activity as a plain Activity.
		return this;
	}
	// endregion
}
