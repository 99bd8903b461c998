package com.belbelix.sdk.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.nativeassets.model.NativeAdData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The view a native ad is rendered into. A template names its asset views; an asset the ad lacks
 * hides its view.
 */
@Keep
public abstract class NativeAdView extends FrameLayout {

    /**
     * Creates the views of a template.
     */
    public interface Builder {
        /**
         * The container may be null.
         */
        @NonNull
        NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup container);
    }

    /**
     * Custom look of the rendered ad.
     */
    public static class Attributes {

        /**
         * Null leaves the attribution view's text as it is.
         */
        @Nullable
        public final CharSequence attributionText;
        /**
         * Null leaves this view's background as it is.
         */
        @Nullable
        @ColorInt
        public final Integer backgroundColor;

        public Attributes(@Nullable CharSequence attributionText, @Nullable @ColorInt Integer backgroundColor) {
            this.attributionText = attributionText;
            this.backgroundColor = backgroundColor;
        }
    }

    @Nullable
    private ImageView iconView;
    @Nullable
    private TextView textView;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView callToActionView;
    @Nullable
    private RatingBar starRatingView;
    @Nullable
    private ViewGroup adChoiceContainerView;
    @Nullable
    private ImageView adChoiceIconView;
    @Nullable
    private TextView adAttributionView;
    @Nullable
    private ViewGroup mediaContainerView;
    @Nullable
    private ImageView coverImageView;
    @Nullable
    private Attributes attributes;

    public NativeAdView(@NonNull Context context) {
        super(context);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks the id up in this view and its descendants, so call it after the template's views
     * exist. An id not found sets null and leaves that asset unbound. A view of another type
     * throws ClassCastException. The other id setters work the same way.
     */
    public void setIconView(@IdRes int id) {
        setIconView((ImageView) findViewById(id));
    }

    public void setIconView(@Nullable ImageView iconView) {
        this.iconView = iconView;
    }

    public void setTextView(@IdRes int id) {
        setTextView((TextView) findViewById(id));
    }

    public void setTextView(@Nullable TextView textView) {
        this.textView = textView;
    }

    public void setTitleView(@IdRes int id) {
        setTitleView((TextView) findViewById(id));
    }

    public void setTitleView(@Nullable TextView titleView) {
        this.titleView = titleView;
    }

    public void setCallToActionView(@IdRes int id) {
        setCallToActionView((TextView) findViewById(id));
    }

    public void setCallToActionView(@Nullable TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    public void setStarRatingView(@IdRes int id) {
        setStarRatingView((RatingBar) findViewById(id));
    }

    public void setStarRatingView(@Nullable RatingBar starRatingView) {
        this.starRatingView = starRatingView;
    }

    public void setAdChoiceContainerView(@IdRes int id) {
        setAdChoiceContainerView((ViewGroup) findViewById(id));
    }

    public void setAdChoiceContainerView(@Nullable ViewGroup adChoiceContainerView) {
        this.adChoiceContainerView = adChoiceContainerView;
    }

    public void setAdChoiceIconView(@IdRes int id) {
        setAdChoiceIconView((ImageView) findViewById(id));
    }

    public void setAdChoiceIconView(@Nullable ImageView adChoiceIconView) {
        this.adChoiceIconView = adChoiceIconView;
    }

    public void setAdAttributionView(@IdRes int id) {
        setAdAttributionView((TextView) findViewById(id));
    }

    public void setAdAttributionView(@Nullable TextView adAttributionView) {
        this.adAttributionView = adAttributionView;
    }

    public void setMediaContainerView(@IdRes int id) {
        setMediaContainerView((ViewGroup) findViewById(id));
    }

    public void setMediaContainerView(@Nullable ViewGroup mediaContainerView) {
        this.mediaContainerView = mediaContainerView;
    }

    @Nullable
    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    /**
     * There is no id overload for the cover image.
     */
    public void setCoverImageView(@Nullable ImageView coverImageView) {
        this.coverImageView = coverImageView;
    }

    @Nullable
    public ImageView getCoverImageView() {
        return coverImageView;
    }

    /**
     * Read when renderAdData runs, so set it before then.
     */
    public void setAttributes(@NonNull Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Binds the assets. A media view takes the place of the cover image in the media container.
     */
    public void renderAdData(@NonNull NativeAdData.AdData adData, @Nullable View adChoiceView, @Nullable View mediaView) {
        // Null or empty text hides the view; an image without a drawable does the same.
        bindText(titleView, adData.title);
        bindText(textView, adData.text);
        bindText(callToActionView, adData.callToAction);
        bindImage(iconView, adData.icon);

        // Both are needed. Without a container the media view is not used, and the cover image
        // shows instead.
        if (mediaView != null && mediaContainerView != null) {
            // addView appends, so children already in the container stay.
            mediaContainerView.addView(mediaView);
            if (coverImageView != null) {
                // The media view takes the cover image's place.
                coverImageView.setVisibility(GONE);
            }
        } else {
            bindImage(coverImageView, adData.image);
        }

        // Hidden when the ad has no rating; the asset's value is cast to float for the bar.
        if (starRatingView != null) {
            starRatingView.setVisibility(adData.starRating != null ? VISIBLE : GONE);
            if (adData.starRating != null) {
                starRatingView.setRating((float) adData.starRating.value);
            }
        }

        // The icon and its container show only when the ad has an AdChoice icon.
        bindImage(adChoiceIconView, adData.adChoice != null ? adData.adChoice.icon : null);
        if (adChoiceContainerView != null) {
            adChoiceContainerView.setVisibility(adData.adChoice != null && adData.adChoice.icon != null ? VISIBLE : GONE);
        }

        // Without attribution text the view keeps whatever text it had.
        if (adAttributionView != null && attributes != null && attributes.attributionText != null) {
            adAttributionView.setText(attributes.attributionText);
        }
        if (attributes != null && attributes.backgroundColor != null) {
            setBackgroundColor(attributes.backgroundColor);
        }
    }

    /**
     * The views a tap on opens the ad.
     */
    @NonNull
    public Collection<View> getClickableViews() {
        // Only asset views that were set, including hidden ones. The AdChoice, attribution and
        // media views are never included.
        Collection<View> views = new ArrayList<>();
        for (View view : new View[]{iconView, titleView, textView, callToActionView, starRatingView, coverImageView}) {
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * The text is set even when the view is hidden, so a hidden view never keeps an older ad's
     * text.
     */
    private static void bindText(@Nullable TextView view, @Nullable CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * A missing image, or one without a drawable, clears the view and hides it.
     */
    private static void bindImage(@Nullable ImageView view, @Nullable NativeAdData.AdData.Image image) {
        if (view != null) {
            Drawable drawable = image != null ? image.drawable : null;
            view.setImageDrawable(drawable);
            view.setVisibility(drawable == null ? GONE : VISIBLE);
        }
    }
}
