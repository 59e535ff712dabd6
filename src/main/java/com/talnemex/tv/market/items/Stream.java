/*
 * Immutable description of one playable stream: protocol, codecs, bitrate, quality, link and a
 * redirect flag, sent through Parcels. The flag travels as an int, 1 for true, and is read back by
 * comparing it with 1. equals and hashCode use all seven fields, and the string fields go through
 * null-safe comparison.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Stream implements Parcelable {
	public static final int TYPE = 22;
	
	public final String mProtocol;
	public final String mVideoCodec;
	public final String mAudioCodec;
	public final int mBitrate;
	public final int mQuality;
	public final String mHref;
	public final boolean mRedirect;
	
	public Stream(String protocol, String videoCodec, String audioCodec, 
			int bitrate, int quality, String href, boolean redirect) {
		mProtocol = protocol;
		mVideoCodec = videoCodec;
		mAudioCodec = audioCodec;
		mBitrate = bitrate;
		mQuality = quality;
		mHref = href;
		mRedirect = redirect;
	}
	
	private Stream(Parcel parcel) {
		mProtocol = parcel.readString();
		mVideoCodec = parcel.readString();
		mAudioCodec = parcel.readString();
		mBitrate = parcel.readInt();
		mQuality = parcel.readInt();
		mHref = parcel.readString();
		// Any value other than 1 reads as false; writeToParcel only ever writes 1 or 0.
		mRedirect = parcel.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the parcel constructor's reads: three strings, two ints,
		// the href, then the flag.
		dest.writeString(mProtocol);
		dest.writeString(mVideoCodec);
		dest.writeString(mAudioCodec);
		dest.writeInt(mBitrate);
		dest.writeInt(mQuality);
		dest.writeString(mHref);
		dest.writeInt(mRedirect?1:0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Stream))
			return false;
		Stream myType = (Stream) o;
		// The cheap int comparisons run before the string ones.
		if (mBitrate != myType.mBitrate)
			return false;
		if (mQuality != myType.mQuality)
			return false;
		if (!TextUtils.equals(mProtocol, myType.mProtocol))
			return false;
		if (!TextUtils.equals(mVideoCodec, myType.mVideoCodec))
			return false;
		if (!TextUtils.equals(mAudioCodec, myType.mAudioCodec))
			return false;
		if (!TextUtils.equals(mHref, myType.mHref))
			return false;
		if (mRedirect != myType.mRedirect)
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int res = 17;
		res = 31 * res + mBitrate;
		res = 31 * res + mQuality;
		// A null string field hashes as 0, as equals tolerates nulls.
		res = 31 * res + (mProtocol == null ? 0 : mProtocol.hashCode());
		res = 31 * res + (mVideoCodec == null ? 0 : mVideoCodec.hashCode());
		res = 31 * res + (mAudioCodec == null ? 0 : mAudioCodec.hashCode());
		res = 31 * res + (mHref == null ? 0 : mHref.hashCode());
		// The redirect flag contributes 1 or 0 to the hash.
		res = 31 * res + (mRedirect?1:0);
		return res;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[" + "mBitrate" + "=" + mBitrate + "; " + "mQuality" + "=" + mQuality + 
				"; " + "mProtocol" + "=" + mProtocol + "; " + "mVideoCodec" + "=" + mVideoCodec + "; " + 
				"mAudioCodec" + "=" + mAudioCodec + "; " + "mHref" + "=" + mHref + "mRedirect" + "=" + mRedirect + " ]";
	}

	public static final Parcelable.Creator<Stream> CREATOR =
			new Parcelable.Creator<Stream>() {

		@Override
		public Stream[] newArray(int size) {
		    return new Stream[size];
		}

		@Override
		public Stream createFromParcel(Parcel source) {
		    return new Stream(source);
		}
	};
}
