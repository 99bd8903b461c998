package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The mediation reply: {"videoAllowed": bool, "commands": [...]}, each command
 * {"type": "server"|"show"|"client", "network", "token"} with "requestData" (server),
 * "ad", "impressionUrls", "clickUrls" (show) or "settings" (client).
 */
public final class MediationResponse {

    private final boolean nativeVideoAllowed;
    @NonNull
    private final List<MediationCommand> commands;

    private MediationResponse(boolean nativeVideoAllowed, @NonNull List<MediationCommand> commands) {
        this.nativeVideoAllowed = nativeVideoAllowed;
        this.commands = Collections.unmodifiableList(commands);
    }

    public boolean isNativeVideoAllowed() {
        return nativeVideoAllowed;
    }

    @NonNull
    public List<MediationCommand> getCommands() {
        return commands;
    }

    /**
     * An empty reply is a response without commands.
     */
    @NonNull
    public static MediationResponse parse(@Nullable JSONObject json) throws JSONException {
        // A command that is not an object, or lacks "type" or "network", throws JSONException and
        // fails the whole reply. No partial list is returned.
        List<MediationCommand> commands = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("commands");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject command = array.getJSONObject(i);
            String type = command.getString("type");
            String network = command.getString("network");
            // The token is optional and becomes an empty string when missing.
            String token = command.optString("token");
            // Unknown command types are skipped, so new types from the server do not fail the
            // parse. Known commands keep their order in the array.
            if ("server".equals(type)) {
                commands.add(new GetServerAdCommand(network, token, command.optString("requestData")));
            } else if ("show".equals(type)) {
                commands.add(parseShowAdCommand(network, token, command));
            } else if ("client".equals(type)) {
                commands.add(new GetClientAdCommand(network, token, settings(command.optJSONObject("settings"))));
            }
        }
        // A missing reply or missing flag means video is not allowed.
        return new MediationResponse(json != null && json.optBoolean("videoAllowed"), commands);
    }

    /**
     * Reads {"ad": {...}, "impressionUrls": [...], "clickUrls": [...]}, the body of a show command
     * and of a get-ad reply.
     */
    @NonNull
    public static ShowAdCommand parseShowAdCommand(@NonNull String network, @NonNull String token,
                                                   @NonNull JSONObject json) {
        // A missing or non-object "ad" yields a show command without ad data. Its tracking urls
        // are still read.
        JSONObject ad = json.optJSONObject("ad");
        return new ShowAdCommand(network, token, ad == null ? null : NativeAdDataParser.parse(ad), Callbacks.parse(json));
    }

    /**
     * Every value is stored in string form, including numbers and nested objects. A missing object
     * gives an empty map.
     */
    @NonNull
    private static Map<String, String> settings(@Nullable JSONObject json) {
        Map<String, String> settings = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                settings.put(key, json.optString(key));
            }
        }
        return settings;
    }
}
