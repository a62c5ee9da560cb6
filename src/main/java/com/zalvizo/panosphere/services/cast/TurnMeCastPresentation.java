/*
 * Draws the panorama on the remote Cast display and mirrors what the sending device does. onCreate
 * sets the layout and places a PanoGLSurfaceView driven by a PanoramaRenderer into a placeholder.
 * Between onStart and onStop the presentation is registered on the EventBus, announces READY, and
 * applies incoming events to the renderer: partial textures, a new panorama to load, camera
 * rotation matrices and zoom. Registration ends in onStop, so events posted after it no longer
 * reach the renderer.
 */
package com.zalvizo.panosphere.services.cast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import com.zalvizo.panosphere.PanoGLSurfaceView;
import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.events.CastPresentationEvent;
import com.zalvizo.panosphere.events.PartialTextureEvent;
import com.zalvizo.panosphere.events.StartLoadingEvent;
import com.zalvizo.panosphere.events.TitleEvent;
import com.zalvizo.panosphere.events.ViewMatrixEvent;
import com.zalvizo.panosphere.events.ZoomEvent;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;
import com.google.android.gms.cast.CastPresentation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Wraps the presentation hosted on the remote cast device.
 */
public class TurnMeCastPresentation extends CastPresentation {

    private PanoGLSurfaceView glView ;
    private PanoramaRenderer renderer;

    public TurnMeCastPresentation(Context context, Display display) {
        super(context, display);
    }

    /**
     * Cleans up the previous renderer and pauses its view before swapping in a new view around the
     * given renderer; it needs the content view set, since it looks up the placeholder.
     */
    private void setRenderer(PanoramaRenderer renderer) {
        Log.w("TurnMeCastPresentation", "setupWithRenderer: " + renderer.getClass().getSimpleName());

        if(this.renderer != null)
            this.renderer.cleanup();
        if(this.glView != null)
            this.glView.onPause();

        PanoGLSurfaceView newGLView = new PanoGLSurfaceView(getContext(), renderer, renderer, true);

        // Set new glView as display content
        FrameLayout placeholderLayout = (FrameLayout) findViewById(R.id.cast_glview_placeholder);
        // Emptying the placeholder keeps exactly one GL view on screen.
        placeholderLayout.removeAllViews();
        placeholderLayout.addView(newGLView);

        // We keep tracks of the active view & renderer
        this.renderer = renderer;
        this.glView = newGLView;
    }


    @Override
    public void dismiss() {
        super.dismiss();
        Log.w("TurnMeCastPresentation", "dismiss");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation_cast);
        // Must follow setContentView, since setRenderer finds the placeholder in that layout.
        setRenderer(new PanoramaRenderer(getContext()));
    }

    /**
     * Delivered on the main thread; texture events with no texture are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPartialTextureEvent(PartialTextureEvent ev) {
        if(ev == null)
            return;
        LazyPartialTexture texture = ev.getPartialTexture();
        if(texture == null)
            return;

        Log.i("TurnMeCastPresentation", "onPartialTextureEvent");
        renderer.addPartialTexture(texture);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w("TurnMeCastPresentation", "onStart");
        EventBus.getDefault().register(this);
        // READY is posted sticky so the sender learns the remote display can take content, even if
        // it subscribes later; only once registered, so the sender's first events reach it.
        EventBus.getDefault().postSticky(new CastPresentationEvent(CastPresentationEvent.Status.READY));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartedLoadingEvent(StartLoadingEvent ev) {
        if(ev == null)
            return;
        final SourceMetadata metadata = ev.getMetadata();

        Log.i("TurnMeCastPresentation", "onStartedLoadingEvent");
        // Loading is queued to the GL thread so the renderer starts it where its GL context is
        // current.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.startPanoramaLoading(metadata);
            }
        });
    }

    /**
     * Titles are received but nothing is shown for them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleEvent(TitleEvent ev) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w("TurnMeCastPresentation", "onStop");
        EventBus.getDefault().unregister(this);
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread.
     */
    @Subscribe
    public void onViewMatrixEvent(ViewMatrixEvent ev) {
        if(ev == null)
            return;
        float[] matrix = ev.getMatrix();
        // Only a full 4x4 matrix of at least 16 floats is applied; shorter ones are dropped.
        if(matrix == null || matrix.length < 16)
            return;
        renderer.getCamera().setRotationMatrix(matrix);
    }

    @Subscribe
    public void onZoomEvent(ZoomEvent ev) {
        if(ev == null)
            return;
        // The field of view in degrees is passed to the camera as is, with no range check here.
        float fovDeg = ev.getFovShortEdge();
        renderer.getCamera().setFovShortEdge(fovDeg);
    }
}
