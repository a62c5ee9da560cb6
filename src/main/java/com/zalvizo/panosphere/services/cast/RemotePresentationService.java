/*
 * Runs the Cast remote-display session: when the framework supplies a remote Display, it shows a
 * TurnMeCastPresentation on it, and when the session ends it dismisses that presentation and posts
 * a sticky STOPPED status on the EventBus. At most one presentation exists, held in a single
 * field.
 */
package com.zalvizo.panosphere.services.cast;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.zalvizo.panosphere.events.CastPresentationEvent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import org.greenrobot.eventbus.EventBus;

/**
 * A service for showing the cast presentation.
 */
public class RemotePresentationService extends CastRemoteDisplayLocalService {

    /**
     * Null whenever nothing is shown on the remote display.
     */
    private TurnMeCastPresentation presentation = null;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPresentation(Display display) {
        Log.w("RemotePresentationSvc", "createPresentation");
        // Any earlier presentation is dismissed first so two never stay attached.
        dismissPresentation();

        presentation = new TurnMeCastPresentation(this, display);
        try {
            presentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            Log.e("RemotePresentationSvc", "Unable to show presentation, display was removed.", ex);
            dismissPresentation();
        }
    }

    private void dismissPresentation() {
        if (presentation != null) {
            Log.w("RemotePresentationSvc", "Dismissing presentation");
            presentation.dismiss();
            presentation = null;
        }
    }

    private void postStatus(CastPresentationEvent.Status status) {
        // Posted sticky so a subscriber registering later still receives the latest cast status.
        EventBus.getDefault().postSticky(new CastPresentationEvent(status));
    }

    @Override
    public void onCreatePresentation(Display display) {
        Log.w("RemotePresentationSvc", "onCreatePresentation");
        showPresentation(display);
    }

    @Override
    public void onDismissPresentation() {
        Log.w("RemotePresentationSvc", "onDismissPresentation");
        dismissPresentation();
        postStatus(CastPresentationEvent.Status.STOPPED);
    }

}
