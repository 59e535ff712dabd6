/*
 * Describes one media track as an immutable value that can cross process boundaries as a
 * Parcelable. The public constructor sorts its shared resOrTrackId and size arguments by track
 * type. The private constructor rebuilds an instance from a Parcel in the order writeToParcel
 * uses. equals and hashCode compare all seven fields, so tracks can be matched or stored in hash
 * collections.
 */
package com.talnemex.tv.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseParcelable;

public class PlayerTrackInfo extends BaseParcelable implements Parcelable {

    /**
     * Parcel reads go through the private constructor, so an instance read back has exactly the
     * fields that writeToParcel wrote.
     */
    public static final Parcelable.Creator<PlayerTrackInfo> CREATOR = new Parcelable.Creator<PlayerTrackInfo>() {
        @Override
        public PlayerTrackInfo createFromParcel(Parcel source) {
            return new PlayerTrackInfo(source);
        }

        @Override
        public PlayerTrackInfo[] newArray(int size) {
            return new PlayerTrackInfo[size];
        }
    };

    /**
     * Fields must be read in the same order and with the same widths as writeToParcel writes them:
     * int, byte, int, then four strings. A change on one side alone shifts every later field.
     */
    private PlayerTrackInfo(Parcel in) {
        mTrackType = in.readInt();
        // The boolean travels as a byte, and any nonzero value reads back as true.
        mPlayback = in.readByte() != 0;
        mBitrate = in.readInt();
        mLanguage = in.readString();
        mResolution = in.readString();
        mBandwidth = in.readString();
        mSizeMb = in.readString();
    }

    /**
     * Only video tracks keep resolution and size, and only audio tracks keep a language. For
     * example, (2, false, 128000, "en", "5", "auto") stores language "en" and drops the "5".
     * Bandwidth and bitrate are kept for every type.
     */
    public PlayerTrackInfo(int type, boolean selected, int bitrate, String resOrTrackId, String size, String bandwidth) {
        mTrackType = type;
        mPlayback = selected;
        mBitrate = bitrate;
        mBandwidth = bandwidth;
        switch (type) {
            case PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                mLanguage = null;
                mResolution = resOrTrackId;
                mSizeMb = size;
                break;
            case PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                mLanguage = resOrTrackId;
                mResolution = null;
                mSizeMb = null;
                break;
            case PlayerTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN:
            case PlayerTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
            // Types 0 and 3, and any other value, keep none of the three strings.
            default:
                mLanguage = null;
                mResolution = null;
                mSizeMb = null;
                break;
        }
    }

    public static final int MEDIA_TRACK_TYPE_UNKNOWN       = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO         = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO         = 2;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT     = 3;
    /**
     * These are compared against the resolution string in isAudio and isAuto, not against the
     * bandwidth field.
     */
    public static final String BANDWIDTH_AUDIO = "audio";
    public static final String BANDWIDTH_AUTO = "auto";

    final int      mTrackType;
    final boolean  mPlayback;
    final int      mBitrate;
    final String   mLanguage;
    final String   mResolution;
    final String   mBandwidth;
    final String   mSizeMb;

    public int getTrackType() {
        return mTrackType;
    }

    public boolean isPlayback() {
        return mPlayback;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getResolution() {
        return mResolution;
    }

    public String getSize() {
        return mSizeMb;
    }

    public String getBandwidth() {
        return mBandwidth;
    }

    /**
     * Only type-1 tracks keep a resolution, so this is true only for a video-type track whose
     * resolution string is exactly "audio". The empty check also skips null.
     */
    public boolean isAudio() {
        return !TextUtils.isEmpty(mResolution) && mResolution.equals(BANDWIDTH_AUDIO);
    }

    public boolean isAuto() {
        return !TextUtils.isEmpty(mResolution) && mResolution.equals(BANDWIDTH_AUTO);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTrackType);
        // Written as 1 or 0 to match the nonzero test on read.
        dest.writeByte(mPlayback ? (byte) 1 : (byte) 0);
        dest.writeInt(mBitrate);
        dest.writeString(mLanguage);
        dest.writeString(mResolution);
        dest.writeString(mBandwidth);
        dest.writeString(mSizeMb);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PlayerTrackInfo [mTrackType=").append(mTrackType).append(", mPlayback=").append(mPlayback)
                .append(", mBitrate=").append(mBitrate).append(", mLanguage=").append(mLanguage)
                .append(", mResolution=").append(mResolution).append(", mBandwidth=").append(mBandwidth)
                .append(", mSizeMb=").append(mSizeMb).append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBandwidth == null) ? 0 : mBandwidth.hashCode());
        result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (mPlayback ? 1231 : 1237);
        result = prime * result + ((mResolution == null) ? 0 : mResolution.hashCode());
        result = prime * result + ((mSizeMb == null) ? 0 : mSizeMb.hashCode());
        result = prime * result + mTrackType;
        result = prime * result + mBitrate;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // A null string counts as equal only to null, matching the 0 that hashCode uses for it, so
        // two tracks that are equal here always hash the same.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PlayerTrackInfo other = (PlayerTrackInfo) obj;
        if (mBandwidth == null) {
            if (other.mBandwidth != null)
                return false;
        } else if (!mBandwidth.equals(other.mBandwidth))
            return false;
        if (mLanguage == null) {
            if (other.mLanguage != null)
                return false;
        } else if (!mLanguage.equals(other.mLanguage))
            return false;
        if (mPlayback != other.mPlayback)
            return false;
        if (mBitrate != other.mBitrate)
            return false;
        if (mResolution == null) {
            if (other.mResolution != null)
                return false;
        } else if (!mResolution.equals(other.mResolution))
            return false;
        if (mSizeMb == null) {
            if (other.mSizeMb != null)
                return false;
        } else if (!mSizeMb.equals(other.mSizeMb))
            return false;
        if (mTrackType != other.mTrackType)
            return false;
        return true;
    }

}
