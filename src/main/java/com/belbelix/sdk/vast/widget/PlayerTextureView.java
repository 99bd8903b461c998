package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

import java.io.IOException;

/**
 * {@link TextureView} that plays a video through a {@link VideoPlayer}.
 */
public class PlayerTextureView extends TextureView implements VideoPlayer.PlayerListener {

    public interface PlaybackListener {

        void onMediaPlayerCreated(@NonNull VideoPlayer mediaPlayer);

        void onVideoPrepare();

        void onVideoPrepared();

        void onVideoStarted();

        void onPlaybackCompleted();

        void onError();
    }

    /**
     * Created by {@link #setVideoUri(Uri)} once the surface is available.
     */
    @Nullable
    VideoPlayer mediaPlayer;

    @Nullable
    private PlaybackListener listener;
    @Nullable
    private VideoScaler.ScaleType scaleType;
    @Nullable
    private Integer contentWidth;
    @Nullable
    private Integer contentHeight;

    private boolean muted;
    private boolean prepared;
    private boolean prepareFailed;

    public PlayerTextureView(@NonNull final Context context) {
        super(context);
    }

    public void setListener(@Nullable final PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the video; it starts once prepared. Does nothing until the surface is available.
     */
    public void setVideoUri(@NonNull final Uri uri) throws IOException {
        // Without a surface the call is dropped silently; the caller must call again once the
        // surface is available.
        if (!isAvailable()) {
            return;
        }
        // The player is made once and reused for later uris; the listener learns about it only
        // when it is created.
        if (mediaPlayer == null) {
            mediaPlayer = new VideoPlayer();
            mediaPlayer.setListener(this);
            if (listener != null) {
                listener.onMediaPlayerCreated(mediaPlayer);
            }
        }
        mediaPlayer.setSurfaceTexture(getSurfaceTexture());
        // Reset before the new source, so start() and seekTo() wait for this prepare.
        prepared = false;
        prepareFailed = false;
        try {
            mediaPlayer.setDataSource(getContext(), uri);
        } catch (IOException | RuntimeException e) {
            prepareFailed = true;
            throw new IOException("Can't play " + uri, e);
        }
        // Applied before prepare, so the muted state carries over to each new source.
        applyVolume();
        mediaPlayer.prepareAsync();
        if (listener != null) {
            listener.onVideoPrepare();
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Muted means 0, otherwise full volume, on both channels.
            final float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void mute() {
        // The flag is kept even without a player and applied once setVideoUri() makes one.
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    public boolean isPaused() {
        return mediaPlayer != null && mediaPlayer.getState() == VideoPlayer.PlayerState.PAUSED;
    }

    /**
     * Starts a paused video again.
     *
     * @return whether playback was resumed
     */
    public boolean resume() {
        if (!isPaused()) {
            return false;
        }
        start();
        return true;
    }

    public void pause() {
        if (isPlaying()) {
            // isPlaying() is true only with a non-null player.
            mediaPlayer.pause();
        }
    }

    public void start() {
        // Ignored until onVideoPrepared(); a call made earlier is not replayed later.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            if (listener != null) {
                listener.onVideoStarted();
            }
        }
    }

    public void seekTo(final int millis) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPrepareFailed() {
        return prepareFailed;
    }

    public int getDuration() {
        // 0 while there is no player.
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Nullable
    public Integer getContentHeight() {
        return contentHeight;
    }

    @Nullable
    public Integer getContentWidth() {
        return contentWidth;
    }

    public void setScaleType(@Nullable final VideoScaler.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Applies the scale type to the content size, once both are known.
     */
    public void updateTextureViewSize() {
        // Needs the scale type and the size from onVideoSizeChanged(); until both are set the
        // content stays stretched to the view.
        if (scaleType != null && contentWidth != null && contentHeight != null) {
            setTransform(VideoScaler.getMatrix(scaleType, getWidth(), getHeight(),
                    contentWidth, contentHeight));
        }
    }

    /**
     * Marks that the view leaves its parent to go fullscreen (or back), not for good; the player
     * is kept on detach either way, so there is nothing to change.
     */
    public void setDetachedByFullscreen(final boolean detachedByFullscreen) {
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void release() {
        if (mediaPlayer != null) {
            // Listeners are detached before release, and the field is cleared so the next
            // setVideoUri() makes a new player.
            mediaPlayer.clearListeners();
            mediaPlayer.setListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    //region VideoPlayer.PlayerListener
    @Override
    public void onVideoPrepared() {
        // From here on, start() and seekTo() take effect.
        prepared = true;
        if (listener != null) {
            listener.onVideoPrepared();
        }
    }

    @Override
    public void onBufferingUpdate(final int percent) {
    }

    @Override
    public void onError(final int what, final int extra) {
        // An error before prepare counts as a failed prepare; an error during playback leaves the
        // flag as it is.
        if (!prepared) {
            prepareFailed = true;
        }
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onInfo(final int what) {
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height) {
        contentWidth = width;
        contentHeight = height;
        updateTextureViewSize();
    }

    @Override
    public void onPlaybackCompleted() {
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }
    //endregion
}
