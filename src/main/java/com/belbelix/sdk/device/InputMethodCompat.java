/*
 * Lists the enabled subtypes of one input method as JSON objects holding a "method" mode and a
 * "language" value. The static initializer picks a provider by API level. Both providers run
 * DefaultProvider's loop and differ only in getLanguage, which the API 24 provider overrides. An
 * entry that fails to build is dropped without aborting the list.
 */
package com.belbelix.sdk.device;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMethodCompat {

  @NonNull private static InputMethodProvider provider;

  static {
    if (Build.VERSION.SDK_INT >= 24) {
      provider = new Api24Provider();
    } else {
      provider = new DefaultProvider();
    }
  }

  @NonNull
  private static JSONObject createEntry(@NonNull String type, @NonNull String language)
      throws JSONException {
    // A JSONException from building an entry is caught by the caller, which drops that one entry.
    JSONObject jsonEntry = new JSONObject();
    jsonEntry.put("method", type);
    jsonEntry.put("language", language);
    return jsonEntry;
  }

  @NonNull
  public static List<JSONObject> getInputMethods(
      @NonNull final InputMethodInfo inputMethodInfo,
      @NonNull final InputMethodManager inputMethodManager) {
    return provider.getInputMethods(inputMethodInfo, inputMethodManager);
  }

  private interface InputMethodProvider {

    @NonNull List<JSONObject> getInputMethods(
        final InputMethodInfo inputMethodInfo,
        final InputMethodManager inputMethodManager);
  }

  private static class DefaultProvider implements InputMethodProvider {

    @NonNull
    public String getLanguage(@NonNull InputMethodSubtype inputMethodSubtype) {
      return inputMethodSubtype.getLocale();
    }

    @Override
    @NonNull
    public List<JSONObject> getInputMethods(
        @NonNull final InputMethodInfo inputMethodInfo,
        @NonNull final InputMethodManager inputMethodManager) {
      // Passing true includes implicitly enabled subtypes, so a method with no explicitly chosen
      // subtype still reports its defaults.
      final List<InputMethodSubtype> inputMethodSubtypeList =
          inputMethodManager.getEnabledInputMethodSubtypeList(inputMethodInfo, true);
      List<JSONObject> entries;

      // A null list yields an immutable empty list, so callers must not add to the result.
      if (inputMethodSubtypeList == null) {
        entries = Collections.emptyList();
      } else {
        entries = new ArrayList<>();

        for (InputMethodSubtype inputMethodSubtype : inputMethodSubtypeList) {
          // The mode string is, for example, "keyboard" or "voice".
          String type = inputMethodSubtype.getMode();
          // Goes through the overridable getLanguage, so Api24Provider's version is used when it
          // is the chosen provider.
          String language = getLanguage(inputMethodSubtype);

          try {
            entries.add(createEntry(type, language));
          } catch (JSONException ignored) {
          }
        }
      }

      return entries;
    }
  }

  @RequiresApi(24)
  private static final class Api24Provider extends DefaultProvider {

    @Override
    @NonNull
    public String getLanguage(@NonNull InputMethodSubtype inputMethodSubtype) {
      // Prefers the BCP 47 language tag and falls back to the older locale string when the tag is
      // empty.
      return TextUtils.isEmpty(inputMethodSubtype.getLanguageTag()) ?
          inputMethodSubtype.getLocale() : inputMethodSubtype.getLanguageTag();
    }
  }
}
