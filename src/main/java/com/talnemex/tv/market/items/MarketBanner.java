/*
 * Parcelable without fields: writeToParcel writes nothing and describeContents returns TYPE.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

public class MarketBanner implements Parcelable {
	public final static int TYPE = 13;
	
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
