package com.belbelix.sdk.nativead.json2view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelix.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Applies template properties to views. View properties: id, orientation
 * ("vertical"/"horizontal"). Layout properties: layout_width, layout_height ("match_parent",
 * "wrap_content" or dp), layout_below, layout_toRightOf (ids of siblings).
 */
final class DynamicHelper {

  private DynamicHelper() {
  }

  @NonNull
  static ViewGroup.LayoutParams createLayoutParams(@Nullable ViewGroup parent) {
    // Every view starts at full width and wrapped height; layout_width and layout_height override
    // these.
    final int width = ViewGroup.LayoutParams.MATCH_PARENT;
    final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // The params type follows the parent so the parent can use them. Any other parent gets plain
    // ViewGroup params, which carry no rules.
    if (parent instanceof LinearLayout) {
      return new LinearLayout.LayoutParams(width, height);
    } else if (parent instanceof RelativeLayout) {
      return new RelativeLayout.LayoutParams(width, height);
    } else if (parent instanceof FrameLayout) {
      return new FrameLayout.LayoutParams(width, height);
    }
    return new ViewGroup.LayoutParams(width, height);
  }

  /**
   * @return the node's id name, or null
   */
  @Nullable
  static String applyProperties(@NonNull View view, @NonNull List<DynamicProperty> properties) {
    // A later id property replaces an earlier one; unknown names are ignored.
    String id = null;
    for (DynamicProperty property : properties) {
      if ("id".equals(property.name)) {
        id = property.stringValue();
      } else if ("orientation".equals(property.name) && view instanceof LinearLayout) {
        ((LinearLayout) view).setOrientation("horizontal".equals(property.stringValue())
            ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
      }
    }
    return id;
  }

  static void applyLayoutProperties(@NonNull View view, @Nullable List<DynamicProperty> properties,
                                    @NonNull HashMap<String, Integer> ids, @NonNull ViewGroup parent) {
    // Built for this parent and applied even when properties is null.
    final ViewGroup.LayoutParams params = createLayoutParams(parent);
    if (properties != null) {
      for (DynamicProperty property : properties) {
        try {
          switch (property.name) {
            case "layout_width":
              params.width = size(view, property);
              break;
            case "layout_height":
              params.height = size(view, property);
              break;
            case "layout_below":
            case "layout_toRightOf":
              // The anchor must already be in ids. An unknown id, or a parent that is not a
              // RelativeLayout, drops the rule.
              Integer anchor = ids.get(property.stringValue());
              if (anchor != null && params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).addRule("layout_below".equals(property.name)
                    ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, anchor);
              }
              break;
            default:
              break;
          }
        } catch (NumberFormatException e) {
          Logger.error("Bad value of " + property.name, e);
        }
      }
    }
    view.setLayoutParams(params);
  }

  /**
   * Fills the holder's {@link DynamicViewId} fields with the views of those ids.
   */
  static void bindViewHolder(@NonNull Object holder, @NonNull View root, @NonNull HashMap<String, Integer> ids) {
    // Only the holder's own declared fields, not inherited ones. A field is left unchanged when
    // its id is absent or the found view does not fit its type.
    for (Field field : holder.getClass().getDeclaredFields()) {
      DynamicViewId viewId = field.getAnnotation(DynamicViewId.class);
      Integer id = viewId == null ? null : ids.get(viewId.id());
      if (id == null) {
        continue;
      }
      View view = root.findViewById(id);
      if (field.getType().isInstance(view)) {
        try {
          // Lets private holder fields be set.
          field.setAccessible(true);
          field.set(holder, view);
        } catch (IllegalAccessException e) {
          Logger.error("Reflection error", e);
        }
      }
    }
  }

  /**
   * A number is in dp, and the fraction is cut off. 16 at density 2.0 gives 32 px; 16.5 at density
   * 1.5 gives 24.
   */
  private static int size(@NonNull View view, @NonNull DynamicProperty property) {
    if ("match_parent".equals(property.value)) {
      return ViewGroup.LayoutParams.MATCH_PARENT;
    } else if ("wrap_content".equals(property.value)) {
      return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.floatValue(),
        view.getResources().getDisplayMetrics());
  }
}
