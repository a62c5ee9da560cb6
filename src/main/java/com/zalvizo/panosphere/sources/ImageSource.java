/*
 * Abstract base for any place an image comes from. Subclasses supply the image URI, MIME type and
 * title. The base uses the URI as the default hash key, spots stereoscopic MPO files by file
 * extension, and passes loading to a ContentLoader chosen by ContentLoaderFactory. By default
 * there is no thumbnail, loadFailed does nothing, and the source is added to the recent list.
 */
package com.zalvizo.panosphere.sources;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import com.zalvizo.panosphere.sources.content.ContentLoader;
import com.zalvizo.panosphere.sources.content.ContentLoaderFactory;
import com.zalvizo.panosphere.sources.content.ContentLoaderHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class ImageSource
{
	
	public ImageSource()
	{
		
	}
	
	private String extractExtension( String filename )
	{ 
		String result = null;
		
		if( filename != null )
		{
			int position = filename.lastIndexOf( '.' );
			
			// position > 0 makes a name that starts with its only dot, such as ".mpo", give null.
			// "a.b.mpo" gives "mpo", and a trailing dot gives "".
			if( position > 0 )
			{
				result = filename.substring( position + 1 );
			}
		}
		
		return result;
	}
	
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	public static String getDisplayName( Context context, Uri uri )
	{
		String result = null;
		
		Cursor cursor = null;
		
		try
		{
			// The six-argument query, with a null cancellation signal, needs API 16, which is why
			// the method carries TargetApi. A null projection asks for all columns.
			cursor = context.getContentResolver().query( uri, null, null, null, null, null );
			
			if( cursor != null )
			{
				if( cursor.moveToFirst())
				{
					int index = cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME );
					
					// getColumnIndex returns -1 when the provider has no display-name column, and
					// the result then stays null.
					if( index >= 0 )
					{
						result = cursor.getString( index );
						
						Log.i( "ImageSource", "Display Name: " + result );
					}
				}
			}
		}
		catch( Exception e )
		{
			// Any failure, including an unresolvable URI, is logged and reported, and null is
			// returned.
			Log.w( "ImageSource", "Unable to get display name", e );

			FirebaseCrashlytics.getInstance().recordException(e );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}
		
		return result;
	}
	
	public abstract Uri getImageUri( Context context );
	
	public String getHashKey( Context context )
	{
		// Falls back to "" when there is no image URI.
		String result = "";
		
		Uri uri = getImageUri( context );
		
		if( uri != null )
		{
			result = uri.toString();
		}
		
		return result;
	}
	
	public abstract String getMimeType();
	
	public Uri getThumbnailUri( Context context )
	{
		return null;
	}
	
	public abstract String getTitle();

	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	public boolean isStereoscopic( Context context )
	{
		boolean result = false;
		
		// Always false below Jelly Bean, because getDisplayName needs API 16.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			Uri uri = getImageUri( context );
			
			if( uri != null )
			{
				String displayName = getDisplayName( context, uri );
				String displayNameExtension = extractExtension( displayName );
				String lastPathSegmentExtension = extractExtension( uri.getLastPathSegment() );
				
				// Either name is enough: a content URI whose last segment has no extension still
				// matches if the provider's display name is "photo.MPO".
				if( "MPO".equalsIgnoreCase( displayNameExtension ) ||
					"MPO".equalsIgnoreCase( lastPathSegmentExtension ))
				{
					Log.d( "ImageSource", "Found file " + uri.toString() + " of type MPO" );
					
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public void loadContent( Context context, boolean supportsStereoscopic, ContentLoaderHandler handler ) throws Exception
	{
		ContentLoader contentLoader = ContentLoaderFactory.getContentLoader( this, context );
		
		if( contentLoader == null )
		{
			// Loading fails here when the factory has no loader for this source.
			throw new Exception( "No loader found for that content" );
		}
		
		contentLoader.load( context, this, supportsStereoscopic, handler );
	}
	
	public void loadFailed( Context context )
	{
		
	}
	
	public boolean shouldAddToMRU()
	{
		return true;
	}

}
