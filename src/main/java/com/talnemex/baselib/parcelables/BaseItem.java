/*
 * Gives subclasses rough size estimates for string data and reads and writes lists of parcelables,
 * each item preceded by its describeContents value as a tag.
 */
package com.talnemex.baselib.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class BaseItem extends BaseParcelable {

    protected int getStringSize(String data) {
        // Counts two bytes per char: "abc" gives 6, null gives 0.
        return (data == null) ? 0 : (data.length() * 2);
    }

    /**
     * Sums the non-null lengths before doubling: ("ab", null, "cde") gives 10; a null array or no
     * arguments give 0.
     */
    protected int getStringsSize(String... data) {
        int result = 0;
        if (data != null && data.length != 0) {
            int count = 0;
            for (int i = 0, len = data.length; i < len; i++) {
                final String dd = data[i];
                if (dd != null)
                    count += dd.length();
            }
            result = count * 2;
        }
        return result;
    }

    protected static Parcelable readParcelableItem(Parcel source) {
        Parcelable result = null;
        final int flag = source.readInt();
        // Only the AD_TRACKING tag (105) is rebuilt; any other tag, the null marker included,
        // returns null without reading further data.
        switch (flag) {
            case ItemsConsts.AD_TRACKING:
                result = AdTracking.CREATOR.createFromParcel(source);
                break;
        }
        return result;
    }

    protected static void readParcelableList(Parcel source, List<Parcelable> dest) {
        // Expects the count first, then that many tagged items, as writeParcelableList writes
        // them.
        for (int i = 0, count = source.readInt(); i < count; i++)
            dest.add(BaseItem.readParcelableItem(source));
    }

    protected static void writeParcelableList(Parcel dest, List<Parcelable> source, int flags) {
        dest.writeInt(source.size());
        for (Parcelable item : source)
            BaseItem.writeParcelableItem(item, flags, dest);
    }
}
