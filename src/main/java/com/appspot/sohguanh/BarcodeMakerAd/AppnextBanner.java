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

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Native ad banner that fills the appnext_banner views of a RelativeLayout with one loaded ad.
 */
public class AppnextBanner
{
    /**
     * Appnext client, created in each constructor; showAd3 reports clicks and impressions through
     * it.
     */
    private AppnextAPI            appnextAPI;
    public  ArrayList <AppnextAd> arrayList;
    public  boolean               loaded;
    /**
     * Index of the ad the next showAd2 call shows; it may equal the list size and is wrapped to 0
     * just before use.
     */
    private int                   currAdNumber;
    private Context               context;
    private final RelativeLayout  relativeLayout;

    /**
     * Cycles through the loaded ads in the stored RelativeLayout: each call shows the next one and
     * wraps to the first after the last. Does nothing until ads have arrived.
     */
    public void showAd2()
    {
        if (arrayList != null && !arrayList.isEmpty())
        {
            if (currAdNumber >= arrayList.size())
            {
                currAdNumber = 0;
            }
            // Post-increment leaves the index one past the shown ad, so the next call moves on;
            // wrapping is done by the following call.
            showAd3(arrayList.get(currAdNumber++), relativeLayout, context);
        }
    }

    /**
     * The first ad is shown as soon as loading succeeds. A failed load leaves arrayList null, so
     * showAd2 stays a no-op.
     */
    public AppnextBanner(final String placementId, RelativeLayout relativeLayout, final int numAd, final Context context)
    {
        this.context = context;
        this.relativeLayout = relativeLayout;

        appnextAPI = new AppnextAPI(this.context, placementId);
        appnextAPI.setAdListener(new AppnextAPI.AppnextAdListener()
        {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads)
            {
                arrayList = ads;
                // A new list always starts from its first ad, whatever index the previous list had
                // reached.
                currAdNumber = 0;
                // This instance has a layout, so the first ad appears right away; later ads need
                // explicit showAd2 calls.
                showAd2();
            }

            @Override
            public void onError(String error)
            {
            }
        });
        appnextAPI.loadAds(numAd);
    }

    /**
     * Shows one given ad in the given layout without touching the rotation state; any null
     * argument makes it do nothing.
     */
    public void showAd3(final AppnextAd nativeAd, final RelativeLayout relativeLayout, final Context context)
    {
        if (nativeAd != null && relativeLayout != null && context != null)
        {
            // The icon arrives later from a background task; until then the view keeps its
            // previous image, possibly the last ad's.
            new DownloadImage((ImageView)relativeLayout.findViewById(R.id.appnext_banner_icon)).execute(nativeAd.getImageURL());
            ((TextView)relativeLayout.findViewById(R.id.appnext_banner_title)).setText(nativeAd.getAdTitle());
            ((TextView)relativeLayout.findViewById(R.id.appnext_banner_rating)).setText(nativeAd.getStoreRating());
            Button b = (Button)relativeLayout.findViewById(R.id.appnext_banner_install);
            b.setText(nativeAd.getButtonText());
            // One listener serves the button, the click area and the privacy view, so all three
            // report a click on this same ad and replace the previous ad's listeners.
            View.OnClickListener click = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    appnextAPI.adClicked(nativeAd);
                }
            };
            b.setOnClickListener(click);
            relativeLayout.findViewById(R.id.appnext_banner_click).setOnClickListener(click);
            relativeLayout.findViewById(R.id.appnext_banner_privacy).setOnClickListener(click);

            // Reported on every display, so each rotation through showAd2 counts another
            // impression.
            appnextAPI.adImpression(nativeAd);
        }
    }

    /**
     * Load-only variant: nothing is shown on arrival, callers poll loaded and read arrayList
     * themselves, for instance via showAd3. loaded stays false if loading fails.
     */
    public AppnextBanner(final String placementId, final int numAd, final Context context)
    {
        this.context = context;
        // With a null layout, showAd2 reaches showAd3 with null and does nothing, so callers must
        // pass their own layout to showAd3.
        this.relativeLayout = null;

        appnextAPI = new AppnextAPI(this.context, placementId);
        loaded = false;
        appnextAPI.setAdListener(new AppnextAPI.AppnextAdListener()
        {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads)
            {
                arrayList = ads;
                // Set after arrayList is assigned, so loaded is true only once a list is in place.
                loaded = true;
            }

            @Override
            public void onError(String error)
            {
            }
        });
        appnextAPI.loadAds(numAd);
    }

    /**
     * Fetches one image URL off the UI thread and sets it on the view; a failed download leaves
     * the view unchanged.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap>
    {
        private ImageView image;

        public DownloadImage(ImageView image)
        {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            Bitmap bitmap = null;
            try
            {
                // Only the first URL is used; each task fetches one image.
                InputStream input = new URL(urls[0]).openStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
            catch (Exception e)
            {
                // Any exception, including a malformed or null URL, ends with a null bitmap, which
                // onPostExecute ignores.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // image is null when the layout has no icon view with that id.
            if (result != null && this.image != null)
            {
                this.image.setImageBitmap(result);
            }
        }
    }
}
