/*
 * Hosts a native ad whose layout comes from a JSON template instead of an XML resource. The public
 * inflate picks the template for the current screen orientation and hands it to JsonViewInflater,
 * passing the parent given at construction. The generated root's children and layout params are
 * moved onto this view. The views found under the ViewHolder ids are then registered with the
 * NativeAdView setters.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAdView;

import org.json.JSONObject;

/**
 * Dynamic layout of NativeAdView
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

  @NonNull
  public static final Builder BUILDER = new Builder() {
    @NonNull
    @Override
    public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
      return new DynamicNativeAdView(context, parent);
    }
  };
  @Nullable
  private ViewGroup parent;

  /**
   * Constructs a DynamicNativeAdView
   *
   * @param context Context
   */
  public DynamicNativeAdView(@NonNull Context context) {
    super(context);
  }

  /**
   * Constructs a DynamicNativeAdView
   *
   * @param context      Context
   * @param attributeSet Attribute Set
   */
  public DynamicNativeAdView(@NonNull final Context context,
                             @Nullable final AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  /**
   * Constructs a DynamicNativeAdView
   *
   * @param context      Context
   * @param attributeSet Attribute Set
   * @param defStyle     Style
   */
  public DynamicNativeAdView(@NonNull final Context context,
                             @Nullable final AttributeSet attributeSet, final int defStyle) {
    super(context, attributeSet, defStyle);
  }

  /**
   * Constructs a DynamicNativeAdView
   *
   * @param context Context
   * @param parent  ViewGroup
   */
  public DynamicNativeAdView(@NonNull final Context context,
                             @Nullable final ViewGroup parent) {
    super(context);
    this.parent = parent;
  }

  /**
   * Inflates Layout from {@link DynamicLayoutTemplate}
   *
   * @param context  Context
   * @param template DynamicLayoutTemplate
   */
  public void inflate(@NonNull final Context context, @NonNull final DynamicLayoutTemplate template) {
    // Asks the template for the layout of the current orientation, so a rotated device may get a
    // different tree.
    final JSONObject templateJson =
        template.getLayout(context.getResources().getConfiguration().orientation);

    if (templateJson == null) {
      Logger.error("No template found for DynamicNativeAdView");
    } else {
      inflate(context, templateJson);
    }
  }

  /**
   * Inflates the Layout
   *
   * @param context      Context
   * @param templateJson the view tree
   */
  private void inflate(@NonNull final Context context, @NonNull final JSONObject templateJson) {

    // Passing ViewHolder.class makes the inflater create a holder, bind its annotated fields, and
    // store it as the root's plain tag.
    final View generatedView =
        JsonViewInflater.inflate(context, templateJson, parent, ViewHolder.class);

    // Both checks are needed. The root widget must itself be a NativeAdView, and a ViewHolder tag
    // exists only if the holder was created.
    if (generatedView instanceof NativeAdView &&
        generatedView.getTag() instanceof ViewHolder) {

      final NativeAdView nativeAdView = (NativeAdView) generatedView;

      // The generated root is thrown away, so its layout params are copied onto this view, which
      // takes its place.
      setLayoutParams(nativeAdView.getLayoutParams());

      // size is read once before the loop because each removal lowers the child count. For
      // example, with 3 children the loop runs 3 times, always moving index 0.
      for (int i = 0, size = nativeAdView.getChildCount(); i < size; i++) {
        // removing a child shifts the remaining ones, so always take the first
        final View childView = nativeAdView.getChildAt(0);
        if (childView != null) {
          // A view can have only one parent, so it is detached from the generated root before
          // being added here.
          nativeAdView.removeView(childView);
          addView(childView);
        }
      }

      final ViewHolder viewHolder = (ViewHolder) generatedView.getTag();

      // Each holder field may be null when no template view carried that id, and it is handed to
      // its setter as it is.
      setIconView(viewHolder.iconView);
      setMediaContainerView(viewHolder.mediaContainerView);
      setCoverImageView(viewHolder.coverImageView);
      setTextView(viewHolder.textView);
      setTitleView(viewHolder.titleView);
      setCallToActionView(viewHolder.callToActionView);
      setStarRatingView(viewHolder.starRatingView);
      setAdChoiceContainerView(viewHolder.adChoicesContainerView);
      setAdChoiceIconView(viewHolder.adChoicesIconView);
      setAdAttributionView(viewHolder.attributionView);
    } else {
      // Only logged. The view stays empty and none of the asset setters are called.
      Logger.error("Fail to create DynamicNativeView");
    }
  }

  /**
   * View Id holder for inflating
   */
  private static class ViewHolder {

    @DynamicViewId(id = "native_ad_icon")
    @Nullable
    public ImageView iconView;

    @DynamicViewId(id = "native_ad_image")
    @Nullable
    public ImageView coverImageView;

    @DynamicViewId(id = "native_ad_media_container")
    @Nullable
    public ViewGroup mediaContainerView;

    @DynamicViewId(id = "native_ad_title")
    @Nullable
    public TextView titleView;

    @DynamicViewId(id = "native_ad_text")
    @Nullable
    public TextView textView;

    @DynamicViewId(id = "native_ad_star_rating")
    @Nullable
    public RatingBar starRatingView;

    @DynamicViewId(id = "native_ad_call_to_action")
    @Nullable
    public TextView callToActionView;

    @DynamicViewId(id = "native_ad_choices_container")
    @Nullable
    public ViewGroup adChoicesContainerView;

    @DynamicViewId(id = "native_ad_choices_icon")
    @Nullable
    public ImageView adChoicesIconView;

    @DynamicViewId(id = "native_ad_attribution")
    @Nullable
    public TextView attributionView;

    /**
     * Required because the inflater builds the holder through Class.getConstructor(), which finds
     * only public no-argument constructors.
     */
    public ViewHolder() {
      super();
    }
  }
}
