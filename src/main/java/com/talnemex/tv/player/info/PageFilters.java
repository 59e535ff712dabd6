/*
 * Ordered list of Filter rules for a page. getExtrasForDevice walks the filters and returns the
 * extras of the first one the device fits. DEFAULT holds only Filter.DEFAULT, which has no rules,
 * so it yields the default extras for any device. The list travels through a Parcel as a typed
 * array of Filter.
 */
package com.talnemex.tv.player.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IKeepClassMembers;

import java.util.Arrays;

public class PageFilters extends BaseParcelable implements IKeepClassMembers {
	
	public static final PageFilters DEFAULT = new PageFilters();
	
	static {
		DEFAULT.filters = new Filter[1];
		DEFAULT.filters[0] = Filter.DEFAULT;
	}
	
    private Filter[] filters;
	
	public PageFilters() {
	}

	public Bundle getExtrasForDevice(final Device device) {
		Bundle bundle = null;
		if (filters != null) {
			for (int i = 0, l = filters.length; i < l; i++) {
				// Order matters: an earlier, broader filter hides every later one.
				if (filters[i].deviceFits(device)) {
					bundle = filters[i].getExtras();
					break;
				}
			}
		}
		// Null when there are no filters or none fits.
		return bundle;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedArray(filters, flags);
	}
	
	public static final Parcelable.Creator<PageFilters> CREATOR = new Parcelable.Creator<PageFilters>() {

		@Override
		public PageFilters createFromParcel(Parcel source) {
			return new PageFilters(source);
		}

		@Override
		public PageFilters[] newArray(int size) {
			return new PageFilters[size];
		}
		
	};

	private PageFilters(Parcel in) {
		filters = in.createTypedArray(Filter.CREATOR);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Relies on Filter.hashCode, so extras do not affect the result.
		result = prime * result + Arrays.hashCode(filters);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageFilters other = (PageFilters) obj;
		if (!Arrays.equals(filters, other.filters))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PageFilters [filters=" + Arrays.toString(filters) + "]";
	}	
}
