/*
 * A list-row native ad layout. BUILDER inflates it and binds icon, text, title, call to action,
 * star rating and ad-choice views by id. Unlike the feed, fullscreen and grid templates, it
 * registers no media container or cover image and adds no custom measuring.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

@Keep
public class ListNativeAdView extends NativeAdView {

    /**
     * Pass this builder where a NativeAdView.Builder is expected; createAdView simply returns
     * inflateAdView's result.
     */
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
        public ListNativeAdView inflateAdView(@NonNull Context context,
                                              @Nullable ViewGroup container) {

            // The root of the list layout must be a ListNativeAdView for this cast. The container
            // only supplies layout params, since the view is not attached.
            final ListNativeAdView adView = (ListNativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.avo_nativead_list, container, false);

            adView.setIconView(R.id.native_ad_icon);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);

            return adView;
        }
    };

    public ListNativeAdView(@NonNull Context context) {

        super(context);
    }

    public ListNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public ListNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }
}
