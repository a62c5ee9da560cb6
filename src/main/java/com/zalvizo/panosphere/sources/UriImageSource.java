/*
 * Image source that simply returns the image URI, optional thumbnail URI, title and MIME type it
 * was built with.
 */
package com.zalvizo.panosphere.sources;

import android.content.Context;
import android.net.Uri;

public class UriImageSource extends ImageSource
{
	
	private Uri imageUri;
	private Uri thumbnailUri;
	private String title;
	private String mimeType;
	
	public UriImageSource( Uri imageUri, String title, String mimeType )
	{
		// Leaves the thumbnail null, so getThumbnailUri returns null.
		this( imageUri, null, title, mimeType );
	}
	public UriImageSource( Uri imageUri, Uri thumbnailUri, String title, String mimeType )
	{
		this.imageUri = imageUri;
		this.thumbnailUri = thumbnailUri;
		this.title = title;
		this.mimeType = mimeType;
	}

	@Override
	public Uri getImageUri( Context context )
	{
		return imageUri;
	}
	
	@Override
	public String getMimeType()
	{
		return mimeType;
	}

	@Override
	public Uri getThumbnailUri( Context context )
	{
		return thumbnailUri;
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}
	
	protected void setMimeType( String mimeType )
	{
		this.mimeType = mimeType;
	}
	
	@Override
	public boolean shouldAddToMRU()
	{
		return !imageUri.getScheme().startsWith( "android.resource" );
	}

}
