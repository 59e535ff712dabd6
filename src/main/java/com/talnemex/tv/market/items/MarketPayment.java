/*
 * An immutable payment option (name, type, price, href, id, phone and period) that is parcelled
 * field by field and compared by value. Strings go straight into the parcel, while the price goes
 * through the base class's item helpers. The price sits between type and href in both
 * writeToParcel and the parcel constructor, and that order must match on both sides.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseItem;

public class MarketPayment extends BaseItem implements Parcelable {

	/**
	 * Type code returned by describeContents.
	 */
	public static final int TYPE = 17;

	public static final Parcelable.Creator<MarketPayment> CREATOR = new Creator<MarketPayment>() {

		@Override
		public MarketPayment[] newArray(int size) {
			return new MarketPayment[size];
		}

		@Override
		public MarketPayment createFromParcel(final Parcel source) {
			return new MarketPayment(source);
		}
	};

	public final String mName;
	public final String mType;
	public final String mHref;
	public final String mId;
	public final String mPhone;
	public final Price mPrice;
	public final String mPeriod;

	public MarketPayment(String name, String type, Price price, String href,
			String id, String phone, String period) {
		this.mName = name;
		this.mType = type;
		this.mPrice = price;
		this.mHref = href;
		this.mId = id;
		this.mPhone = phone;
		this.mPeriod = period;
	}

	private MarketPayment(final Parcel parcel) {
		this.mName = parcel.readString();
		this.mType = parcel.readString();
		// Read from the slot writeToParcel uses for the price, after type and before href.
		this.mPrice = readParcelableItem(parcel, Price.CREATOR);
		this.mHref = parcel.readString();
		this.mId = parcel.readString();
		this.mPhone = parcel.readString();
		this.mPeriod = parcel.readString();

	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mName);
		dest.writeString(mType);
		writeParcelableItem(mPrice, flags, dest);
		dest.writeString(mHref);
		dest.writeString(mId);
		dest.writeString(mPhone);
		dest.writeString(mPeriod);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MarketPayment)) {
			return false;
		}
		MarketPayment myType = (MarketPayment) o;
		// TextUtils.equals treats two nulls as equal and a null against a non-null value as
		// different.
		if (!TextUtils.equals(mName, myType.mName)) {
			return false;
		}
		if (!TextUtils.equals(mType, myType.mType)) {
			return false;
		}
		if (!TextUtils.equals(mHref, myType.mHref)) {
			return false;
		}
		if (!TextUtils.equals(mId, myType.mId)) {
			return false;
		}
		if (!TextUtils.equals(mPhone, myType.mPhone)) {
			return false;
		}
		// mPeriod is compared here as well, matching its use in hashCode.
		if (!TextUtils.equals(mPeriod, myType.mPeriod)) {
			return false;
		}
		// There is no TextUtils helper for Price, so null is handled here before delegating to
		// Price.equals.
		if (mPrice == null) {
			if (myType.mPrice != null) {
				return false;
			}
		} else if (!mPrice.equals(myType.mPrice)) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same seven fields that equals compares, so equal payments hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mPhone == null) ? 0 : mPhone.hashCode());
		result = prime * result + ((mPrice == null) ? 0 : mPrice.hashCode());
		result = prime * result + ((mPeriod == null) ? 0 : mPeriod.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[mName=" + mName + "; mType=" + mType
				+ "; mHref=" + mHref + "; mId=" + mId + "; mPhone=" + mPhone
				+ "; mPrice=" + mPrice + "mPeriod=" + mPeriod + "]";
	}
}
