package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * An HTML ad: the page shown in a {@link HtmlAdView}.
 */
public class HtmlAdData extends AdData {

    public static final Parcelable.Creator<HtmlAdData> CREATOR = new Parcelable.Creator<HtmlAdData>() {
        @Override
        public HtmlAdData createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel writes; the two must keep the same fields
            // in the same order.
            return new HtmlAdData(in.readString());
        }

        @Override
        public HtmlAdData[] newArray(int size) {
            return new HtmlAdData[size];
        }
    };

    @NonNull
    final String html;

    public HtmlAdData(@NonNull String html) {
        this.html = html;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(html);
    }
}
