/*
 * Immutable price that holds a preformatted display string next to the raw amount and currency,
 * all as strings, and travels through Parcels. MarketSubscription shows the formatted form as its
 * buy price. Equality compares all three fields with TextUtils.equals, so a null field equals only
 * another null field.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Price implements Parcelable {
	public static final int TYPE = 20;
	
	public final String mFormattedPrice;
	public final String mPrice;
	public final String mCurrency;
	
	public Price(String formattedPrice, String price, String currency) {
		mFormattedPrice = formattedPrice;
		mPrice = price;
		mCurrency = currency;
	}
	
	private Price(Parcel parcel) {
		mFormattedPrice = parcel.readString();
		mPrice = parcel.readString();
		mCurrency = parcel.readString();
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order formatted, raw, currency must match the parcel constructor's reads.
		dest.writeString(mFormattedPrice);
		dest.writeString(mPrice);
		dest.writeString(mCurrency);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The instanceof test also rejects null before the cast.
		if (!(o instanceof Price))
			return false;
		Price myType = (Price) o;
		if (!TextUtils.equals(mFormattedPrice, myType.mFormattedPrice))
			return false;
		if (!TextUtils.equals(mPrice, myType.mPrice))
			return false;
		if (!TextUtils.equals(mCurrency, myType.mCurrency))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int res = 17;
		// Null fields hash to zero, as equals treats null fields as equal to
		// each other.
		res = 31 * res + (mFormattedPrice == null ? 0 : mFormattedPrice.hashCode());
		res = 31 * res + (mPrice == null ? 0 : mPrice.hashCode());
		res = 31 * res + (mCurrency == null ? 0 : mCurrency.hashCode());
		return res;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[" + "mFormattedPrice" + "=" + mFormattedPrice + "; " + "mPrice" + "=" + mPrice + "; " + "mCurrency" + "=" + mCurrency + "]";
	}

	public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {

		@Override
		public Price[] newArray(int size) {
			return new Price[size];
		}

		@Override
		public Price createFromParcel(Parcel source) {
			return new Price(source);
		}
	};
}
