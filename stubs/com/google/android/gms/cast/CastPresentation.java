package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Stands for Play services' CastPresentation: a Presentation shown on the remote display.
 */
public class CastPresentation extends Presentation {
    public CastPresentation(Context context, Display display) {
        super(context, display);
    }
}
