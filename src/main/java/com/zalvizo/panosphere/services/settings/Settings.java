/*
 * Process-wide singleton that caches the app's preferences from the default SharedPreferences. The
 * first getInstance call with a context loads every field, checks whether the app version changed,
 * and then registers as a change listener, so any later preference change reloads all fields. Each
 * setter updates its field and writes through at once with commit. getInstance() without a context
 * returns the same object, which still holds the field defaults if no context call has loaded it
 * yet.
 */
package com.zalvizo.panosphere.services.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Created eagerly, so it holds the defaults below until a context is supplied.
	 */
	private static Settings instance = new Settings();
	
	/**
	 * Guards initialize so it runs only once, and lets checkVersionChanged act only during that
	 * first load.
	 */
	private boolean loaded = false;
	private boolean useSensors = true;
	private boolean reverseCompassZAxis = false;
	private SensorSmoothing sensorSmoothing = null;
	private boolean autodetectCubic = true;
	private String mruList = null;
	private boolean enableAnalytics = true;
	private boolean showMessageCast = true;
	private boolean showMessageFullscreen = true;
	private boolean showMessageCastUsage = true;
	private StartupAction startupAction = StartupAction.Examples;
	private int autoplaySpeed = 50;
	private AutoPlayRepeat autoPlayRepeat = null;
	private boolean showImageTitle = true;
	/**
	 * Set by checkVersionChanged and cleared by the first call to isVersionFirstLaunch.
	 */
	private boolean versionFirstLaunch = true;
	private int currentVersion = 0;
	private String lastFolderUsed = null;
	
	private Settings() { }

	private static int getVersionCode( Context context )
	{
		int versionCode = 0;
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			
			// Stays 0 when the package lookup fails, which then counts as a version change unless
			// 0 is already stored.
			versionCode = packageInfo.versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			Log.e( "Settings", "Package not found: " + context.getPackageName(), e );
			FirebaseCrashlytics.getInstance().recordException(e );
		}
		
		return versionCode;
	}
	
	private SharedPreferences.Editor getEditor( Context context )
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		return preferences.edit();
	}
	
	private void initialize( Context context )
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );

		// Must run before the version check, because that check compares the stored
		// current_version.
		loadPreferences( preferences );
		checkVersionChanged( context );
		
		loaded = true;
		
		// Registered after loading, so the version write in checkVersionChanged does not trigger a
		// reload. Writes made by the setters from then on do trigger one.
		preferences.registerOnSharedPreferenceChangeListener( this );
	}
	
	private void loadPreferences( SharedPreferences preferences )
	{
		// Most keys use the current field value as the fallback, so a missing key keeps that
		// value. sensor_smoothing and autoplay_repeat fall back to null, and startup_action falls
		// back to Examples.
		useSensors = preferences.getBoolean( "usesensors", useSensors );
		reverseCompassZAxis = preferences.getBoolean( "reverse_compass_z_axis", reverseCompassZAxis );
		sensorSmoothing = SensorSmoothing.fromString( preferences.getString( "sensor_smoothing", null ));
		autodetectCubic = preferences.getBoolean( "autodetect_cubic", autodetectCubic );
		mruList = preferences.getString( "mru_cached", mruList );
		enableAnalytics = preferences.getBoolean( "enable_analytics", enableAnalytics );
		showMessageCast = preferences.getBoolean( "show_msg_cast", showMessageCast );
		showMessageFullscreen = preferences.getBoolean( "show_msg_fullscreen", showMessageFullscreen );
		showMessageCastUsage = preferences.getBoolean( "show_msg_cast_usage", showMessageCastUsage );
		autoplaySpeed = preferences.getInt( "autoplay_speed", autoplaySpeed );
		autoPlayRepeat = AutoPlayRepeat.fromString( preferences.getString( "autoplay_repeat", null ));
		showImageTitle = preferences.getBoolean( "show_image_title", showImageTitle );
		currentVersion = preferences.getInt( "current_version", currentVersion );
		startupAction = StartupAction.fromKey( preferences.getString( "startup_action", null ));
		lastFolderUsed = preferences.getString( "last_folder", lastFolderUsed );
	}
	
	private void saveBoolean( Context context, String key, boolean value )
	{
		SharedPreferences.Editor editor = getEditor( context );

		editor.putBoolean( key, value );
		// commit writes synchronously before returning, so the value is on disk when the setter
		// returns.
		editor.commit();
	}
	
	private void saveInt( Context context, String key, int value )
	{
		SharedPreferences.Editor editor = getEditor( context );

		editor.putInt( key, value );
		editor.commit();
	}

	private void saveString( Context context, String key, String value )
	{
		SharedPreferences.Editor editor = getEditor( context );

		editor.putString( key, value );
		editor.commit();
	}

	public static Settings getInstance( Context context )
	{
		// A null context skips loading and returns the instance as it is, with default values if
		// it has not been loaded.
		if( !instance.loaded && context != null )
		{
			instance.initialize( context );
		}
		
		return getInstance();
	}

	private void checkVersionChanged( Context context )
	{
		if( !loaded )
		{
			int versionCode = getVersionCode( context );
			
			// For example, a stored 0 after a fresh install and a package version of 12 mark a
			// first launch, and 12 is saved for the next start.
			if( currentVersion != versionCode )
			{
				versionFirstLaunch = true;
				setCurrentVersion( context, versionCode );
			}
			else
			{
				versionFirstLaunch = false;
			}
		}
	}
	
	public AutoPlayRepeat getAutoPlayRepeat()
	{
		return autoPlayRepeat;
	}

	public int getAutoplaySpeed()
	{
		return autoplaySpeed;
	}

	public String getLastFolderUsed() {
		return lastFolderUsed;
	}

	public String getMRUList()
	{
		return mruList;
	}

	public SensorSmoothing getSensorSmoothing()
	{
		return sensorSmoothing;
	}

	public StartupAction getStartupAction()
	{
		return startupAction;
	}

	public boolean isAutodetectCubic()
	{
		return autodetectCubic;
	}

	public boolean isEnableAnalytics()
	{
		return enableAnalytics;
	}
	
	public boolean isReverseCompassZAxis()
	{
		return reverseCompassZAxis;
	}
	
	public boolean isShowImageTitle()
	{
		return showImageTitle;
	}

	public boolean isShowMessageCast()
	{
		return showMessageCast;
	}

	public boolean isShowMessageCastUsage() {
		return showMessageCastUsage;
	}

	public boolean isShowMessageFullscreen()
	{
		return showMessageFullscreen;
	}

	public boolean isUseSensors()
	{
		return useSensors;
	}
	
	public boolean isVersionFirstLaunch()
	{
		// Reports the flag only once: the first call returns it and clears it, so every later call
		// returns false.
		boolean result = versionFirstLaunch;
		
		versionFirstLaunch = false;
		 
		return result;
	}
	
	@Override
	public void onSharedPreferenceChanged( SharedPreferences preferences, String key )
	{
		// Ignores which key changed and reloads every field, so autoPlayRepeat and sensorSmoothing
		// are replaced by newly parsed objects.
		loadPreferences( preferences );
	}

	
	public void resetHelpMessages( Context context )
	{
		setShowMessageCast( context, true );
		setShowMessageFullscreen( context, true );
		setShowMessageCastUsage( context, true );
	}
	
	public void setAutoPlayRepeat( Context context, AutoPlayRepeat autoPlayRepeat )
	{
		this.autoPlayRepeat = autoPlayRepeat;
		
		// Stored in the "Type:count" form that loadPreferences parses back through
		// AutoPlayRepeat.fromString.
		saveString( context, "autoplay_repeat", autoPlayRepeat.toString() );
	}
	
	public void setAutodetectCubic( Context context, boolean autodetectCubic )
	{
		this.autodetectCubic = autodetectCubic;
		
		saveBoolean( context, "autodetect_cubic", autodetectCubic );
	}
	
	public void setAutoplaySpeed( Context context, int autoplaySpeed )
	{
		this.autoplaySpeed = autoplaySpeed;
		
		saveInt( context, "autoplay_speed", autoplaySpeed );
	}

	protected void setCurrentVersion( Context context, int currentVersion )
	{
		this.currentVersion = currentVersion;
		
		saveInt( context, "current_version", currentVersion );
	}
	
	public void setEnableAnalytics( Context context, boolean enableAnalytics )
	{
		this.enableAnalytics = enableAnalytics;
		
		this.saveBoolean( context, "enable_analytics", enableAnalytics );
	}
	
	public void setLastFolderUsed( Context context, String lastFolderUsed ) {
		this.lastFolderUsed = lastFolderUsed;

		saveString( context, "last_folder", lastFolderUsed );
	}

	public void setMRUList( Context context, String mruList )
	{
		this.mruList = mruList;
		
		this.saveString( context, "mru_cached", mruList );
	}

	public void setReverseCompassZAxis( Context context, boolean reverseCompassZAxis )
	{
		this.reverseCompassZAxis = reverseCompassZAxis;
		
		this.saveBoolean( context, "reverse_compass_z_axis", reverseCompassZAxis );
	}

	public void setSensorSmoothing( Context context, SensorSmoothing smoothing )
	{
		this.sensorSmoothing = smoothing;
		
		// Stored as the enum name that SensorSmoothing.fromString reads back.
		saveString( context, "sensor_smoothing", smoothing.toString());
	}

	public void setShowImageTitle( Context context, boolean showImageTitle )
	{
		this.showImageTitle = showImageTitle;
		
		this.saveBoolean( context, "show_image_title", showImageTitle );
	}


	public void setShowMessageCast( Context context, boolean showMessageCast )
	{
		this.showMessageCast = showMessageCast;
		
		saveBoolean( context, "show_msg_cast", showMessageCast );
	}

	public void setShowMessageCastUsage( Context context, boolean showMessageCastUsage )
	{
		this.showMessageCastUsage = showMessageCastUsage;
		
		saveBoolean( context, "show_msg_cast_usage", showMessageCastUsage );
	}

	public void setShowMessageFullscreen( Context context, boolean showMessageFullscreen )
	{
		this.showMessageFullscreen = showMessageFullscreen;
		
		saveBoolean( context, "show_msg_fullscreen", showMessageFullscreen );
	}
	
	public void setUseSensors( Context context, boolean useSensors )
	{
		this.useSensors = useSensors;
		
		this.saveBoolean( context, "usesensors", useSensors );
	}

	public static Settings getInstance()
	{
		return instance;
	}

}
