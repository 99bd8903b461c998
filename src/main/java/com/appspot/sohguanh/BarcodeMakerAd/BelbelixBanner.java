/*
 * Requests native ads from the ad SDK pool and shows them in a banner built from fixed view IDs:
 * icon, title, rating, install button, click area and privacy view. Each constructor starts numAd
 * loads. The load callback appends each delivered ad and its assets to arrayList as a NativeInfo.
 * showAd and showAd2 take the next entry in turn through currAdNumber and bind it to views found
 * in the Activity or in the RelativeLayout, whichever the constructor stored, while showAd3 binds
 * an entry chosen by the caller.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.NativeAssetsAdPool;
import com.belbelix.sdk.nativeassets.NativeAssetsConfig;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.Image;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.nativeassets.model.Rating;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This wraps Belbelix native ads: it requests numAd ads from the pool and fills a fixed set of
 * views with one delivered ad at a time.
 */
public class BelbelixBanner {

    /**
     * Set only by the context-only constructor. The load callback sets it to true when an ad
     * arrives, and the end of that constructor sets it to whether arrayList holds any entry at
     * that moment.
     */
    public boolean loaded;
    /**
     * Delivered ads in arrival order. It is public so callers can pick an entry for showAd3.
     * Failed loads add nothing, so its size can stay below numAd.
     */
    public ArrayList<NativeInfo> arrayList;

    /**
     * Holds the handle returned by the last load call of a constructor loop. Each iteration
     * overwrites the one before.
     */
    private NativeAssetsAd nativeAssetsAd;
    /**
     * Non-null only when built with the Activity constructor. showAd looks its views up here
     * without a null check.
     */
    private final Activity activity;
    /**
     * The entry last bound by showAd or showAd2.
     */
    private NativeInfo nativeInfo;

    /**
     * Non-null only with the RelativeLayout constructor. showAd2 looks its views up here.
     */
    private final RelativeLayout relativeLayout;

    /**
     * Binds the next stored ad to views in the activity, so it needs the Activity constructor. It
     * does nothing while arrayList is null or empty.
     */
    public void showAd()
    {
        if ( arrayList != null && arrayList.isEmpty() == false) {
            // Wraps the index. With 3 stored ads and currAdNumber at 3, it resets to 0, shows
            // entry 0 and leaves the index at 1.
            if ( currAdNumber >= arrayList.size()) {
                currAdNumber = 0;
            }
            nativeInfo = arrayList.get(currAdNumber++);
            // All five views are passed to registerViewsForClick, so each is registered for
            // clicks. A view ID missing from the layout puts null in this list.
            final List<View> clickableViews = new ArrayList<>();
            clickableViews.add(activity.findViewById(R.id.belbelix_banner_icon));
            clickableViews.add(activity.findViewById(R.id.belbelix_banner_title));
            clickableViews.add(activity.findViewById(R.id.belbelix_banner_rating));
            clickableViews.add(activity.findViewById(R.id.belbelix_banner_install));
            clickableViews.add(activity.findViewById(R.id.belbelix_banner_click));
            ImageView imgView = (ImageView)activity.findViewById(R.id.belbelix_banner_icon);
            Image image = nativeInfo.nativeAssets.getIcon();
            if ( image != null && imgView != null) {
                imgView.setAdjustViewBounds(true);
                int width = image.getWidth();
                int height = image.getHeight();
                // Caps the view at the icon's reported size. A zero or negative width or height
                // skips the cap and leaves only adjustViewBounds in effect.
                if (width > 0 && height > 0) {
                    imgView.setMaxWidth(width);
                    imgView.setMaxHeight(height);
                }
                imgView.setImageDrawable(image.getDrawable());
                imgView.setVisibility(View.VISIBLE);
            }
            else if (imgView != null) {
                imgView.setImageDrawable(null);
                imgView.setVisibility(View.GONE);
            }

            TextView title = (TextView) activity.findViewById(R.id.belbelix_banner_title);
            // The title and install button are used without a null check, so the layout must
            // contain belbelix_banner_title, belbelix_banner_install, belbelix_banner_click and
            // belbelix_banner_privacy.
            title.setText(nativeInfo.nativeAssets.getText());

            TextView rbar = (TextView) activity.findViewById(R.id.belbelix_banner_rating);
            Rating starRating = nativeInfo.nativeAssets.getRating();
            // Hides the rating view when the ad has no rating. If the layout lacks the view,
            // nothing is changed.
            if ( rbar == null || starRating == null) {
                if (rbar != null) {
                    rbar.setVisibility(View.GONE);
                }
            }
            else {
                // The value is printed as a float, so a rating of 4 reads "4.0".
                rbar.setText(String.valueOf((float) starRating.getValue()));
                rbar.setVisibility(View.VISIBLE);
            }

            Button b = (Button) activity.findViewById(R.id.belbelix_banner_install);
            b.setText(nativeInfo.nativeAssets.getCallToAction());
            // Uses the entry's own ad handle, not the nativeAssetsAd field, so the views are
            // registered with the ad being shown.
            nativeInfo.nativeAssetsAd.registerViewsForClick(clickableViews);
            // The privacy view is hidden for every ad shown.
            activity.findViewById(R.id.belbelix_banner_privacy).setVisibility(View.GONE);

            // The impression is tied to the banner's click area, one of the views registered for
            // clicks above.
            nativeInfo.nativeAssetsAd.registerViewForImpression(activity.findViewById(R.id.belbelix_banner_click));
        }
    }

