/*
 * A BasicNameValuePair that can be written to a Parcel as two strings, name first and then value,
 * and rebuilt from one by CREATOR.
 */
package com.talnemex.utils.http;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.message.BasicNameValuePair;

/**
 * Name/value pair that can travel in Bundles and Intents.
 */
public class ParcNVPair extends BasicNameValuePair implements Parcelable {

	public static final Parcelable.Creator<ParcNVPair> CREATOR = new Parcelable.Creator<ParcNVPair>() {
		@Override
		public ParcNVPair createFromParcel(Parcel source) {
			// The reads must follow the write order in writeToParcel; the first argument is
			// evaluated first, so it gets the name.
			return new ParcNVPair(source.readString(), source.readString());
		}

		@Override
		public ParcNVPair[] newArray(int size) {
			return new ParcNVPair[size];
		}
	};

	public ParcNVPair(String name, String value) {
		super(name, value);
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getName());
		dest.writeString(getValue());
	}
}
