/*
 * Holds the fields shared by video items (id, name, description, stream link, language, logos,
 * rating and five boolean states) and moves them through an Android Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, ending with one int that packs the
 * five booleans as bit flags, so a new field must go in the same position in both. getHref defers
 * to getBrowseHref.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;

import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoItem extends BaseItemChild implements ItemUi {
	public String mId;
	public String mName;
	public String mDescription;
	
	public String mStreamsHref;
	
	public String mLanguage;
	public String mLangId;
	
	/**
	 * Final; the no-arg constructor starts it empty, and the Parcel constructor takes the list
	 * rebuilt by createTypedArrayList.
	 */
	public final List<Image> mLogos;
	public Rating mRating;
	
	public boolean mProblem = false;
	public boolean mIsSubscribed = false;
	public boolean mIsBookmarked = false;
	public boolean mIsFree = false;
	public boolean mIsLocked = false;
	
	
	
	public BaseVideoItem() {
		super();
		mLogos = new ArrayList<Image>();
	}

	protected BaseVideoItem(Parcel source) {
		mId = source.readString();
		mName = source.readString();
		mDescription = source.readString();
		mStreamsHref = source.readString();
		mLanguage = source.readString();
		mLangId = source.readString();
		mLogos = source.createTypedArrayList(Image.CREATOR);
		mRating = readParcelableItem(source, Rating.CREATOR);
        // Each flag is a separate bit, so a test with & recovers each boolean on its own; a stored
        // 10 gives subscribed (2) and free (8) true and the rest false.
        final int flag = source.readInt();
        mProblem = (flag & VALUE_FLAG_PROBLEM) > 0;
        mIsSubscribed = (flag & VALUE_FLAG_SUBSCRIBED) > 0;
        mIsBookmarked = (flag & VALUE_FLAG_BOOKMARKED) > 0;
        mIsFree = (flag & VALUE_FLAG_FREE) > 0;
        mIsLocked = (flag & VALUE_FLAG_LOCKED) > 0;
	}


	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getHref() {
		return getBrowseHref();
	}

	@Override
	public int getParcelSize() {
		return getStringsSize(mName, mDescription, mStreamsHref, mLanguage, mId) + Image.getImagesSize(mLogos);
	}
	
	/**
	 * Distinct powers of two, so summing them in writeToParcel gives the same value as OR-ing
	 * them; another flag would need the next free bit, 32.
	 */
	protected static final int VALUE_FLAG_PROBLEM = 1;
    protected static final int VALUE_FLAG_SUBSCRIBED = 2;
    protected static final int VALUE_FLAG_BOOKMARKED = 4;
    protected static final int VALUE_FLAG_FREE = 8;
    protected static final int VALUE_FLAG_LOCKED = 16;
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mStreamsHref);
		dest.writeString(mLanguage);
		dest.writeString(mLangId);
		dest.writeTypedList(mLogos);
		writeParcelableItem(mRating, flags, dest);
        // Starts at 0, so an item with every flag false writes 0.
        int flag = 0;
        if (mProblem) {
            flag = VALUE_FLAG_PROBLEM;
        }
        if (mIsSubscribed) {
        	flag += VALUE_FLAG_SUBSCRIBED;
        }
        if (mIsBookmarked) {
        	flag += VALUE_FLAG_BOOKMARKED;
        }
        if (mIsFree) {
        	flag += VALUE_FLAG_FREE;
        }
        if (mIsLocked) {
        	flag += VALUE_FLAG_LOCKED;
        }
        dest.writeInt(flag);
	}
}
