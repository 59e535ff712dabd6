/*
 * Array-backed cyclic list whose logical start is mCurrentItem, wrapping at the item count rather
 * than at the array length. moveFirstToEnd and moveLastToStart rotate the list by shifting the
 * start index. add first rotates the array so the start is back at index 0, then appends. Capacity
 * starts at eight and grows by half.
 */
package com.talnemex.utils;

import java.util.Arrays;

public class LinkedListCycled<T> {

	private T[] mItems = (T[])new Object[8];
	private int mCurrentItem = 0;
	private int mItemsCount = 0;

	public T get(int index) {
		// Uses the raw array slot, not the position counted from the current start.
		return mItems[index];
	}

	public T getFirst() {
		return mItemsCount == 0 ? null : mItems[mCurrentItem];
	}

	public T getLast() {
		return mItemsCount == 0 ? null : mItems[ensureItemIndex(mCurrentItem - 1)];
	}

	public void normalize() {
		if (mCurrentItem != 0) {
			normalize(mItemsCount);
		}
	}

	public boolean isEmpty() {
		return mItemsCount <= 0;
	}

	public void add(T tt) {
		int index = mItemsCount;
		ensureCapacity(index);
		mItems[index] = tt;
		mItemsCount = index + 1;
	}

	public T moveFirstToEnd() {
		int index = mCurrentItem;
		// With A, B, C and a start of 2, this returns C and wraps the start to 0.
		mCurrentItem = ensureItemIndex(index + 1);
		return mItems[index];
	}

	public T moveLastToStart() {
		int index = ensureItemIndex(mCurrentItem - 1);
		mCurrentItem = index;
		return mItems[index];
	}

	public int getSize() {
		return mItemsCount;
	}

	private void ensureCapacity(int index) {
		int currentCapacity = mItems.length;
		if (mCurrentItem != 0) {
			// cycled
			if (index < currentCapacity) {
				// still fits in current capacity
				normalize(currentCapacity);
			} else {
				normalize((currentCapacity >> 1) + currentCapacity);
			}
		} else {
			// non-cycled
			if (index >= currentCapacity) {
				int newCapacity = currentCapacity + (currentCapacity >> 1);
				mItems = Arrays.copyOf(mItems, newCapacity);
			}
		}
	}

	private int ensureItemIndex(int index) {
		if (index >= mItemsCount) {
			return 0;
		} else if(mItemsCount == 0) {
			return 0;
		} else if (index < 0) {
			return mItemsCount - 1;
		} else {
			return index;
		}
	}

	private void normalize(int newSize) {
		newSize = newSize < mItemsCount ? mItemsCount : newSize;
		T[] buf = (T[])new Object[newSize];
		int count = (mItemsCount - mCurrentItem);
		// Copies from the start to the end, then the slots before the start: A, B, C with a start
		// of 1 becomes B, C, A.
		System.arraycopy(mItems, mCurrentItem, buf, 0, count);
		System.arraycopy(mItems, 0, buf, count, mCurrentItem);
		mCurrentItem = 0;
		mItems = buf;
	}

}
