/*
 * Extends a Cast with programme details: an id fixed at construction, text for description, genre
 * and production, an optional logo and a list of screenshots. writeToParcel writes the Cast fields
 * first through super, then its own in a fixed order, and the private Parcel constructor reads
 * them back in that same order. getLogo and getBestScreenshot return Image.EMPTY instead of null
 * when nothing is set. equals and hashCode build on the Cast versions and add every field declared
 * here.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CastDescription extends Cast {
	
	private final String mId;
	private String mDescription;
	private String mGenre;
	private String mProduction;
	private Image mLogo;
	/**
	 * Starts with room for four entries; addScreenshot appends in call order, and that order
	 * matters to equals and hashCode.
	 */
	private final ArrayList<Image> mScreenshots;

	public CastDescription(String id) {
		super();
		mId = id;
		mScreenshots = new ArrayList<Image>(4);
	}
	
	/**
	 * super(source) must come first because the Cast fields sit at the front of the parcel.
	 */
	private CastDescription(Parcel source) {
		super(source);
		mId = source.readString();
		mDescription = source.readString();
		mGenre = source.readString();
		mProduction = source.readString();
		mLogo = readParcelableItem(source, Image.CREATOR);
		mScreenshots = source.createTypedArrayList(Image.CREATOR);
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getGenre() {
		return mGenre;
	}

	public void setGenre(String genre) {
		mGenre = genre;
	}

	public String getProduction() {
		return mProduction;
	}

	public void setProduction(String production) {
		mProduction = production;
	}

	public Image getLogo() {
		return mLogo == null ? Image.EMPTY : mLogo;
	}

	public void setLogo(Image logo) {
		mLogo = logo;
	}

	/**
	 * Delegates to Image.getBestImage, which favours screenshots at least targetWidth wide; an
	 * empty list gives Image.EMPTY.
	 */
	public Image getBestScreenshot(int targetWidth) {
		return mScreenshots == null || mScreenshots.isEmpty() ? Image.EMPTY : Image.getBestImage(mScreenshots, targetWidth);
	}

	public void addScreenshot(Image screenshot) {
		mScreenshots.add(screenshot);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// super first, so the Cast fields come before the fields declared here, matching the read
		// order of the Parcel constructor.
		super.writeToParcel(dest, flags);
	    dest.writeString(mId);
		dest.writeString(mDescription);
		dest.writeString(mGenre);
		dest.writeString(mProduction);
		writeParcelableItem(mLogo, flags, dest);
		dest.writeTypedList(mScreenshots);
	}
	
	/**
	 * Hides Cast.CREATOR, so a parcel read through this field yields a CastDescription, while
	 * reading through Cast.CREATOR would rebuild only the Cast part. describeContents is inherited
	 * and reports Cast.TYPE.
	 */
	public static final Parcelable.Creator<CastDescription> CREATOR = new Parcelable.Creator<CastDescription>() {
		public CastDescription createFromParcel(Parcel source) {
			return new CastDescription(source);
		}

		public CastDescription[] newArray(int size) {
			return new CastDescription[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
		result = prime * result + ((mGenre == null) ? 0 : mGenre.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mLogo == null) ? 0 : mLogo.hashCode());
		result = prime * result + ((mProduction == null) ? 0 : mProduction.hashCode());
		result = prime * result + ((mScreenshots == null) ? 0 : mScreenshots.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class match after the Cast comparison, so a plain Cast with the same times, name
		// and link never equals a CastDescription.
		if (getClass() != obj.getClass())
			return false;
		CastDescription other = (CastDescription) obj;
		if (mDescription == null) {
			if (other.mDescription != null)
				return false;
		} else if (!mDescription.equals(other.mDescription))
			return false;
		if (mGenre == null) {
			if (other.mGenre != null)
				return false;
		} else if (!mGenre.equals(other.mGenre))
			return false;
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId))
			return false;
		if (mLogo == null) {
			if (other.mLogo != null)
				return false;
		} else if (!mLogo.equals(other.mLogo))
			return false;
		if (mProduction == null) {
			if (other.mProduction != null)
				return false;
		} else if (!mProduction.equals(other.mProduction))
			return false;
		if (mScreenshots == null) {
			if (other.mScreenshots != null)
				return false;
		} else if (!mScreenshots.equals(other.mScreenshots))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CastDescription [mId=" + mId + ", mDescription=" + mDescription + ", mGenre=" + mGenre + ", mProduction=" + mProduction + ", mLogo=" + mLogo + ", mScreenshots=" + mScreenshots + ", mName=" + mName + ", mBegin=" + mBegin + ", mEnd=" + mEnd + "]";
	}
}
