/*
 * Groups a list of parcelable child items under a type string. It is parceled as the type followed
 * by the list, written and read through the base class list helpers. Equality and hashing cover
 * both fields, so two extensions match only when their types match and their children are equal in
 * the same order.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseItem;

import java.util.ArrayList;
import java.util.List;

public class AdVastExtension extends BaseItem implements Parcelable{
	
	public static final int TYPE=106;
	
	/**
	 * Final and set to a new list in each constructor, so callers can add to it but never replace
	 * it.
	 */
	public final List<Parcelable> mExtensions;
	public final String mType;
	
	public AdVastExtension(String aType){
		mType=aType;
		mExtensions=new ArrayList<Parcelable>();
	}
	
	/**
	 * Reads in the order writeToParcel writes: first the type, then the children, which
	 * readParcelableList adds into the freshly created list.
	 */
	public AdVastExtension(Parcel in){
		mType=in.readString();
		mExtensions=new ArrayList<Parcelable>();
		readParcelableList(in, mExtensions);
	}
	
	/**
	 * Returns the class type code instead of content flags, as the sibling item classes do with
	 * their own codes.
	 */
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType);
		writeParcelableList(dest, mExtensions, flags);
	}

	public static final Parcelable.Creator<AdVastExtension> CREATOR = new Parcelable.Creator<AdVastExtension>() {
		@Override
		public AdVastExtension[] newArray(int size) {
			return new AdVastExtension[size];
		}
		@Override
		public AdVastExtension createFromParcel(Parcel in) {
			return new AdVastExtension(in);
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mExtensions == null) ? 0 : mExtensions.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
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
		AdVastExtension other = (AdVastExtension) obj;
		if (mExtensions == null) {
			if (other.mExtensions != null)
				return false;
		} else if (!mExtensions.equals(other.mExtensions))
			return false;
		if (mType == null) {
			if (other.mType != null)
				return false;
		} else if (!mType.equals(other.mType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdVastExtension [mType=" + mType + ", mExtensions="
				+ mExtensions + "]";
	}
}
