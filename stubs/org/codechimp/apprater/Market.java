/*
 * Stand-in for AppRater's store type (org.codechimp.apprater): the store whose page for the app
 * AppRater opens when the user agrees to rate it.
 */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public abstract class Market {
    public abstract Uri getMarketURI(Context context);
}
