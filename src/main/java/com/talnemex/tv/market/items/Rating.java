/*
 * Immutable record of an integer vote count, a rating value and the user's own rating, parcelled
 * as three ints in declaration order. Equality and hashing use all three fields.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

public class Rating implements Parcelable {
	public static final int TYPE = 21;
	
	public final int mVotes;
	public final int mValue;
	public final int mMyRating;
	
	/**
	 * Default rating with all three numbers zero.
	 */
	public Rating() {
		this(0, 0, 0);
	}
	
	public Rating(int votes, int value, int myRating) {
		mVotes = votes;
		mValue = value;
		mMyRating = myRating;
	}
	
	private Rating(Parcel parcel) {
		// Reads in the same order that writeToParcel writes.
		mVotes = parcel.readInt();
		mValue = parcel.readInt();
		mMyRating = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mVotes);
		dest.writeInt(mValue);
		dest.writeInt(mMyRating);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Rating))
			return false;
		Rating myType = (Rating) o;
		if (mVotes != myType.mVotes)
			return false;
		if (mValue != myType.mValue)
			return false;
		if (mMyRating != myType.mMyRating)
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Example: Rating(10, 4, 5) gives 31*17+10 = 537, then 31*537+4 = 16651, then 31*16651+5 =
		// 516186.
		int res = 17;
		res = 31 * res + mVotes;
		res = 31 * res + mValue;
		res = 31 * res + mMyRating;
		return res;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[" + "mVotes" + "=" + mVotes + "; " + "mValue" + "=" + mValue + "; " + "mMyRating" + "=" + mMyRating + "]";
	}

	public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {

		@Override
		public Rating[] newArray(int size) {
			return new Rating[size];
		}

		@Override
		public Rating createFromParcel(Parcel source) {
			return new Rating(source);
		}
	};
}
