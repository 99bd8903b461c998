package com.belbelix.sdk.nativead.json2view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One property of a template node: {"name": ..., "value": ...}.
 */
public class DynamicProperty {

  @Nullable
  public final String name;
  @Nullable
  public final Object value;

  public DynamicProperty(@NonNull JSONObject json) {
    // Null when the name is missing.
    this.name = json.optString("name", null);
    this.value = json.opt("value");
  }

  public boolean isValid() {
    // Valid needs a non-empty name and a value that is not JSON null.
    return !TextUtils.isEmpty(name) && value != null && value != JSONObject.NULL;
  }

  @NonNull
  String stringValue() {
    return String.valueOf(value);
  }

  float floatValue() {
    // A string value is parsed; a non-numeric one throws NumberFormatException.
    return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(stringValue());
  }
}
