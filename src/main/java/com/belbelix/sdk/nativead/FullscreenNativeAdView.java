/*
 * A fullscreen native ad layout. BUILDER inflates it and binds the asset views and cover image
 * like the feed template, then also wires a close button. The button and its click listener are
 * stored separately and either can arrive first. setCloseBtn and setCloseBtnListener each attach
 * the stored listener to the stored button whenever a button is present.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@Keep
public class FullscreenNativeAdView extends NativeAdView {

    @NonNull
    @SuppressWarnings("UnusedDeclaration")
    public static final Builder BUILDER = new Builder() {

        @NonNull
        @Override
        public NativeAdView createAdView(@NonNull Context context,
                                         @Nullable ViewGroup container) {

            return inflateAdView(context, container);
        }

        @NonNull
        public FullscreenNativeAdView inflateAdView(@NonNull Context context,
                                                    @Nullable ViewGroup container) {

            // The layout root must be a FullscreenNativeAdView for this cast to succeed.
            final FullscreenNativeAdView adView = (FullscreenNativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.avo_nativead_fullscreen, container, false);

            adView.setIconView(R.id.native_ad_icon);
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);

            final ImageView coverImageView = adView.findViewById(R.id.native_ad_image);
            coverImageView.setAdjustViewBounds(true);

            // set the cover image view. it's different
            // than the other ones. it does not contain text
            adView.setCoverImageView(coverImageView);

            // set the close button
            adView.setCloseBtn(R.id.native_ad_self_close);

            // The close button is looked up during inflation, so a listener set later through
            // setCloseBtnListener still reaches it.
            return adView;
        }
    };

    /**
     * Null until setCloseBtn finds a view with the given id.
     */
    @Nullable
    View closeBtn;

    /**
     * Kept so that a button found later gets the same listener.
     */
    @Nullable
    View.OnClickListener onCloseBtnListener;

    public FullscreenNativeAdView(@NonNull Context context) {

        super(context);
    }

    public FullscreenNativeAdView(@NonNull Context context,
                                  @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public FullscreenNativeAdView(@NonNull Context context,
                                  @Nullable AttributeSet attrs,
                                  int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    /**
     * Package-private, so only code in this package sets the close action. For example, a listener
     * set before setCloseBtn is applied when the button is found.
     */
    void setCloseBtnListener(@NonNull View.OnClickListener closeListener) {

        onCloseBtnListener = closeListener;
        if (closeBtn != null) {
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }

    /**
     * If the id is not found in this view, closeBtn becomes null and the previously found button
     * keeps whatever listener it had.
     */
    public void setCloseBtn(@IdRes int closeBtnResId) {

        closeBtn = findViewById(closeBtnResId);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }
}
