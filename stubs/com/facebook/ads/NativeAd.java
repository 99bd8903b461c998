// Stand-in for the Facebook Audience Network SDK's native ad: fills only from what a test offered, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.List;

public class NativeAd implements Ad {
    private static final ArrayDeque<Object[]> OFFERED = new ArrayDeque<>();
    public static int impressions;
    public static int clicks;

    private AdListener listener;
    private String body;
    private String callToAction;
    private Rating rating;
    private Image icon;

    /** Queues one fill; rating may be null. */
    public static synchronized void offer(String body, String callToAction, Double rating, Bitmap icon) {
        OFFERED.add(new Object[] {body, callToAction, rating, icon});
    }

    public static synchronized void reset() {
        OFFERED.clear();
        impressions = 0;
        clicks = 0;
    }

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final Object[] fill;
        synchronized (NativeAd.class) {
            fill = OFFERED.poll();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill == null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                    return;
                }
                body = (String) fill[0];
                callToAction = (String) fill[1];
                rating = fill[2] == null ? null : new Rating((Double) fill[2]);
                icon = fill[3] == null ? null : new Image((Bitmap) fill[3]);
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public Image getAdIcon() {
        return icon;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    /**
     * Gives a fixed link for every ad; Audience Network gives the AdChoices link of the ad it
     * loaded.
     */
    public String getAdChoicesLinkUrl() {
        return "https://adchoices.example/";
    }

    public Rating getAdStarRating() {
        return rating;
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicks++;
                    listener.onAdClicked(NativeAd.this);
                }
            });
        }
        impressions++;
        listener.onLoggingImpression(NativeAd.this);
    }

    /**
     * Shows the offered bitmap at once, where Audience Network downloads the image first.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageBitmap(image.bitmap);
    }

    public static class Image {
        final Bitmap bitmap;

        Image(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
