/*
 * Stores Bundles in files by way of Parcels. serialize writes the bundle into a Parcel and Pack
 * writes its bytes, while deserialize has Unpack read the bytes back and unparcels them with the
 * shared class loader. WriteVersion and CheckVersion let callers tag their own Parcel formats, and
 * clearFolderOnExit schedules a folder for deletion.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers for keeping Parcels and Bundles in files.
 */
public final class ParcelUtil {

	private static final String TAG = "ParcelUtil";

	/**
	 * Class loader for unparcelling the project's Parcelables out of Bundles and Intents; set
	 * from the application and from each created activity.
	 */
	public static ClassLoader mBundleClassLoader;

	private ParcelUtil() {}

	public static void setClassLoader(ClassLoader classLoader) {
		mBundleClassLoader = classLoader;
	}

	/**
	 * A file-system-safe name for caching the content of url: the SHA-1 of the url in hex. An empty
	 * url gives an empty name, which means "no cache".
	 */
	public static String GetCacheName(String url) {
		return SimpleSHA1.SHA1(url, "");
	}

	/**
	 * Reads a Parcel written by Pack. Never returns null: a missing or unreadable file, or one
	 * longer than maxBytes, gives an empty Parcel (dataSize 0, reads return zeros). The caller
	 * recycles the result.
	 */
	public static Parcel Unpack(File file, int maxBytes) {
		final Parcel p = Parcel.obtain();
		// length is 0 for a missing file, so such a file skips reading and returns the empty
		// Parcel.
		final long length = file.length();
		if (length > 0 && length <= maxBytes) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				final byte[] data = new byte[(int) length];
				int read = 0;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends early.
				while (read < data.length) {
					final int n = is.read(data, read, data.length - read);
					if (n < 0) {
						throw new IOException("Unexpected end of " + file);
					}
					read += n;
				}
				p.unmarshall(data, 0, data.length);
				p.setDataPosition(0);
			} catch (Exception e) {
				LogTv.e(TAG, e);
				// Drops any partly loaded data, so a failure always yields the empty Parcel.
				p.setDataSize(0);
			} finally {
				FileUtil.closeSilent(is);
			}
		}
		return p;
	}

	/**
	 * Writes the whole content of p to file, replacing it. Failures are logged.
	 */
	public static void Pack(Parcel p, File file) {
		FileOutputStream os = null;
		try {
			// Marshalling happens before the file is opened, so a failure here leaves the old file
			// untouched; opening the file truncates it.
			final byte[] data = p.marshall();
			os = new FileOutputStream(file);
			os.write(data);
			os.flush();
		} catch (Exception e) {
			LogTv.e(TAG, e);
		} finally {
			FileUtil.closeSilent(os);
		}
	}

	public static void serialize(File file, Bundle data) {
		final Parcel p = Parcel.obtain();
		try {
			p.writeBundle(data);
			Pack(p, file);
		} catch (Exception e) {
			// a bundle holding binders or file descriptors cannot be marshalled
			LogTv.e(TAG, e);
		} finally {
			p.recycle();
		}
	}

	/**
	 * Reads a Bundle written by serialize; null when the file is missing or cannot be read.
	 */
	public static Bundle deserialize(File file) {
		if (!file.exists()) {
			return null;
		}
		Bundle res = null;
		final Parcel p = Unpack(file, Integer.MAX_VALUE);
		try {
			// An empty Parcel from Unpack gives null without any attempt to read.
			if (p.dataSize() > 0) {
				res = p.readBundle(mBundleClassLoader);
			}
		} catch (Exception e) {
			LogTv.e(TAG, e);
			res = null;
		} finally {
			p.recycle();
		}
		return res;
	}

	public static void WriteVersion(Parcel p, int version) {
		p.writeInt(version);
	}

	/**
	 * Reads the version written by WriteVersion and throws when it is not the expected one.
	 */
	public static void CheckVersion(Parcel p, int version) {
		// Consumes the int that WriteVersion put first, so both must be called at the same
		// position of the same format.
		final int read = p.readInt();
		if (read != version) {
			throw new IllegalStateException("Parcel version " + read + ", expected " + version);
		}
	}

	/**
	 * Marks folder and its content, recursively, for deletion when the VM exits. Files are deleted
	 * in the reverse order of registration, so each folder is registered before its content.
	 */
	public static void clearFolderOnExit(File folder) {
		folder.deleteOnExit();
		// null when folder is not a directory or cannot be listed, which ends the recursion.
		final File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					clearFolderOnExit(file);
				} else {
					file.deleteOnExit();
				}
			}
		}
	}
}
