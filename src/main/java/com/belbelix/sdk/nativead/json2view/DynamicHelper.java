package com.belbelix.sdk.nativead.json2view;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Applies template properties to views. View properties: id, text, textSize (sp), textColor,
 * background (colors as "#rrggbb"), padding (dp), orientation ("vertical"/"horizontal"). Layout
 * properties: layout_width, layout_height ("match_parent", "wrap_content" or dp), layout_weight,
 * layout_margin (dp), layout_below, layout_toRightOf (ids of siblings).
 */
final class DynamicHelper {

    private DynamicHelper() {
    }

    @NonNull
    static ViewGroup.LayoutParams createLayoutParams(@Nullable ViewGroup parent) {
        final int width = ViewGroup.LayoutParams.MATCH_PARENT;
        final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(width, height);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(width, height);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        }
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    /**
     * @return the node's id name, or null
     */
    @Nullable
    static String applyProperties(@NonNull View view, @NonNull List<DynamicProperty> properties) {
        String id = null;
        for (DynamicProperty property : properties) {
            try {
                switch (property.name) {
                    case "id":
                        id = property.stringValue();
                        break;
                    case "text":
                        if (view instanceof TextView) {
                            ((TextView) view).setText(property.stringValue());
                        }
                        break;
                    case "textSize":
                        if (view instanceof TextView) {
                            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, property.floatValue());
                        }
                        break;
                    case "textColor":
                        if (view instanceof TextView) {
                            ((TextView) view).setTextColor(Color.parseColor(property.stringValue()));
                        }
                        break;
                    case "background":
                        view.setBackgroundColor(Color.parseColor(property.stringValue()));
                        break;
                    case "padding":
                        int padding = dp(view, property.floatValue());
                        view.setPadding(padding, padding, padding, padding);
                        break;
                    case "orientation":
                        if (view instanceof LinearLayout) {
                            ((LinearLayout) view).setOrientation("horizontal".equals(property.stringValue())
                                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                        }
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                Logger.error("Bad value of " + property.name, e);
            }
        }
        return id;
    }

    static void applyLayoutProperties(@NonNull View view, @Nullable List<DynamicProperty> properties,
                                      @NonNull HashMap<String, Integer> ids, @NonNull ViewGroup parent) {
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
                        case "layout_weight":
                            if (params instanceof LinearLayout.LayoutParams) {
                                ((LinearLayout.LayoutParams) params).weight = property.floatValue();
                            }
                            break;
                        case "layout_margin":
                            int margin = dp(view, property.floatValue());
                            ((ViewGroup.MarginLayoutParams) params).setMargins(margin, margin, margin, margin);
                            break;
                        case "layout_below":
                        case "layout_toRightOf":
                            Integer anchor = ids.get(property.stringValue());
                            if (anchor != null && params instanceof RelativeLayout.LayoutParams) {
                                ((RelativeLayout.LayoutParams) params).addRule("layout_below".equals(property.name)
                                        ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, anchor);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) {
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
        for (Field field : holder.getClass().getDeclaredFields()) {
            DynamicViewId viewId = field.getAnnotation(DynamicViewId.class);
            Integer id = viewId == null ? null : ids.get(viewId.id());
            if (id == null) {
                continue;
            }
            View view = root.findViewById(id);
            if (field.getType().isInstance(view)) {
                try {
                    field.setAccessible(true);
                    field.set(holder, view);
                } catch (IllegalAccessException e) {
                    Logger.error("Reflection error", e);
                }
            }
        }
    }

    private static int size(@NonNull View view, @NonNull DynamicProperty property) {
        if ("match_parent".equals(property.value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ("wrap_content".equals(property.value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return dp(view, property.floatValue());
    }

    private static int dp(@NonNull View view, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                view.getResources().getDisplayMetrics());
    }
}
