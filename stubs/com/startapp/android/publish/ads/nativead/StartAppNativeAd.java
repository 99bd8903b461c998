// Stand-in for the StartApp SDK's native ad loader: delivers only the ads a test offered, on the main thread.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
    private static final ArrayDeque<NativeAdDetails> OFFERED = new ArrayDeque<>();
    private ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public static synchronized void offer(NativeAdDetails ad) {
        OFFERED.add(ad);
    }

    public static synchronized void reset() {
        OFFERED.clear();
    }

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        final ArrayList<NativeAdDetails> ads = new ArrayList<>();
        synchronized (StartAppNativeAd.class) {
            while (ads.size() < preferences.adsNumber && !OFFERED.isEmpty()) {
                ads.add(OFFERED.poll());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAds = ads;
                if (ads.isEmpty()) {
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                } else {
                    listener.onReceiveAd(StartAppNativeAd.this);
                }
            }
        });
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
