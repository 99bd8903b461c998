package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativeassets.model.NativeAdData;

import org.json.JSONObject;

/**
 * Reads a server ad: {"title", "text", "callToAction", "url", "icon": image, "image": image,
 * "rating": number, "adChoice": {"url", "icon": image}, "vast": xml}, an image being
 * {"url", "width", "height"}.
 */
final class NativeAdDataParser {

    private NativeAdDataParser() {
    }

    @NonNull
    static NativeAdData parse(@NonNull JSONObject json) {
        NativeAdData.AdData.Builder builder = new NativeAdData.AdData.Builder()
                .setTitle(optString(json, "title"))
                .setText(optString(json, "text"))
                .setCallToAction(optString(json, "callToAction"))
                .setVastXml(optString(json, "vast"));
        // Icon and image are set only when present as objects. Any other value is ignored.
        final JSONObject icon = json.optJSONObject("icon");
        if (icon != null) {
            builder.setIcon(image(icon));
        }
        final JSONObject image = json.optJSONObject("image");
        if (image != null) {
            builder.setImage(image(image));
        }
        // The rating is set only when the key exists, so a missing rating stays unset instead of
        // becoming 0.
        if (json.has("rating")) {
            final double rating = json.optDouble("rating");
            // The value is read now, and the setter only captures it.
            builder.setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                @Override
                public NativeAdData.AdData.Rating.Builder set(NativeAdData.AdData.Rating.Builder field) {
                    return field.setValue(rating);
                }
            });
        }
        final JSONObject adChoice = json.optJSONObject("adChoice");
        // An adChoice object without a url still sets adChoice, with a null url.
        if (adChoice != null) {
            NativeAdData.AdData.AdChoice.Builder adChoiceBuilder =
                    new NativeAdData.AdData.AdChoice.Builder().setUrl(optString(adChoice, "url"));
            JSONObject adChoiceIcon = adChoice.optJSONObject("icon");
            if (adChoiceIcon != null) {
                adChoiceBuilder.setIcon(image(adChoiceIcon));
            }
            builder.setAdChoice(adChoiceBuilder);
        }
        // The top-level url goes to NativeAdData beside the ad data, not into the builder.
        return new NativeAdData(builder.build(), optString(json, "url"));
    }

    @NonNull
    private static NativeAdData.Setter<NativeAdData.AdData.Image.Builder> image(@NonNull final JSONObject json) {
        return new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
            @Override
            public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder field) {
                // A missing or non-numeric width or height becomes 0.
                return field.setUrl(optString(json, "url"))
                        .setWidth(json.optInt("width"))
                        .setHeight(json.optInt("height"));
            }
        };
    }

    /**
     * Returns null both for a missing key and for JSON null, where optString alone would return an
     * empty string.
     */
    @Nullable
    private static String optString(@NonNull JSONObject json, @NonNull String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
