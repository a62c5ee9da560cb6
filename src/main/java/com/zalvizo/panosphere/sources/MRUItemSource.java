/*
 * Recent-items entry whose image and optional thumbnail live as files in the app cache directory.
 * toJson and fromJson save and restore it, and its hash key is the stored cached key, not a URI. A
 * failed load removes the entry from MRUCollection, and deleteCachedFiles removes both cache
 * files.
 */
package com.zalvizo.panosphere.sources;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalvizo.panosphere.sources.collections.MRUCollection;
import com.zalvizo.panosphere.sources.content.ContentLoaderHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MRUItemSource extends UriImageSource
{
	
	private String thumbnailFilename;
	private String cachedFilename;
	private String cachedKey;
	
	public MRUItemSource( String title, String thumbnailFilename, String cachedFilename, String cachedKey, String mimeType )
	{
		// No image URI is stored: getImageUri builds it from the cache file, and shouldAddToMRU is
		// overridden so the parent never reads the null URI.
		super( null, title, mimeType );
		
		this.thumbnailFilename = thumbnailFilename;
		this.cachedFilename = cachedFilename;
		this.cachedKey = cachedKey;
	}

	private boolean deleteFile( File root, String filename )
	{
		boolean result = false;
		
		if( filename != null && root != null )
		{
			File file = new File( root, filename );
			
			// Returns false when the file is missing or cannot be deleted. A null name or root
			// skips the delete.
			result = file.delete();
		}
		
		return result;
	}

	private Uri getCacheUri( Context context, String filename )
	{
        File file = new File( context.getCacheDir(), filename );
        
        // Gives a file: scheme URI for the named file inside the cache directory.
        return Uri.parse( file.toURI().toString());
	}

	private String getCachedFilename()
	{
		return cachedFilename;
	}

	private String getThumbnailFilename()
	{
		return thumbnailFilename;
	}

	/**
	 * cachedFilename is required, and a missing one returns null after logging. A missing key
	 * becomes "", and a missing thumbnail or mime stays null.
	 */
	public static MRUItemSource fromJson( JSONObject json )
	{
		MRUItemSource result = null;
		
		if( json == null ) return null;
		
		try
		{
			result = new MRUItemSource( json.optString( "title" ), json.optString( "thumbnailFilename", null ), json.getString( "cachedFilename" ), json.optString( "key", "" ), json.optString( "mime", null ));
		}
		catch( JSONException e )
		{
			Log.e( "MRUItemSource", "Unable to deserialize item from JSON", e );
		}
		
		return result;
	}

	public void deleteCachedFiles( Context context )
	{
		File cacheRoot = context.getCacheDir();
		
		deleteFile( cacheRoot, thumbnailFilename );
		// Both results are ignored, so a missing file does not stop the other delete.
		deleteFile( cacheRoot, cachedFilename );
	}

	public String getCachedKey()
	{
		return cachedKey;
	}

	@Override
	public String getHashKey( Context context )
	{
		// Identity follows the stored key rather than the cache file path.
		return cachedKey;
	}

	@Override
	public Uri getImageUri( Context context )
	{
		return getCacheUri( context, cachedFilename );
	}

	@Override
	public Uri getThumbnailUri( Context context )
	{
		return getThumbnailFilename() == null? null : getCacheUri( context, getThumbnailFilename());
	}
	
	@Override
	public void loadContent( Context context, boolean supportsStereoscopic, ContentLoaderHandler handler ) throws Exception
	{
		super.loadContent( context, supportsStereoscopic, handler );
	}

	@Override
	public void loadFailed(Context context) {
		super.loadFailed(context);

		// A cached file that can no longer be loaded drops its entry from the recent list.
		MRUCollection.getInstance().removeItem( context, this );
	}

	public void setCachedKey( String cachedKey )
	{
		this.cachedKey = cachedKey;
	}

	@Override
	public void setMimeType( String mimeType )
	{
		super.setMimeType( mimeType );
	}

	public void setThumbnailFilename( String thumbnailFilename )
	{
		this.thumbnailFilename = thumbnailFilename;
	}

	/**
	 * Field names must stay in step with fromJson. A null thumbnail omits that key.
	 */
	public JSONObject toJson()
	{
		JSONObject result = new JSONObject();
		
		try
		{
			result.put( "title", getTitle());
			result.put( "thumbnailFilename", getThumbnailFilename());
			result.put( "cachedFilename", getCachedFilename());
			result.put( "key", getCachedKey());
			// A null MIME type is left out the same way, and fromJson then restores it as null.
			result.put( "mime", getMimeType());
		}
		catch( JSONException e )
		{
			Log.e( "MRUItemSource", "Unable to serialize JSON", e );
		}
		
		return result;
	}
	
	@Override
	public boolean shouldAddToMRU()
	{
		// Already a recent item, so opening it does not add it again.
		return false;
	}

}
