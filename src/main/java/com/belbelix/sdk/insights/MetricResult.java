/*
 * Represents the result of collecting one metric as an immutable list of boxed values plus a flag
 * that marks a denied permission. Each nested subclass fixes the element type (strings, booleans,
 * longs or JSON objects), and the single-value forms wrap one value in a singleton list and pass
 * it up through their list form. The private constructors mean only these nested classes can
 * extend it. A no-permissions result always carries an empty list, and every other result has the
 * flag false.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
abstract class MetricResult {

    final boolean noPermissions;
    @NonNull
    final List<Object> values;

    /**
     * Wraps the given list in a read-only view without copying it, so the list subclasses hand in
     * a fresh ArrayList and later changes to the caller's collection do not show through.
     */
    private MetricResult(@NonNull List<Object> values) {
        this.values = Collections.unmodifiableList(values);
        this.noPermissions = false;
    }

    /**
     * Only NoPermissionsResult calls this, passing true.
     */
    private MetricResult(boolean noPermissions) {
        this.values = Collections.emptyList();
        this.noPermissions = noPermissions;
    }

    static class NoPermissionsResult extends MetricResult {
        NoPermissionsResult() {
            super(true);
        }
    }

    static class EmptyResult extends MetricResult {
        EmptyResult() {
            super(Collections.emptyList());
        }
    }

    static class StringListResult extends MetricResult {
        StringListResult(@NonNull Collection<String> results) {
            super(new ArrayList<Object>(results));
        }
    }

    static class StringMetricResult extends StringListResult {
        StringMetricResult(@NonNull String result) {
            super(Collections.singletonList(result));
        }
    }

    static class BooleanListResult extends MetricResult {
        BooleanListResult(@NonNull Collection<Boolean> results) {
            super(new ArrayList<Object>(results));
        }
    }

    static class SingleBooleanResult extends BooleanListResult {
        SingleBooleanResult(@NonNull Boolean result) {
            super(Collections.singletonList(result));
        }
    }

    static class LongListResult extends MetricResult {
        LongListResult(@NonNull Collection<Long> results) {
            super(new ArrayList<Object>(results));
        }
    }

    static class SingleLongResult extends LongListResult {
        SingleLongResult(long result) {
            // The long is autoboxed to a Long, so the list holds one Long.
            super(Collections.singletonList(result));
        }
    }

    static class JsonObjectListResult extends MetricResult {
        JsonObjectListResult(@NonNull Collection<JSONObject> results) {
            super(new ArrayList<Object>(results));
        }
    }
}
