/*
 * Extends AdAction with a display name and an ordering by that name. Parcel writes and reads put
 * the inherited fields first and mName after them. getIntent adds the name as the title of the
 * intent built by the parent. hashCode and equals fold mName into the parent's results.
 */
package com.talnemex.tv.market.items;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.AdAction;

public class MenuAction extends AdAction implements Comparable<MenuAction> {
	public static final int TYPE = 9;
    public String mName;

    /**
     * Copy constructor from a plain AdAction; mName remains null until assigned.
     */
    public MenuAction(AdAction other) {
        super(other);
    }
	
	public MenuAction(int type, String target, boolean def, boolean defaultBrowser) {
		super(type, target, def, defaultBrowser);
	}
	
	private MenuAction(Parcel source) {
		// The parent reads its fields first, and mName must follow because writeToParcel writes it
		// after super.
		super(source);
		mName = source.readString();
	}

	@Override
	public int describeContents() {
		return TYPE;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mName);
	}
	
	@Override
	public Intent getIntent(String oldHref) {
		Intent intent = super.getIntent(oldHref);
		// Adds the name as Intent.EXTRA_TITLE; a null name is stored as a null extra.
		intent.putExtra(Intent.EXTRA_TITLE, mName);
		return intent;
	}
	
	@Override
	public String toString() {
		return "MenuAction [mName=" + mName + ", mType=" +
		mType + ", mTarget=" + mTarget + ", mDefault=" + mDefault +
		", mDefaultBrowser=" + mDefaultBrowser + ", mBeacons=" + mBeacons + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's equals runs first; the instanceof check after it guards the cast.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof MenuAction))
			return false;
		MenuAction other = (MenuAction) obj;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		return true;
	}

	public static final Parcelable.Creator<MenuAction> CREATOR =
		new Parcelable.Creator<MenuAction>() {

			@Override
			public MenuAction[] newArray(int size) {
				return new MenuAction[size];
			}

			@Override
			public MenuAction createFromParcel(Parcel source) {
				return new MenuAction(source);
			}
		};

	@Override
	public int compareTo(MenuAction another) {
		// Orders actions by name with String.compareTo, so both names must be non-null or a
		// NullPointerException is thrown.
		return mName.compareTo(another.mName);
	}
}
