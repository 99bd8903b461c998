package com.belbelix.sdk.json2view;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * The server's layout of an ad view: {"portrait": node, "landscape": node, "ttlSeconds": n}; a
 * node is {"widget", "properties", "views"}.
 */
public class DynamicLayoutTemplate {

    @Nullable
    private final JSONObject portrait;
    @Nullable
    private final JSONObject landscape;
    private final long expiresAt;

    public DynamicLayoutTemplate(@NonNull JSONObject json) {
        this.portrait = json.optJSONObject("portrait");
        this.landscape = json.optJSONObject("landscape");
        // Expiry is fixed when the template is built. ttlSeconds defaults to 86400, so expiresAt
        // is now plus 86,400,000 ms. A ttlSeconds of 0 or less makes the template invalid from the
        // start.
        this.expiresAt = System.currentTimeMillis() + json.optLong("ttlSeconds", 86400) * 1000;
    }

    /**
     * The landscape layout falls back to the portrait one.
     */
    @Nullable
    public JSONObject getLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscape != null) {
            return landscape;
        }
        // Any orientation other than landscape prefers portrait. A template with only a landscape
        // node uses it everywhere.
        return portrait != null ? portrait : landscape;
    }

    public boolean hasLayout() {
        return portrait != null || landscape != null;
    }

    public boolean isValid() {
        return hasLayout() && System.currentTimeMillis() < expiresAt;
    }
}
