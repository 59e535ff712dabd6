/*
 * Describes one advertisement: its media type and size, content URL, display rules, click actions,
 * tracking beacons and, once a VAST response has been handled, the linked VAST inline data. It is
 * passed between components as a Parcelable, and the copy constructor gives each copy its own
 * action objects while sharing the rules and VAST data. Selection goes through the static
 * getRandomAdvertisement, which filters ads with isChannelAllowed and then draws one by weight
 * among those on the highest priority level. handleAdVast merges VAST data into the ad, after
 * which sendEvent and sendEventError forward tracking to it, and addStatistic fills placeholders
 * in beacon URLs.
 */
package com.talnemex.tv.market.items;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.fragment.BaseBehaveFragment;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.baselib.parcelables.BaseItem;
import com.talnemex.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class Advertisement extends BaseItem implements Parcelable {

	public static final Parcelable.Creator<Advertisement> CREATOR = new Parcelable.Creator<Advertisement>() {
		public Advertisement[] newArray(int size) {
			return new Advertisement[size];
		}

		public Advertisement createFromParcel(Parcel source) {
			return new Advertisement(source);
		}
	};
	public static final String APP_END_AD = "APP_END";
	public static final String REPLACE_AD = "replaceAd";
	public static final String RESELECT_AD = "reselectAd";
	public static final String APP_START_AD = "APP_START";
	public static final String UTF_8 = "UTF-8";

	public static final int TYPE = 100;
	public static final int TYPE_EMPTY = -1;

	public static final int TYPE_IMG = 0;
	/**
	 * Order matters: addStatistic pairs these positionally with the channel id, video id and
	 * elapsed time.
	 */
	private static final String[] BEACONS_TEMPLATE_FIELDS = {"__CHANNEL__", "__VIDEO_ID__", "__DURATION__"} ;
	public static final int TYPE_IMG_GIF = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_VAST = 3;
	public static final int TYPE_HTML = 4;
	private static final String RANDOM_TEMPLATE = "__RANDOM__";

	public int mType;
	public final boolean mCaching;
	public final boolean mPreCache;
	public final String mId;
	public int mWidth;
	public int mHeight;
	public String mUrl;
	public int mBackground;
	public AdRules mAdRules;
	private static final int BACKGROUND_DEFAULT = Color.BLACK;
	public final List<AdAction> mActions;
	public final List<String> mBeacons;
	public int mVideoDuration;
	public boolean mUseDirectUrl;
	public String mVideo;
	public String mExternalXml;
	public String mHtmlData;
	/**
	 * Set by handleAdVast; until then sendEvent and sendEventError do nothing.
	 */
	public AdVastInLine mInLine;
	/**
	 * Leaves mAdRules null, so the priority and display-time getters return 0 and isChannelAllowed
	 * returns false until rules are assigned.
	 */
	public Advertisement(final int type, final boolean caching, final boolean precache,
			final String id, final int width, final int height) {
		this.mType = type;
		this.mCaching = caching;
		this.mPreCache = precache;
		this.mId = id;
		this.mWidth = width;
		this.mHeight = height;
		this.mActions = new ArrayList<AdAction>();
		this.mBeacons =new ArrayList<String>();
		this.mBackground = BACKGROUND_DEFAULT;
		this.mVideoDuration = 0;
		this.mUseDirectUrl = false;
		this.mVideo = null;
		this.mExternalXml = null;
		
	}

	/**
	 * Actions are copied one by one and the beacon list is a new list, but mAdRules and mInLine
	 * are shared with the source, so setMinDisplayTime or handleAdVast on the copy also changes
	 * the rules seen by the source ad.
	 */
	public Advertisement(final Advertisement ad) {
		this.mType = ad.mType;
		this.mCaching = ad.mCaching;
		this.mId = ad.mId;
		this.mWidth = ad.mWidth;
		this.mHeight = ad.mHeight;
		this.mPreCache = ad.mPreCache;
		this.mUrl = ad.mUrl;
		this.mBackground = ad.mBackground;
		this.mAdRules = ad.mAdRules;
		this.mVideoDuration = ad.mVideoDuration;
		this.mUseDirectUrl = ad.mUseDirectUrl;
		this.mVideo = ad.mVideo;
		this.mExternalXml = ad.mExternalXml;
		this.mHtmlData = ad.mHtmlData;
		this.mActions = new ArrayList<AdAction>();
		for (AdAction act : ad.mActions) {
			this.mActions.add(new AdAction(act));
		}
		this.mBeacons = new ArrayList<String>(ad.mBeacons);
		this.mInLine = ad.mInLine;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the flag int packs bit 1
	 * caching, bit 2 precache and bit 4 direct URL, so a stored 5 means caching and direct URL on
	 * and precache off.
	 */
	private Advertisement(final Parcel parcel) {
		mType = parcel.readInt();
		int flag = parcel.readInt();
		mCaching = (flag & 1) > 0;
		mPreCache = (flag & 2) > 0;
		mUseDirectUrl =  (flag & 4) > 0;
		mId = parcel.readString();
		mWidth = parcel.readInt();
		mHeight = parcel.readInt();
		mUrl = parcel.readString();
		mBackground = parcel.readInt();
		// An int marker precedes the rules; FLAG_NULL means no rules follow.
		if (parcel.readInt() == FLAG_NULL) {
			mAdRules = null;
		} else {
			mAdRules = AdRules.CREATOR.createFromParcel(parcel);
		}
		mActions = parcel.createTypedArrayList(AdAction.CREATOR);
		mBeacons = parcel.createStringArrayList();
		mVideoDuration = parcel.readInt();
		mVideo = parcel.readString();
		mExternalXml = parcel.readString();
		mHtmlData = parcel.readString();
	}
	
	public String configVideoHref(String href, String videoUrlParam) {
		String s = href.toLowerCase().startsWith("rtsp") ? "adv_url" : "adpath" ;
		StringBuilder sb = new StringBuilder(href).append("&")
			.append(s).append("=");
			try {
				sb.append(URLEncoder.encode(mVideo, Advertisement.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}				
			sb.append("&").append("addur=").append(mVideoDuration);
			sb.append("&").append("adrdur=").append(mVideoDuration);
			sb.append("&").append("adM3U8=NO");
			return sb.toString();
	}

	public int getPriorityLevel() {
		return mAdRules == null ? 0 : mAdRules.mPriorityLevel;
	}

	/**
	 * A VAST duration only replaces mVideoDuration when it is nonzero, and a positive duration
	 * becomes the minimum display time, which also creates mAdRules if absent. The skip check
	 * below reads mAdRules, so without a positive duration the rules must already be set.
	 */
	public void handleAdVast(AdVastInLine aInLine) {
		if (aInLine != null) {
			mInLine = aInLine;
			if (aInLine.mDurationMs != 0) {
				this.mVideoDuration = aInLine.mDurationMs;
			}
			if (mVideoDuration > 0) {
				this.setMinDisplayTime(mVideoDuration);
			}
			// Replace the VAST click-through placeholder with the real click target
			for (AdAction aAction : this.mActions) {
				// Only the first type-0 action whose target holds the click-through placeholder is
				// rewritten, and it also receives the VAST click beacons.
				if (aAction.mType == 0) {
					if (aAction.mTarget != null
							&& aAction.mTarget.contains("#VAST:ClickThrough")) {
						aAction.mTarget = aInLine.mClickAction;
						for (String target : aInLine.mClickBeacons) {
							aAction.mBeacons.add(target);
						}
						break;
					}
				}
			}
			// Because && binds tighter than ||, the VAST skip offset is taken when it is
			// non-negative and shorter than the current delay, or whenever the current delay is
			// negative: a delay of 10000 with an offset of 5000 becomes 5000, and a current delay
			// of -1 takes the offset even when that is -1.
			if (aInLine.mSkipAfterMillis >= 0
					&& aInLine.mSkipAfterMillis < this.mAdRules.mSkipAdvDelay
					|| this.mAdRules.mSkipAdvDelay < 0) {
				this.mAdRules.mSkipAdvDelay = aInLine.mSkipAfterMillis;
			}
		}
	}

	/**
	 * Ids are URL-encoded; if encoding throws, the raw values are used. The three placeholders and
	 * their values are handed to Util.replaceAll in matching order.
	 */
	public static String addStatistic(final String toAdd, final String channelID,
			final String videoID, final long timeElapsed) {
		String encodedChannelID = channelID;
		String encodedVideoID = videoID;
		try {
			encodedChannelID = URLEncoder.encode(channelID, "UTF-8");
			encodedVideoID = URLEncoder.encode(videoID, "UTF-8");
		} catch (Throwable t) {
		}
		String[] params = {encodedChannelID, encodedVideoID, Long.toString(timeElapsed)};
		String res = String.valueOf(Util.replaceAll(toAdd, BEACONS_TEMPLATE_FIELDS, params));
		if (res.contains(RANDOM_TEMPLATE)) {
			// Seeded with the current time, so calls within the same millisecond produce the same
			// number; for a non-negative draw the value lies between 1000000000 and 100999999999.
			Random rand = new Random(System.currentTimeMillis());
			res = res.replace(RANDOM_TEMPLATE, Long.toString(Math.abs(rand.nextLong()) % 100000000000L + 1000000000L));
		}
		return res;
	}

	public static String addStatisticE(final String toAdd, final String channelID,
			final String videoID, final long timeElapsed, final long error) {
		String res = addStatistic(toAdd, channelID, videoID, timeElapsed);
		// The error macro is replaced both in its URL-encoded and its plain form, so beacons that
		// were encoded earlier are also filled.
		res = res.replace("%5BERRORCODE%5D", Long.toString(error));
		return res.replace("[ERRORCODE]", Long.toString(error));
	}

	public void sendEvent(final int event, BaseBehaveFragment fr,
			final String channelId, final String videoID, final long duration) {
			if (mInLine != null) {
				mInLine.sendEvent(event, fr, channelId, videoID, duration);
			}
	}

	public void sendEventError(BaseBehaveFragment fr,
			final String channelId, final String videoID, final long duration,
			String errorDetails, final long error) {
			if (mInLine != null) {
				mInLine.sendEventError(fr, channelId, videoID, duration,
					errorDetails, error);
			}
	}

	public int getPriorityWeight() {
		return mAdRules == null ? 0 : mAdRules.mPriorityWeight;
	}

	public AdAction getAction() {
		return mActions.size() > 0 ? mActions.get(0) : null;
	}

	public int getMinDisplayTime() {
		return mAdRules == null ? 0 : mAdRules.mMinDisplayTime;
	}

	public void setMinDisplayTime(final int value) {
		if (mAdRules == null) {
			mAdRules = new AdRules();
		}
		mAdRules.mMinDisplayTime = value;
	}

	/**
	 * A negative configured prepare time is reported as 0, as is a missing rule set.
	 */
	public int getMaxPrepareTime() {
		return mAdRules == null || mAdRules.mMaxPrepareTime < 0 ? 0
				: mAdRules.mMaxPrepareTime;
	}

	public void setMaxPrepareTime(int value) {
		if (mAdRules == null) {
			mAdRules = new AdRules();
		}
		mAdRules.mMaxPrepareTime = value;
	}

	public boolean noActions() {
		return mActions.isEmpty();
	}

	 /**
	  * Field order must stay in step with the Parcel constructor; the three booleans are packed
	  * into one int as bits 1, 2 and 4.
	  */
	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        int flag = 0;
        flag += mCaching ? 1  : 0;
        flag += mPreCache? 2 : 0;
        flag += mUseDirectUrl? 4 : 0;
        dest.writeInt(flag);
        dest.writeString(mId);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeString(mUrl);
        dest.writeInt(mBackground);
        writeParcelableItem(mAdRules, flags, dest);
        dest.writeTypedList(mActions);
        dest.writeStringList(mBeacons);
        dest.writeInt(mVideoDuration);
        dest.writeString(mVideo);
        dest.writeString(mExternalXml);
        dest.writeString(mHtmlData);
	}

	/**
	 * Hashes the same fields that equals compares, so equal ads hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mActions == null) ? 0 : mActions.hashCode());
		result = prime * result + ((mAdRules == null) ? 0 : mAdRules.hashCode());
		result = prime * result + mBackground;
		result = prime * result + ((mBeacons == null) ? 0 : mBeacons.hashCode());
		result = prime * result + (mCaching ? 1231 : 1237);
		result = prime * result + ((mExternalXml == null) ? 0 : mExternalXml.hashCode());
		result = prime * result + mHeight;
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + (mPreCache ? 1231 : 1237);
		result = prime * result + mType;
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		result = prime * result + (mUseDirectUrl ? 1231 : 1237);
		result = prime * result + ((mVideo != null) ? mVideo.hashCode() : 0);
		result = prime * result + mVideoDuration;
		result = prime * result + mWidth;
		return result;
	}

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (getClass() != obj.getClass())
            return false;
        else {
            Advertisement other = (Advertisement) obj;
            if (mActions == null) {
                if (other.mActions != null)
                    return false;
            } else if (!mActions.equals(other.mActions))
                return false;
            if (mAdRules == null) {
                if (other.mAdRules != null)
                    return false;
            } else if (!mAdRules.equals(other.mAdRules))
                return false;
            if (mBackground != other.mBackground)
                return false;
            if (mBeacons == null) {
                if (other.mBeacons != null)
                    return false;
            } else if (!mBeacons.equals(other.mBeacons))
                return false;
            if (mCaching != other.mCaching)
                return false;
            if (mExternalXml == null) {
                if (other.mExternalXml != null)
                    return false;
            } else if (!mExternalXml.equals(other.mExternalXml))
                return false;
            if (mHeight != other.mHeight)
                return false;
            if (mId == null) {
                if (other.mId != null)
                    return false;
            } else if (!mId.equals(other.mId))
                return false;
            if (mPreCache != other.mPreCache)
                return false;
            if (mType != other.mType)
                return false;
            if (mUrl == null) {
                if (other.mUrl != null)
                    return false;
            } else if (!mUrl.equals(other.mUrl))
                return false;
            if (mUseDirectUrl != other.mUseDirectUrl)
                return false;
            if (mVideo == null) {
                if (other.mVideo != null)
                    return false;
            } else if (!mVideo.equals(other.mVideo))
                return false;
            if (mVideoDuration != other.mVideoDuration)
                return false;
            if (mWidth != other.mWidth)
                return false;
        }
        return true;
	    }

		@Override
		public String toString() {

			return "Advertisement [mType=" + mType + ", mCaching=" + mCaching
					+ ", mId=" + mId + ", mWidth=" + mWidth + ", mHeight="
					+ mHeight + ", mPreCache=" + mPreCache + ", mUrl=" + mUrl
					+ ", mBackground=" + mBackground + ", mAdRules="
					+ mAdRules + ", mVideoDuration=" + mVideoDuration
					+ ", mUseDirectUrl=" + mUseDirectUrl + ", mVideo="
					+ mVideo + ", mExternalXml=" + mExternalXml + ", mActions="
					+ mActions + ", mBeacons=" + mBeacons + "]";
		}

		@Override
    public int describeContents() {
	    return TYPE;
    }

	/**
	 * Linear search returning the first ad whose id matches; TextUtils.equals treats two nulls as
	 * equal, so a null id matches an ad with a null mId.
	 */
	public static Advertisement getAdvertisement(String id, List<Advertisement> ads) {
		Advertisement advertisement = null;
		for (Iterator<Advertisement> iterator = ads.iterator(); iterator.hasNext(); ) {
			advertisement = iterator.next();
			if (TextUtils.equals(id, advertisement.mId)) {
				return advertisement;
			}

		}
		return null;
	}
	
	/**
	 * The first pass finds the highest priority level among allowed ads and the weight sum on that
	 * level, restarting the sum when a higher level appears; levels below 0 are never chosen
	 * because nLevel starts at 0. With allowed A(level 1, weight 3), B(level 2, weight 1) and
	 * C(level 2, weight 4), the sum is 5, a draw of 0 returns B and 1 to 4 return C. Returns null
	 * when no allowed ad exists or the weights sum to 0.
	 */
	public static Advertisement getRandomAdvertisement(final List<Advertisement> ads,
			long curTime, final Bundle lastShowsTimes, final Bundle numberOfShows, String channelId) {
		// Weighted random choice among allowed ads of the highest priority level
		int nLevel = 0, nSumLevelWeight = 0;
		// Seeding with curTime makes the choice repeatable for the same time and inputs.
		Random rand = new Random(curTime);
		for (Advertisement ad : ads) {
			if (ad.mAdRules != null && ad.mAdRules.mPriorityLevel >= nLevel
                && ad.isChannelAllowed(channelId,
				lastShowsTimes.getLong(ad.mId, 0),
				numberOfShows.getInt(ad.mId, 0),
				curTime)) {
				if (ad.mAdRules.mPriorityLevel > nLevel) {
					nLevel = ad.mAdRules.mPriorityLevel;
					nSumLevelWeight = ad.mAdRules.mPriorityWeight;
				} else {
					nSumLevelWeight += ad.mAdRules.mPriorityWeight;
				}
			
			}
		}
		if (nSumLevelWeight > 0) {
			int nRandom = rand.nextInt(nSumLevelWeight);
			for (Advertisement ad : ads) {
				if (ad.mAdRules != null && ad.mAdRules.mPriorityLevel == nLevel
						&& ad.isChannelAllowed(channelId,
						lastShowsTimes.getLong(ad.mId, 0),
						numberOfShows.getInt(ad.mId, 0),
						curTime)) {
					nRandom -= ad.mAdRules.mPriorityWeight;
					if (nRandom < 0) {
						return ad;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks are applied in order: missing rules, impression cap (0 or less means no cap),
	 * validity window (ignored when start equals end), minimum period since the last show, then
	 * channel lists. Both channel lists must be sorted for binarySearch to work; an empty allowed
	 * list admits every channel not disallowed.
	 */
	public boolean isChannelAllowed(final String channelId, final long lastShowTime, final int impressions, final long checkTime) {
		if (mAdRules == null) {
			return false;
		}
		if (mAdRules.mMaxImpressions > 0 && impressions >= mAdRules.mMaxImpressions) {
			return false;
		}
		if (mAdRules.mValidStart != mAdRules.mValidEnd && (checkTime < mAdRules.mValidStart ||
				checkTime > mAdRules.mValidEnd)) {
			return false;
		}
		// A last show time of 0, the default used when none is recorded, makes the period the full
		// check time, which normally clears the minimum.
		long displayPeriod = checkTime - lastShowTime;
		if (displayPeriod < mAdRules.mMinDisplayPeriod) {
			return false;
		}
		if (Collections.binarySearch(mAdRules.mDissallowedChannels, channelId) >= 0) {
			return false;
		}
		if (mAdRules.mAllowedChannels.size() == 0) {
			return true;
		}
		return (Collections.binarySearch(mAdRules.mAllowedChannels, channelId) >= 0);
	}

	/**
	 * Marker int read before the rules in the Parcel constructor to signal that no rules were
	 * written.
	 */
	private static final int FLAG_NULL = -1;
}
