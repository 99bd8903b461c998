/*
 * A native ad layout for feeds. BUILDER inflates the feed layout, binds each asset view by id and
 * registers a cover image. onMeasure gives that cover image a 16:9 height capped by a dimension
 * resource before the normal measure pass runs.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

@Keep
public class FeedNativeAdView extends NativeAdView {

    /**
     * Callers pass this builder to get the feed layout; createAdView only delegates to
     * inflateAdView.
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
        public FeedNativeAdView inflateAdView(@NonNull Context context,
                                              @Nullable ViewGroup container) {

            // The cast holds only if the layout's root is a FeedNativeAdView. Passing false uses
            // the container for layout params without attaching the view to it.
            final FeedNativeAdView adView = (FeedNativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.avo_nativead_feed, container, false);

            adView.setIconView(R.id.native_ad_icon);
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);

            // The result is used without a null check, so the layout must contain native_ad_image.
            final ImageView coverImageView = adView.findViewById(R.id.native_ad_image);
            coverImageView.setAdjustViewBounds(true);

            // set the cover image view. it's different
            // than the other ones. it does not contain text
            adView.setCoverImageView(coverImageView);
            return adView;
        }
    };

    public FeedNativeAdView(@NonNull Context context) {

        super(context);
    }

    public FeedNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public FeedNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    /**
     * Sizes the cover image before the parent pass, so that pass sees its final width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final ImageView coverImageView = getCoverImageView();
        if (coverImageView != null && width > 0) {
            // resize the cover image manually, capped at the max media height

            int height;

            final float ratio = .5625f; // 16:9
            // For example a width of 1080 px gives 1080 × 0.5625 = 607.5, truncated to 607, unless
            // the max height is smaller.
            height = (int) (width * ratio);
            int maxHeight = coverImageView.getResources().getDimensionPixelSize(R.dimen.avo_nativead_feed_media_max_height);
            if (height > maxHeight) {
                height = maxHeight;
            }

            // Layout params are updated along with the measure call, so later passes based on them
            // keep the same size.
            coverImageView.getLayoutParams().width = width;
            coverImageView.getLayoutParams().height = height;

            coverImageView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }

        // With no cover image or a zero width, the image is left alone and only the normal pass
        // runs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
