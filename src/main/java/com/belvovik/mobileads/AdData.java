package com.belvovik.mobileads;

import android.os.Parcelable;

/**
 * The data of an ad that {@link BelvovikActivity} shows, passed with its intent.
 */
public abstract class AdData implements Parcelable {

    @Override
    public int describeContents() {
        // 0 for every subclass that does not override it: the parcel holds no file descriptors.
        return 0;
    }
}
