package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Card shown over the player while the video is not playing yet.
 */
public class EndCardView extends FrameLayout {

    public EndCardView(@NonNull final Context context) {
        super(context);
        final ImageView image = new ImageView(context);
        image.setImageResource(android.R.drawable.ic_media_play);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts as GONE and takes no space until show().
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
