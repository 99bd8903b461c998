package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.mediation.ImpressionOptions;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What is kept per ad unit across its ads: the handshake reply and the dynamic layout template.
 */
public class AdUnitStorage {

    /**
     * Entries are never removed, so each type and id pair keeps one storage for the life of the
     * process.
     */
    @NonNull
    private static final Map<String, AdUnitStorage> instances = new HashMap<>();

    /**
     * Every ad unit returns this one shared instance.
     */
    @NonNull
    private static final ImpressionOptions IMPRESSION_OPTIONS = new ImpressionOptions(50, 1000);

    /**
     * The volatile fields let a value written on one thread be seen by readers on another without
     * locking.
     */
    @Nullable
    private volatile DynamicLayoutTemplate dynamicLayoutTemplate;

    @Nullable
    private volatile JSONObject handshake;

    private AdUnitStorage() {
    }

    /**
     * Synchronized so that concurrent first calls for the same key get the same instance.
     */
    @NonNull
    public static synchronized AdUnitStorage getInstance(@NonNull String adUnitId, @NonNull AdType adType) {
        // The type is part of the key, so one unit id under two ad types gets two separate
        // storages.
        String key = adType.name() + ":" + adUnitId;
        AdUnitStorage storage = instances.get(key);
        if (storage == null) {
            storage = new AdUnitStorage();
            instances.put(key, storage);
        }
        return storage;
    }

    @Nullable
    public DynamicLayoutTemplate getDynamicLayoutTemplate() {
        return dynamicLayoutTemplate;
    }

    public void setDynamicLayoutTemplate(@Nullable DynamicLayoutTemplate dynamicLayoutTemplate) {
        this.dynamicLayoutTemplate = dynamicLayoutTemplate;
    }

    @Nullable
    public JSONObject getHandshake() {
        return handshake;
    }

    public void setHandshake(@Nullable JSONObject handshake) {
        this.handshake = handshake;
    }

    @NonNull
    public ImpressionOptions getImpressionOptions() {
        return IMPRESSION_OPTIONS;
    }
}
