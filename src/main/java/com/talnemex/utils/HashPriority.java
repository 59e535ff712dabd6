/*
 * Sorts values into fixed buckets, one per priority from the minimum to the maximum, each a singly
 * linked chain ending at a shared sentinel entry. put prepends to a bucket, remove unlinks by
 * identity, and getLower and getHigherAndEqual gather whole buckets below or from a priority.
 * Per-bucket counts in mSizes let queries size their result lists before walking the chains.
 * Priorities outside the range are clamped to the end buckets.
 */
package com.talnemex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HashPriority<Value> {
	/**
	 * Returned whenever a query finds nothing; it is immutable, so adding to it throws.
	 */
	private final List<Value> mEmpty = (List<Value>)Collections.emptyList();

	private final Entry<Value>[] mValues;
	private final int[] mSizes;
	private final Entry<Value> mTrailingEntry;
	private final int mMinPriority;
	private final int mHashSize;

	public HashPriority(int minPriority, int maxPriority) {
		mMinPriority = minPriority;
		mHashSize = maxPriority - minPriority + 1;
		mValues = new Entry[mHashSize];
		mSizes = new int[mHashSize];
		// Sentinel marking the end of every chain; a bucket that points straight at it is empty.
		mTrailingEntry = new Entry<Value>(null, null);
		for (int i = 0; i < mHashSize; ++i) {
			mValues[i] = mTrailingEntry;
		}
	}

	public int getSize() {
		int size = 0;

		int l = mHashSize;
		for (int i = 0; i < l; ++i) {
			size += mSizes[i];
		}

		return size;
	}

	public List<Value> getLower(int priority) {
		int index = indexFor(priority);

		int size = 0;
		int i;
		for (i = 0; i < index; ++i) {
			size += mSizes[i];
		}

		List<Value> res;
		if(0 == size)
		{
			res = mEmpty;
		} else {
			res = new ArrayList<Value>(size);
			for (i = 0; i < index; ++i) {
				Entry<Value> ee = mValues[i];
				while(ee != mTrailingEntry)
				{
					res.add(ee.mValue);
					ee = ee.mNext;
				}
			}
		}

		return res;
	}

	public List<Value> getHigherAndEqual(int priority) {
		int index = indexFor(priority);

		int size = 0;
		int i;
		int l = mHashSize;
		for (i = index; i < l; ++i) {
			size += mSizes[i];
		}

		List<Value> res;
		if(0 == size)
		{
			res = mEmpty;
		} else {
			res = new ArrayList<Value>(size);
			for (i = index; i < l; ++i) {
				Entry<Value> ee = mValues[i];
				while(ee != mTrailingEntry)
				{
					res.add(ee.mValue);
					ee = ee.mNext;
				}
			}
		}

		return res;
	}

	public void put(int priority, Value value)
	{
		int index = indexFor(priority);

		Entry<Value> ee = mValues[index];
		// New values go to the front, so a bucket lists its newest value first.
		Entry<Value> ee1 = new Entry<Value>(value, ee);

		++mSizes[index];
		mValues[index] = ee1;
	}

	public void remove(int priority, Value value)
	{
		if(null == value)
		{
			return;
		}
		int index = indexFor(priority);

		Entry<Value> ee = mValues[index];
		int wasRemoved = 0;
		Entry<Value> prev = null;

		while(ee != mTrailingEntry)
		{
			final Value v = ee.mValue;
			Entry<Value> next = ee.mNext;
			// The comparison is by identity, and the loop goes on after a match, so every
			// occurrence of the same object in the bucket is removed.
			if(v == value)
			{
				++wasRemoved;
				if(null != prev)
				{
					prev.mNext =  ee.mNext;
				} else {
					mValues[index] = ee.mNext;
				}
				ee.mValue = null;
				ee = ee.mNext;
			} else {
				prev = ee;
				ee = next;
			}
		}

		if(wasRemoved > 0)
		{
			mSizes[index] -= wasRemoved;
		}
	}

	private int indexFor(int priority)
	{
		// With a range of 0 to 4, priority 7 maps to bucket 4 and -2 maps to bucket 0.
		priority -= mMinPriority;
		if(priority < 0)
		{
			priority = 0;
		} else if (priority >= mHashSize) {
			priority = mHashSize - 1;
		}

		return priority;
	}

	private static final class Entry<Value> {
		private Value mValue;
		private Entry<Value> mNext;

		public Entry(Value val) {
			mValue = val;
		}

		public Entry(Value val, Entry<Value> next) {
			mValue = val;
			mNext = next;
		}
	}
}
