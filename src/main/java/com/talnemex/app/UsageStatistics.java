/*
 * Accumulates one day's playback attempts (total count, successful count, HTTP-stream count and
 * summed duration), stamped with a GMT midnight date, and parcels them for passing between
 * components. isHardUsage judges the totals that add has gathered.
 */
package com.talnemex.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UsageStatistics implements Parcelable {
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	private long mDate;
	private long mDuration;
	private int mTotal;
	private int mSuccessful;
	private int mHttp;
	

	/**
	 * Keeps only the year, month and day as read in the given calendar's own zone and returns
	 * midnight GMT of that date, so the time of day drops out.
	 */
	public static long getDateToLong(Calendar date) {

		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));
		return cal.getTimeInMillis();
	}

	/**
	 * @return SIGNED! difference between 2 dates.
	 */
	public static int getSignedDiffInDays(Calendar beginDate, Calendar endDate) {
		long beginMS = getDateToLong(beginDate);
		long endMS = getDateToLong(endDate);
		// Both ends are GMT midnights, so the difference is a whole number of days: Jan 1 to Jan 3
		// gives 2, and swapped gives -2.
		long diff = (endMS - beginMS) / MILLISECS_PER_DAY;

		return (int) diff;
	}

	public UsageStatistics() {
		mDate = getDateToLong(new GregorianCalendar(
				TimeZone.getTimeZone("GMT")));
		
		mDuration = 0;
		mTotal = 0;
		mSuccessful = 0;
		mHttp = 0;
	}
	

	public UsageStatistics(Parcel in) {
		mDate = in.readLong();
		mDuration = in.readLong();
		mTotal = in.readInt();
		mSuccessful = in.readInt();
		mHttp = in.readInt();
	}
	
	public long getDate(){
		return mDate;
	}
	
	public void add(long nDuration, boolean bHttpStr) {
		mDuration += nDuration;
		mTotal += 1;
		// Only a positive duration counts as a success; a zero duration still adds to the total.
		if(nDuration > 0 )
			mSuccessful += 1;
		
		if( bHttpStr )
			mHttp += 1;
	}

	public boolean isHardUsage() {
		
		// more than 2 http streams
		if (mHttp > 2 ){
			// and fewer than 10% unsuccessful attempts
			
			int percentSuccessful = (100 * (mTotal - mSuccessful)) / mTotal;
			// E.g. 20 attempts with 19 successes give 100*1/20 = 5, so this returns true.
			if( percentSuccessful < 10 )
				return true;
		}
		return false;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public UsageStatistics createFromParcel(Parcel in) {
			return new UsageStatistics(in);
		}

		public UsageStatistics[] newArray(int size) {
			return new UsageStatistics[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the reads in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mDate);

		dest.writeLong(mDuration);
		dest.writeInt(mTotal);
		dest.writeInt(mSuccessful);

		dest.writeInt(mHttp);
	}
}
