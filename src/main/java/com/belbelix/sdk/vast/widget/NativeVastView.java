package com.belbelix.sdk.vast.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;
import com.belbelix.sdk.vast.R;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.widget.tracking.ParentVisibilityChecker;
import com.belbelix.sdk.vast.widget.tracking.VastVisibilityOptions;
import com.belbelix.sdk.vast.widget.tracking.ViewVisibilityTracker;
import com.belbelix.sdk.vast.widget.tracking.VisibilityChecker;

import java.io.File;
import java.io.IOException;

/**
 * {@link NativeVastView} is used to render vast model.
 */
@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NativeVastView extends RelativeLayout
        implements Application.ActivityLifecycleCallbacks,
        TextureView.SurfaceTextureListener,
        PlayerTextureView.PlaybackListener,
        ControlsView.ControlsListener,
        ViewVisibilityTracker.VisibilityListener {

    /**
     * Interface definition for a {@link Listener} to receive callbacks.
     */
    public interface Listener {

        /**
         * Called on Vast starts playing
         */
        void onStarted();

        /**
         * Called when some error occurs
         */
        void onError();

        /**
         * Called on Vast completes playback
         */
        void onCompleted();

        /**
         * Called on click
         */
        void onClick();
    }

    @NonNull
    private final PlayerTextureView player;
    @NonNull
    private final RelativeLayout overlay;
    @NonNull
    private final ControlsView controls;
    @NonNull
    private final EndCardView endCard;

    @NonNull
    private VisibilityChecker visibilityCalculator;
    @Nullable
    private ViewVisibilityTracker visibilityTracker;
    @Nullable
    private VastEventReporter reporter;

    private boolean muted = true;
    private boolean pausedByView;
    private boolean wasPlaying;
    private boolean visible;

    private boolean started;
    // Values are set from the content size reported by {@link PlayerTextureView}
    protected int videoWidth;
    protected int videoHeight;
    private boolean fullscreen;

    @Nullable
    private ViewGroup parentGroup;
    @Nullable
    private ViewGroup.LayoutParams savedLayoutParams;
    protected int savedWidth;
    protected int savedHeight;

    @Nullable
    private Listener listener;
    @Nullable
    private VastModel vastModel;
    @Nullable
    private Uri videoUri;
    @Nullable
    private EventSubscriber mediaSubscriber;

    public NativeVastView(@NonNull Context context) {
        super(context);
        // Lifecycle callbacks are only registered when the context is an Activity, so the pause
        // and destroy handling depends on that.
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        }
        setId(R.id.avo_vast_native_view);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.BLACK);

        player = new PlayerTextureView(context);
        player.setId(R.id.avo_vast_surface);
        player.setListener(this);
        player.setSurfaceTextureListener(this);
        addView(player, new RelativeLayoutParamsBuilder()
                .height(ViewGroup.LayoutParams.FILL_PARENT)
                .width(ViewGroup.LayoutParams.FILL_PARENT)
                .build());

        overlay = new RelativeLayout(context);
        overlay.setId(R.id.avo_vast_overlay_view);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        addView(overlay, new RelativeLayoutParamsBuilder()
                .height(ViewGroup.LayoutParams.FILL_PARENT)
                .width(ViewGroup.LayoutParams.FILL_PARENT)
                .build());

        controls = new ControlsView(context);
        controls.setListener(this);
        controls.setVisibility(INVISIBLE);
        addView(controls, new RelativeLayoutParamsBuilder()
                .width(ViewGroup.LayoutParams.FILL_PARENT)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .rule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                .build());

        endCard = new EndCardView(context);
        addView(endCard, new RelativeLayoutParamsBuilder()
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .rule(RelativeLayout.CENTER_IN_PARENT)
                .build());

        visibilityCalculator = new ParentVisibilityChecker(VastVisibilityOptions.getVastVisibilityOptions().minVisiblePercent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (getContext().equals(activity) && visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (getContext().equals(activity)) {
            onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Callbacks are unregistered when the host activity is destroyed, so the application does
        // not keep this view alive.
        if (getContext().equals(activity)) {
            ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @NonNull
    private EventSubscriber createMediaSubscriber(@NonNull final String url) {

        final VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(url);
        subscriber.setListener(new VastMediaLoadingEventSubscriber.Listener() {

            @Override
            public void onError(@NonNull String errorUrl, @Nullable String reason) {
                // The subscriber removes itself on the first error or load, so each subscriber
                // fires at most once.
                EventManager.getInstance().unsubscribe(subscriber);
                NativeVastView.this.onError();
            }

            @Override
            public void onLoaded(@NonNull String loadedUrl, @NonNull String filePath) {
                EventManager.getInstance().unsubscribe(subscriber);
                setVideoUri(Uri.fromFile(new File(filePath)));
            }
        });
        return subscriber;
    }

    private void enterFullscreenState() {
        if (visibilityTracker != null) {
            // A null listener stops visibility callbacks while fullscreen covers the content.
            visibilityTracker.setListener(null);
        }
        player.unmute();
        controls.showUnmuted();
        controls.showFullscreen();
    }

    private void exitFullscreenState() {
        // Leaving fullscreen brings back the user's last mute choice, which is kept apart from the
        // unmute forced in fullscreen.
        if (muted) {
            player.mute();
            controls.showMuted();
        } else {
            player.unmute();
            controls.showUnmuted();
        }
        controls.showWindowed();
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }

    //region Tracking callbacks
    private void trackResume() {
        if (reporter != null) {
            reporter.trackResume();
        }
    }

    private void trackPause() {
        if (reporter != null) {
            reporter.trackPause();
        }
    }

    private void trackClose() {
        if (reporter != null) {
            reporter.trackClose();
        }
    }

    private void trackMute() {
        if (reporter != null) {
            reporter.trackMute();
        }
    }

    private void trackPausedState() {
        if (reporter != null) {
            reporter.trackPausedState();
        }
    }

    private void trackResumedState() {
        if (reporter != null) {
            reporter.trackResumedState();
        }
    }

    private void trackSkip() {
        if (reporter != null) {
            reporter.trackSkip();
        }
    }

    private void trackCompletion() {
        if (reporter != null) {
            reporter.trackCompletion();
        }
    }

    private void trackError() {
        if (reporter != null) {
            reporter.trackError();
        }
    }

    private void trackStart() {
        if (reporter != null) {
            reporter.trackStart();
        }
    }
    //endregion

    //region PlaybackListener Implementation
    /**
     * Called when the {@link VideoPlayer} has been created
     *
     * @param mediaPlayer The newly created {@link VideoPlayer}
     */
    @Override
    public void onMediaPlayerCreated(@NonNull VideoPlayer mediaPlayer) {
        if (reporter != null) {
            reporter.setPlayer(mediaPlayer);
        }
    }

    /**
     * Called when the {@link PlayerTextureView} player is ready to render
     */
    @Override
    public void onVideoPrepare() {
        endCard.show();

        // Resume playback if it was paused
        if (player.isPaused() && player.resume()) {
            trackResume();
        }
    }

    /**
     * Called when the {@link PlayerTextureView} player has been successfully set up
     */
    @Override
    public void onVideoPrepared() {
        endCard.hide();
        controls.show();

        // Starts tracking for the video visibility
        if (visibilityTracker != null) {
            // Any earlier tracker is unregistered before a new one replaces it, so two trackers
            // never report at the same time.
            visibilityTracker.unregister();
        }
        visibilityTracker = new ViewVisibilityTracker(this, visibilityCalculator);
        visibilityTracker.setListener(this);

        // Content size of the video as reported by the player
        videoHeight = player.getContentHeight() == null ? 0 : player.getContentHeight();
        videoWidth = player.getContentWidth() == null ? 0 : player.getContentWidth();

        player.updateTextureViewSize();
    }

    /**
     * Called when the player has started playing the video
     */
    @Override
    public void onVideoStarted() {
        started = true;
        trackStart();

        if (!pausedByView) {
            trackResume();
        }

        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * Called when the video, that the player plays, has completed
     */
    @Override
    public void onPlaybackCompleted() {
        trackPause();

        endCard.hide();
        controls.showCompleted();

        // When finished, playing has stopped
        started = false;

        // When preparation failed, no completion is reported and the listener is not told.
        if (player.isPrepareFailed()) {
            return;
        }

        trackCompletion();

        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * Called when the {@link PlayerTextureView} has stumbled on an error
     */
    @Override
    public void onError() {
        trackError();
        if (listener != null) {
            listener.onError();
        }
    }
    //endregion

    //region SurfaceTextureListener Implementation
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Surface is created, so attach the uri to the player
        if (videoUri != null && player.mediaPlayer == null) {
            setVideoUri(videoUri);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // When the surface is destroyed before a player exists, the uri is set again; a detach
        // (fullscreen, scrolling away) with a player is no error.
        if (videoUri != null && player.mediaPlayer == null) {
            setVideoUri(videoUri);
        }
        // Returning false keeps the SurfaceTexture from being released at this point.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    //endregion

    //region Controls button callback impls
    @Override
    public void onMuteClicked(boolean shouldMute) {
        if (shouldMute) {
            player.mute();
        } else {
            player.unmute();
        }
        muted = shouldMute;
    }

    @Override
    public void onReplayClicked() {
        player.seekTo(0);
        player.start();
        controls.show();
        controls.showPlaying();
        trackResume();

        // When replayed, starts again
        started = false;
    }

    @Override
    public void onFullscreenClicked() {
        if (!fullscreen) {
            fullscreen = true;

            final View root = getRootView().findViewById(android.R.id.content);
            final ViewParent parent = getParent();
            if ((parent instanceof ViewGroup)) {
                // The current parent is remembered on each entry (the view may have moved since),
                // and it is what exiting fullscreen returns the view to.
                if (parentGroup != parent) {
                    parentGroup = (ViewGroup) parent;
                    // Set requestFocus
                    parentGroup.setFocusableInTouchMode(true);
                    parentGroup.requestFocus();
                    // Add a key listener for exit fullscreen on device back button
                    parentGroup.setOnKeyListener(keyListener);
                }
                // Mark the player as detached by fullscreen
                player.setDetachedByFullscreen(true);
                // Save it's original layout params
                savedLayoutParams = getLayoutParams();
                // The saved width and height are kept so the original size can be restored when
                // fullscreen is exited.
                savedWidth = savedLayoutParams.width;
                savedHeight = savedLayoutParams.height;
                // Remove the view
                parentGroup.removeView(this);
            }

            // Attach to the root content view
            if (root instanceof ViewGroup) {
                setBackgroundColor(getResources().getColor(R.color.avo_vast_fullscreen_background));
                final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) root).addView(this, lp);
                resize();
            }
            // Fullscreen always unmutes, whatever the user chose before.
            enterFullscreenState();
        } else {
            fullscreen = false;

            final ViewParent parent = getParent();
            if ((parent instanceof ViewGroup)) {
                boolean hasParent = false;
                // The view returns to its first parent only if that parent is itself still
                // attached to a parent; otherwise it is just removed from the root.
                if (parentGroup != null && parentGroup.getParent() != null) {
                    player.setDetachedByFullscreen(true);
                    hasParent = true;
                }

                // Remove the view from it's root group
                setBackgroundColor(Color.TRANSPARENT);
                ((ViewGroup) parent).removeView(this);

                // Resurrect the view to the original group
                if (hasParent) {
                    parentGroup.addView(this);
                    // and restore it's layout params to restore the size
                    setLayoutParams(savedLayoutParams);
                }
            }
            exitFullscreenState();
        }
    }
    //endregion

    //region VisibilityListener Impl
    /**
     * Called on Vast view visibility change
     * If changed, the current visibility state is passed as {@code visible}
     *
     * @param child   {@link View} of vast whose visibility changes
     * @param visible Visibility state of current vast
     */
    @Override
    public void onVisibilityChanged(@NonNull View child, boolean visible) {
        NativeVastView.this.visible = visible;
        if (visible) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }
    //endregion

    //region View Methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outside fullscreen, keep a 16:9 aspect ratio
        if (!fullscreen) {
            final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
            int sizeW = MeasureSpec.getSize(widthMeasureSpec);
            final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
            final int sizeH = MeasureSpec.getSize(heightMeasureSpec);
            final int defW = getMeasuredWidth();
            final int defH = getMeasuredHeight();
            int w;
            int h;
            // UNSPECIFIED and AT_MOST widths fall back to the previously measured width, and
            // AT_MOST may only shrink it.
            if (specModeW != MeasureSpec.EXACTLY) {
                if (specModeW == MeasureSpec.AT_MOST) {
                    sizeW = Math.min(sizeW, defW);
                } else {
                    sizeW = defW;
                }
            }
            w = sizeW;
            // Outside fullscreen the height is 9/16 of the width, so a width of 1600 gives a
            // height of 900.
            h = (int) (0.5625f * w);
            // When the available height is smaller than the 16:9 height, the height wins and the
            // width is derived from it; a height limit of 450 gives a width of 800. An UNSPECIFIED
            // height sets no limit.
            if (specModeH != MeasureSpec.UNSPECIFIED && sizeH < h) { // snap to height
                h = sizeH;
                w = (int) (h * (16f / 9f));
            }
            // Layout params are rewritten only when either side differs by two pixels or more,
            // which keeps rounding from requesting a new layout on every pass.
            if (Math.abs(h - defH) >= 2 || Math.abs(w - defW) >= 2) {
                getLayoutParams().width = w;
                getLayoutParams().height = h;
            }
            setMeasuredSize(w, h);
        }
        // The model is set up lazily on the first measure after setVast, and only while no
        // reporter exists, so later measures do not set it up again.
        if (reporter == null && vastModel != null) {
            setupVast(vastModel);
        }
        // The super call measures the children, and RelativeLayout also sets its own measured
        // size, so this size applies only through the layout params written above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setupVast(@NonNull final VastModel vastModel) {
        wasPlaying = false;
        // A reporter is created before the hasVideo check, so tracking calls still reach a
        // reporter when there is no video.
        reporter = new VastEventReporter(vastModel);

        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Taps only toggle the controls once a player exists and reports a positive
                // duration.
                if (player.isAvailable() && player.mediaPlayer != null && player.getDuration() > 0) {
                    controls.handleClick();
                    controls.show();
                }
            }
        });

        if (!vastModel.hasVideo()) {
            player.hide();
            endCard.hide();
            return;
        }
        if (vastModel.mediaModel == null) {
            return;
        }
        // This replaces the reporter built above for the same model.
        reporter = new VastEventReporter(vastModel);
        switch (vastModel.mediaModel.cacheStatus.status) {
            case STREAMING:
                setVideoUri(Uri.parse(vastModel.mediaModel.mediaUrl));
                break;
            case LOADED:
                if (!TextUtils.isEmpty(vastModel.mediaModel.cacheStatus.url)) {
                    setVideoUri(Uri.fromFile(new File(vastModel.mediaModel.cacheStatus.url)));
                } else {
                    // A LOADED status without a cache path is treated as a broken model and fails
                    // loudly rather than playing nothing.
                    throw new IllegalStateException("Cache url is empty for status LOADED");
                }
                break;
            case ERROR:
                if (reporter != null) {
                    reporter.trackError();
                }
                if (listener != null) {
                    listener.onError();
                }
                break;
            case IS_LOADING:
                endCard.show();
                // While the media is still loading, the end card stays up and playback is set up
                // from the loaded file path when the loading event arrives.
                mediaSubscriber = createMediaSubscriber(vastModel.mediaModel.mediaUrl);
                EventManager.getInstance().subscribe(mediaSubscriber, VastMediaLoadingEventSubscriber.getEventActions());
                break;
            default:
                break;
        }
    }

    /**
     * This method pauses playback (if currently playing).
     * Since we don't want to interfere with controls pausing state of playback only
     * when {@code pausedByView} is false.
     */
    void pausePlayback() {
        // If playback is already paused by the view, nothing is done, so wasPlaying keeps the
        // state from before the first pause.
        if (!pausedByView) {
            wasPlaying = player.isPlaying();
            if (wasPlaying) {
                pausedByView = true;
                player.pause();
                trackPause();
                trackPausedState();
            }
        }
    }

    @VisibleForTesting
    void setMeasuredSize(int w, int h) {
        setMeasuredDimension(w, h);
    }

    /**
     * When view becomes visible, we should resume playback
     * if it was paused
     */
    void resumePlayback() {
        // Report the start if the player is already playing without a start callback
        if (!started && player.isPlaying()) {
            onVideoStarted();
        }
        // Since we don't want to interfere with controls pausing state of playback only
        // when pausedByView is true (We have paused playback earlier due to the scroll view, etc.)
        if (pausedByView && wasPlaying && player.resume()) {
            pausedByView = false;
            trackResume();
            trackResumedState();
        }
    }
    //endregion

    //region Public Methods
    /**
     * Releases tracking, reporting, the player and the media subscription, and removes the {@link Listener}
     */
    public void clear() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
            visibilityTracker.unregister();
            visibilityTracker = null;
        }
        // We need to release any associated resource with reporter
        if (reporter != null) {
            reporter.release();
            reporter = null;
        }
        player.release();
        EventManager.getInstance().unsubscribe(mediaSubscriber);
        listener = null;
    }

    public void resize() {

        // No size is known before the video is prepared, or when the player reports none (0).
        if (videoHeight <= 0 || videoWidth <= 0) {
            return;
        }

        final View parent = (View) getParent();
        if (parent == null) {
            return;
        }

        // This is the video's width-to-height ratio; for 1280x720 it is about 1.78.
        final float scale = (float) videoWidth / (float) videoHeight;

        final int parentW = parent.getWidth();
        final int parentH = parent.getHeight();

        final float parentScale = (float) parentW / (float) parentH;
        int newW;
        int newH;
        // The video is fitted inside the parent: a video wider than the parent takes the full
        // parent width, otherwise the full parent height. A 1.78 video in a 1000x1000 parent
        // becomes 1000x561.
        if (scale > parentScale) {
            newW = parentW;
            newH = (int) (parentW / scale);
        } else {
            newH = parentH;
            newW = (int) (parentH * scale);
        }

        // Ensure that resizing happens only when needed
        final LayoutParams lp = (LayoutParams) player.getLayoutParams();
        // The player's params are changed only when the size really differs, which avoids needless
        // relayout and texture resizing.
        if (lp.width != newW || lp.height != newH) {
            lp.width = newW;
            lp.height = newH;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            player.setLayoutParams(lp);
            player.setScaleType(VideoScaler.ScaleType.CENTER_CROP);
            player.updateTextureViewSize();
        }
    }

    /**
     * Sets the {@link Listener} that receives events from the {@link NativeVastView}
     *
     * @param listener A {@link Listener} to listen from current ad lifecycle events
     */
    public void setListener(@Nullable final Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the {@link VastModel} to play; it is set up on the next measure pass.
     *
     * @param vast A {@link VastModel} model
     */
    public void setVast(@NonNull final VastModel vast) {
        vastModel = vast;
    }

    @VisibleForTesting
    void setVideoUri(@NonNull Uri uri) {
        try {
            videoUri = uri;
            player.setVideoUri(uri);
            // Every new video starts muted, which matches the default muted state.
            player.mute();

            // Pause playback, since surface is not visible...
            if (!visible) {
                pausePlayback();
            }
        } catch (IOException e) {
            // The video can't be played, so report the error and don't retry playback
            videoUri = null;
            onError();
        }
    }
    //endregion

    //region Activity Lifecycle and Callback Methods
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (visibilityTracker != null) {
            visibilityTracker.onPreDraw();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (visibilityTracker != null) {
            visibilityTracker.onPreDraw();
        }
    }

    public void onPause() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }
        pausePlayback();
    }

    public void onResume() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
        resumePlayback();
    }

    @NonNull
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(@NonNull final View view, final int keyCode, @NonNull final KeyEvent event) {
            // Only the release of the back key is handled, and only in fullscreen, so the press is
            // not handled twice.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && NativeVastView.this.fullscreen) {
                onFullscreenClicked();
                return true;
            }
            return false;
        }
    };

    public void destroy() {
        // Close-related events are sent only when the player was prepared successfully.
        if (!player.isPrepareFailed()) {
            trackSkip();
            trackMute();
            trackClose();
        }
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
            visibilityTracker.unregister();
        }
        EventManager.getInstance().unsubscribe(mediaSubscriber);
    }
    //endregion
}
