/*
 * Keeps a per-URL map of ETag and Last-Modified values that survives between runs in an app cache
 * file. The constructor loads the map once, setTag changes it in memory and marks it modified, and
 * Save writes it back only after such a change; Get returns the instance held by the application
 * object.
 */
package com.talnemex.utils.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;

import java.util.HashMap;

public class CachingHeaders {

	private static final String FILE_NAME = "eTags";
	/**
	 * Written as the first int of the file and checked on load; a file that starts with any other
	 * int is ignored and an empty map is used instead.
	 */
	private static final int FILE_SIGN = 637736021;
	private final HashMap<String, CachingHeaderData> mTags;
	private boolean mIsModified;

	public static CachingHeaders Get() {
		return ApplicationBase.getInstance().getCachingHeaders();
	}

	@SuppressWarnings("unchecked")
	public CachingHeaders() {
		String fileName = FILE_NAME;
		HashMap<String, CachingHeaderData> tags = null;

		Parcel in = ParcelUtil.Unpack(ApplicationBase.getCacheFile(fileName), 0x10000);
		// Any failure while reading, such as a damaged file, is logged and treated as no saved
		// data, so construction always ends with a usable map.
		try {
			if (in.readInt() == FILE_SIGN) {
				tags = in.readHashMap(CachingHeaderData.class.getClassLoader());
			}
		} catch (Throwable e) {
			LogTv.e(this, e);
			tags = null;
		} finally {
			in.recycle();
		}

		if (tags == null)
			tags = new HashMap<String, CachingHeaderData>(256);

		mTags = tags;
	}

	public void Save() {
		if (mIsModified) {
			Parcel out = Parcel.obtain();
			out.writeInt(FILE_SIGN);
			out.writeMap(mTags);
			ParcelUtil.Pack(out, ApplicationBase.getCacheFile(FILE_NAME));
			out.recycle();
		}
	}

	public CachingHeaderData getData(String url) {
		return mTags.get(url);
	}

	public void setTag(String url, CachingHeaderData data) {
		// An entry is kept only if it has a non-empty ETag or Last-Modified value; null data, or
		// data with both values empty, deletes the URL's entry instead.
		if (data != null && (TextUtils.isEmpty(data.etag) == false || TextUtils.isEmpty(data.lastModified) == false)) {
			mTags.put(url, data);
		} else
			mTags.remove(url);
		mIsModified = true;
	}

	public static class CachingHeaderData implements Parcelable {

		public String etag;
		public String lastModified;

		public CachingHeaderData(String eTag, String lastModified) {
			this.etag = eTag;
			this.lastModified = lastModified;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(etag);
			dest.writeString(lastModified);
		}

		private CachingHeaderData(Parcel in) {
			etag = in.readString();
			lastModified = in.readString();
		}

		public static final Parcelable.Creator<CachingHeaderData> CREATOR = new Parcelable.Creator<CachingHeaderData>() {
			@Override
			public CachingHeaderData createFromParcel(Parcel in) {
				return new CachingHeaderData(in);
			}

			@Override
			public CachingHeaderData[] newArray(int size) {
				return new CachingHeaderData[size];
			}
		};

	}

}
