/*
 * Holds a fixed set of general ad-display settings: prepare time, update interval, click mode, the
 * minimum period between images, the skip-button delay, the video embedding kind and a video URL
 * parameter. Named constants give values for click mode, embedding and a skip delay of none; the
 * constructor stores its arguments without checking them against these constants. The object is
 * parceled field by field in one fixed order, and describeContents returns the type code 103.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseItem;

/**
 * Общие правила показа рекламы
 */
public class AdRulesGeneric extends BaseItem implements Parcelable {

	// type
	public static final int TYPE = 103;

	/**
	 * Named values for click mode.
	 */
	public static final int CLICK_MODE_1CLICK = 0;

	public static final int CLICK_MODE_2CLICK = 1;

	public static final int CLICK_MODE_1CLICK_SILENT = 2;

	/**
	 * Named values for the video embedding kind.
	 */
	public static final int VIDEO_EMBEDDED_NONE = 0;

	public static final int VIDEO_EMBEDDED_INSTREAM = 1;

	public static final int VIDEO_EMBEDDED_INPLAYER = 2;

	public static final int VIDEO_EMBEDDED_LOCALFILE = 3;

	/**
	 * -1 marks that no skip-button delay applies.
	 */
	public static final int SKIP_ADV_BTN_DELAY_NONE = -1;

	// ---------------------------------------------------------------
	// GENERAL

	public final int mMaxPrepareTime; // время подготовки оболочки/плеера рекламы

	/**
	 * All fields are final and set only in the two constructors.
	 */
	public final int mUpdateInterval; // интервал обновлений

	public final int mClickMode; // режим клика по баннеру

	public final int mMinDisplayPeriodIMG; // мин. период показа между картинками

	public final int mSkipAdvDelay; // задержка перед тем, как появится кнопка скипа рекламы

	public final int mVideoEmbedded; // вид вставки видео

	/**
	 * May be null; equals and hashCode handle that case.
	 */
	public final String mVideoUrlParam; // параметр видео для запросов рекламы

	// ---------------------------------------------------------------
	// constructs

	/**
	 * Модель реквизитов показа рекламы.
	 * 
	 * @param time
	 *            Время подготовки.
	 * @param interval
	 *            Интервал обновлений.
	 * @param mode
	 *            Режим кликания по баннеру
	 * @param imgdis
	 *            Мин. период показа между картинками
	 * @param vurl
	 *            Параметр видео для запросов рекламы
	 * @param embedded
	 *            Тип показа видео, которое показывается
	 * @param skip_delay
	 *            Задержка перед появлением кнопки скипа рекламы
	 */
    public AdRulesGeneric(int time, int interval, int mode, int imgdis, String vurl, int embedded, int skip_delay) {
        // Arguments map by position: time to mMaxPrepareTime, interval to mUpdateInterval, and so
        // on in declaration order.
        mMaxPrepareTime = time;
		mUpdateInterval = interval;
		mClickMode = mode;
		mMinDisplayPeriodIMG = imgdis;
		mVideoUrlParam = vurl;
		mVideoEmbedded = embedded;
		mSkipAdvDelay = skip_delay;

	}

	// ---------------------------------------------------------------------------------------------
	// parcelable

	private AdRulesGeneric(Parcel source) {
		// Reads the fields in the same order writeToParcel writes them.
		mMaxPrepareTime = source.readInt();
		mUpdateInterval = source.readInt();
		mClickMode = source.readInt();
		mMinDisplayPeriodIMG = source.readInt();
		// readString returns null when null was written, so a null parameter survives the round
		// trip.
		mVideoUrlParam = source.readString();
		mVideoEmbedded = source.readInt();
		mSkipAdvDelay = source.readInt();
	}

	// ---------------------------------------------------------------------------------------------
	// implements

	public static final Parcelable.Creator<AdRulesGeneric> CREATOR = new Parcelable.Creator<AdRulesGeneric>() {
		@Override
		public AdRulesGeneric[] newArray(int size) {
			return new AdRulesGeneric[size];
		}

		@Override
		public AdRulesGeneric createFromParcel(Parcel source) {
			return new AdRulesGeneric(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is not used; this order defines the parcel layout.
		dest.writeInt(mMaxPrepareTime);
		dest.writeInt(mUpdateInterval);
		dest.writeInt(mClickMode);
		dest.writeInt(mMinDisplayPeriodIMG);
		dest.writeString(mVideoUrlParam);
		dest.writeInt(mVideoEmbedded);
		dest.writeInt(mSkipAdvDelay);
	}

	@Override
	public int describeContents() {
		// The type code 103 differs from AdRules' 101, so code that switches on describeContents
		// can tell the two apart.
		return TYPE;
	}

	// ------------------------------------------------------------------------------------
	// hash, eq, tostring

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mClickMode;
		result = prime * result + mMinDisplayPeriodIMG;
		result = prime * result + mUpdateInterval;
		result = prime * result + mMaxPrepareTime;
		result = prime * result + mVideoEmbedded;
		result = prime * result + mSkipAdvDelay;
		result = prime * result
				+ ((mVideoUrlParam == null) ? 0 : mVideoUrlParam.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: unlike AdRules, a subclass instance never equals an
		// AdRulesGeneric.
		if (getClass() != obj.getClass())
			return false;
		AdRulesGeneric other = (AdRulesGeneric) obj;
		if (mClickMode != other.mClickMode)
			return false;
        if (mVideoEmbedded != other.mVideoEmbedded)
    		return false;
        if (mSkipAdvDelay != other.mSkipAdvDelay)
    		return false;
		if (mMinDisplayPeriodIMG != other.mMinDisplayPeriodIMG)
			return false;
        if (mMaxPrepareTime != other.mMaxPrepareTime)
    		return false;
		if (mUpdateInterval != other.mUpdateInterval)
			return false;
		if (mVideoUrlParam == null) {
			if (other.mVideoUrlParam != null)
				return false;
		} else if (!mVideoUrlParam.equals(other.mVideoUrlParam))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdRulesGeneric [mUpdateInterval=" + mUpdateInterval
				+ ", mMaxPrepareTime=" + mMaxPrepareTime + ", mClickMode="
				+ mClickMode + ", mVideoEmbedded=" + mVideoEmbedded
				+ ", mMinDisplayPeriodIMG=" + mMinDisplayPeriodIMG
				+ ", mSkipAdvDelay=" + mSkipAdvDelay
				+ ", mVideoUrlParam=" + mVideoUrlParam + "]";
	}



}
