/*
 * Groups VOD videos under an id, name and description and acts as an item parent for them.
 * Children are added through addItem or addAll, read by position or count, and iterated straight
 * from the backing list. ItemBase accessors for data a channel does not carry return fixed values:
 * an empty href, a null logo and browse link, and never locked. The parcel form writes the three
 * strings and then the typed video list, and equality compares all four fields.
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemParent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class VodChannel extends BaseItemChild implements Parcelable, ItemBase, ItemParent<VodVideo> {
	public static final int TYPE = 23;
	
	public final String mId;
	public String mName;
	public String mDescription;
	public final List<VodVideo> mItems;
	
	/**
	 * Starts with an empty video list; name and description stay null until assigned.
	 */
	public VodChannel(String id) {
		mId = id;
		mItems = new ArrayList<VodVideo>();
	}
	
	private VodChannel(Parcel source) {
		mId = source.readString();
		mName = source.readString();
		mDescription = source.readString();
		// The typed list is read last, matching writeToParcel.
		mItems = source.createTypedArrayList(VodVideo.CREATOR);
	}
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getHref() {
		// A channel has no link of its own and reports an empty string, not null.
		return "";
	}

    @Override
	public int getParcelSize() {
		// Adds the size ItemsUtils computes for the videos to the size of the three strings.
		return  ItemsUtils.getItemsSize(mItems) + getStringsSize(mId, mName, mDescription);
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getLogoUrl(int desiredWidth) {
		return null;
	}
	
	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getBrowseHref() {
		return null;
	}

	@Override
	public Iterator<VodVideo> iterator() {
		// Returns the list's own iterator, so removing through it changes mItems.
		return mItems.iterator();
	}

	@Override
	public void addItem(VodVideo item) {
		mItems.add(item);
	}

	@Override
	public void addAll(Collection<VodVideo> items) {
		// Appends in the collection's iteration order; passing a null collection makes
		// ArrayList.addAll throw.
		mItems.addAll(items);
	}

	@Override
	public ItemBase getChildAt(int position) {
		// Delegates to List.get, so any index outside 0 to getChildCount()-1 throws
		// IndexOutOfBoundsException.
		return mItems.get(position);
	}

	@Override
	public int getChildCount() {
		return mItems.size();
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mDescription);
		// The video list goes last and must stay last to match the parcel constructor.
		dest.writeTypedList(mItems);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDescription == null) ? 0 : mDescription.hashCode());
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		// mItems hashes by content, so the hash changes as videos are added; a channel held in a
		// hash-based collection must not gain items while it is there.
		result = prime * result + ((mItems == null) ? 0 : mItems.hashCode());
		result = prime * result + ((mName != null) ? mName.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, unlike the instanceof checks in the other items, so a subclass
		// instance never equals a VodChannel.
		if (getClass() != obj.getClass())
			return false;
		VodChannel other = (VodChannel) obj;
		if (mDescription == null) {
			if (other.mDescription != null)
				return false;
		} else if (!mDescription.equals(other.mDescription))
			return false;
		if (mId == null) {
			if (other.mId != null)
				return false;
		} else if (!mId.equals(other.mId))
			return false;
		if (mItems == null) {
			if (other.mItems != null)
				return false;
		} else if (!mItems.equals(other.mItems))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "VodChannel [mId=" + mId + ", mName=" + mName + ", mDescription=" + mDescription + ", mItems=" + mItems + "]";
	}

	public static final Parcelable.Creator<VodChannel> CREATOR =
			new Parcelable.Creator<VodChannel>() {

				@Override
				public VodChannel[] newArray(int size) {
					return new VodChannel[size];
				}

				@Override
				public VodChannel createFromParcel(Parcel source) {
					return new VodChannel(source);
				}
			};
}
