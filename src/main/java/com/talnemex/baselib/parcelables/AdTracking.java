/*
 * Records one ad tracking event name with an optional data string and parcels them as event, then
 * data. Its describeContents value 105 equals ItemsConsts.AD_TRACKING, the tag
 * BaseItem.readParcelableItem switches on to rebuild an AdTracking from a list of tagged items.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

public class AdTracking extends BaseItem implements Parcelable {

    public static final int TYPE = 105;

    public final String mEvent;
    /**
     * Mutable and not set by the public constructor, so it stays null until assigned; it still
     * takes part in hashCode and equals.
     */
    public String mData;

    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEvent);
        dest.writeString(mData);
    }

    public AdTracking(String event) {
        mEvent = event;
    }

    /**
     * Reads event and then data, mirroring writeToParcel.
     */
    private AdTracking(Parcel source) {
        mEvent = source.readString();
        mData = source.readString();
    }

    public static final Creator<AdTracking> CREATOR = new Creator<AdTracking>() {
        @Override
        public AdTracking[] newArray(int size) {
            return new AdTracking[size];
        }

        @Override
        public AdTracking createFromParcel(Parcel source) {
            return new AdTracking(source);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mData == null) ? 0 : mData.hashCode());
        result = prime * result + ((mEvent == null) ? 0 : mEvent.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so subclass instances never compare equal.
        if (getClass() != obj.getClass())
            return false;
        AdTracking other = (AdTracking) obj;
        if (mData == null) {
            if (other.mData != null)
                return false;
        } else if (!mData.equals(other.mData))
            return false;
        if (mEvent == null) {
            if (other.mEvent != null)
                return false;
        } else if (!mEvent.equals(other.mEvent))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AdTracking [mEvent=" + mEvent + ", mData=" + mData + "]";
    }

}
