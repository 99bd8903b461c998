/*
 * Builds a view tree from a JSON template. Each node names a widget class, which is created by
 * reflection, gets its "properties" applied, and recurses into its "views". One ids map, shared
 * across the whole recursion, maps each template id string to a generated integer id. Layout
 * properties are parked in a view tag and applied only after all children of a group exist, so
 * references between siblings can resolve. Finally an optional holder object is created, bound to
 * the tree and stored as the root's tag.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON -> View
 */
final class JsonViewInflater {

  @Nullable
  public static View inflate(@NonNull final Context context,
                             @NonNull final JSONObject templateJson,
                             @Nullable final ViewGroup parent,
                             @Nullable final Class<?> viewHolderClass) {

    final HashMap<String, Integer> ids = new HashMap<>();
    // Returns null only when the root widget itself cannot be created; failures deeper in the tree
    // leave gaps instead.
    View rootView = createViewTree(context, templateJson, parent, ids);

    if (rootView == null) {
      rootView = null;

    } else {
      final List<DynamicProperty> rootProperties =
          (List<DynamicProperty>) rootView.getTag(R.drawable.abc_ab_share_pack_mtrl_alpha);

      // The root has no group of its own, so its layout properties are applied against the
      // caller's parent. Without a parent they are simply dropped.
      if (rootProperties != null && parent != null) {
        DynamicHelper.applyLayoutProperties(rootView, rootProperties, ids, parent);
      }
      // Clears the temporary property list so the root does not keep it after inflation.
      rootView.setTag(R.drawable.abc_ab_share_pack_mtrl_alpha, null);

      final Object holder = instantiateHolder(viewHolderClass);

      if (holder != null) {
        DynamicHelper.bindViewHolder(holder, rootView, ids);
        // The holder replaces any plain tag the root had, which is how callers find it.
        rootView.setTag(holder);
      }
    }

    return rootView;
  }

  @Nullable
  private static Object instantiateHolder(@Nullable final Class<?> clazz) {
    // A null class means no holder, and the root's plain tag is left untouched.
    if (clazz == null) {
      return null;
    }

    // Any reflection failure is logged and leads to a null return, not an exception.
    Object result = null;
    try {
      final Constructor<?> constructor = clazz.getConstructor();
      constructor.setAccessible(true);
      result = constructor.newInstance();
    } catch (InstantiationException e) {
      logReflectionError(e);
    } catch (IllegalAccessException e) {
      logReflectionError(e);
    } catch (InvocationTargetException e) {
      logReflectionError(e);
    } catch (NoSuchMethodException e) {
      logReflectionError(e);
    }

    return result;
  }

  @Nullable
  private static View createViewTree(@NonNull final Context context,
                                     @NonNull final JSONObject json,
                                     @Nullable final ViewGroup parent,
                                     @NonNull final HashMap<String, Integer> ids) {
    View view = createView(context, json);

    if (view == null) {
      return null;
    }

    try {
      // Every node, nested ones included, first gets layout params built from the caller's parent,
      // because the recursion passes that same parent down.
      final ViewGroup.LayoutParams layoutParams = DynamicHelper.createLayoutParams(parent);
      view.setLayoutParams(layoutParams);

      final ArrayList<DynamicProperty> properties = new ArrayList<>();

      // getJSONArray throws when "properties" is missing. The catch below then skips the rest of
      // this node's setup, but the bare view is still returned.
      final JSONArray jProperties = json.getJSONArray("properties");
      if (jProperties != null) {
        for (int i = 0; i < jProperties.length(); i++) {
          final DynamicProperty property = new DynamicProperty(jProperties.getJSONObject(i));
          // Entries that DynamicProperty reports as invalid are dropped silently.
          if (property.isValid()) {
            properties.add(property);
          }
        }
      }
      // Parks the list under a resource id used as the tag key, so the enclosing group's pass can
      // apply layout properties later.
      view.setTag(R.drawable.abc_ab_share_pack_mtrl_alpha, properties);

      // applyProperties returns the node's template id string, if any. For example,
      // "native_ad_icon" gets a fresh integer, is recorded in ids, and set on the view. If two
      // nodes share an id string, the later one overwrites the map entry.
      final String id = DynamicHelper.applyProperties(view, properties);
      if (!TextUtils.isEmpty(id)) {
        final int newId = ViewIdGenerator.nextId();
        ids.put(id, newId);
        view.setId(newId);
      }

      if (view instanceof ViewGroup) {
        final ViewGroup group = (ViewGroup) view;

        final List<View> children = new ArrayList<>();
        // Unlike "properties", a missing "views" array is allowed and just means no children.
        final JSONArray subViews = json.optJSONArray("views");

        if (subViews != null) {
          for (int i = 0, size = subViews.length(); i < size; i++) {
            final View child =
                createViewTree(context, subViews.getJSONObject(i), parent, ids);
            // A child that fails to build is skipped, and its siblings are still added.
            if (child != null) {
              children.add(child);
              group.addView(child);
            }
          }
        }

        // This runs only after every child is added and has its id, so a layout property can refer
        // to a sibling declared later in the array.
        for (final View child : children) {
          final List<DynamicProperty> childProperties =
              (List<DynamicProperty>) child.getTag(R.drawable.abc_ab_share_pack_mtrl_alpha);
          DynamicHelper.applyLayoutProperties(child, childProperties, ids, group);
          child.setTag(R.drawable.abc_ab_share_pack_mtrl_alpha, null);
        }
      }
    } catch (JSONException e) {
      Logger.error("Error parsing json", e);
    }

    return view;
  }

  @Nullable
  private static View createView(@NonNull final Context context,
                                 @NonNull final JSONObject json) {
    View view = null;
    try {
      // getString throws when "widget" is missing, which is logged and yields null.
      final String viewClassName = json.getString("widget");
      // A bare name such as "TextView" becomes android.widget.TextView, while a name with a dot,
      // such as "com.x.Foo", is used unchanged.
      final String namespace = viewClassName.contains(".") ? "" : "android.widget.";
      Class<?> clazz = Class.forName(namespace + viewClassName, false,
          JsonViewInflater.class.getClassLoader());
      // A class that is not a View is logged and gives null, so its subtree is skipped.
      if (View.class.isAssignableFrom(clazz)) {
        // The widget class must have a public constructor taking only a Context.
        view = clazz.asSubclass(View.class).getConstructor(Context.class).newInstance(context);
      } else {
        Logger.error("Widget is not a View: " + namespace + viewClassName);
      }

    } catch (JSONException e) {
      Logger.error("Error getting value from json", e);
    } catch (InstantiationException e) {
      logReflectionError(e);
    } catch (InvocationTargetException e) {
      logReflectionError(e);
    } catch (NoSuchMethodException e) {
      logReflectionError(e);
    } catch (IllegalAccessException e) {
      logReflectionError(e);
    } catch (ClassNotFoundException e) {
      logReflectionError(e);
    }

    return view;
  }

  private static void logReflectionError(@NonNull Exception e) {
    Logger.error("Reflection error", e);
  }
}
