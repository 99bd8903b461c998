package com.appspot.sohguanh.BarcodeMakerAd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikNativeAd;
import com.belvovik.mobileads.models.BelvovikError;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * This wraps Belvovik native ads: it requests numAd ads one by one and fills the belvovik_banner
 * views with one delivered ad at a time.
 */
public class BelvovikBanner {

    /**
     * This is true once at least one ad has been delivered. Only the context-only constructor sets
     * it.
     */
    public boolean loaded;
    /**
     * Entries appear in arrival order; failed requests add nothing, so the size can stay below
     * numAd.
     */
    public ArrayList<NativeInfo> arrayList;

    private final RelativeLayout relativeLayout;
    private final Context context;
    /**
     * Index of the next entry for showAd2; it may equal the size and is wrapped before use.
     */
    private int currAdNumber;

    /**
     * This binds the banner to a given layout; the first ad is shown as soon as it arrives and
     * showAd2 moves on to the next.
     */
    public BelvovikBanner(final String zoneId, RelativeLayout relativeLayout, int numAd, Context context) {
        this.relativeLayout = relativeLayout;
        this.context = context;
        this.arrayList = new ArrayList<>();
        // Each of the numAd requests is separate; zero or a negative count requests nothing and
        // leaves the list empty.
        for (int i = 0; i < numAd; i++) {
            BelvovikNativeAd.load(context, zoneId, new BelvovikNativeAd.Listener() {
                @Override
                public void onAdLoaded(BelvovikNativeAd ad) {
                    arrayList.add(new NativeInfo(ad));
                    // Only the first arrival is shown automatically; later arrivals wait for a
                    // showAd2 call.
                    if (arrayList.size() == 1) {
                        showAd2();
                    }
                }

                @Override
                public void onAdFailedToLoad(BelvovikError error) {
                }
            });
        }
    }

    /**
     * This constructor only loads ads and shows nothing. The caller reads loaded and arrayList and
     * displays entries with showAd3.
     */
    public BelvovikBanner(final String zoneId, int numAd, Context context) {
        // A null layout makes showAd2 a no-op for this instance, since showAd3 ignores a null
        // layout.
        this.relativeLayout = null;
        this.context = context;
        this.loaded = false;
        this.arrayList = new ArrayList<>();
        for (int i = 0; i < numAd; i++) {
            BelvovikNativeAd.load(context, zoneId, new BelvovikNativeAd.Listener() {
                @Override
                public void onAdLoaded(BelvovikNativeAd ad) {
                    arrayList.add(new NativeInfo(ad));
                    // This becomes true on the first arrival, while other requests may still be
                    // pending.
                    loaded = true;
                }

                @Override
                public void onAdFailedToLoad(BelvovikError error) {
                }
            });
        }
    }

    /**
     * Entries are shown round-robin in the layout given to the first constructor; the index wraps
     * to 0 once it reaches the list size.
     */
    public void showAd2() {
        if (arrayList != null && !arrayList.isEmpty()) {
            if (currAdNumber >= arrayList.size()) {
                currAdNumber = 0;
            }
            // Post-increment makes the following call show the next entry.
            showAd3(arrayList.get(currAdNumber++), relativeLayout, context);
        }
    }

    /**
     * This shows one given ad in a given layout without touching the round-robin index. Nothing
     * happens if the ad, layout or context is null.
     */
    public void showAd3(final NativeInfo nativeInfo, RelativeLayout relativeLayout, Context context) {
        if (nativeInfo != null && relativeLayout != null && context != null) {
            final BelvovikNativeAd ad = nativeInfo.nativeAd;
            // The icon is set later from a background task; until then the view keeps its previous
            // image.
            new DownloadImage((ImageView) relativeLayout.findViewById(R.id.belvovik_banner_icon)).execute(ad.getIconUrl());
            ((TextView) relativeLayout.findViewById(R.id.belvovik_banner_title)).setText(ad.getTitle());
            ((TextView) relativeLayout.findViewById(R.id.belvovik_banner_rating)).setText(String.format("%.1f", ad.getRating()));
            Button b = (Button) relativeLayout.findViewById(R.id.belvovik_banner_install);
            b.setText(ad.getCallToAction());
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.trackClick();
                }
            };
            b.setOnClickListener(click);
            relativeLayout.findViewById(R.id.belvovik_banner_click).setOnClickListener(click);
            // The privacy view is hidden for these ads instead of sharing the click listener.
            relativeLayout.findViewById(R.id.belvovik_banner_privacy).setVisibility(View.GONE);

            // This is tracked on every display, including repeats from rotation.
            ad.trackImpression();
        }
    }

    /**
     * This holds one delivered ad, which supplies the text, icon, rating and call to action and
     * records impressions and clicks.
     */
    class NativeInfo {
        public BelvovikNativeAd nativeAd;

        public NativeInfo(BelvovikNativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }

    /**
     * This loads a bitmap from a URL off the main thread and puts it into the given ImageView.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        private ImageView image;

        public DownloadImage(ImageView image) {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // Only the first URL is used; any exception leaves the bitmap null and the view
                // unchanged.
                InputStream input = new URL(urls[0]).openStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && this.image != null) {
                this.image.setImageBitmap(result);
            }
        }
    }
}
