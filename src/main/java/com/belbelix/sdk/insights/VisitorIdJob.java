/*
 * Creates and stores a visitor id once. run returns early when an id is already stored. Otherwise
 * createVisitorId tries the advertising id, then ANDROID_ID, then a random UUID, and the result is
 * saved.
 */
package com.belbelix.sdk.insights;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.logger.Logger;

import java.util.UUID;

class VisitorIdJob implements Runnable {

    @NonNull
    private final Context context;

    VisitorIdJob(@NonNull Context context) {

        this.context = context;
    }

    @SuppressLint("HardwareIds")
    @Nullable
    VisitorId createVisitorId() {

        final VisitorId.Builder visitorIdBuilder = new VisitorId.Builder();

        // load GAID
        final String gaid = new AdvertisingIdInfoRetriever(context).getAdvertisingId();
        // TextUtils.isEmpty treats null and "" alike, so a missing advertising id falls through to
        // ANDROID_ID.
        if (!TextUtils.isEmpty(gaid)) {
            visitorIdBuilder.setType(VisitorId.IdType.GAID).setValue(gaid);
        } else {
            // fallback to ANDROID_ID
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A random UUID is used only when both device ids are empty, and because it is stored,
            // later runs reuse it.
            if (!TextUtils.isEmpty(androidId)) {
                visitorIdBuilder.setType(VisitorId.IdType.ANDROID_ID).setValue(androidId);
            } else {
                // generate a new internal ID
                visitorIdBuilder.setType(VisitorId.IdType.INTERNAL_ID).setValue(UUID.randomUUID().toString());
            }
        }

        // set the package name
        return visitorIdBuilder.setPackageName(context.getPackageName()).build();
    }

    @Override
    public void run() {

        // Once any id is stored it is not replaced here, even if the advertising id later becomes
        // available.
        if (VisitorIdStorage.load(context) != null) {
            // there is already one
            return;
        }

        final VisitorId visitorId = createVisitorId();
        if (visitorId != null) {
            Logger.internal("Insights | VisitorIdJob | New visitorId: " + visitorId);
            VisitorIdStorage.save(context, visitorId);
        }
    }
}
