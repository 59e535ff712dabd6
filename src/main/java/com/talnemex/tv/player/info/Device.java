/*
 * Snapshot of the running app and device that filters are matched against. init gathers the
 * platform level, the app's version name split into numbers, its version code and package, the
 * build's model, hardware, manufacturer and brand, and a device id, and stores them in final
 * fields. Filter.deviceFits reads each getter and checks it against its own rules.
 */
package com.talnemex.tv.player.info;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

import java.util.Arrays;

public class Device {
	
	private final int mApi;
	private final int[] mAppVer;
	private final String mPackage;
	private final int mBuild;
	private final String mModel;
	private final String mHardware;
	private final String mManufacturer;
	private final String mBrand;
	private final String mDeviceId;

	public static final Device init() {
		final ApplicationBase app = ApplicationBase.getInstance();
		final String packageName = app.getPackageName();
		//----- app related
		int[] appVer = new int[0];
		int build = 0;
		final PackageManager pm = app.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packageName, 0);
			// Parsed the same way as version rules, so "2.4.1" becomes [2, 4, 1], while a
			// non-numeric name such as "2.4-beta" yields an empty array.
			appVer = ArrayOperator.parseValue(pi.versionName);
			build = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String deviceId = app.getDeviceId_2();
		
		final String hardware = readHardware();
		return new Device(Build.VERSION.SDK_INT, appVer, packageName, build, Build.MODEL, hardware, Build.MANUFACTURER, Build.BRAND, deviceId);
	}
	
	private Device(int api, int[] appVer, String pkg, int build,
			String model, String hardware, String mnfct, String brand, final String deviceId) {
		mApi = api;
		mAppVer = appVer;
		mPackage = pkg;
		mBuild = build;
		mModel = model;
		mHardware = hardware;
		mManufacturer = mnfct;
		mBrand = brand;
		mDeviceId = deviceId;
	}

	public int getApi() {
		return mApi;
	}

	public int[] getAppVer() {
		return mAppVer;
	}

	public String getPackage() {
		return mPackage;
	}

	public int getBuild() {
		return mBuild;
	}
	
	public String getModel() {
		return mModel;
	}

	public String getHardware() {
		return mHardware;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public String getBrand() {
		return mBrand;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}

	@Override
	public String toString() {
		return "Device [mApi=" + mApi + ", mAppVer=" + Arrays.toString(mAppVer)
				+ ", mPackage=" + mPackage + ", mBuild=" + mBuild
				+ ", mModel=" + mModel + ", mHardware=" + mHardware + ", mManufacturer="
				+ mManufacturer + ", mBrand=" + mBrand + ", mDeviceId=" + mDeviceId + "]";
	}

	@TargetApi(8)
	private static String readHardware() {
		String result = "";
		// Build.HARDWARE exists only from API 8, so older platforms report an empty string.
		if (Build.VERSION.SDK_INT >= 8) {
			result = Build.HARDWARE;
		}
		return result;
	}

	private static int[] formatAppVer(final String appVer) {
		int[] res;
		if (TextUtils.isEmpty(appVer)) {
			res = new int[0];
		} else {
			final String[] appVers = appVer.split(".");
			if (appVers == null || appVers.length == 0) {
				res = new int[0];
			} else {
				try {
					final int l = appVers.length;
					res = new int[l];
					for (int i = 0; i < l; i++) {
						res[i] = Integer.parseInt(appVers[i]);
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					res = new int[0];
				}
			}
		}
		return res;
	}
}
