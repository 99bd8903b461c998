package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Mute, replay and fullscreen buttons over the player; they hide a while after being shown.
 */
public class ControlsView extends LinearLayout {

    public interface ControlsListener {

        void onMuteClicked(boolean shouldMute);

        void onReplayClicked();

        void onFullscreenClicked();
    }

    /**
     * Time the controls stay visible after show() while the ad has not completed.
     */
    private static final long HIDE_DELAY_MILLIS = 3000;

    @NonNull
    final ImageButton muteButton;
    @NonNull
    final ImageButton replayButton;
    @NonNull
    final ImageButton fullscreenButton;

    @Nullable
    private ControlsListener listener;

    /**
     * Starts muted, matching the silent icon set on the mute button below.
     */
    private boolean muted = true;
    private boolean completed;

    @NonNull
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public ControlsView(@NonNull final Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        muteButton = createButton(context, android.R.drawable.ic_lock_silent_mode);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                // The flag and icon change first, so the listener gets the new state: true means
                // mute now.
                if (muted) {
                    showUnmuted();
                } else {
                    showMuted();
                }
                if (listener != null) {
                    listener.onMuteClicked(muted);
                }
            }
        });

        replayButton = createButton(context, android.R.drawable.ic_media_play);
        // Hidden until showCompleted().
        replayButton.setVisibility(GONE);
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                if (listener != null) {
                    listener.onReplayClicked();
                }
            }
        });

        final View spacer = new View(context);
        // Weight 1 with zero width takes the free space and pushes the fullscreen button to the
        // far end.
        addView(spacer, new LayoutParams(0, 0, 1));

        fullscreenButton = createButton(context, android.R.drawable.ic_menu_zoom);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                if (listener != null) {
                    listener.onFullscreenClicked();
                }
            }
        });
    }

    @NonNull
    private ImageButton createButton(@NonNull final Context context, final int image) {
        final ImageButton button = new ImageButton(context);
        button.setImageResource(image);
        button.setBackgroundColor(Color.TRANSPARENT);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setListener(@Nullable final ControlsListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the controls; while playing they hide again after a delay.
     */
    public void show() {
        setVisibility(VISIBLE);
        // A pending hide is dropped first, so repeated calls restart the delay instead of stacking
        // hides.
        removeCallbacks(hideTask);
        // After completion no hide is posted, so replay stays reachable.
        if (!completed) {
            postDelayed(hideTask, HIDE_DELAY_MILLIS);
        }
    }

    /**
     * A tap on the player cancels the pending hide; showing them again restarts the delay.
     */
    public void handleClick() {
        // Visibility is left as it is; nothing hides the controls until show() runs again.
        removeCallbacks(hideTask);
    }

    public void showMuted() {
        muted = true;
        muteButton.setImageResource(android.R.drawable.ic_lock_silent_mode);
    }

    public void showUnmuted() {
        muted = false;
        muteButton.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
    }

    public void showFullscreen() {
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public void showWindowed() {
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
    }

    public void showCompleted() {
        completed = true;
        replayButton.setVisibility(VISIBLE);
        // completed is set before show(), so no hide is posted.
        show();
    }

    public void showPlaying() {
        completed = false;
        // The hide delay is not restarted here; call show() for that.
        replayButton.setVisibility(GONE);
    }
}
