/*
 * Holds one inline ad body: ad system, title, tag URI, duration, click target and beacons, media
 * files, tracking events, extensions and skip delay. It picks the media file that best fits the
 * stored display size and appends its URL and duration as query parameters to a stream href. It
 * also sends the tracking URLs registered for an event code through a fragment, and for error
 * entries (code -1) attaches a POST body naming the failing stream. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so adding a field means changing both.
 */
package com.talnemex.tv.market.items;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.fragment.BaseBehaveFragment;
import com.talnemex.baselib.parcelables.BaseItem;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;
import com.talnemex.widgets.HUDDebug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AdVastInLine extends BaseItem implements Parcelable{
	
	public final static int TYPE=104;
	
	public String mAdSystemVersion;
	public String mAdSystem; //AdServer name
	public String mAdTitle; //AdTitle
	/**
	 * When non-null, AdVast.isWrapper treats this body as a wrapper pointing at this URI.
	 */
	public String mVASTAdTagURI;
	public int mDurationMs;
	public String mClickAction; //url to go by click
	public List<String> mClickBeacons; //url to send on click
	public final List<AdVastMediaFile> mMediaFiles;
	public final List<AdVastTrackingEvent> mTrackingEvents;
	public final List<AdVastExtension> mExtensions;
	/**
	 * -1 means no skip delay is set; the constructor starts at -1, and AdVast.Merge only adopts
	 * non-negative values.
	 */
	public int mSkipAfterMillis;
	
	public AdVastInLine(){
		mMediaFiles=new ArrayList<AdVastMediaFile>();
		mTrackingEvents=new ArrayList<AdVastTrackingEvent>();
		mExtensions=new ArrayList<AdVastExtension>();
		mClickBeacons=new ArrayList<String>();
		mSkipAfterMillis=-1;
	}
	
	private AdVastInLine(Parcel p){
		mAdSystemVersion=p.readString();
		mAdSystem=p.readString();
		mAdTitle=p.readString();
		mVASTAdTagURI=p.readString();
		mDurationMs=p.readInt();
		mClickAction=p.readString();
		mClickBeacons=p.createStringArrayList();
		mMediaFiles=p.createTypedArrayList(AdVastMediaFile.CREATOR);
		mTrackingEvents=p.createTypedArrayList(AdVastTrackingEvent.CREATOR);
		mExtensions=p.createTypedArrayList(AdVastExtension.CREATOR);
		mSkipAfterMillis=p.readInt();
	}
	
	private final static String TYPE_MP4="mp4";
	private final static String TYPE_3GPP="3gpp";
	
	/***
	 * Appends the ad video url and duration parameters to the given web href.
	 * 
	 * @param aWebHref base webhref
	 * @return the configured href, or null for an empty href
	 */
	public String configVideoHref(String aWebHref, String aWebHrefHLS ){
		if (TextUtils.isEmpty(aWebHref))
			return null;
		String prefix="adpath";
		if (aWebHref.toLowerCase().startsWith("rtsp"))
			prefix="adv_url";
		// Can be an empty string when no media file could be chosen; it is still encoded and
		// appended.
		String advUrl=getVideoHref();
		
		StringBuilder sb=new StringBuilder(aWebHref);
		if (aWebHref.contains("?")) sb.append("&");
			else sb.append("?");
		sb.append(prefix);
		sb.append("=");
		try {
			// Encoding keeps the ad URL's own "?" and "&" from splitting the outer query; Java
			// guarantees UTF-8 support, so the catch is not reached for that reason.
			sb.append(URLEncoder.encode(advUrl,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&");
		
		// The same mDurationMs value is written under both addur and adrdur.
		sb.append("addur=");
		sb.append(mDurationMs);
		sb.append("&");
		sb.append("adrdur=");
		sb.append(mDurationMs);		
		sb.append("&");
		sb.append("adM3U8=NO");
		sb.append("&");
		sb.append("use_direct_url=yes");
		return sb.toString();
	}
	
	/**
	 * Tries the best-fitting mp4, then the best-fitting 3gpp, then the smallest file of any type,
	 * then the first file. An empty list makes get(0) throw, and the empty catch then leaves "" as
	 * the result.
	 */
	public String getVideoHref(){
		String retval="";
		try{			
			Point ptDisplay=Util.getDisplaySizeFromPreferences();
			// A stored size of 0 in either dimension falls back to 320x240.
			if (ptDisplay.x==0 || ptDisplay.y==0 ){ ptDisplay.x=320; ptDisplay.y=240;}
			AdVastMediaFile mfile=findMediaFileByType(TYPE_MP4, ptDisplay);
			if (mfile==null)
				mfile=findMediaFileByType(TYPE_3GPP, ptDisplay);
			if (mfile==null){
				// A file replaces the pick only if it is smaller in both dimensions. Example:
				// 640x360 followed by 480x400 keeps 640x360, because 400 is not below 360.
				int w=999999;int h=999999;
				for (AdVastMediaFile m :mMediaFiles){
					if (m.mWidth<w && m.mHeight<h){
						w=m.mWidth;h=m.mHeight;
						mfile=m;
					}
				}
			}
			if (mfile!=null){
				retval=mfile.mUrl;
			} else {
				retval=mMediaFiles.get(0).mUrl;
			}
		} catch (Exception e){
		
		}
		return retval;
	}
	
	/**
	 * First pass: among files whose type contains the text and whose positive size fits the
	 * display, keep one larger in both dimensions than the pick so far. Example on 1280x720:
	 * 640x360 and then 1280x720 give 1280x720, and 1920x1080 is skipped. If none fits, take the
	 * smallest file of that type. Returns null if no type matches.
	 */
	private AdVastMediaFile findMediaFileByType(String type, Point ptDisplay){
		int w=-1;
		int h=-1;
		AdVastMediaFile mfile=null;
		for (AdVastMediaFile m:mMediaFiles){
			if (m.mType.contains(type)){
				if (m.mWidth<=ptDisplay.x && m.mHeight<=ptDisplay.y && m.mWidth>0 && m.mHeight>0){
					if (m.mWidth>w && m.mHeight>h){
						mfile=m; w=m.mWidth; h=m.mHeight;
					}
				}
			}
		}
		if (mfile==null){
			w=999999;h=999999;
			for (AdVastMediaFile m:mMediaFiles){
				if (m.mType.contains(type)){
					if (m.mWidth<w && m.mHeight<h){
						mfile=m; w=m.mWidth; h=m.mHeight;
					}
				}
			}
		}
		return mfile;
	}
	
	
	/**
	 * Sends every tracking URL whose code equals aEvent, after Advertisement.addStatistic adds
	 * channel, video id and position; several matching entries each send their own request.
	 * Returns early on a null fragment.
	 */
	public void sendEvent(int aEvent, BaseBehaveFragment aFrg, String aChannel, String aVideoId, long curPosition){
		if (aFrg==null)
			return;
		for (AdVastTrackingEvent t: mTrackingEvents){
			if (t.mEvent==aEvent){
				String url=Advertisement.addStatistic(t.mUrl, aChannel, aVideoId, curPosition);
				LogTv.d("AdVastInLine","sendEvent "+aEvent +" url "+url);
				aFrg.sendUrlWithoutRes(url, 4);
				HUDDebug.log(1, 0xFF0000FF, "Event ["+aEvent+"] url "+Util.cutString(url, 100));
			}
		}
	}
	
	public void sendEventError(BaseBehaveFragment aFrg, String aChannel, String aVideoId, long curPosition, String aStremUrl, long aErrorCode){
		if (aFrg==null)
			return;
		for (AdVastTrackingEvent t: mTrackingEvents){
			if (t.mEvent==-1){
				String url=Advertisement.addStatisticE(t.mUrl, aChannel, aVideoId, curPosition,aErrorCode);
				LogTv.d("AdVastInLine","sendEvent Error  url "+url);
				
				Bundle bundle = null;
				// Evaluated inside the loop, so the media file search reruns for each error entry.
				String streamUrl = getVideoHref();
				if (TextUtils.isEmpty(streamUrl)) {
					streamUrl = mVASTAdTagURI;
				}
				if(!TextUtils.isEmpty(streamUrl)) {
					if (!TextUtils.isEmpty(aStremUrl))
						streamUrl=streamUrl+" ;"+aStremUrl;
					
					bundle = new Bundle();
					TreeMap<String, String> postParams = new TreeMap<String, String>();
					postParams.put(ERRORDETAILS, streamUrl);
					bundle.putSerializable("postParams", postParams);
				}
				aFrg.sendUrlWithoutRes(url, 4, bundle );
				HUDDebug.log(1, 0xFFFF0000, "Error "+url);
			}
		}
	}
	
	private static final String ERRORDETAILS = "errordetails";
	
	@Override
	public int describeContents() {
		return TYPE;
	}

	/**
	 * The field order here defines the parcel layout that the private constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAdSystemVersion);
		dest.writeString(mAdSystem);
		dest.writeString(mAdTitle);
		dest.writeString(mVASTAdTagURI);
		dest.writeInt(mDurationMs);
		dest.writeString(mClickAction);
		dest.writeStringList(mClickBeacons);
		dest.writeTypedList(mMediaFiles);
		dest.writeTypedList(mTrackingEvents);
		dest.writeTypedList(mExtensions);
		dest.writeInt(mSkipAfterMillis);
	}

	public static final Parcelable.Creator<AdVastInLine> CREATOR = new Parcelable.Creator<AdVastInLine>() {
		@Override
		public AdVastInLine[] newArray(int size) {
			return new AdVastInLine[size];
		}
		@Override
		public AdVastInLine createFromParcel(Parcel in) {
			return new AdVastInLine(in);
		}
	};
	
	/**
	 * Covers every field, including list contents, so equal bodies must hold equal elements in the
	 * same order in each list.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAdSystem == null) ? 0 : mAdSystem.hashCode());
		result = prime * result + ((mAdSystemVersion == null) ? 0 : mAdSystemVersion.hashCode());
		result = prime * result + ((mAdTitle == null) ? 0 : mAdTitle.hashCode());
		result = prime * result + ((mVASTAdTagURI == null) ? 0 : mVASTAdTagURI.hashCode());
		result = prime * result + mDurationMs;
		result = prime * result+ ((mClickAction==null) ? 0 : mClickAction.hashCode());
		result = prime * result+ ((mClickBeacons==null) ? 0 : mClickBeacons.hashCode());
		result = prime * result + ((mExtensions == null) ? 0 : mExtensions.hashCode());
		result = prime * result + ((mMediaFiles == null) ? 0 : mMediaFiles.hashCode());
		result = prime * result+ ((mTrackingEvents == null) ? 0 : mTrackingEvents.hashCode());
		result = prime * result + mSkipAfterMillis;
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
		AdVastInLine other = (AdVastInLine) obj;
		if (mAdSystem == null) {
			if (other.mAdSystem != null)
				return false;
		} else if (!mAdSystem.equals(other.mAdSystem))
			return false;
		if (mAdSystemVersion==null){
			if (other.mAdSystemVersion!=null)
				return false;
		} else if (!mAdSystemVersion.equals(other.mAdSystemVersion))
			return false;
		if (mAdTitle == null) {
			if (other.mAdTitle != null)
				return false;
		} else if (!mAdTitle.equals(other.mAdTitle))
			return false;
		if (mVASTAdTagURI == null) {
			if (other.mVASTAdTagURI != null)
				return false;
		} else if (!mVASTAdTagURI.equals(other.mVASTAdTagURI))
			return false;
		if (mDurationMs!=other.mDurationMs)
			return false;
		if (mClickAction==null){
			if (other.mClickAction!=null)
				return false;
		} else if (!mClickAction.equals(other.mClickAction))
			return false;
		if (mClickBeacons==null){
			if (other.mClickBeacons!=null)
				return false;
		} else if (!mClickBeacons.equals(other.mClickBeacons))
			return false;
		if (mExtensions == null) {
			if (other.mExtensions != null)
				return false;
		} else if (!mExtensions.equals(other.mExtensions))
			return false;
		if (mMediaFiles == null) {
			if (other.mMediaFiles != null)
				return false;
		} else if (!mMediaFiles.equals(other.mMediaFiles))
			return false;
		if (mTrackingEvents == null) {
			if (other.mTrackingEvents != null)
				return false;
		} else if (!mTrackingEvents.equals(other.mTrackingEvents))
			return false;
		if (mSkipAfterMillis!=other.mSkipAfterMillis)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdVastInLine [mAdSystemVersion=" + mAdSystemVersion
				+ ", mAdSystem=" + mAdSystem + ", mAdTitle=" + mAdTitle
				+ ", mVASTAdTagURI=" + mVASTAdTagURI + ", mDuration="
				+ mDurationMs + ", mClickAction="+mClickAction+", mClickBeacons="+mClickBeacons+", mMediaFiles=" + mMediaFiles + ", mTrackingEvents="
				+ mTrackingEvents + ", mExtensions=" + mExtensions
				+ ", mSkipAfterMillis=" + mSkipAfterMillis + "]";
	}
}
