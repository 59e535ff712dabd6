/*
 * Holds a market TV channel on top of inherited video-item state: flags for free, subscribed,
 * bookmarked and locked, the streams href, logos and text fields. It adds its own hrefs,
 * screenshots, live previews and subscriptions. The pricing helpers combine the inherited flags to
 * decide what a buy or play control shows and where it points. Access (free or subscribed) decides
 * whether the channel can be played or only bought, and bookmark state chooses between the streams
 * href and the bookmark href. Parcelling writes the inherited part first and the parcel
 * constructor reads it first, so both sides must keep the same order.
 */
package com.talnemex.tv.market.items;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;

import java.util.ArrayList;
import java.util.List;

public class MarketChannel extends BaseVideoItem implements ItemBrowsable {
	public static final int TYPE = 15;
	public static final Parcelable.Creator<MarketChannel> CREATOR = new Creator<MarketChannel>() {
		
		@Override
		public MarketChannel[] newArray(int size) {
			return new MarketChannel[size];
		}
		
		@Override
		public MarketChannel createFromParcel(final Parcel source) {
			return new MarketChannel(source);
		}
	};
	
	/**
	 * getHref returns mHref, but browsing uses mVideosHref or the inherited streams href instead.
	 */
	public String mHref;
	public String mVideosHref;
	
	public String mBookmark;
	
	public final List<Image> mScreenshots;
	public final List<LivePreview> mPreviews;
	
	public final List<MarketSubscription> mSubscriptions;
	
	/**
	 * Starts with empty lists, so helpers such as getMainSubscription and getPreviewUrl can check
	 * sizes without a null test.
	 */
	public MarketChannel() {
		this.mScreenshots = new ArrayList<>();
		this.mPreviews = new ArrayList<>();
		this.mSubscriptions = new ArrayList<>();
	}
	
	/**
	 * super(parcel) must come first because writeToParcel writes the inherited fields before this
	 * class's hrefs and lists.
	 */
	private MarketChannel(final Parcel parcel) {
		super(parcel);
		this.mHref = parcel.readString();
		this.mVideosHref = parcel.readString();
		this.mBookmark = parcel.readString();
		this.mScreenshots = parcel.createTypedArrayList(Image.CREATOR);
		this.mPreviews = parcel.createTypedArrayList(LivePreview.CREATOR);
		this.mSubscriptions = parcel.createTypedArrayList(MarketSubscription.CREATOR);
	}

	@Override
	public String getHref() {
		return mHref;
	}

	/**
	 * @return
	 * 
	 *         Returns null if list is empty
	 */
	public MarketSubscription getMainSubscription() {
		return mSubscriptions.size() == 0 ? null : mSubscriptions.get(0);
	}

	/**
	 * Only free or subscribed channels get a label: play when already bookmarked, add otherwise.
	 * For any other channel the text is empty, whatever the bookmark state.
	 */
	public String getBuyText(Resources res) {
		if (mIsBookmarked) {
			if (mIsFree || mIsSubscribed) {
				return res.getString(R.string.play);
			} else {
				return "";
			}
		} else {
			if (mIsFree || mIsSubscribed) {
				return res.getString(R.string.add);
			} else {
				return "";
			}
		}
	}

	/**
	 * @return
	 * 
	 *         Returns the streams or bookmark URL if the channel is free or
	 *         subscribed, otherwise the buy URL of the main subscription or an
	 *         empty string if there is none
	 */
	public String getBuyUrl() {
		// With access, a bookmarked channel gives mStreamsHref and an unbookmarked one gives
		// mBookmark. Example: a channel that is not free and not subscribed, with two
		// subscriptions, returns the first subscription's getBuyUrl. That is the same subscription
		// getMainSubscription returns.
		return mIsFree && mIsBookmarked ? mStreamsHref
				: mIsFree && !mIsBookmarked ? mBookmark
						: mIsBookmarked && mIsSubscribed ? mStreamsHref
								: !mIsBookmarked && mIsSubscribed ? mBookmark
										: !mIsBookmarked && mIsFree ? mBookmark
												: mSubscriptions.size() == 0 ? ""
														: mSubscriptions.get(0)
																.getBuyUrl();
	}

	/**
	 * @return
	 * 
	 *         Returns full URL for play current channel or empty string if it
	 *         isn't buyed
	 */
	public String getPlayUrl() {
		// Unlike getBuyUrl, this ignores bookmark state.
		return !mIsFree && !mIsSubscribed ? "" : mStreamsHref;
	}

	@Override
	public String getLogoUrl(int desiredWidth) {
		// Chooses among mLogos by width through Image.getBestImage and reads mUrl from the image
		// it returns.
		return Image.getBestImage(mLogos, desiredWidth).mUrl;
	}

	public String getPreviewUrl(int num) {
		// Example: with two previews, num 0 or 1 returns that preview's URL and num 2 returns an
		// empty string.
		return mPreviews.size() > num ? mPreviews.get(num).mUrl : "";
	}

