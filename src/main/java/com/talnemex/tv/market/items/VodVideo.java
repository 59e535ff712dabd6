/*
 * Holds one video entry of the market: a link, date, preview and parent-logo images, duration and
 * category names, on top of the fields of BaseVideoItem. It moves between Android components as a
 * Parcel. writeToParcel and the private Parcel constructor, reached through CREATOR, must handle
 * fields in the same order after the superclass part, or every later field is read from the wrong
 * position. describeContents returns the TYPE tag, and MarketUiFactory2.makeItems switches on that
 * tag to turn the item into a grid tile.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv.market.items.interfaces.ItemBrowsable;

import java.util.ArrayList;

public class VodVideo extends BaseVideoItem
        implements Parcelable, ItemBrowsable {

    /**
     * Rebuilds instances through the private Parcel constructor; newArray only allocates an array
     * of nulls of the requested size.
     */
    public static final Creator<VodVideo> CREATOR = new Creator<VodVideo>() {

        @Override
        public VodVideo createFromParcel(Parcel source) {
            return new VodVideo(source);
        }

        @Override
        public VodVideo[] newArray(int size) {
            return new VodVideo[size];
        }

    };

    /**
     * Final, so it is set once, by the public constructor or when unparcelling; getBrowseHref
     * returns mStreamsHref, not this link.
     */
    public final String mHref;
    public long mDate;
    public Image mPreview;
    public Image mParentLogo;

    public String mDuration;
    /**
     * Final, so the list object is never replaced, only filled; it takes no part in equals,
     * hashCode or toString.
     */
    public final ArrayList<String> mCategories;

    /**
     * Starts with an empty category list and leaves the date at 0 and the images and duration at
     * null, so callers fill those fields afterwards.
     */
    public VodVideo(String id, String href) {
        super();
        mId = id;
        mHref = href;
        mCategories = new ArrayList<String>();
    }

    /**
     * Reads in exactly the order writeToParcel writes: superclass fields, href, date, preview,
     * parent logo, duration, then the categories as a new string list.
     */
    private VodVideo(Parcel source) {
        super(source);
        mHref = source.readString();
        mDate = source.readLong();

        mPreview = VodVideo.<Image> readParcelableItem(source, Image.CREATOR);
        mParentLogo = VodVideo.<Image> readParcelableItem(source, Image.CREATOR);
        mDuration = source.readString();
        mCategories = source.createStringArrayList();
    }

    @Override
    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * Returns the TYPE tag 24 instead of content flags; MarketUiFactory2.makeItems relies on this
     * value to recognise a VodVideo among mixed Parcelables.
     */
    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields go first because the Parcel constructor calls super(source) before
        // reading anything of its own.
        super.writeToParcel(out, flags);
        out.writeString(mHref);
        out.writeLong(mDate);
        writeParcelableItem(mPreview, flags, out);
        writeParcelableItem(mParentLogo, flags, out);
        out.writeString(mDuration);
        out.writeStringList(mCategories);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VodVideo [mId=").append(mId).append(", mHref=").append(mHref)
                .append(", mName=").append(mName).append(", mIsSubscribed=").append(mIsSubscribed)
                .append(", mIsBookmarked=").append(mIsBookmarked).append(", mIsFree=")
                .append(mIsFree).append(", mDescription=").append(mDescription).append(", mDate=")
                .append(mDate).append(", mPreview=").append(mPreview).append(", mDuration=")
                .append(mDuration).append(", mStreamsHref=").append(mStreamsHref).append(", mRating=")
                .append(mRating).append("]");

        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual multiplier 31, and null fields count as 0. The long date
        // is folded to an int by XOR-ing its high and low 32 bits. Every hashed field is also
        // compared in equals, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mDate ^ (mDate >>> 32));
        result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
        result = prime * result + ((mDuration == null) ? 0 : mDuration.hashCode());
        result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPreview == null) ? 0 : mPreview.hashCode());
        result = prime * result + ((mParentLogo == null) ? 0 : mParentLogo.hashCode());
        result = prime * result + ((mStreamsHref == null) ? 0 : mStreamsHref.hashCode());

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
        if (!(obj instanceof VodVideo)) {
            return false;
        }
        VodVideo other = (VodVideo) obj;
        // Primitive fields are compared first. Each reference field below then follows one
        // pattern: two nulls match, and a null never matches a non-null value.
        if (mDate != other.mDate) {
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
        if (mDescription == null) {
            if (other.mDescription != null) {
                return false;
            }
        } else if (!mDescription.equals(other.mDescription)) {
            return false;
        }
        if (mDuration == null) {
            if (other.mDuration != null) {
                return false;
            }
        } else if (!mDuration.equals(other.mDuration)) {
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
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mPreview == null) {
            if (other.mPreview != null) {
                return false;
            }
        } else if (!mPreview.equals(other.mPreview)) {
            return false;
        }
        if (mParentLogo == null) {
            if (other.mParentLogo != null) {
                return false;
            }
        } else if (!mParentLogo.equals(other.mParentLogo)) {
            return false;
        }
        if (mStreamsHref == null) {
            if (other.mStreamsHref != null) {
                return false;
            }
        } else if (!mStreamsHref.equals(other.mStreamsHref)) {
            return false;
        }
        if (mRating == null) {
            if (other.mRating != null) {
                return false;
            }
        } else if (!mRating.equals(other.mRating)) {
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Ignores logoType and answers with the preview image's URL, or an empty string when no
     * preview is set.
     */
    @Override
    public String getLogoUrl(int logoType) {
        if (mPreview != null) return mPreview.mUrl;
        return "";
    }

    public String getPreviewUrl() {
        if (mPreview != null) return mPreview.mUrl;
        return "";
    }

    /**
     * Same fallback as getPreviewUrl, applied to the parent logo image.
     */
    public String geParentLogoUrl() {
        if (mParentLogo != null) return mParentLogo.mUrl;
        return "";
    }

    @Override
    public String getBrowseHref() {
        return mStreamsHref;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Must differ from the other TYPE constants used as case labels in MarketUiFactory2.makeItems,
     * since Java rejects duplicate case labels.
     */
    public static final int TYPE = 24;
}
