/*
 * Holds one ad click target, made of a type code, a target string, two flags and a list of beacon
 * strings, and moves it through a Parcel. The parcel layout is type, target, then one int whose
 * bit 1 is mDefault and bit 2 is mDefaultBrowser, then the beacon list; the Parcel constructor
 * reads the same order. getIntent turns the target into a ".handle_web_target" Intent without
 * looking at mType, while Action.convertAction reads mType and mTarget to derive a play action.
 */
package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad action data object
 *
 */
public class AdAction implements Parcelable {

    public static final int TYPE = 10;

    public static final int TYPE_LINK = 0;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_CALL = 2;
    public static final int TYPE_SWITCH_CHANNEL = 3;
    public static final int TYPE_OPEN_MARKET = 4;

    public final int mType;
    /**
     * Not final and part of hashCode and equals, so reassigning it changes both.
     */
    public String mTarget;
    public final boolean mDefault;
    public final boolean mDefaultBrowser;

    public final List<String> mBeacons;

    public AdAction(int type, String target,  boolean defaultAction, boolean defaultBrowser) {
        mType = type;
        mTarget = target;
        mDefault = defaultAction;
        mDefaultBrowser = defaultBrowser;
        mBeacons = new ArrayList<String>();
    }

    /**
     * Copies the fields and gives the copy its own beacon list, so adding beacons to one instance
     * leaves the other unchanged.
     */
    public AdAction(AdAction aAct) {
        mType = aAct.mType;
        mTarget = aAct.mTarget;
        mDefault = aAct.mDefault;
        mDefaultBrowser = aAct.mDefaultBrowser;
        mBeacons = new ArrayList<String>(aAct.mBeacons);
    }

    /**
     * AdAction instance
     *
     * @param in Parcelable container.
     */
    public AdAction(final Parcel in) {
        mType = in.readInt();
        mTarget = in.readString();
        // Decodes the packed flags: 3 sets both booleans, 2 sets only mDefaultBrowser, 1 only
        // mDefault.
        int flag = in.readInt();
        mDefault = (flag & 1) != 0;
        mDefaultBrowser = (flag & 2) != 0;
        mBeacons = in.createStringArrayList();
    }

    public static final Creator<AdAction> CREATOR = new Creator<AdAction>() {
        @Override
        public AdAction createFromParcel(Parcel in) {
            return new AdAction(in);
        }

        @Override
        public AdAction[] newArray(int size) {
            return new AdAction[size];
        }
    };

    /**
     * Only the first beacon is returned, or null when the list is empty.
     */
    public String getBeacon() {
        return mBeacons.size() == 0 ? null : mBeacons.get(0);
    }

    /**
     * A null target falls back to mTarget; the browser flag always comes from this instance.
     */
    public Intent getIntent(String target) {
        return getIntent((target == null) ? mTarget : target, mDefaultBrowser);
    }

    public static Intent getIntent(String target, final boolean defaultBrowser) {
        final Intent ii = new Intent(".handle_web_target");
        ii.putExtra("target", target);
        ii.putExtra("default_browser", defaultBrowser);
        return ii;
    }

    @Override
    public int describeContents() {
        return TYPE;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBeacons == null) ? 0 : mBeacons.hashCode());
        result = prime * result + (mDefault ? 1231 : 1237);
        result = prime * result + (mDefaultBrowser ? 1231 : 1237);
        result = prime * result + ((mTarget == null) ? 0 : mTarget.hashCode());
        result = prime * result + mType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance never equals a plain AdAction.
        if (getClass() != obj.getClass())
            return false;
        AdAction other = (AdAction) obj;
        if (mBeacons == null) {
            if (other.mBeacons != null)
                return false;
        } else if (!mBeacons.equals(other.mBeacons))
            return false;
        if (mDefault != other.mDefault)
            return false;
        if (mDefaultBrowser != other.mDefaultBrowser)
            return false;
        if (mTarget == null) {
            if (other.mTarget != null)
                return false;
        } else if (!mTarget.equals(other.mTarget))
            return false;
        if (mType != other.mType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AdAction [mType=" + mType + ", mTarget=" + mTarget
                + ", mDefault=" + mDefault + ", mDefaultBrowser=" + mDefaultBrowser
                + ", mBeacons=" + mBeacons + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mTarget);
        // Packs both booleans into one int; for example mDefault false and mDefaultBrowser true
        // writes 2.
        int flag = 0;
        if (mDefault)
            flag |= 1;
        if (mDefaultBrowser)
            flag |= 2;
        dest.writeInt(flag);
        dest.writeStringList(mBeacons);
    }
}
