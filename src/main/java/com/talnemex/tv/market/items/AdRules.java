/*
 * Holds the rules for showing an ad: a validity window, an impression cap, a priority level and
 * weight, display timing, video embedding and skip settings, and lists of allowed and disallowed
 * channel ids. It travels as a Parcelable, and the parcel constructor reads fields in the same
 * order that writeToParcel writes them. isChannelAllowed applies the two channel lists, and
 * equals, hashCode and toString cover every field.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Правила показа рекламы
 */
public class AdRules implements Parcelable {

	// type
	public static final int TYPE = 101;

	// ---------------------------------------------------------------
	// GENERAL

	public int mMinDisplayPeriod; // мин. период между показами

	public int mMinDisplayTime; // мин. время видимости блока

	public int mVideoEmbedded; // вид вставки видео

	public int mSkipAdvDelay; // задержка перед тем, как появится кнопка скипа рекламы

	public int mMaxPrepareTime; // время подготовки оболочки/плеера рекламы
	
	// ---------------------------------------------------------------
	// ACTING
	
	public long mValidStart; // возможное начало показа
	
	public long mValidEnd; // максимальное окончание показа

	public int mMaxImpressions; // макс. число Показов
	
	// ---------------------------------------------------------------
	// SORTING
	
	public int mPriorityLevel; // значимость
	
	public int mPriorityWeight; // вес
	
	// ---------------------------------------------------------------
	// FILTERING
	
	/**
	 * Запрещенные идентификаторы каналов для показа, выборочный запрет для указанных каналов	
	 */
	public final List<String> mDissallowedChannels;
	
	/**
	 * Разрешенные идентификаторы каналов для показов, выборочное разрешение только для указанных каналов	
	 */
	public final List<String> mAllowedChannels;

	
	// ---------------------------------------------------------------
	// constructs

	public AdRules(long validStart, long validEnd, int validMax,
			int priorityLevel, int priorityWeight, int minDisplayPeriod, int minDisplyTime) {

		// acting
		mValidStart = validStart;
		mValidEnd = validEnd;
		mMaxImpressions = validMax;

		// sorting
		mPriorityLevel = priorityLevel;
		mPriorityWeight = priorityWeight;

		// general
		mMinDisplayPeriod = minDisplayPeriod;
		mMinDisplayTime = minDisplyTime;

		// filtering
		mDissallowedChannels = new ArrayList<String>();
		// Both lists start empty; the fields are final, but the lists can still be filled, and
		// isChannelAllowed relies on them being sorted.
		mAllowedChannels = new ArrayList<String>();

		// general defaults
		mVideoEmbedded = 0;
		// These three are not constructor arguments, so they get fixed defaults: 0 for embedding
		// and -1 for the skip delay and prepare time.
		mSkipAdvDelay = -1;
		mMaxPrepareTime = -1;
	}
	
