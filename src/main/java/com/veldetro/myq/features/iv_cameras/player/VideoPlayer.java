/*
 * Plays a video URL onto a TextureView's surface with MediaPlayer and reports start and completion
 * to a CameraActionListener. play stops any current playback and stores the URL; if the view
 * already has a SurfaceTexture it wraps it in a Surface and prepares at once, otherwise
 * preparation waits for onSurfaceTextureAvailable. prepare drops the old player, builds a new one
 * and prepares it asynchronously, and onPrepared attaches error, info and completion listeners
 * before starting. The surface, the URL and the current player are shared by these callbacks, and
 * the music stream stays muted from construction until unmute is called.
 */
package com.veldetro.myq.features.iv_cameras.player;

import static com.veldetro.myq.logging.AppLog.LogLevel.VERBOSE;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.features.iv_cameras.CameraMainFragment;
import com.veldetro.myq.logging.AppLog;

import java.io.IOException;

public class VideoPlayer implements MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener {

    private Surface surface;
    /**
     * prepare replaces this with a new instance and onPrepared with the prepared one; stop and
     * release do not clear it, so it can hold a released player until the next prepare.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * URL from the latest non-empty play call, reused when the surface only becomes available
     * later.
     */
    private String dataSource;
    /**
     * Optional; every notification checks it for null first.
     */
    private CameraMainFragment.CameraActionListener listener;

    public VideoPlayer() {
        // Building a player mutes the whole music stream, which is the stream this player's audio
        // is set to. unmute ends it.
        AudioManager mgr = (AudioManager) AppServices.getApplication().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (mgr != null) {
            mgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    /**
     * Lifts the music-stream mute set by the constructor; a null AudioManager is skipped.
     */
    public void unmute() {
        AudioManager mgr = (AudioManager) AppServices.getApplication().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (mgr != null) {
            mgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Any exception from release is logged and swallowed, so callers carry on.
     */
    private void release() {
        try {
            mediaPlayer.release();
        } catch (Exception ex) {
            AppLog.log(VERBOSE, this, "resetMediaPlayer  Exception->" + ex.getMessage());
        }
    }

    /**
     * A released MediaPlayer cannot be reused, so the current player is stopped and released and a
     * fresh one is built. The result arrives later in onPrepared; an exception thrown while
     * configuring is logged and reported to the listener as completed playback.
     */
    private void prepare() {
        try {
            if (mediaPlayer != null) {
                stop();
                mediaPlayer = new MediaPlayer();
            }

            assert mediaPlayer != null;
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepareAsync();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException | NullPointerException ex) {
            AppLog.log(VERBOSE, this, " Exception->" + ex.getMessage());
            if (listener != null) {
                listener.onPlaybackCompleted();
            }
        }
    }

    /**
     * If stop throws, for example on a player that never started, the exception is logged and
     * release still runs.
     */
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (Exception ex) {
            AppLog.log(VERBOSE, this, "VCMediaPlayer: stop: Exception->" + ex.getMessage());
            AppLog.log(VERBOSE, this, " Exception->" + ex.getMessage());
        }
        release();
    }

    public void play(TextureView tv, String url) {
        // Stopping comes first, so an empty URL still ends current playback before returning.
        stop();
        AppLog.log(VERBOSE, this, "VCMediaPlayer: playMedia: url->" + url);
        if (TextUtils.isEmpty(url)) return;
        dataSource = url;

        // Registering here lets onSurfaceTextureAvailable start preparation later when no
        // SurfaceTexture exists yet.
        tv.setSurfaceTextureListener(this);
        // An existing Surface is kept as it is; with neither a surface nor a texture, play returns
        // and waits for the texture callback.
        if (tv.getSurfaceTexture() != null && surface == null) {
            surface = new Surface(tv.getSurfaceTexture());
        } else if (surface == null) {
            return;
        }

        prepare();
    }

    public void setListener(CameraMainFragment.CameraActionListener listener) {
        this.listener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AppLog.log(VERBOSE, this,
                "VCMediaPlayer: onPrepared: isPlaying->" + mediaPlayer.isPlaying());
        // Points the field at the player that finished preparing.
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                AppLog.log(VERBOSE, this, "VCMediaPlayer: onError: errorCode->" +
                        what + " extra->" + extra);

                try {
                    release();
                } catch (Exception ex) {
                    AppLog.log(VERBOSE, this, " VCMediaPlayer: onError: Exception->" + ex.getMessage());
                }
                // Returning false makes MediaPlayer also call the completion listener, which
                // releases again and sends onPlaybackCompleted.
                return false;
            }
        });
        this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                AppLog.log(VERBOSE,"IV_logs", "OnInfoListener, i == "+i + " i1 = " + i1);
                // The first rendered frame and the end of a buffering stall both count as playback
                // started, so the listener can be told more than once.
                if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || i == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (listener != null) {
                        listener.onPlaybackStarted();
                    }
                    return true;
                }
                return false;
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AppLog.log(VERBOSE, this, "OnCompletionListener with duration" + mediaPlayer.getDuration());
                release();
                if (listener != null) {
                    listener.onPlaybackCompleted();
                }
            }
        });

        this.mediaPlayer.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Replaces any stored surface with one for the new texture and prepares with the stored
        // URL.
        surface = new Surface(surfaceTexture);
        prepare();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Releases the Surface wrapper and clears it, so the next play or texture callback creates
        // a fresh one.
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
