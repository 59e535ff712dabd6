/*
 * A parcelable dialog message with a title, content text and three flags that choose which of the
 * OK, Cancel and Retry buttons to offer. The flags travel through a parcel as one three-element
 * boolean array, in OK, Cancel, Retry order on both the write and read sides, and the object is
 * compared by value.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MarketMessage implements Parcelable {

	public static final int TYPE = 16;

	public static final Parcelable.Creator<MarketMessage> CREATOR = new Creator<MarketMessage>() {

		@Override
		public MarketMessage[] newArray(int size) {
			return new MarketMessage[size];
		}

		@Override
		public MarketMessage createFromParcel(final Parcel source) {
			return new MarketMessage(source);
		}
	};

	public final String mTitle;
	public final String mContent;

	public final boolean mButtonOK;
	public final boolean mButtonCancel;
	public final boolean mButtonRetry;

	public MarketMessage(String title, String content, boolean buttonOK,
			boolean buttonCancel, boolean buttonRetry) {
		this.mTitle = title;
		this.mContent = content;
		this.mButtonOK = buttonOK;
		this.mButtonCancel = buttonCancel;
		this.mButtonRetry = buttonRetry;
	}

	private MarketMessage(final Parcel parcel) {
		this.mTitle = parcel.readString();
		this.mContent = parcel.readString();
		// Parcel.readBooleanArray throws when the parcelled length differs from this array's
		// length, so it must stay 3 to match writeToParcel.
		final boolean[] buttons = new boolean[3];
		parcel.readBooleanArray(buttons);
		this.mButtonOK = buttons[0];
		this.mButtonCancel = buttons[1];
		this.mButtonRetry = buttons[2];
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mTitle);
		dest.writeString(mContent);
		dest.writeBooleanArray(new boolean[] { mButtonOK, mButtonCancel,
				mButtonRetry });
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also rejects null. TextUtils.equals below treats two null strings as equal.
		if (!(o instanceof MarketMessage)) {
			return false;
		}
		MarketMessage myType = (MarketMessage) o;
		if (mButtonOK != myType.mButtonOK) {
			return false;
		}
		if (mButtonCancel != myType.mButtonCancel) {
			return false;
		}
		if (mButtonRetry != myType.mButtonRetry) {
			return false;
		}
		if (!TextUtils.equals(mTitle, myType.mTitle)) {
			return false;
		}
		if (!TextUtils.equals(mContent, myType.mContent)) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same five fields equals compares; each boolean contributes 1 or 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mButtonOK ? 1 : 0);
		result = prime * result + (mButtonCancel ? 1 : 0);
		result = prime * result + (mButtonRetry ? 1 : 0);
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		result = prime * result + ((mContent == null) ? 0 : mContent.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[mTitle=" + mTitle + "; mContent="
				+ mContent + "; mButtonOK=" + mButtonOK + "; mButtonCancel="
				+ mButtonCancel + "; mButtonRetry=" + mButtonRetry + "]";
	}
}
