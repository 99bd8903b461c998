package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.belbelix.sdk.device.AirplaneStateCompat;
import com.belbelix.sdk.device.AvailableSpaceCompat;
import com.belbelix.sdk.device.DeveloperOptionsCompat;
import com.belbelix.sdk.device.InputMethodCompat;
import com.belbelix.sdk.device.LocationAccuracyCompat;
import com.belbelix.sdk.device.LockScreenStateCompat;
import com.belbelix.sdk.device.TelephonyManagerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Maps a metric key to the invocation that collects it; an unknown key collects nothing.
 */
class MetricInvocationFactory {

    /**
     * Keys must match exactly, case included. Any other spelling falls to the default and yields
     * an empty result.
     */
    static final String AIRPLANE_MODE = "airplaneMode";
    static final String AVAILABLE_SPACE = "availableSpace";
    static final String DEVELOPER_OPTIONS = "developerOptions";
    static final String INPUT_METHODS = "inputMethods";
    static final String LOCATION_ACCURACY = "locationAccuracy";
    static final String LOCK_SCREEN = "lockScreen";
    static final String NETWORK_TYPE = "networkType";

    /**
     * Returns a new invocation on each call and runs nothing here. The metric is collected only
     * when execute gets a context. No invocation uses the key passed to execute.
     */
    @NonNull
    static MetricInvocation create(@NonNull String key) {
        switch (key) {
            case AIRPLANE_MODE:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        return new MetricResult.SingleBooleanResult(
                                AirplaneStateCompat.isEnabled(context));
                    }
                };
            case AVAILABLE_SPACE:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        // Free bytes on the partition that holds the app data directory, not on
                        // external storage.
                        return new MetricResult.SingleLongResult(AvailableSpaceCompat.getBytes(
                                context, Environment.getDataDirectory().getPath()));
                    }
                };
            case DEVELOPER_OPTIONS:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        return new MetricResult.SingleBooleanResult(
                                DeveloperOptionsCompat.isDeveloperOptionsEnabled(context));
                    }
                };
            case INPUT_METHODS:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        final InputMethodManager manager = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // With no input method service the result is empty. A service with no
                        // enabled methods gives an empty list instead.
                        if (manager == null) {
                            return new MetricResult.EmptyResult();
                        }
                        final List<JSONObject> methods = new ArrayList<>();
                        for (InputMethodInfo info : manager.getEnabledInputMethodList()) {
                            // One enabled method may add several JSON entries, or none.
                            methods.addAll(InputMethodCompat.getInputMethods(info, manager));
                        }
                        return new MetricResult.JsonObjectListResult(methods);
                    }
                };
            case LOCATION_ACCURACY:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        final String accuracy = LocationAccuracyCompat.getAccuracy(context);
                        // A null accuracy is reported as empty, never as a string.
                        return accuracy == null ? new MetricResult.EmptyResult()
                                : new MetricResult.StringMetricResult(accuracy);
                    }
                };
            case LOCK_SCREEN:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        final Boolean enabled = LockScreenStateCompat.isEnabled(context);
                        // Null means the state could not be read, and only then is the result
                        // empty.
                        return enabled == null ? new MetricResult.EmptyResult()
                                : new MetricResult.SingleBooleanResult(enabled);
                    }
                };
            case NETWORK_TYPE:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        final TelephonyManagerCompat telephony = TelephonyManagerCompat.from(context);
                        // Without telephony access the result is empty.
                        if (telephony == null) {
                            return new MetricResult.EmptyResult();
                        }
                        try {
                            return new MetricResult.StringMetricResult(
                                    telephony.getNetworkTypeName());
                        } catch (SecurityException e) {
                            return new MetricResult.NoPermissionsResult();
                        }
                    }
                };
            // Unknown keys still get an invocation, so callers never receive null.
            default:
                return new MetricInvocation() {
                    @NonNull
                    @Override
                    public MetricResult execute(@NonNull Context context, @NonNull String key) {
                        return new MetricResult.EmptyResult();
                    }
                };
        }
    }
}
