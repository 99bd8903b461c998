// Stand-in for the StartApp SDK's native ad: made by a test, it counts its impressions and clicks.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

public class NativeAdDetails {
    private final String description;
    private final double rating;
    private final String imageUrl;
    public int impressions;
    public int clicks;

    public NativeAdDetails(String description, double rating, String imageUrl) {
        this.description = description;
        this.rating = rating;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public double getRating() {
        return rating;
    }

    public void sendClick(Context context) {
        clicks++;
    }

    public void sendImpression(Context context) {
        impressions++;
    }
}
