/*
 * Models one scheduled interval with a name, begin and end times and a link, and parcels those
 * four fields in a fixed order. The time tests take a caller's time in the same unit as mBegin and
 * mEnd. Natural ordering is by begin time and BY_END_ORDER is by end time. findCurrentItemIndex
 * binary-searches a list sorted by begin to find the cast that covers a given time.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.baselib.parcelables.BaseItem;

import java.util.Comparator;
import java.util.List;

public class Cast extends BaseItem implements Parcelable, Comparable<Cast> {
	public final static int TYPE = 11;
	
	public static final Comparator<Cast> BY_END_ORDER = new ComparatorEnd();
	
	public String mName;
	public long mBegin;
	public long mEnd;
	public String mHref;
	
	public Cast(String name, long begin, long end, String href) {
		super();
		mName = name;
		mBegin = begin;
		mEnd = end;
		mHref = href;
	}
	
	public Cast() {
		super();
	}

	protected Cast(Parcel parcel) {
		mName = parcel.readString();
		mBegin = parcel.readLong();
		mEnd = parcel.readLong();
		mHref = parcel.readString();
	}

	public void setName(String name) {
		mName = name;
	}

	public void setBegin(long begin) {
		mBegin = begin;
	}
	
	public void setEnd(long end) {
		mEnd = end;
	}
	
	/**
	 * Strictly later than mBegin, so at time == mBegin this returns false while isCurrent returns
	 * true.
	 */
	public boolean alreadyStarted(long time) {
		return time > mBegin;
	}
	
	public boolean alreadyFinished(long time) {
		return time >= mEnd;
	}
	
	/**
	 * Half-open interval: a time equal to mEnd no longer belongs to this cast.
	 */
	public boolean isCurrent(long time) {
		return time >= mBegin && time < mEnd;
	}
	
	/**
	 * Clamped to 0..1; begin 100, end 200 and time 150 give 50/100 = 0.5. When mBegin equals mEnd
	 * every time takes one of the first two branches, so the division is never reached.
	 */
	public float getProgress(long time) {
		return time >= mEnd ? 1 : (time <= mBegin ? 0 : (float) (time - mBegin) / (mEnd-mBegin));
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeLong(mBegin);
		dest.writeLong(mEnd);
		dest.writeString(mHref);
	}
	
	public static final Parcelable.Creator<Cast> CREATOR =
        new Parcelable.Creator<Cast>() {
            public Cast createFromParcel(Parcel source) {
                return new Cast(source);
            }
            
            public Cast[] newArray(int size) {
                return new Cast[size];
            }
        }
    ;

	@Override
	public int compareTo(Cast another) {
		return mBegin < another.mBegin ? -1 : (mBegin > another.mBegin ? 1 : 0);
	}
	
	@Override
	public boolean equals(Object o) {
		 if (this == o)
			    return true;
			  if (!(o instanceof Cast))
			    return false;
			  Cast act = (Cast)o;
	    return mBegin == act.mBegin
	    		&& mEnd == act.mEnd
	    		&& TextUtils.equals(mName, act.mName)
	    		&& TextUtils.equals(mHref, act.mHref)
	    		;
	}
	
	@Override
	public int hashCode() {
		// Uses only mBegin and mName, both of which equals also compares, so equal casts get equal
		// hash codes.
		int hashCode = 17;
		hashCode = 31 * hashCode + Float.floatToIntBits(mBegin);
		hashCode = 31 * hashCode + (mName == null ? 0 : mName.hashCode());
		return hashCode;
	}
	
	@Override
	public String toString() {
		Time tt = new Time("UTC");
		tt.set(mBegin);
		String begin = tt.format3339(false);
		tt.set(mEnd);
		String end = tt.format3339(false);
		return getClass().getSimpleName() + "[Begin=" + begin + ",End=" + end + ",Name=" + mName + ",mHref=" + mHref + "]";
	}

	private static class ComparatorEnd implements Comparator<Cast> {
		@Override
		public int compare(Cast lhs, Cast rhs) {
			return lhs.mEnd < rhs.mEnd ? -1 : (lhs.mEnd > rhs.mEnd ? 1 : 0);
		}
	}
	
	/**
	 * Expects casts sorted by begin without overlaps. The search moves right only when mEnd <
	 * time, so a time equal to a cast's end matches it: with [0,10] and [10,20], time 10 returns
	 * 0. With [0,10] and [20,30], time 15 leaves low at 1 and returns -2, and -(result + 1) gives
	 * the insertion point. A null or empty list returns -1.
	 */
	public static final int findCurrentItemIndex(List<Cast> casts, long time) {
		int low = 0;
        int high = casts == null || casts.isEmpty() ? -1 : casts.size()-1;

        while (low <= high) {
	        final int mid =	(low + high) >>> 1;
	        final Cast midVal =	casts.get(mid);
	
	        if (midVal.mEnd < time) {
	            low = mid + 1;
	        } else if (midVal.mBegin <= time) {
	            return mid;
	        } else {
	            high = mid - 1;
	        }
        }
        return -(low + 1);	// key not found.
	}

}
