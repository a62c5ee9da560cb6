/*
 * Feeds MediaPlayer video frames into an external GL texture through a SurfaceTexture. The
 * constructor connects the player to a Surface over the texture and prepares it. onFrameAvailable
 * only sets a flag; the next bind on the constructing thread latches that frame, reads its
 * transform matrix, passes it to the program as uSTMatrix and binds the handle to the external
 * target. cleanup stops and releases the player, then the SurfaceTexture and the GL texture.
 */
package com.zalvizo.panosphere.renderer.texture;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class VideoTexture2D extends Texture2D implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnInfoListener {

    private MediaPlayer mediaPlayer;
    /**
     * Starts as identity so bind can set uSTMatrix before any frame has arrived.
     */
    private float[] stMatrix = new float[16];
    /**
     * Volatile because the frame callback may set it from another thread while bind reads it
     * without a lock.
     */
    private volatile boolean frameAvailable = false;
    private SurfaceTexture surfaceTexture;
    /**
     * updateTexImage must run on the thread owning the GL context the SurfaceTexture was made
     * with, so bind latches frames only there.
     */
    private final long ownerThreadId;

    public VideoTexture2D(int textureHandle, MediaPlayer player) {
        super(textureHandle);

        this.mediaPlayer = player;
        Matrix.setIdentityM(stMatrix, 0);
        this.ownerThreadId = Thread.currentThread().getId();

        surfaceTexture = new SurfaceTexture(textureHandle);
        surfaceTexture.setOnFrameAvailableListener(this);
        player.setOnInfoListener(this);

        Surface surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        surface.release();

        try {
            // Failures are logged but not rethrown, so the object is still built with an
            // unprepared player.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("VideoTexture2D", "media player prepare failed", e);
        } catch (IllegalStateException e) {
            Log.e("VideoTexture2D", "media player illegal state", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Clears any frame signalled during prepare, so bind waits for the next one.
        frameAvailable = false;
    }

    @Override
    public void bind(int programHandle)
    {
        if (frameAvailable && (ownerThreadId == Thread.currentThread().getId())) {
            // Shares the lock with onFrameAvailable, so a flag set while the frame is being
            // updated cannot be cleared by the assignment below.
            synchronized (this) {
                try {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    frameAvailable = false;
                } catch (Exception e) {
                    Log.e("VideoTexture2D","Unable to update texture", e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // get handle to the surface texture transformation matrix
        int stMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uSTMatrix");
        // The program must declare uSTMatrix; without it bind throws instead of drawing with an
        // untransformed frame.
        if (stMatrixHandle != -1) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        } else {
            throw new RuntimeException("Unable to get uSTMatrix");
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES , handle);
    }

    @Override
    public void cleanup()
    {
        // mediaPlayer is set to null afterwards, so a second cleanup skips the player.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                Log.i("VideoTexture2D", "Cleaned up mediaplayer");
            } catch (IllegalStateException e) {
                Log.e("VideoTexture2D", "Media player was not initialized", e);
            }
            mediaPlayer = null;
        }
        surfaceTexture.release();
        super.cleanup();
    }

    @Override
    public int getProgram() {
        return ShadersLoader.getInstance().getOESProgram();
    }

    /* (non-Javadoc)
     * @see android.graphics.SurfaceTexture.OnFrameAvailableListener#onFrameAvailable(android.graphics.SurfaceTexture)
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surface) {
        frameAvailable = true;
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks every info event as not handled.
        return false;
    }
}
