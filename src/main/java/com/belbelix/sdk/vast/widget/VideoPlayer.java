package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base Video Player class,
 * that observes media player state:<br/>
 * - {@link android.media.MediaPlayer.OnBufferingUpdateListener}<br/>
 * - {@link android.media.MediaPlayer.OnCompletionListener}<br/>
 * - {@link android.media.MediaPlayer.OnErrorListener}<br/>
 * - {@link android.media.MediaPlayer.OnInfoListener}<br/>
 * - {@link android.media.MediaPlayer.OnPreparedListener}<br/>
 * - {@link android.media.MediaPlayer.OnVideoSizeChangedListener}<br/>
 */
class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * holds current MediaPlayer state
     */
    @NonNull
    private final AtomicReference<PlayerState> state;
    /**
     * Underlying platform player; every playback call below is forwarded to it, and its callbacks
     * are routed back to this object.
     */
    @NonNull
    private final MediaPlayer mediaPlayer;
    /**
     * Handler on which messages will be posted.
     */
    @NonNull
    private final Handler handler;
    /**
     * VideoPlayer Listener associated with this class
     */
    @Nullable
    private PlayerListener listener;
    @Nullable
    private Surface surface;

    /**
     * Constructor
     */
    VideoPlayer() {
        // Callback dispatch targets the main looper so the prepared notification reaches listeners
        // on the UI thread.
        this(new MediaPlayer(), new Handler(Looper.getMainLooper()));
    }

    /**
     * Registers this instance for all player callbacks at construction, so callbacks can arrive as
     * soon as a data source is set and preparation begins.
     */
    private VideoPlayer(@NonNull MediaPlayer player, @NonNull Handler handler) {
        // init
        state = new AtomicReference<>();
        this.handler = handler;
        mediaPlayer = player;
        // initial state
        state.set(PlayerState.IDLE);
        // register listeners
        player.setOnVideoSizeChangedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setScreenOnWhilePlaying(true);
    }

    /**
     * Method Call Guard
     */
    private static void checkMainThread() {
        // Player callbacks other than onPrepared must run on the main thread, because listener
        // methods are declared @MainThread and the listener field is not synchronized.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Method call should happen from the main thread");
        }
    }

    /**
     * @see android.media.MediaPlayer#prepareAsync()
     */
    public void prepareAsync() {
        // The state stays unchanged here, so the PREPARING value is never set and state remains
        // INITIALIZED until onPrepared.
        synchronized (state) {
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * @see android.media.MediaPlayer#setVolume(float, float)
     */
    void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * @see android.media.MediaPlayer#seekTo(int)
     */
    public void seekTo(int msec) {
        synchronized (state) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * @see android.media.MediaPlayer#setDataSource(Context, Uri)
     */
    void setDataSource(@NonNull Context context, @NonNull Uri uri) throws IOException {
        synchronized (state) {
            // A second data source is accepted only after a reset, so calling this again from any
            // non-IDLE state first returns the player to its idle state.
            if (state.get() != PlayerState.IDLE) {
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(context, uri);
            state.set(PlayerState.INITIALIZED);
        }
    }

    /**
     * Sets a SurfaceTexture to be used as the sink for the video decoder output
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void setSurfaceTexture(@Nullable SurfaceTexture surfaceTexture) {
        // change Surface
        if (surfaceTexture != null) {
            // set new surface, releasing the one it replaces
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            // The created Surface is kept in a field so that it stays reachable for as long as the
            // player renders to it.
            mediaPlayer.setSurface(surface);
        } else {
            // A null texture detaches the video output, and the previously stored surface is left
            // in the field as it is.
            mediaPlayer.setSurface(null);
        }
    }

    /**
     * Set the callback to be invoked when a seek operation has been completed.
     */
    void setOnSeekCompleteListener(@Nullable MediaPlayer.OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(listener);
    }

    void setDisplay(@Nullable SurfaceHolder surfaceHolder) {
        mediaPlayer.setDisplay(surfaceHolder);
    }

    public void setListener(@Nullable PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * @see android.media.MediaPlayer#start()
     */
    public void start() {
        synchronized (state) {
            mediaPlayer.start();
            state.set(PlayerState.STARTED);
        }
    }

    /**
     * @see android.media.MediaPlayer#stop()
     */
    void stop() {
        synchronized (state) {
            mediaPlayer.stop();
            state.set(PlayerState.STOPPED);
        }
    }

    /**
     * @see android.media.MediaPlayer#pause()
     */
    public void pause() {
        synchronized (state) {
            mediaPlayer.pause();
            state.set(PlayerState.PAUSED);
        }
    }

    /**
     * @see android.media.MediaPlayer#release()
     */
    public void release() {
        synchronized (state) {
            mediaPlayer.release();
            if (surface != null) {
                surface.release();
            }
            state.set(PlayerState.END);
        }
    }

    /**
     * @see android.media.MediaPlayer#reset()
     */
    void reset() {
        synchronized (state) {
            mediaPlayer.reset();
            state.set(PlayerState.IDLE);
        }
    }

    /**
     * @see android.media.MediaPlayer#isPlaying()
     */
    public boolean isPlaying() {
        // Returns false rather than throwing when the player is in a state where the query is
        // illegal, for example after release.
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException exception) {
            // ignore
        }
        return isPlaying;
    }

    /**
     * @see android.media.MediaPlayer#getCurrentPosition()
     */
    public int getCurrentPosition() {
        // Returns 0 instead of throwing for any failure, so callers cannot tell an unavailable
        // position from the very start.
        int currentPosition = 0;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
        } catch (Exception exception) {
            // ignore
        }
        return currentPosition;
    }

    /**
     * @see android.media.MediaPlayer#getDuration()
     */
    public int getDuration() {
        // Duration is queried only in states where the player has prepared content; IDLE,
        // INITIALIZED, PREPARING and END all yield 0.
        synchronized (state) {
            int duration = 0;
            final PlayerState currentState = state.get();
            switch (currentState) {
                case PREPARED:
                case STARTED:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETED:
                case ERROR:
                    try {
                        duration = mediaPlayer.getDuration();
                    } catch (Exception exception) {
                        // ignore
                    }
                    break;
                default:
                    break;
            }
            return duration;
        }
    }

    /**
     * Clear all listeners
     */
    void clearListeners() {
        // Detaching callbacks stops this object and its listener from receiving events from a
        // player that is being torn down.
        synchronized (state) {
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
        }
    }

    /**
     * @return the current player state
     */
    @NonNull
    PlayerState getState() {
        synchronized (state) {
            return state.get();
        }
    }

    /**
     * Called when Video's buffer state changes
     *
     * @param percent the current percent of the content that has been buffered (0-100)
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        checkMainThread();
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    /**
     * Called when the end of a media source has been reached during playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        checkMainThread();
        synchronized (state) {
            state.set(PlayerState.PLAYBACK_COMPLETED);
        }
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    /**
     * Called to indicate an error.
     *
     * @return True if the method handled the error, false if it didn't. Returning false,
     * or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        checkMainThread();
        synchronized (state) {
            state.set(PlayerState.ERROR);
        }
        // Every error is reported as handled, so the completion callback never fires after an
        // error; only the unknown and server-died codes reach the listener.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            if (listener != null) {
                listener.onError(what, extra);
            }
            return true;
        }
        // handled
        return true;
    }

    /**
     * Called to indicate an info or a warning.
     *
     * @return True if the method handled the info, false if it didn't. Returning false, or not
     * having an OnInfoListener at all, will cause the info to be discarded.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        checkMainThread();
        if (listener != null) {
            listener.onInfo(what);
        }
        // Returning false leaves the info unhandled, while the listener is still told about it.
        return false;
    }

    /**
     * Called when the media file is ready for playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Unlike the other callbacks, this one has no main-thread check and no lock, so the
        // listener notification is posted through the handler.
        state.set(PlayerState.PREPARED);
        if (listener != null) {
            // The current listener is captured now, so a listener swapped in before the post runs
            // is not the one notified.
            handler.post(new VideoPreparedRunnable(listener));
        }
        // start player
        start();
    }

    /**
     * Called to indicate the video size
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        checkMainThread();
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Holds the listener captured when preparation completed, so the notification can be delivered
     * later on the main thread.
     */
    private static class VideoPreparedRunnable implements Runnable {

        @NonNull
        private final PlayerListener listener;

        private VideoPreparedRunnable(@NonNull PlayerListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onVideoPrepared();
        }
    }

    /**
     * Used to notify the listener about player state changes
     */
    public interface PlayerListener {

        /**
         * Called when Video is prepared
         */
        @MainThread
        void onVideoPrepared();

        @MainThread
        void onBufferingUpdate(int percent);

        /**
         * Error reporting
         */
        @MainThread
        void onError(int what, int extra);

        @MainThread
        void onInfo(int what);

        @MainThread
        void onVideoSizeChanged(int width, int height);

        @MainThread
        void onPlaybackCompleted();
    }

    /**
     * Mirrors the platform player's lifecycle states and is tracked here because the player offers
     * no getter for its own state.
     */
    enum PlayerState {
        IDLE, /* Constructed */
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END, /* Released */
        ERROR
    }
}
