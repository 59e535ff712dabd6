/*
 * Describes one media file of an ad: URL, bitrate, pixel size, type text and delivery. It is
 * parceled as URL, bitrate, width, height, type and delivery, in that order. Size, type and
 * delivery are fixed at construction, while the URL stays mutable and the public constructor
 * leaves it null, so it must be assigned afterwards. Equality and hashing use all six fields.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseItem;

public class AdVastMediaFile extends BaseItem implements Parcelable{
	
	
	public final static int TYPE=108;
	
	/**
	 * AdVast.getAdvert and AdVastInLine.getVideoHref return this as the playable address.
	 */
	public String mUrl;
	public final int mBitrate;
	/**
	 * AdVastInLine compares width and height with the display size. Sizes of 0 or below are
	 * skipped by its fitting pass but can still win its smallest-file pass.
	 */
	public final int mWidth;
	public final int mHeight;
	/**
	 * AdVastInLine matches this with String.contains, so "video/mp4" matches "mp4"; a null value
	 * would throw during that search.
	 */
	public final String mType;
	public final String mDelivery;
	
	public AdVastMediaFile(int aBitrate, int aWidth, int aHeight, String aType, String aDelivery){
		mBitrate=aBitrate;
		mWidth=aWidth;
		mHeight=aHeight;
		mType=aType;
		mDelivery=aDelivery;
	}
	
	/**
	 * Reads in the exact order writeToParcel writes; any mismatch would shift every later field.
	 */
	private AdVastMediaFile(Parcel in){
		mUrl=in.readString();
		mBitrate=in.readInt();
		mWidth=in.readInt();
		mHeight=in.readInt();
		mType=in.readString();
		mDelivery=in.readString();
	}
	
	/**
	 * Returns the class type code instead of content flags, like the other ad item classes.
	 */
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeInt(mBitrate);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mType);
		dest.writeString(mDelivery);
	}

	public static final Parcelable.Creator<AdVastMediaFile> CREATOR = new Parcelable.Creator<AdVastMediaFile>() {
		@Override
		public AdVastMediaFile[] newArray(int size) {
			return new AdVastMediaFile[size];
		}
		@Override
		public AdVastMediaFile createFromParcel(Parcel in) {
			return new AdVastMediaFile(in);
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mBitrate;
		result = prime * result
				+ ((mDelivery == null) ? 0 : mDelivery.hashCode());
		result = prime * result + mHeight;
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		result = prime * result + mWidth;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdVastMediaFile other = (AdVastMediaFile) obj;
		if (mBitrate != other.mBitrate)
			return false;
		if (mDelivery == null) {
			if (other.mDelivery != null)
				return false;
		} else if (!mDelivery.equals(other.mDelivery))
			return false;
		if (mHeight != other.mHeight)
			return false;
		if (mType == null) {
			if (other.mType != null)
				return false;
		} else if (!mType.equals(other.mType))
			return false;
		if (mUrl == null) {
			if (other.mUrl != null)
				return false;
		} else if (!mUrl.equals(other.mUrl))
			return false;
		if (mWidth != other.mWidth)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdVastMediaFile [mUrl=" + mUrl + ", mBitrate=" + mBitrate + ", mWidth=" + mWidth + ", mHeight=" + mHeight + ", mType=" + mType
				+ ", mDelivery=" + mDelivery + "]";
	}
	
	
	
}
