/*
 * Holds one VAST tracking event as an integer code plus an optional URL, and can pass between
 * Android components as a Parcelable. The string constructor turns a VAST event name,
 * case-insensitively, into a code: load, creativeView and start become 0, the quartiles and
 * complete become the progress percentages 25, 50, 75 and 100, close and skip names become
 * negative codes, and any other name becomes UNDEFINE_EVENT. GetErrorUrl fills the [ERRORCODE]
 * macro of the stored URL with a numeric code, and equals and hashCode both rely on the code and
 * URL together.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseItem;

public class AdVastTrackingEvent extends BaseItem implements Parcelable {
	public static final Parcelable.Creator<AdVastTrackingEvent> CREATOR = new Parcelable.Creator<AdVastTrackingEvent>() {
		public AdVastTrackingEvent[] newArray(int size) {
			return new AdVastTrackingEvent[size];
		}

		public AdVastTrackingEvent createFromParcel(Parcel source) {
			return new AdVastTrackingEvent(source);
		}
	};
	/**
	 * Non-progress events use negative codes, so they never collide with 0 or with the percentages
	 * 25 to 100 that the string constructor sets.
	 */
	public static final int UNDEFINE_EVENT = -4;
	public static final int SKIP_EVENT = -3;
	public static final int CLOSELINEAR_EVENT = -2;
	public static final int ERROR_EVENT = -1;
	public static final int IMPRESSION_EVENT = 0;
	
	private static final String ERROR_MACRO = "[ERRORCODE]";
	
	/**
	 * Named numeric error codes; GetErrorUrl writes whichever int it receives in place of the
	 * macro, so it does not check a code against this list.
	 */
	public static final int VAST_TIME_OUT = 301;
	public static final int VAST_WRAPPER_LIMIT = 302;
	public static final int VAST_NO_ADS = 303;
	public static final int VAST_FILE_NOT_FOUND = 401;
	public static final int VAST_NOT_SUPPORT = 403;
	public static final int VAST_PROBLEM_DISPLAYING = 405;
	public static final int VAST_UNIDENTIFIED_ERROR = 900;
	
	private static final String ON_VAST_LOAD = "onvastload"; //Событие VAST успешно загружен 
	private static final String ON_VAST_EMPTY = "onvastempty"; //Событие VAST пустой
	private static final String CREATIVEVIEW = "creativeview"; //Событие показа
	private static final String START = "start"; //Событие начала проигрывания ролика
	private static final String FIRSTQUARTILE = "firstquartile"; //Событие отсечки проиграна первая четверть ролика
	private static final String MIDPOINT = "midpoint"; //Событие отсечки проиграна вторая четверть ролика
	private static final String THIRDQUARTILE = "thirdquartile"; //Событие отсечки проиграна третья четверть ролика
	private static final String COMPLETE = "complete"; //событие проигран весь ролик
	private static final String CLOSELINEAR = "closelinear"; //Событие Закрытие закрыть баннер
	private static final String CLOSE = "close"; //Событие Закрытие закрыть баннер
	private static final String SKIP = "skip"; //Событие скип
	private static final String ON_SKIP_AD = "onSkipAd"; //Событие скип
	
	/**
	 * Stays null when the event is built with the int-only or the string constructor.
	 */
	public String mUrl;
	public final int mEvent;
	
	public AdVastTrackingEvent(int event) {
		this.mEvent = event;
	}
	
	public AdVastTrackingEvent(int event, String url) {
		this.mEvent = event;
		this.mUrl = url;
	}

	/**
	 * The name must be non-null because it is lowercased first; for example "FirstQuartile"
	 * becomes "firstquartile" and yields 25, while "pause" matches nothing and yields
	 * UNDEFINE_EVENT.
	 */
	public AdVastTrackingEvent(String evnt) {
		String event = evnt.toLowerCase();
		if (CREATIVEVIEW.equals(event)) {
			mEvent = IMPRESSION_EVENT;
		} else if (ON_VAST_LOAD.equals(event)) {
			mEvent = IMPRESSION_EVENT;
		} else if (START.equals(event)) {
			mEvent = IMPRESSION_EVENT;
		} else if (FIRSTQUARTILE.equals(event)) {
			mEvent = 25;
		} else if (MIDPOINT.equals(event)) {
			mEvent = 50;
		} else if (THIRDQUARTILE.equals(event)) {
			mEvent = 75;
		} else if (COMPLETE.equals(event)) {
			mEvent = 100;
		} else if (CLOSELINEAR.equals(event)) {
			mEvent = CLOSELINEAR_EVENT;
		} else if (CLOSE.equals(event)) {
			mEvent = CLOSELINEAR_EVENT;
		} else if (SKIP.equals(event)) {
			mEvent = SKIP_EVENT;
		} else if (ON_SKIP_AD.equalsIgnoreCase(event)) {
			mEvent = SKIP_EVENT;
		} else if (ON_VAST_EMPTY.equals(event)) {
			mEvent = ERROR_EVENT;
		} else {
			mEvent = UNDEFINE_EVENT;
		}
	}
    
	/**
	 * Reads the URL before the code, the same order writeToParcel writes them in.
	 */
	private AdVastTrackingEvent(Parcel source) {
		mUrl = source.readString();
		this.mEvent = source.readInt();
	}
	
	/**
	 * Replaces every occurrence of [ERRORCODE]; with a URL ending in "?e=[ERRORCODE]" and code 303
	 * the result ends in "?e=303". Needs mUrl to be set.
	 */
	public String GetErrorUrl(int nErrorCode)
	{
		return mUrl.replace(ERROR_MACRO, "" + nErrorCode);
	}
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeInt(mEvent);
	}
	
	/**
	 * Combines the same two fields that equals compares, so equal events hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mEvent;
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (obj == null)
			return false;
		else if (getClass() != obj.getClass())
			return false;
		else {
			AdVastTrackingEvent other = (AdVastTrackingEvent) obj;
			if (mEvent != other.mEvent)
				return false;
			else if (mUrl == null) {
				if (other.mUrl != null)
					return false;
			} else if (!mUrl.equals(other.mUrl))
				return false;
		}
		return true;		
	}

	public static final int TYPE = 109;
	@Override
	public String toString() {
		return "AdVastTrackingEvent [mUrl=" + mUrl + ", mEvent=" + mEvent + "]";
	}
}
