/*
 * Wraps a list of Parcelables as a single Parcelable, copying it into an array that
 * BaseParcelable's large-array helpers write and read. getList casts the items back to the
 * caller's type. The static helpers read a list stored under a key either as a plain parcelable
 * array list or as a ParcelableCollection, and return an empty list when neither is there or the
 * arguments are null.
 */
package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableCollection extends BaseParcelable
{
	public static final Parcelable.Creator<ParcelableCollection> CREATOR = new Parcelable.Creator<ParcelableCollection>(){

		@Override
		public ParcelableCollection[] newArray(int size) {
			return new ParcelableCollection[size];
		}

		@Override
		public ParcelableCollection createFromParcel(Parcel source) {
			return new ParcelableCollection(source);
		}
		
	};

	private final Parcelable[] mItems;

	public ParcelableCollection(List<? extends Parcelable> items)
	{
		mItems = (Parcelable[])items.toArray(new Parcelable[items.size()]);
	}

	private ParcelableCollection(Parcel source)
	{
		mItems = readLargeArray(source);
	}

	@SuppressWarnings("unchecked")
	public <T extends Parcelable> ArrayList<T> getList()
	{
		ArrayList<T> res;
		// A null array read from the parcel yields an empty list rather than null.
		if(mItems == null)
			res = new ArrayList<T>(0);
		else
		{
			int l = mItems.length;
			res = new ArrayList<T>(l);
			for(int i=0; i<l; i++)
				res.add((T)mItems[i]);
		}
		
		return res;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		writeLargeArray(mItems, dest);
	}
	
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle args, String key)
	{
		ArrayList<T> res;
		if(args == null || key == null)
			res = new ArrayList<T>(0);
		else
		{
			// The plain list is tried first; it comes back null when the key is absent or holds
			// another type, such as a ParcelableCollection.
			res = args.getParcelableArrayList(key);
			if(res == null)
			{
				ParcelableCollection coll = args.getParcelable(key);
				if(coll != null)
					res = coll.getList();
				else
					res = new ArrayList<T>(0);
			}
		}
		return res;
	}
	
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Intent args, String key)
	{
		ArrayList<T> res;
		if(args == null || key == null)
			res = new ArrayList<T>(0);
		else
		{
			// Same lookup order as the Bundle version, using the Intent's extras.
			res = args.getParcelableArrayListExtra(key);
			if(res == null)
			{
				ParcelableCollection coll = args.getParcelableExtra(key);
				if(coll != null)
					res = coll.getList();
				else
					res = new ArrayList<T>(0);
			}
		}
		return res;
	}
}
