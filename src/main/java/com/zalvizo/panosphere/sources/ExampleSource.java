/*
 * Image source for pictures bundled as app resources. It turns resource ids into android.resource
 * URIs for the image and its thumbnail, always reports JPEG, and keeps these images out of the
 * recent-items list.
 */
package com.zalvizo.panosphere.sources;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

public class ExampleSource extends ImageSource
{
	
	private String title;
	private int thumbnailResourceId;
	private int imageResourceId;
	
	public ExampleSource( int thumbnailResourceId, int imageResourceId, String title )
	{
		this.thumbnailResourceId = thumbnailResourceId;
		this.imageResourceId = imageResourceId;
		this.title = title;
	}
	
	private Uri getResourceUri( Context context, int resourceId )
	{
		Resources resources = context.getResources();
		
		return Uri.parse( "android.resource://" + resources.getResourcePackageName( resourceId ) + "/" +
				resources.getResourceTypeName( resourceId ) + "/" + resources.getResourceEntryName( resourceId ));
	}

	@Override
	public Uri getImageUri( Context context )
	{
		return getResourceUri( context, imageResourceId );
	}

	@Override
	public String getMimeType()
	{
		return "image/jpeg";
	}
	@Override
	public Uri getThumbnailUri( Context context )
	{
		return getResourceUri( context, thumbnailResourceId );
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public boolean shouldAddToMRU()
	{
		// Bundled examples are never recorded as recent items.
		return false;
	}

}
