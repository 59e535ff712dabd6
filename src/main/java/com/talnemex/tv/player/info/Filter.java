/*
 * One rule set that decides whether a device qualifies and which extras bundle goes with it. The
 * string arrays hold the raw rules for each device property. Numeric rules (platform level, app
 * version, build) are parsed lazily into operator arrays on the first deviceFits call, while the
 * others match by case-insensitive equality. A property passes when its list is null or empty or
 * when any one entry matches, and a device fits only if every property passes.
 */
package com.talnemex.tv.player.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IKeepClassMembers;

import java.util.Arrays;

public class Filter extends BaseParcelable implements IKeepClassMembers {
	
	public static final String KEY_FILTER_HASH = "filter_hash";
	
	/**
	 * Has no rules at all, so it fits every device.
	 */
	public static final Filter DEFAULT = new Filter();
	
	static {
		DEFAULT.extras = PlInfoUtils.getDefaultExtras();
	}
	
	private int revision;
	private String[] api;
	private String[] app_ver;
	private String[] app_package;
	private String[] build;
	private String[] hardware;
	private String[] manufacturer;
	private String[] brand;
	private String[] device_id;
	private String[] model;
	
	/**
	 * Parsed caches of api, app_ver and build; null until init runs, and never parcelled.
	 */
	private IntOperator[] mApis;
	private ArrayOperator[] mAppVers;
	private IntOperator[] mBuilds;
	
	private Bundle extras;
	
	public Filter() {
		//empty
	}
	
	public Bundle getExtras() {
		// Created lazily; the same bundle is returned on each call.
		if(extras == null) {
			extras = new Bundle();
		}
		
		// The hash covers only the rule fields and revision, so filters with equal rules tag their
		// extras alike.
		extras.putInt(KEY_FILTER_HASH, this.hashCode());
		
		return extras;
	}
	
	public boolean deviceFits(Device device) {
		init();
		// The checks short-circuit, so the first failing property ends the test. Example: api
		// [">=21"] and model ["X1"] pass a device at API 23 with model "x1", since model matching
		// ignores case.
		final boolean result = !(checkFilterFail(mApis, device.getApi()) ||
						checkFilterFail(mAppVers, device.getAppVer()) ||
						checkFilterFail(app_package, device.getPackage()) ||
						checkFilterFail(mBuilds, device.getBuild()) ||
						checkFilterFail(hardware, device.getHardware()) ||
						checkFilterFail(manufacturer, device.getManufacturer()) ||
						checkFilterFail(brand, device.getBrand()) ||
						checkFilterFail(model, device.getModel()) ||
						checkFilterFail(device_id, device.getDeviceId()));
		
		return result;
	}
	
	/**
	 * Extras and the parsed operator caches are left out, so equal rules and revision give equal
	 * hashes whatever the extras hold.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(api);
		result = prime * result + Arrays.hashCode(app_package);
		result = prime * result + Arrays.hashCode(app_ver);
		result = prime * result + Arrays.hashCode(brand);
		result = prime * result + Arrays.hashCode(build);
		result = prime * result + Arrays.hashCode(device_id);
		result = prime * result + Arrays.hashCode(hardware);
		result = prime * result + Arrays.hashCode(manufacturer);
		result = prime * result + Arrays.hashCode(model);
		result = prime * result + revision;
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
		final Filter other = (Filter) obj;
		if (!Arrays.equals(api, other.api))
			return false;
		if (!Arrays.equals(app_package, other.app_package))
			return false;
		if (!Arrays.equals(app_ver, other.app_ver))
			return false;
		if (!Arrays.equals(brand, other.brand))
			return false;
		if (!Arrays.equals(build, other.build))
			return false;
		if (!Arrays.equals(device_id, other.device_id))
			return false;
		if (!Arrays.equals(hardware, other.hardware))
			return false;
		if (!Arrays.equals(manufacturer, other.manufacturer))
			return false;
		if (!Arrays.equals(model, other.model))
			return false;
		if (revision != other.revision)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Filter [revision=" + revision + ", api=" + Arrays.toString(api) + 
						", app_ver=" + Arrays.toString(app_ver) + ", app_package=" + Arrays.toString(app_package) + 
						", build=" + Arrays.toString(build) + ", hardware=" + Arrays.toString(hardware) + 
						", manufacturer=" + Arrays.toString(manufacturer) + ", brand=" + Arrays.toString(brand) + 
						", device_id=" + Arrays.toString(device_id) + ", model=" + Arrays.toString(model) + ", extras=" + extras + "]";
	}
	
	private void init() {
		// IntOperator.parse never returns null, so parsing runs once; later changes to api,
		// app_ver or build are not reparsed.
		if (mApis == null) {
			mApis = IntOperator.parse(api);
			mAppVers = ArrayOperator.parse(app_ver);
			mBuilds = IntOperator.parse(build);
		}	
	}
	
	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly.
		dest.writeInt(revision);
		dest.writeStringArray(api);
		dest.writeStringArray(app_ver);
		dest.writeStringArray(app_package);
		dest.writeStringArray(build);
		dest.writeStringArray(hardware);
		dest.writeStringArray(manufacturer);
		dest.writeStringArray(brand);
		dest.writeStringArray(device_id);
		dest.writeStringArray(model);
        dest.writeBundle(extras);
	}
	
	private static boolean checkFilterFail(final String[] operators, final String value) {
		boolean fail = true;
		if (operators == null || operators.length == 0) {
			fail = false;
		} else {
			// A null property value fails any non-empty list.
			if (value != null) {
				for (int i = 0, l = operators.length; i < l; i++) {
					if (value.equalsIgnoreCase(operators[i])) {
						fail = false;
						break;
					}
				}
			}
		}
		return fail;
	}
	
	private static <T>boolean checkFilterFail(final BaseOperator<T>[] operators, final T value) {
		boolean fail = true;
		if (operators == null || operators.length == 0) {
			fail = false;
		} else {
			if (value != null) {
				for (int i = 0, l = operators.length; i < l; i++) {
					// An entry parsed as CODE_FALSE never fits, so a list made only of unreadable
					// rules rejects every device.
					if (operators[i].fits(value)) {
						fail = false;
						break;
					}
				}
			}
		}
		return fail;
	}
	
	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {

		@Override
		public Filter createFromParcel(Parcel source) {
			return new Filter(source);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
		
	};
	
	private Filter(Parcel in) {
		// Reads in the order writeToParcel writes; the operator caches start null and are rebuilt
		// on the first deviceFits.
		revision = in.readInt();
		api = in.createStringArray();
		app_ver = in.createStringArray();
		app_package = in.createStringArray();
		build = in.createStringArray();
		hardware = in.createStringArray();
		manufacturer = in.createStringArray();
		brand = in.createStringArray();
		device_id = in.createStringArray();
		model = in.createStringArray();
		extras = in.readBundle();
	}
	
}
