/*
 * Opens a video source with a MediaPlayer on a background thread and hands it to the handler as
 * one monocular texture. A setup failure releases the player and either asks for permission or
 * reports onFailed. On success the handler gets onStartedLoading with no metadata, one lazy
 * texture, then onEnded(true), all from this thread. The texture, and the start of looping
 * playback, are created only when the GL thread polls it.
 */
package com.zalvizo.panosphere.sources.content;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.zalvizo.panosphere.io.StreamUtils;
import com.zalvizo.panosphere.renderer.loaders.TextureLoader;
import com.zalvizo.panosphere.renderer.texture.VideoTexture2D;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;

import java.io.IOException;

class VideoContentLoader implements ContentLoader {

    @Override
    public void load(final Context context,
                     final ImageSource source,
                     final boolean supportsStereoscopic,
                     final ContentLoaderHandler handler) {

        new Thread() {
            @Override
            public void run() {
                Uri imageUri = source.getImageUri(context);

                MediaPlayer player = new MediaPlayer();

                try {
                    // Only this step is guarded. An IOException goes through the permission check,
                    // while a SecurityException always leads to a permission request.
                    player.setDataSource(context, imageUri);
                }
                catch(IOException ex) {
                    player.release();
                    if( StreamUtils.detectPermissionIssue(ex) ) {
                        handler.onAskRequestPermission();
                    }
                    else {
                        handler.onFailed(ex);
                    }
                    return;
                }
                catch(SecurityException ex) {
                    player.release();
                    handler.onAskRequestPermission();
                    return;
                }

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("VideoContentLoader", "MediaPlayer error. What: " + Integer.toString(what) + " extra: "+Integer.toString(extra));
                        // Returning false tells MediaPlayer the error was not handled, so it then
                        // calls any completion listener.
                        return false;
                    }
                });

                handler.onStartedLoading(null);

                // Playback starts once the texture is created on the OpenGL thread
                handler.onLoaded(new LazyPartialTexture() {
                    @Override
                    protected PartialTexture get() {
                        // Runs on the GL thread, so the texture handle is created there.
                        // LazyPartialTexture runs this once for each GL thread that polls it, and
                        // each run starts the same player.
                        int videoTextureHandle = TextureLoader.generateTextureHandle();
                        Log.e("VideoContentLoader", "VideoTexture2D: " + Integer.toString(videoTextureHandle));
                        VideoTexture2D texture = new VideoTexture2D(videoTextureHandle, player);


                        player.setLooping(true);
                        player.start();

                        PanoramaArea area = PanoramaArea.fromImageSize(player.getVideoWidth(),
                                player.getVideoHeight());
                        return new PartialTexture(texture, area, getEyeType());
                    }

                    @Override
                    public EyeType getEyeType() {
                        return EyeType.MONOCULAR;
                    }
                });

                // Sent before the texture exists, since the real work waits for the GL thread's
                // poll.
                handler.onEnded(true);
            }
        }.start();
    }
}
