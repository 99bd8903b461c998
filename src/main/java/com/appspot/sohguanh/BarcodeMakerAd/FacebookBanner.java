/*
 * Loads Facebook Audience Network native ads into a list and renders one at a time into banner
 * views with fixed ids (icon, title, rating, install button, privacy link, click area). Each
 * constructor starts numAd loads for one placement, and every ad that loads is appended to
 * arrayList by its listener. showAd looks up the views through an Activity, showAd2 through a
 * RelativeLayout, and both rotate through the list with currAdNumber, while showAd3 renders a
 * given ad into a given layout. The nativeAd field is shared: it holds the ad being built during
 * construction and the ad on screen afterwards.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FacebookBanner   {
    /**
     * The first two constructors each set one of activity and relativeLayout and the third sets
     * neither; that choice decides which show method can find its views.
     */
    private final Activity activity;
    private final RelativeLayout relativeLayout;
    private NativeAd nativeAd;
    /**
     * Used only by the third constructor: true once its list holds an ad.
     */
    public boolean loaded;
    public ArrayList<NativeAd> arrayList;
    private Context context;
    /**
     * Index of the next ad to show; showAd and showAd2 post-increment it and wrap it to zero.
     */
    private int currAdNumber;

    public void showAd() {
        if (arrayList == null || arrayList.isEmpty()) 
            return;
        // Wraps the rotation: with three ads the calls show indices 0, 1, 2, then currAdNumber is
        // 3, so it resets and index 0 is shown again.
        if (currAdNumber >= arrayList.size())
            currAdNumber = 0;
        // Stores the shown ad in the field, which the privacy click handler reads when clicked.
        nativeAd = arrayList.get(currAdNumber++);
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        if (adIcon != null)
            NativeAd.downloadAndDisplayImage(adIcon, (ImageView) activity.findViewById(R.id.facebook_banner_icon));
        ((TextView) activity.findViewById(R.id.facebook_banner_title)).setText(nativeAd.getAdBody());
        NativeAd.Rating adRating = nativeAd.getAdStarRating();
        // The rating view is shown with one decimal in the default locale, so 3.87 shows as 3.9,
        // or hidden when the ad has no rating.
        if (adRating != null) {
            ((TextView) activity.findViewById(R.id.facebook_banner_rating)).setText(String.format("%.1f", adRating.getValue()));
            activity.findViewById(R.id.facebook_banner_rating).setVisibility(View.VISIBLE);
        } else
            activity.findViewById(R.id.facebook_banner_rating).setVisibility(View.GONE);
        Button btnCallToAction = (Button) activity.findViewById(R.id.facebook_banner_install);
        btnCallToAction.setText(nativeAd.getAdCallToAction());
        // The handler reads the nativeAd field at click time, so it opens the AdChoices link of
        // whichever ad is current then.
        activity.findViewById(R.id.facebook_banner_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(nativeAd.getAdChoicesLinkUrl()));
                context.startActivity(intent);
            }
        });
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(activity.findViewById(R.id.facebook_banner_icon));
        clickableViews.add(activity.findViewById(R.id.facebook_banner_title));
        clickableViews.add(btnCallToAction);
        clickableViews.add(activity.findViewById(R.id.facebook_banner_click));
        // The install button's parent is registered as the ad view, with icon, title, button and
        // click area as the clickable children.
        nativeAd.registerViewForInteraction((View) btnCallToAction.getParent(), clickableViews);
    }

    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;

        public DownloadImage(ImageView image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && image != null)
                image.setImageBitmap(result);
        }
    }

    /**
     * Starts numAd loads; each listener adds its ad when loaded, so arrayList grows in the order
     * loads finish, and failed loads add nothing.
     */
    public FacebookBanner(String placementId, Activity activity, int numAd, Context context) {
        this.relativeLayout = null;
        this.activity = activity;
        this.context = context;
        arrayList = new ArrayList<NativeAd>();
        for (int i=0; i < numAd; i++) {
            nativeAd = new NativeAd(this.context, placementId);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    // This tests the shared nativeAd field, set to the last ad created in the
                    // loop, not the ad passed in.
                    if (nativeAd == null || ad == null) {
                       return;
                    }
                    arrayList.add((NativeAd) ad);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override public void onLoggingImpression(Ad ad) {
                }

            });
            nativeAd.loadAd();
        }
        // Shows only what is already in arrayList; if it is still empty showAd returns, and ads
        // loaded later appear on a later showAd call.
        showAd();
    }

    /**
     * Same rotation as showAd but looks up views in the RelativeLayout; calling it on an instance
     * built with an Activity fails since relativeLayout is null.
     */
    public void showAd2() {
            if (arrayList == null || arrayList.isEmpty()) 
                return;

            if (currAdNumber >= arrayList.size())
                currAdNumber = 0;

            nativeAd = arrayList.get(currAdNumber++);
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            if (adIcon != null) {
                NativeAd.downloadAndDisplayImage(adIcon, (ImageView) relativeLayout.findViewById(R.id.facebook_banner_icon));
            }
            ((TextView) relativeLayout.findViewById(R.id.facebook_banner_title)).setText(nativeAd.getAdBody());
            NativeAd.Rating adRating = nativeAd.getAdStarRating();
            if (adRating != null) {
                ((TextView) relativeLayout.findViewById(R.id.facebook_banner_rating)).setText(String.format("%.1f", adRating.getValue()));
                relativeLayout.findViewById(R.id.facebook_banner_rating).setVisibility(View.VISIBLE);
            } else
                relativeLayout.findViewById(R.id.facebook_banner_rating).setVisibility(View.GONE);
            Button btnCallToAction = (Button) relativeLayout.findViewById(R.id.facebook_banner_install);
            btnCallToAction.setText(nativeAd.getAdCallToAction());
            relativeLayout.findViewById(R.id.facebook_banner_privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(nativeAd.getAdChoicesLinkUrl()));
                    context.startActivity(intent);
                }
            });
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_icon));
            clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_title));
            clickableViews.add(btnCallToAction);
            clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_click));
            //register view to be clickable
            nativeAd.registerViewForInteraction(relativeLayout, clickableViews);
    }

    /**
     * Same loading as the Activity constructor, but views are found in relativeLayout and the
     * first ad is shown through showAd2.
     */
    public FacebookBanner(String placementId, RelativeLayout relativeLayout, int numAd, Context context) {
        this.activity = null;
        this.relativeLayout = relativeLayout;
        this.context = context;
        arrayList = new ArrayList<NativeAd>();
        for (int i=0; i < numAd; i++) {
            nativeAd = new NativeAd(this.context, placementId);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    if (nativeAd == null || ad == null) {
                        return;
                    }
                    arrayList.add((NativeAd) ad);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override public void onLoggingImpression(Ad ad) {
                }

            });
            nativeAd.loadAd();
        }
        showAd2();
    }

    /**
     * Renders the given ad into the given layout and does not touch arrayList, currAdNumber or the
     * nativeAd field; any null argument makes it a no-op.
     */
    public void showAd3(NativeAd nativeAd, RelativeLayout relativeLayout, final Context context) {
        if (nativeAd == null || relativeLayout == null  || context == null)
            return;
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        if (adIcon != null) {
            NativeAd.downloadAndDisplayImage(adIcon, (ImageView) relativeLayout.findViewById(R.id.facebook_banner_icon));
        }
        ((TextView) relativeLayout.findViewById(R.id.facebook_banner_title)).setText(nativeAd.getAdBody());
        NativeAd.Rating adRating = nativeAd.getAdStarRating();
        // When a rating exists only its text is set; the view's visibility is left as it was,
        // unlike in showAd and showAd2.
        if (adRating != null)
            ((TextView) relativeLayout.findViewById(R.id.facebook_banner_rating)).setText(String.format("%.1f", adRating.getValue()));
        else
            relativeLayout.findViewById(R.id.facebook_banner_rating).setVisibility(View.GONE);
        Button btnCallToAction = (Button) relativeLayout.findViewById(R.id.facebook_banner_install);
        btnCallToAction.setText(nativeAd.getAdCallToAction());
        relativeLayout.findViewById(R.id.facebook_banner_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Here nativeAd is the parameter, so the link belongs to the ad passed in, not to
                // the field.
                intent.setData(Uri.parse(nativeAd.getAdChoicesLinkUrl()));
                context.startActivity(intent);
            }
        });
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_icon));
        clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_title));
        clickableViews.add(btnCallToAction);
        clickableViews.add(relativeLayout.findViewById(R.id.facebook_banner_click));
        //register view to be clickable
        nativeAd.registerViewForInteraction(relativeLayout, clickableViews);

    }

    /**
     * Loads ads without any view; arrayList is public, so its entries can be passed to showAd3.
     */
    public FacebookBanner(String placementId, int numAd, Context context) {
        this.activity = null;
        this.relativeLayout = null;
        this.context = context;
        this.loaded = false;
        arrayList = new ArrayList<NativeAd>();
        for (int i=0; i < numAd; i++) {
            nativeAd = new NativeAd(this.context, placementId);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    if (nativeAd == null || ad == null) {
                        return;
                    }
                    loaded = true;
                    arrayList.add((NativeAd) ad);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override public void onLoggingImpression(Ad ad) {
                }

            });
            nativeAd.loadAd();
        }

        // Recomputed from the list after the loop: true only if some ad was already added by then;
        // onAdLoaded sets it true for ads that arrive later.
        loaded = (arrayList == null || arrayList.isEmpty()) ? false:true;
    }

}
