/*
 * An Image that also carries an update interval in milliseconds, parcelled after the Image fields.
 * getBestPreview first prefers the smallest update interval, then the width closest to a target,
 * with narrower widths penalised. With a null or empty list it returns a new empty preview whose
 * interval is Integer.MAX_VALUE.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LivePreview extends Image implements Parcelable {
	public final static int TYPE = 25;
	
	public static final Comparator<LivePreview> COMPARATOR_WIDTH_TIME = new ComparatorWidthAndTime();
	
	public final int mUpdateTimeMs;
	
	public LivePreview(String url, int width, int updateTimeMs) {
		super(url, width);
		mUpdateTimeMs = updateTimeMs;
	}

	protected LivePreview(Parcel source) {
		super(source);
		mUpdateTimeMs = source.readInt();
	}

	/**
	 * Builds a new instance on each call, with the largest possible interval.
	 */
	public static LivePreview getEmptyPreview() {
		return new LivePreview("", 0, Integer.MAX_VALUE);
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mUpdateTimeMs);
	}
	
	public static final Parcelable.Creator<LivePreview> CREATOR =
        new Parcelable.Creator<LivePreview>() {
            public LivePreview createFromParcel(Parcel source) {
                return new LivePreview(source);
            }
            
            public LivePreview[] newArray(int size) {
                return new LivePreview[size];
            }
        }
    ;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mUpdateTimeMs;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// super.equals accepts any Image, so this check rejects a plain Image with the same URL
		// and width.
		if (!(obj instanceof LivePreview))
			return false;
		LivePreview other = (LivePreview) obj;
		if (mUpdateTimeMs != other.mUpdateTimeMs)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LivePreview [mUpdateTimeMs=" + mUpdateTimeMs + ", mUrl=" + mUrl + ", mWidth=" + mWidth + "]";
	}
	
	/**
	 * Orders by interval, then by width, both ascending.
	 */
	private static class ComparatorWidthAndTime implements Comparator<LivePreview> {
		@Override
		public int compare(LivePreview lhs, LivePreview rhs) {
			int updateTimedif = lhs.mUpdateTimeMs - rhs.mUpdateTimeMs;
			return updateTimedif == 0 ? lhs.mWidth - rhs.mWidth : updateTimedif;
		}
	}

	/**
	 * Collections.min with ComparatorScore returns the preview with the smallest interval; among
	 * equal intervals, the lowest width score wins.
	 */
	public static LivePreview getBestPreview(List<? extends LivePreview> previews, final int targetWidth) {
		return previews == null ? getEmptyPreview() : (previews.size() == 0 ? getEmptyPreview() : Collections.min(previews, new ComparatorScore(targetWidth)));
	}

	private static class ComparatorScore implements Comparator<LivePreview> {
		private static final int NEGATIVE_KOEF = -3;
		private final int mTargetWidth;

		public ComparatorScore(int targetWidth) {
			mTargetWidth = targetWidth;
		}

		@Override
		public int compare(LivePreview lhs, LivePreview rhs) {
			// A difference in interval decides the order alone, before width is considered.
			final int updateTimedif = lhs.mUpdateTimeMs - rhs.mUpdateTimeMs;
			if (updateTimedif == 0) {
				int dif1 = lhs.mWidth - mTargetWidth;
				int dif2 = rhs.mWidth - mTargetWidth;
				// Multiplying a negative difference by -3 makes it positive and three times as
				// large: for target 300, width 200 scores 300 and width 450 scores 150, so the 450
				// compares lower and min returns it.
				if (dif1 < 0) {
					dif1 *= NEGATIVE_KOEF;
				}
				if (dif2 < 0) {
					dif2 *= NEGATIVE_KOEF;
				}
				return dif1 - dif2;
			} else
				return updateTimedif;
		}
	}
}
