package com.talnemex.baselib.parcelables;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.talnemex.baselib.R;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.Date;
import java.util.Set;

/**
 * Base class for Parcelable data objects
 */
public abstract class BaseParcelable implements Parcelable {

    protected static final String EMPTY_STRING = "";

    /**
     * This marker int is written in place of a null item. A subclass TYPE used as a tag must never
     * equal it, or the item reads back as null.
     */
    protected static final int FLAG_NULL = R.id.null_value;

    protected ClassLoader getClassLoader() {
        return ParcelUtil.mBundleClassLoader;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write Parcelable item to the output container.
     *
     * @param item  Parcelable to write.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     * @param out   Parcelable container to write in.
     */
    protected static void writeParcelableItem(Parcelable item, final int flags, final Parcel out) {
        if (item != null) {
            // The tag comes from describeContents, which subclasses override to return their TYPE.
            out.writeInt(item.describeContents());
            item.writeToParcel(out, flags);
        } else
            out.writeInt(FLAG_NULL);
    }

    /**
     * Read Parcelable item from input container.
     *
     * @param in      Parcelable container to read.
     * @param creator Creator for T data type.
     * @return T instance restored from container or null if a null item was written.
     */
    protected static <T extends Parcelable> T readParcelableItem(Parcel in, final Creator<T> creator) {
        // Only FLAG_NULL is checked. Any other tag is accepted and the creator reads the rest.
        return (in.readInt() == FLAG_NULL) ? null : creator.createFromParcel(in);
    }

    /**
     * Make URL from base and local part
     *
     * @param base  Base URL part
     * @param local Local URL part
     * @return String object contains calculated URL
     */
    protected static String makeUrl(URL base, String local) {
        return Util.ConvertUrl(base, local);
    }

    /**
     * Read Date object from parcelable
     *
     * @param in Parcel container
     * @return Date or null
     */
    protected static Date readDate(Parcel in) {
        long time = in.readLong();
        // Any negative value reads back as null, not just the -1 that writeDate uses for a null
        // date.
        return (time < 0) ? null : new Date(time);
    }

    /**
     * Write Date object to parcel
     *
     * @param item Date to write
     * @param out  Parcel container
     */
    protected static void writeDate(Date item, Parcel out) {
        if (item == null)
            out.writeLong(-1);
        else
            out.writeLong(item.getTime());
    }

    /**
     * Writes the given sparse array to the output Parcel.
     *
     * @param sparse Sparse array to write in container.
     * @param out    Out parcelable.
     */
    protected static void writeSparseArray(SparseArray<?> sparse, Parcel out) {
        // A null array writes only the marker. Otherwise the size is written, then the key and
        // value of each entry in index order.
        if (sparse == null)
            writeNull(out);
        else {
            final int size = sparse.size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeInt(sparse.keyAt(i));
                out.writeValue(sparse.valueAt(i));
            }
        }
    }

    /**
     * Reads a string sparse array from a Parcel.
     *
     * @param in Parcelable container.
     * @return A SparseArray containing String objects.
     */
    protected static SparseArray<String> readStringSparseArray(Parcel in) {
        SparseArray<String> res = null;
        // The first int is either the null marker or the size.
        final int count = in.readInt();
        if (count != FLAG_NULL) {
            res = new SparseArray<String>(count);
            for (int i = 0; i < count; i++)
                res.append(in.readInt(), (String) in.readValue(ParcelUtil.mBundleClassLoader));
        }
        return res;
    }

    /**
     * Compare sparse arrays
     *
     * @param one One sparse array
     * @param two Another array
     * @return True if contents of sparse arrays equals
     */
    protected static <T> boolean equalsSparseArray(SparseArray<T> one, SparseArray<T> two) {
        // Both arrays must be non-null, and so must the values of one. Past the equals fast path,
        // entries are compared position by position, which holds because SparseArray keeps its
        // keys sorted.
        boolean result = one.equals(two);
        if (!result) {
            final int size = one.size();
            if (!(result = (size == two.size()))) {
                return result;
            }
            for (int i = 0; i < size; i++) {
                if (!(result = (one.keyAt(i) == two.keyAt(i)))) {
                    return result;
                }
                if (!(result = one.valueAt(i).equals(two.valueAt(i)))) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Compare two Bundles
     *
     * @param one One bundle
     * @param two Another bundle
     * @return True if bundles data is equal
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    protected static boolean equalBundles(Bundle one, Bundle two) {
        boolean result = true;
        // Both bundles must be non-null. Equal sizes, plus every key of one matching in two, means
        // the key sets match.
        if (one.size() == two.size()) {
            final Set<String> setOne = one.keySet();
            for (final String key : setOne) {
                final Object valueOne = one.get(key);
                final Object valueTwo = two.get(key);
                // Nested bundles are compared recursively. Other values use equals, so arrays
                // match only when they are the same instance.
                if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                    if (!(result = equalBundles((Bundle) valueOne, (Bundle) valueTwo))) {
                        break;
                    }
                } else if (valueOne == null) {
                    // A null value matches only a key that two also holds with a null value, not
                    // an absent key.
                    if ((valueTwo != null) || !two.containsKey(key)) {
                        result = false;
                        break;
                    }
                } else if (!valueOne.equals(valueTwo)) {
                    result = false;
                    break;
                }
            }
        } else
            result = false;
        return result;
    }

    /**
     * Writes an array of parcelables compactly: each run of items of one class is written as its
     * length and the class name once, followed by the items' own data. A run of null items has a
     * null class name and no data. A null array writes only the null marker.
     *
     * @param items Array to write.
     * @param out   Parcelable container to write in.
     */
    protected static void writeLargeArray(Parcelable[] items, Parcel out) {
        if (items == null)
            writeNull(out);
        else {
            final int length = items.length;
            out.writeInt(length);
            int start = 0;
            while (start < length) {
                final Class<?> cls = items[start] == null ? null : items[start].getClass();
                int end = start + 1;
                while (end < length && (items[end] == null ? null : items[end].getClass()) == cls)
                    end++;
                out.writeInt(end - start);
                out.writeString(cls == null ? null : cls.getName());
                if (cls != null) {
                    for (int i = start; i < end; i++)
                        items[i].writeToParcel(out, 0);
                }
                start = end;
            }
        }
    }

    /**
     * Reads an array written by writeLargeArray; item classes are loaded with
     * ParcelUtil.mBundleClassLoader.
     *
     * @param in Parcelable container to read.
     * @return The array, or null if a null array was written.
     */
    protected static Parcelable[] readLargeArray(Parcel in) {
        Parcelable[] res = null;
        final int length = in.readInt();
        if (length != FLAG_NULL) {
            res = new Parcelable[length];
            int pos = 0;
            while (pos < length) {
                final int count = in.readInt();
                final String className = in.readString();
                final Creator<?> creator = className == null ? null : getCreator(className);
                for (int i = 0; i < count; i++)
                    res[pos++] = creator == null ? null : (Parcelable) creator.createFromParcel(in);
            }
        }
        return res;
    }

    private static Creator<?> getCreator(String className) {
        try {
            final Class<?> cls = Class.forName(className, true, ParcelUtil.mBundleClassLoader);
            return (Creator<?>) cls.getField("CREATOR").get(null);
        } catch (Exception e) {
            // The items' data cannot be skipped without their creator, so the rest is unreadable.
            throw new BadParcelableException(e);
        }
    }

    private static void writeNull(Parcel out) {
        out.writeInt(FLAG_NULL);
    }

    private static boolean isNull(Parcel in) {
        return (in.readInt() == FLAG_NULL);
    }
}
