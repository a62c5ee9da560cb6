/*
 * Pairs a Uri with its MIME type. The Context and ContentResolver constructors look the type up
 * once through ContentResolver.getType, which can yield null; the third constructor takes the type
 * directly.
 */
package com.zalvizo.panosphere.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class TypedUri {
  private final Uri uri;
  private final String mimeType;

  public TypedUri(Uri uri, Context context) {
    this(uri, context.getContentResolver());
  }

  public TypedUri(Uri uri, ContentResolver contentResolver) {
    this(uri, contentResolver.getType(uri));
  }

  public TypedUri(Uri uri, String mimeType) {
    this.uri = uri;
    this.mimeType = mimeType;
  }

  public String getMimeType() {
    return mimeType;
  }

  public Uri getUri() {
    return uri;
  }
}
