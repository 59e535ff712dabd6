/*
 * Holds a stored track's id, duration and expiration date as a mutable Parcelable value. It is
 * written to and read from a Parcel in the order string, int, double, and equals and hashCode are
 * built on all three fields.
 */
package com.talnemex.tv.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class StorageTrackInfo extends BaseParcelable implements Parcelable {

    public static final Parcelable.Creator<StorageTrackInfo> CREATOR = new Parcelable.Creator<StorageTrackInfo>() {
        @Override
        public StorageTrackInfo createFromParcel(Parcel source) {
            return new StorageTrackInfo(source);
        }

        @Override
        public StorageTrackInfo[] newArray(int size) {
            return new StorageTrackInfo[size];
        }
    };

    /**
     * Reads must follow the order of writeToParcel exactly, and the id comes back null if null was
     * written.
     */
    private StorageTrackInfo(Parcel in) {
        this.mId = in.readString();
        this.mDuration = in.readInt();
        this.mExpirationDate = in.readDouble();
    }

    public StorageTrackInfo(String mId, int mDuration, double mExpirationDate) {
        super();
        this.mId = mId;
        this.mDuration = mDuration;
        this.mExpirationDate = mExpirationDate;
    }

    /**
     * Fields are public and mutable, so changing one after the object is put in a hash set or used
     * as a map key changes its hash, and it can no longer be found there.
     */
    public String mId;
    public int mDuration;
    public double mExpirationDate;


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mDuration;
        long temp;
        // Folds the 64-bit pattern of the double into an int by XORing its high and low halves, as
        // Double.hashCode does.
        temp = Double.doubleToLongBits(mExpirationDate);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StorageTrackInfo other = (StorageTrackInfo) obj;
        if (mDuration != other.mDuration)
            return false;
        // Comparing bit patterns makes NaN equal to NaN and keeps 0.0 apart from -0.0, matching
        // hashCode.
        if (Double.doubleToLongBits(mExpirationDate) != Double.doubleToLongBits(other.mExpirationDate))
            return false;
        if (mId == null) {
            if (other.mId != null)
                return false;
        }
        else if (!mId.equals(other.mId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StorageTrackInfo [mId=").append(mId).append(", mDuration=")
                .append(mDuration).append(", mExpirationDate=").append(mExpirationDate).append("]");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeInt(this.mDuration);
        dest.writeDouble(this.mExpirationDate);
    }

}