	public boolean isVOD() {
		// Makes the same test getBrowseHref relies on: mVideosHref is non-null and non-empty.
		return mVideosHref != null && mVideosHref.length() > 0;
	}

	public Image getBestPreview(int screenWidth) {
		return Image.getBestImage(mPreviews, screenWidth);
	}

	public String getBestPreviewUrl(int screenWidth) {
		return Image.getBestImage(mPreviews, screenWidth).mUrl;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getId() {
		return mId;
	}
	
	@Override
	public String getBrowseHref() {
		// VOD channels browse their video list; all others fall back to the streams href.
		return TextUtils.isEmpty(mVideosHref) ? mStreamsHref : mVideosHref;
	}
	
	@Override
	public boolean isLocked() {
		return mIsLocked;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mHref);
		dest.writeString(mVideosHref);
		dest.writeString(mBookmark);
		dest.writeTypedList(mScreenshots);
		dest.writeTypedList(mPreviews);
		dest.writeTypedList(mSubscriptions);
	}

	/**
	 * Mixes only four fields, all of which equals also compares, so channels that are equal always
	 * get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
		result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
		result = prime * result + ((mStreamsHref == null) ? 0 : mStreamsHref.hashCode());
		result = prime * result + ((mVideosHref == null) ? 0 : mVideosHref.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares classes with getClass, so a subclass instance never equals a plain
		// MarketChannel even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MarketChannel other = (MarketChannel) obj;
		if (mBookmark == null) {
			if (other.mBookmark != null) {
				return false;
			}
		} else if (!mBookmark.equals(other.mBookmark)) {
			return false;
		}
		if (mDescription == null) {
			if (other.mDescription != null) {
				return false;
			}
		} else if (!mDescription.equals(other.mDescription)) {
			return false;
		}
		if (mHref == null) {
			if (other.mHref != null) {
				return false;
			}
		} else if (!mHref.equals(other.mHref)) {
			return false;
		}
		if (mId == null) {
			if (other.mId != null) {
				return false;
			}
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		if (mIsBookmarked != other.mIsBookmarked) {
			return false;
		}
		if (mIsFree != other.mIsFree) {
			return false;
		}
		if (mIsSubscribed != other.mIsSubscribed) {
			return false;
		}
		if (mIsLocked != other.mIsLocked) {
			return false;
		}
		if (mLangId == null) {
			if (other.mLangId != null) {
				return false;
			}
		} else if (!mLangId.equals(other.mLangId)) {
			return false;
		}
		if (mLanguage == null) {
			if (other.mLanguage != null) {
				return false;
			}
		} else if (!mLanguage.equals(other.mLanguage)) {
			return false;
		}
		if (mLogos == null) {
			if (other.mLogos != null) {
				return false;
			}
		} else if (!mLogos.equals(other.mLogos)) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mPreviews == null) {
			if (other.mPreviews != null) {
				return false;
			}
		} else if (!mPreviews.equals(other.mPreviews)) {
			return false;
		}
		if (mProblem != other.mProblem) {
			return false;
		}
		if (mRating == null) {
			if (other.mRating != null) {
				return false;
			}
		} else if (!mRating.equals(other.mRating)) {
			return false;
		}
		if (mScreenshots == null) {
			if (other.mScreenshots != null) {
				return false;
			}
		} else if (!mScreenshots.equals(other.mScreenshots)) {
			return false;
		}
		if (mStreamsHref == null) {
			if (other.mStreamsHref != null) {
				return false;
			}
		} else if (!mStreamsHref.equals(other.mStreamsHref)) {
			return false;
		}
		if (mVideosHref == null) {
			if (other.mVideosHref != null) {
				return false;
			}
		} else if (!mVideosHref.equals(other.mVideosHref)) {
			return false;
		}
		if (mSubscriptions == null) {
			if (other.mSubscriptions != null) {
				return false;
			}
		} else if (!mSubscriptions.equals(other.mSubscriptions)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MarketChannel [mHref=" + mHref + ", mStreamsHref="
				+ mStreamsHref + ", mVideosHref=" + mVideosHref + ", mName="
				+ mName + ", mId=" + mId + ", mDescription=" + mDescription
				+ ", mLanguage=" + mLanguage + ", mLangId=" + mLangId
				+ ", mBookmark=" + mBookmark + ", mLogos=" + mLogos
				+ ", mScreenshots=" + mScreenshots + ", mPreviews="
				+ mPreviews + ", mProblem=" + mProblem + ", mIsSubscribed="
				+ mIsSubscribed + ", mIsLocked" + mIsLocked
				+ ", mIsBookmarked=" + mIsBookmarked + ", mIsFree=" + mIsFree
				+ ", mSubscriptions=" + mSubscriptions + "]";
	}
}
