/*
 * Holds one parsed ad entry: an id plus an optional inline body. It turns the body's first media
 * file into an Advertisement, reports whether the body points on to another ad tag, and folds a
 * second entry's tracking data into this one. Instances are parceled as the id followed by the
 * inline body, so the private Parcel constructor must read them back in that same order.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseItem;

public class AdVast extends BaseItem implements Parcelable{
	
	public final static int TYPE=107;
	
	public final String mId;
	public AdVastInLine mInLine;
	
	public AdVast(String id){
		mId=id;
	}
	
	private AdVast(Parcel p){
		mId=p.readString();
		mInLine=readParcelableItem(p, AdVastInLine.CREATOR);
	}
	
	/**
	 * Returns null when there is no inline body or it lists no media files; otherwise it uses only
	 * the first media file, not the display-fitted choice made by AdVastInLine.getVideoHref.
	 */
	public Advertisement getAdvert(){
		Advertisement a=null;
		if (mInLine!=null && mInLine.mMediaFiles.size()!=0){
			AdVastMediaFile mfile=mInLine.mMediaFiles.get(0);
			a=new Advertisement(2, false, false, mId, mfile.mWidth, mfile.mHeight);
			a.mUrl=mfile.mUrl;
		}
		return a;
	}
	
	/**
	 * An entry counts as a wrapper whenever its body carries a tag URI, even if it also lists
	 * media files.
	 */
	public boolean isWrapper(){
		return (mInLine!=null && mInLine.mVASTAdTagURI!=null);
	}
	
	/**
	 * Precondition: mInLine must be non-null; isWrapper checks this, so call it first.
	 */
	public String getWrapperURI(){
		return mInLine.mVASTAdTagURI;
	}
	
	/**
	 * Appends the other entry's events and beacons, duplicates included. It keeps this click
	 * action unless it is empty, and adopts a smaller non-negative skip delay. Both bodies must be
	 * non-null. Example: this 5000 and other 3000 give 3000; other -1 leaves 5000.
	 */
	public void Merge(AdVast aOther){	
		for (AdVastTrackingEvent e :aOther.mInLine.mTrackingEvents){
			mInLine.mTrackingEvents.add(e);
		}
		for (String s:aOther.mInLine.mClickBeacons){
			mInLine.mClickBeacons.add(s);
		}
		if (TextUtils.isEmpty(mInLine.mClickAction))
			mInLine.mClickAction=aOther.mInLine.mClickAction;
		
		if (aOther.mInLine.mSkipAfterMillis>=0 && aOther.mInLine.mSkipAfterMillis<mInLine.mSkipAfterMillis){
			mInLine.mSkipAfterMillis=aOther.mInLine.mSkipAfterMillis;
		}
	}
	
	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		writeParcelableItem(mInLine, flags, dest);
	}

	public static final Parcelable.Creator<AdVast> CREATOR = new Parcelable.Creator<AdVast>() {
		@Override
		public AdVast[] newArray(int size) {
			return new AdVast[size];
		}
		@Override
		public AdVast createFromParcel(Parcel in) {
			return new AdVast(in);
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + ((mInLine == null) ? 0 : mInLine.hashCode());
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
		AdVast other = (AdVast) obj;
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId))
			return false;
		if (mInLine == null) {
			if (other.mInLine != null)
				return false;
		} else if (!mInLine.equals(other.mInLine))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdVast [mId=" + mId + ", mInLine=" + mInLine + "]";
	}
}