    /**
     * Index of the next ad to show, shared by showAd and showAd2. It starts at 0, can point one
     * past the end after a call, and is wrapped on the next call.
     */
    private int currAdNumber;

    /**
     * Builds a banner tied to an Activity and starts numAd loads with prefetch of the icon, image
     * and ad-choice icon turned on. A numAd of 0 or less starts no load.
     */
    public BelbelixBanner(final String adUnitId,
                           final Activity activity, int numAd) {
        this.activity = activity;
        relativeLayout = null;
        // One builder is shared by every load in the loop.
        final NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder()
                .prefetchIcon(true)
                .prefetchImage(true)
                .prefetchAdChoiceIcon(true);

        this.arrayList = new ArrayList<>();
        for( int i = 0; i < numAd; i++ ) {

            // The callback appends to the outer instance's arrayList. The failure, open and click
            // callbacks do nothing.
            nativeAssetsAd = NativeAssetsAdPool.load(activity, adUnitId, config, new NativeAssetsAdCallback() {
                @Override
                public void onAdLoaded(NativeAssetsAd nativeAssetsAd, NativeAssets nativeAssets) {
                    if (nativeAssetsAd != null && nativeAssets != null) {
                        BelbelixBanner.this.arrayList.add(new NativeInfo(nativeAssetsAd,nativeAssets));
                    }
                }

                @Override
                public void onAdFailed(NativeAssetsAd nativeAssetsAd, ResponseStatus responseStatus) {

                }

                @Override
                public void onAdOpened(NativeAssetsAd nativeAssetsAd) {

                }

                @Override
                public void onAdClicked(NativeAssetsAd nativeAssetsAd) {

                }
            });
        }
        // showAd runs at once and binds only if a callback has already added an entry by then.
        // Otherwise it does nothing, and a later call is needed to show an ad.
        showAd();
    }