	/**
	 * The validity window, impression cap and priorities stay 0 here, while the display period and
	 * time start at -1.
	 */
	public AdRules() {
		// filtering
		mDissallowedChannels = new ArrayList<String>();
		mAllowedChannels = new ArrayList<String>();

		// general defaults
		mMinDisplayPeriod = -1;
		mMinDisplayTime = -1;
		mMaxPrepareTime = -1;
		mVideoEmbedded = 0;
		mSkipAdvDelay = -1;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later value.
	 */
	private AdRules(Parcel parcel) {

		// acting
		mValidStart = parcel.readLong();
		mValidEnd = parcel.readLong();
		mMaxImpressions = parcel.readInt();

		// sorting
		mPriorityLevel = parcel.readInt();
		mPriorityWeight = parcel.readInt();

		// general
		mMinDisplayPeriod = parcel.readInt();
		mMinDisplayTime = parcel.readInt();

		// filtering
		mDissallowedChannels = parcel.createStringArrayList();
		mAllowedChannels = parcel.createStringArrayList();

		// These three come after the lists, which matches the write order.
		mVideoEmbedded = parcel.readInt();
		mSkipAdvDelay = parcel.readInt();
		mMaxPrepareTime = parcel.readInt();
	}

	public static final Parcelable.Creator<AdRules> CREATOR = new Parcelable.Creator<AdRules>() {
		@Override
		public AdRules[] newArray(int size) {
			return new AdRules[size];
		}

		@Override
		public AdRules createFromParcel(Parcel source) {
			return new AdRules(source);
		}
	};

	/**
	 * Returns false for null rules or a disallowed id; otherwise an empty allow list permits
	 * everything. Example: disallowed [b], allowed [] gives a→true, b→false; allowed [a, c] gives
	 * c→true, d→false. binarySearch needs both lists sorted.
	 */
	public static boolean isChannelAllowed(AdRules rules, String channelId) {
		return rules != null ? (Collections.binarySearch(
				rules.mDissallowedChannels, channelId) < 0 ? (rules.mAllowedChannels
				.size() == 0 ? true : Collections.binarySearch(
				rules.mAllowedChannels, channelId) >= 0)
				: false) : false;
	}

	@Override
	public int describeContents() {
		// Returns the type code 101 in place of Parcelable content flags; receivers such as the
		// promote page switch on this value to tell item kinds apart.
		return TYPE;
	}

	/**
	 * flags is not used; the order here defines the parcel layout that the private constructor
	 * reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// acting
		dest.writeLong(mValidStart);
		dest.writeLong(mValidEnd);
		dest.writeInt(mMaxImpressions);

		// sorting
		dest.writeInt(mPriorityLevel);
		dest.writeInt(mPriorityWeight);

		// general
		dest.writeInt(mMinDisplayPeriod);
		dest.writeInt(mMinDisplayTime);

		// filtering
		dest.writeStringList(mDissallowedChannels);
		dest.writeStringList(mAllowedChannels);
		
		dest.writeInt(mVideoEmbedded);
		dest.writeInt(mSkipAdvDelay);
		dest.writeInt(mMaxPrepareTime);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAllowedChannels == null) ? 0 : mAllowedChannels.hashCode());
		result = prime
				* result
				+ ((mDissallowedChannels == null) ? 0 : mDissallowedChannels
						.hashCode());
		result = prime * result + mMinDisplayPeriod;
		result = prime * result + mMinDisplayTime;
		result = prime * result + mPriorityLevel;
		result = prime * result + mPriorityWeight;
		// Each long is folded into an int by XOR-ing its high 32 bits with its low 32 bits.
		result = prime * result + (int) (mValidEnd ^ (mValidEnd >>> 32));
		result = prime * result + mMaxImpressions;
		result = prime * result + (int) (mValidStart ^ (mValidStart >>> 32));
		result = prime * result + mVideoEmbedded;
		result = prime * result + mSkipAdvDelay;
		result = prime * result + mMaxPrepareTime;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclasses, so a subclass instance with equal fields compares
		// equal.
		if (!(obj instanceof AdRules))
			return false;
		AdRules other = (AdRules) obj;
		if (mAllowedChannels == null) {
			if (other.mAllowedChannels != null)
				return false;
		} else if (!mAllowedChannels.equals(other.mAllowedChannels))
			return false;
		if (mDissallowedChannels == null) {
			if (other.mDissallowedChannels != null)
				return false;
		} else if (!mDissallowedChannels.equals(other.mDissallowedChannels))
			return false;
		if (mMinDisplayPeriod != other.mMinDisplayPeriod)
			return false;
		if (mMinDisplayTime != other.mMinDisplayTime)
			return false;
		if (mPriorityLevel != other.mPriorityLevel)
			return false;
		if (mPriorityWeight != other.mPriorityWeight)
			return false;
		if (mValidEnd != other.mValidEnd)
			return false;
		if (mMaxImpressions != other.mMaxImpressions)
			return false;
		if (mValidStart != other.mValidStart)
			return false;
        if (mVideoEmbedded != other.mVideoEmbedded)
    		return false;
        if (mSkipAdvDelay != other.mSkipAdvDelay)
        	return false;
        if (mMaxPrepareTime != other.mMaxPrepareTime)
        	return false;
		return true;
	}

	@Override
	public String toString() {
		// The label mValidMax prints mMaxImpressions.
		return "AdRules [mValidStart=" + mValidStart + ", mValidEnd="
				+ mValidEnd + ", mValidMax=" + mMaxImpressions
				+ ", mPriorityLevel=" + mPriorityLevel
				+ ", mPriorityWeight=" + mPriorityWeight
				+ ", mMinDisplayPeriod=" + mMinDisplayPeriod
				+ ", mMinDisplayTime=" + mMinDisplayTime
				+ ", mDissallowedChannels=" + mDissallowedChannels
				+ ", mAllowedChannels=" + mAllowedChannels
				+ ", mVideoEmbedded=" + mVideoEmbedded
				+ ", mSkipAdvDelay=" + mSkipAdvDelay
				+ ", mMaxPrepareTime=" + mMaxPrepareTime + "]";
	}
}
