package com.belbelix.sdk.vast.widget;

import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds {@link RelativeLayout.LayoutParams}.
 */
public class RelativeLayoutParamsBuilder {

    /**
     * Both sizes default to WRAP_CONTENT.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    @NonNull
    private final List<Integer> rules = new ArrayList<>();

    @NonNull
    public RelativeLayoutParamsBuilder width(final int width) {
        this.width = width;
        return this;
    }

    @NonNull
    public RelativeLayoutParamsBuilder height(final int height) {
        this.height = height;
        return this;
    }

    @NonNull
    public RelativeLayoutParamsBuilder rule(final int verb) {
        // Only verbs without an anchor view; each is added with addRule(verb), and a repeated verb
        // is added again.
        rules.add(verb);
        return this;
    }

    @NonNull
    public RelativeLayout.LayoutParams build() {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Rules are added in the order given.
        for (final int verb : rules) {
            params.addRule(verb);
        }
        return params;
    }
}