    /**
     * Same binding as showAd, but views are found under relativeLayout, so it needs the
     * RelativeLayout constructor. It shares currAdNumber with showAd.
     */
    public void showAd2()
    {
        if ( arrayList != null && arrayList.isEmpty() == false) {
            if ( currAdNumber >= arrayList.size()) {
                currAdNumber = 0;
            }
            nativeInfo = arrayList.get(currAdNumber++);
            final List<View> clickableViews = new ArrayList<>();
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_icon));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_title));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_rating));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_install));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_click));
            ImageView imgView = (ImageView)relativeLayout.findViewById(R.id.belbelix_banner_icon);
            Image image = nativeInfo.nativeAssets.getIcon();
            if ( image != null && imgView != null) {
                imgView.setAdjustViewBounds(true);
                int width = image.getWidth();
                int height = image.getHeight();
                if (width > 0 && height > 0) {
                    imgView.setMaxWidth(width);
                    imgView.setMaxHeight(height);
                }
                imgView.setImageDrawable(image.getDrawable());
                imgView.setVisibility(View.VISIBLE);
            }
            else if (imgView != null) {
                imgView.setImageDrawable(null);
                imgView.setVisibility(View.GONE);
            }

            TextView title = (TextView) relativeLayout.findViewById(R.id.belbelix_banner_title);
            title.setText(nativeInfo.nativeAssets.getText());

            TextView rbar = (TextView) relativeLayout.findViewById(R.id.belbelix_banner_rating);
            Rating starRating = nativeInfo.nativeAssets.getRating();
            if ( rbar == null || starRating == null) {
                if (rbar != null) {
                    rbar.setVisibility(View.GONE);
                }
            }
            else {
                rbar.setText(String.valueOf((float) starRating.getValue()));
                rbar.setVisibility(View.VISIBLE);
            }

            Button b = (Button) relativeLayout.findViewById(R.id.belbelix_banner_install);
            b.setText(nativeInfo.nativeAssets.getCallToAction());
            nativeInfo.nativeAssetsAd.registerViewsForClick(clickableViews);
            relativeLayout.findViewById(R.id.belbelix_banner_privacy).setVisibility(View.GONE);

            nativeInfo.nativeAssetsAd.registerViewForImpression(relativeLayout.findViewById(R.id.belbelix_banner_click));
        }
    }

    /**
     * Builds a banner tied to a RelativeLayout. The context parameter is used for loading because
     * no Activity is stored.
     */
    public BelbelixBanner(final String adUnitId, RelativeLayout relativeLayout, int numAd, Context context) {
        this.activity = null;
        this.relativeLayout = relativeLayout;
        final NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder()
                .prefetchIcon(true)
                .prefetchImage(true)
                .prefetchAdChoiceIcon(true);

        this.arrayList = new ArrayList<>();
        for( int i = 0; i < numAd; i++ ) {

            nativeAssetsAd = NativeAssetsAdPool.load(context, adUnitId, config, new NativeAssetsAdCallback() {
                @Override
                public void onAdLoaded(NativeAssetsAd nativeAssetsAd, NativeAssets nativeAssets) {
                    if (nativeAssetsAd != null && nativeAssets != null) {
                        BelbelixBanner.this.arrayList.add(new NativeInfo(nativeAssetsAd,nativeAssets));
                    }
                }

                @Override
                public void onAdFailed(NativeAssetsAd nativeAssetsAd, ResponseStatus responseStatus) {

                }

                @Override
                public void onAdOpened(NativeAssetsAd nativeAssetsAd) {

                }

                @Override
                public void onAdClicked(NativeAssetsAd nativeAssetsAd) {

                }
            });
        }
        // As in the Activity constructor, showAd2 binds only if an ad is already in the list.
        showAd2();
    }

    /**
     * This shows one given ad in a given layout without touching the round-robin index or the
     * stored fields. Nothing happens if the ad, layout or context is null. The views are
     * registered with the nativeInfo parameter's ad, so they stay tied to this ad.
     */
    public void showAd3( final NativeInfo nativeInfo, RelativeLayout relativeLayout, Context context)
    {
        if ( nativeInfo != null && relativeLayout != null && context != null) {
            final List<View> clickableViews = new ArrayList<>();
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_icon));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_title));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_rating));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_install));
            clickableViews.add(relativeLayout.findViewById(R.id.belbelix_banner_click));
            ImageView imgView = (ImageView)relativeLayout.findViewById(R.id.belbelix_banner_icon);
            Image image = nativeInfo.nativeAssets.getIcon();
            if ( image != null && imgView != null) {
                imgView.setAdjustViewBounds(true);
                int width = image.getWidth();
                int height = image.getHeight();
                if (width > 0 && height > 0) {
                    imgView.setMaxWidth(width);
                    imgView.setMaxHeight(height);
                }
                imgView.setImageDrawable(image.getDrawable());
                imgView.setVisibility(View.VISIBLE);
            }
            else if (imgView != null) {
                imgView.setImageDrawable(null);
                imgView.setVisibility(View.GONE);
            }

            TextView title = (TextView) relativeLayout.findViewById(R.id.belbelix_banner_title);
            // The title and install views are used without checks, so a layout missing either
            // fails here, after the icon has already been changed.
            title.setText(nativeInfo.nativeAssets.getText());

            TextView rbar = (TextView) relativeLayout.findViewById(R.id.belbelix_banner_rating);
            Rating starRating = nativeInfo.nativeAssets.getRating();
            if ( rbar == null || starRating == null) {
                if (rbar != null) {
                    rbar.setVisibility(View.GONE);
                }
            }
            else {
                rbar.setText(String.valueOf((float) starRating.getValue()));
                rbar.setVisibility(View.VISIBLE);
            }

            Button b = (Button) relativeLayout.findViewById(R.id.belbelix_banner_install);
            b.setText(nativeInfo.nativeAssets.getCallToAction());
            nativeInfo.nativeAssetsAd.registerViewsForClick(clickableViews);
            relativeLayout.findViewById(R.id.belbelix_banner_privacy).setVisibility(View.GONE);

            nativeInfo.nativeAssetsAd.registerViewForImpression(relativeLayout.findViewById(R.id.belbelix_banner_click));
        }
    }

    /**
     * Builds a banner with no stored views. Ads are shown later through showAd3 with entries from
     * arrayList, and loaded tells whether any entry is present.
     */
    public BelbelixBanner(final String adUnitId, int numAd, Context context) {
        this.activity = null;
        this.relativeLayout = null;
        final NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder()
                .prefetchIcon(true)
                .prefetchImage(true)
                .prefetchAdChoiceIcon(true);

        this.loaded = false;
        this.arrayList = new ArrayList<>();
        for( int i = 0; i < numAd; i++ ) {

            nativeAssetsAd = NativeAssetsAdPool.load(context, adUnitId, config, new NativeAssetsAdCallback() {
                @Override
                public void onAdLoaded(NativeAssetsAd nativeAssetsAd, NativeAssets nativeAssets) {
                    if (nativeAssetsAd != null && nativeAssets != null) {
                        // Marks the banner loaded as soon as one ad arrives, including after the
                        // constructor has returned.
                        loaded = true;
                        BelbelixBanner.this.arrayList.add(new NativeInfo(nativeAssetsAd,nativeAssets));
                    }
                }

                @Override
                public void onAdFailed(NativeAssetsAd nativeAssetsAd, ResponseStatus responseStatus) {

                }

                @Override
                public void onAdOpened(NativeAssetsAd nativeAssetsAd) {

                }

                @Override
                public void onAdClicked(NativeAssetsAd nativeAssetsAd) {

                }
            });
        }
        // Sets loaded from the list as it stands when the loop ends. Ads that arrive later set it
        // again through the callback.
        this.loaded = !( arrayList == null || arrayList.isEmpty());
    }

    /**
     * Pairs the ad handle, used for click and impression registration, with its assets. The assets
     * supply the icon, title, rating and call-to-action text.
     */
    class NativeInfo
    {
        public NativeAssetsAd nativeAssetsAd;
        public NativeAssets nativeAssets;

        public NativeInfo( NativeAssetsAd nativeAssetsAd,NativeAssets nativeAssets){
            this.nativeAssetsAd = nativeAssetsAd;
            this.nativeAssets = nativeAssets;
        }
    }


    /**
     * Downloads a bitmap from a URL on a background thread, then sets it on the given ImageView on
     * the main thread.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        private ImageView image;

        public DownloadImage( ImageView image ) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is read. An empty argument list throws here, before the try is
            // reached.
            String imageURL = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream input = new URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap, from a failed download or undecodable data, leaves the ImageView
            // unchanged.
            if ( result != null && this.image != null) {
                this.image.setImageBitmap(result);
            }
        }
    }

}
