/*
 * A square native ad cell for grids. BUILDER inflates the grid layout and binds title, media, call
 * to action and ad-choice views. When given a container, it sets the cell to half the container's
 * shorter side, but no less than 160 dp. onMeasure then forces a square of the smaller offered
 * side. It measures every child, plus the video view inside the media container, at that exact
 * size.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.vast.widget.NativeVastView;

@Keep
public class GridNativeAdView extends NativeAdView {

    /**
     * Lower bound on the cell side, converted to pixels with the display density.
     */
    public static final int MIN_CELL_SIZE_IN_DP = 160;

    @NonNull
    public static final Builder BUILDER = new Builder() {

        @NonNull
        @Override
        public NativeAdView createAdView(@NonNull Context context,
                                         @Nullable ViewGroup container) {

            return inflateAdView(context, container);
        }

        @NonNull
        public GridNativeAdView inflateAdView(@NonNull Context context,
                                              @Nullable ViewGroup container) {

            final GridNativeAdView adView = (GridNativeAdView) LayoutInflater
                    .from(context)
                    .inflate(R.layout.avo_nativead_grid, container, false);

            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);

            final ImageView coverImageView = adView.findViewById(R.id.native_ad_image);
            // Unlike the feed template, the image does not adjust its bounds to the picture's
            // aspect ratio.
            coverImageView.setAdjustViewBounds(false);

            // set the cover image view. it's different
            // than the other ones. it does not contain text
            adView.setCoverImageView(coverImageView);

            if (container != null) {
                final float density = container.getResources().getDisplayMetrics().density;
                // A container not yet measured reports 0 here, giving a size of 0 that the minimum
                // below replaces.
                final int containerSize = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight());
                int sizeInPx = containerSize / 2;

                // For example, at density 3 the minimum is 480 px. A 1080×1920 container gives 540
                // and keeps it, while a 600×800 one gives 300, which is raised to 480 with a
                // warning.
                final int minSizeInPx = (int) (MIN_CELL_SIZE_IN_DP * density);
                if (sizeInPx < minSizeInPx) {
                    sizeInPx = minSizeInPx;
                    Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate.");
                }

                // Inflating with a non-null container gives the root layout params, so these are
                // non-null here.
                ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
                layoutParams.width = sizeInPx;
                layoutParams.height = sizeInPx;
                adView.setLayoutParams(layoutParams);
            }

            return adView;
        }
    };

    public GridNativeAdView(@NonNull Context context) {

        super(context);
    }

    public GridNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs) {

        super(context, attrs);
    }

    public GridNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The smaller of the two specs is used for both sides, so the cell is always square and
        // fits the offered space; a spec without a size leaves the other one.
        final int size = width > 0 && height > 0 ? Math.min(width, height) : width > height ? width : height;

        // For example, specs of 500 and 800 give 500; 500 and 0 give 500; 0 and 0 fall to the
        // unchanged pass below.
        if (size > 0) {
            getLayoutParams().height = size;
            getLayoutParams().width = size;

            setMeasuredDimension(size, size);

            final int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            measureChildrenWithSpec(spec);
            // The parent pass runs with the same exact square spec for both sides.
            super.onMeasure(spec, spec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Every direct child is measured square at the full cell size, whatever its own layout params
     * say.
     */
    private void measureChildrenWithSpec(int spec) {

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            childView.measure(spec, spec);
        }

        // the vast view inside the media container is measured too
        ViewGroup mediaContainerView = getMediaContainerView();
        if (mediaContainerView != null) {
            // findViewById searches the container's whole subtree, so the video view is found
            // however deeply it is nested.
            NativeVastView nativeVastView = mediaContainerView.findViewById(R.id.avo_vast_native_view);
            if (nativeVastView != null) {
                nativeVastView.measure(spec, spec);
            }
        }
    }
}
