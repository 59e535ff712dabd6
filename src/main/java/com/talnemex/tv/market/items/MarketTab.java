/*
 * Describes one market tab by name, link and a string type, and passes it through Parcels. The
 * link doubles as the tab's key: getKey goes through getPath, which returns the href unchanged,
 * and isSameTab compares hrefs. Equality and hashing cover all three fields, and equality uses
 * null-safe comparisons.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MarketTab implements Parcelable {
	public static final int TYPE = 19;
	
	public final String mName;
	public final String mHref;
	public final String mType;
	
	public MarketTab(String name, String href, String type) {
        mName = name;
        mHref = href;
        mType = type;
    }
	
	private MarketTab(Parcel parcel) {
		mName = parcel.readString();
		mHref = parcel.readString();
		mType = parcel.readString();
	}
	
	/**
	 * Because getPath returns its argument, the key is mHref itself and is null whenever the href
	 * is.
	 */
	public String getKey() {
		return MarketTab.getPath(mHref);
	}
	
	/**
	 * TextUtils.equals treats two nulls as equal, so a tab without an href matches a null
	 * argument.
	 */
	public boolean isSameTab(String href) {
		return TextUtils.equals(href, mHref);
	}
	
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order name, href, type must match the parcel constructor's reads.
		dest.writeString(mName);
		dest.writeString(mHref);
		dest.writeString(mType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The instanceof test also rejects null, so no separate null check is needed.
		if (!(o instanceof MarketTab))
			return false;
		MarketTab myType = (MarketTab) o;
		if (!TextUtils.equals(mName, myType.mName))
			return false;
		if (!TextUtils.equals(mHref, myType.mHref))
			return false;
		if (!TextUtils.equals(mType, myType.mType))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int res = 17;
		// A null field hashes as 0, consistent with equals, which accepts nulls through
		// TextUtils.equals.
		res = 31 * res + (mName == null ? 0 : mName.hashCode());
		res = 31 * res + (mHref == null ? 0 : mHref.hashCode());
		res = 31 * res + (mType == null ? 0 : mType.hashCode());
		return res;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[" + "mName" + "=" + mName + "; " + "mHref" + "=" + mHref + "; " + "mType" + "=" + mType + "]";
	}
	
	/**
	 * Maps an href to a tab key by returning it as given, null included.
	 */
	public static final String getPath(String href) {
		return href;
	}

	public static final Parcelable.Creator<MarketTab> CREATOR = new Parcelable.Creator<MarketTab>() {

		@Override
		public MarketTab[] newArray(int size) {
			return new MarketTab[size];
		}

		@Override
		public MarketTab createFromParcel(Parcel source) {
			return new MarketTab(source);
		}
	};
}
