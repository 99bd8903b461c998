package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracking URLs of one ad.
 */
public final class Callbacks {

    @NonNull
    public final List<String> impressionUrls;
    @NonNull
    public final List<String> clickUrls;

    public Callbacks(@NonNull List<String> impressionUrls, @NonNull List<String> clickUrls) {
        // The lists are wrapped, not copied, so a caller that keeps and changes them changes this
        // object.
        this.impressionUrls = Collections.unmodifiableList(impressionUrls);
        this.clickUrls = Collections.unmodifiableList(clickUrls);
    }

    /**
     * Reads "impressionUrls" and "clickUrls"; a missing list is empty.
     */
    @NonNull
    public static Callbacks parse(@NonNull JSONObject json) {
        return new Callbacks(strings(json.optJSONArray("impressionUrls")), strings(json.optJSONArray("clickUrls")));
    }

    @NonNull
    private static List<String> strings(@Nullable JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array, meaning a missing or non-array key, yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            // Every element gives one entry, and non-string values are stored in their string
            // form.
            list.add(array.optString(i));
        }
        return list;
    }
}
