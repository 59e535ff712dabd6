/*
 * Static helpers over the item interfaces: a shared do-nothing ItemUi, null-tolerant accessors, id
 * and URL comparisons, linear and binary searches by id, and a total of parcel sizes over a list.
 * A null item becomes an empty string or a non-match rather than an error; getId is the exception
 * and returns the text "null".
 */
package com.talnemex.tv.market.items;

import android.os.Parcel;
import android.text.TextUtils;

import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.List;

public class ItemsUtils {
	private static final String EMPTY_STRING = "";

	/**
	 * Shared instance whose methods do nothing and return empty strings, false, zero or a null
	 * parent; setParent ignores its argument.
	 */
	private static final ItemUi EMPTY_ITEM = new ItemUi() {
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		@Override
		public String getDescription() {
			return EMPTY_STRING;
		}
		@Override
		public String getLogoUrl(int desiredWidth) {
			return EMPTY_STRING;
		}
		@Override
		public String getName() {
			return EMPTY_STRING;
		}
		@Override
		public String getHref() {
			return EMPTY_STRING;
		}
		@Override
		public boolean isLocked() {
			return false;
		}
		@Override
		public int getParcelSize() {
			return 0;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void setParent(ItemBase parent) {
		}
		@Override
		public ItemBase getParent() {
			return null;
		}
		@Override
		public String getId() {
			return EMPTY_STRING;
		}
		@Override
		public String getBrowseHref() {
			return EMPTY_STRING;
		}
	};

	public static final ItemUi getEmpty() {
		return EMPTY_ITEM;
	}

	/**
	 * Returns literal text for a null item, unlike the other accessors, which return an empty
	 * string.
	 */
	public static String getId(ItemBase item) {
		return item == null ? "null" : item.getId();
	}

	public static String getName(ItemBase item) {
		return item == null ? EMPTY_STRING : item.getName();
	}

	public static String getDescription(ItemUi item) {
		return item == null ? EMPTY_STRING : item.getDescription();
	}

	public static String getBrowseHref(ItemBrowsable item) {
		return item == null ? EMPTY_STRING : item.getBrowseHref();
	}

	/**
	 * Two null items count as equal; exactly one null counts as unequal.
	 */
	public static boolean checkIdEquals(ItemBase item1, ItemBase item2) {
		return item1 == null && item2 == null ? true : (item1 != null && item2 != null ? TextUtils.equals(item1.getId(),
				item2.getId()) : false);
	}

	public static boolean checkIdEquals(ItemBase item1, String item2Id) {
		return item1 == null ? false : TextUtils.equals(item1.getId(), item2Id);
	}

	public static boolean checkUrlEquals(ItemBrowsable item1, String item2Url) {
		return item1 == null ? false : TextUtils.equals(item1.getBrowseHref(), item2Url);
	}

	/**
	 * Linear scan that returns the first matching index; a null or empty list or an empty id
	 * returns -1 without scanning.
	 */
	public static int searchItemById(List<? extends ItemBase> items, String id) {
		if (items == null || items.size() == 0 || TextUtils.isEmpty(id))
			return -1;
		int n = items.size();
		for (int i = 0; i < n; ++i) {
			if (TextUtils.equals(id, items.get(i).getId()))
				return i;
		}
		return -1;
	}

	/**
	 * defValue comes back only after a full scan finds no match; a null or empty list or an empty
	 * id still returns -1.
	 */
	public static int searchItemById(List<? extends ItemBase> items, String id, int defValue) {
		if (items == null || items.size() == 0 || TextUtils.isEmpty(id))
			return -1;
		int n = items.size();
		for (int i = 0; i < n; ++i) {
			if (TextUtils.equals(id, items.get(i).getId()))
				return i;
		}
		return defValue;
	}

	public static int searchItemById(List<? extends ItemBase> items, ItemBase item) {
		return item == null ? -1 : searchItemById(items, item.getId());
	}

	public static <T extends ItemBase> int searchItemById(T[] items, String id) {
		if (items == null || items.length == 0 || TextUtils.isEmpty(id))
			return -1;
		int n = items.length;
		for (int i = 0; i < n; ++i) {
			if (TextUtils.equals(id, items[i].getId()))
				return i;
		}
		return -1;
	}

	public static <T extends ItemBase> T getItemById(List<T> items, String id) {
		final int index = searchItemById(items, id);
		return index >= 0 ? items.get(index) : null;
	}
	
	/**
	 * Requires a[fromIndex..toIndex-1] sorted ascending by getId under String.compareTo. A missing
	 * id returns -(insertion point + 1): for ids "a", "c" and key "b", low ends at 1 and the
	 * result is -2.
	 */
	public static <T extends ItemBase> int binarySearch(T[] a, int fromIndex, int toIndex, String channelId) {
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			final int mid = (low + high) >>> 1;
			final String midVal = a[mid].getId();
			final int dif = midVal.compareTo(channelId);

			if (dif < 0)
				low = mid + 1;
			else if (dif > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}

	/**
	 * Adds each item's getParcelSize; a null or empty list gives 0.
	 */
	public static int getItemsSize(List<? extends ItemBase> items) {
		if (items != null && !items.isEmpty()) {
			int len = 0;
			for (int i = 0, l = items.size(); i < l; ++i) {
				len += items.get(i).getParcelSize();
			}
			return len;
		} else
			return 0;
	}
}
