package com.belvovik.mobileads;

import android.support.annotation.Nullable;

/**
 * The reward of a rewarded video, as shown in its pre-roll and post-roll messages.
 */
public class VideoReward {

    @Nullable
    final String type;

    final int amount;

    @Nullable
    final String imageUrl;

    /**
     * Carries the type, amount and image url of a RewardConfig; the enabled flag is not kept.
     */
    VideoReward(@Nullable String type, int amount, @Nullable String imageUrl) {
        this.type = type;
        this.amount = amount;
        this.imageUrl = imageUrl;
    }
}
