/*
 * Byte buffer holding a downloaded image, written to and read back from a file in the app cache
 * directory that is named from the image URL. save writes on the calling thread or as a
 * low-priority executor task, and the buffer is closed once the write ends. getType looks at the
 * first six bytes to tell GIF, PNG and JPG apart.
 */
package com.talnemex.utils;

import android.os.Process;

import com.talnemex.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class ImageBuffer extends StreamBuffer implements Runnable {

	private static final String TAG = "ImageBuffer";

	public static final int TYPE_ERROR = -1;
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_GIF = 1;
	public static final int TYPE_PNG = 2;
	public static final int TYPE_JPG = 3;

	private static final String HEAD_GIF = "GIF";
	private static final String HEAD_PNG = "PNG";
	private static final String HEAD_JPG = new String(new char[] {(char) 0xffd8});

	private final File mCacheDir;

	private String mUrl;
	/**
	 * True when run executes on an executor thread, and that thread is then set to the lowest
	 * priority.
	 */
	private boolean mExecutor;


	public ImageBuffer(int maxSize) {
		super(maxSize);
		mCacheDir = Application.getInstance().getCacheDir();
	}

	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	public void save(ExecutorService executor) {
		if (executor == null) {
			mExecutor = false;
			// Without an executor, the file write blocks the caller.
			run();
		} else {
			mExecutor = true;
			executor.submit(this);
		}
	}

	public static ImageBuffer load(String url) {
		FileInputStream is = null;
		try {
			File file = new File(Application.getInstance().getCacheDir(), ParcelUtil.GetCacheName(url));
			is = new FileInputStream(file);
			// The file length sizes the buffer, so the whole cached file fits.
			ImageBuffer ibf = new ImageBuffer((int) file.length());
			ibf.Read(is);
			return ibf;
		} catch (FileNotFoundException e) {
			LogTv.d(TAG, "File not found - " + ParcelUtil.GetCacheName(url));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static boolean isCached(String url) {
		try {
			File ff = new File(Application.getInstance().getCacheDir(), ParcelUtil.GetCacheName(url));
			return ff.exists();
		} catch (Throwable t) {
			// Any failure while building the path counts as not cached.
			return false;
		}
	}

	@Override
	public void run() {
		if (mExecutor) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		}

		FileOutputStream os = null;
		try {
			File file = new File(mCacheDir, ParcelUtil.GetCacheName(mUrl));
			os = new FileOutputStream(file);
			// Writes only the first size() bytes of the backing array.
			os.write(getBuffer(), 0, size());
		} catch (Throwable t) {
			// caching failures are ignored
		} finally {
			FileUtil.closeSilent(os);
			FileUtil.closeSilent(this);
		}
	}

	public static int getType(ImageBuffer ibf) {
		byte[] buffer = ibf.getBuffer();
		if (buffer.length < 6) {
			return TYPE_ERROR;
		}
		StringBuilder sb = new StringBuilder(6);
		for (int i = 0; i < 6; i++) {
			sb.append((char) buffer[i]);
		}
		String buf = sb.toString();
		if (buf.startsWith(HEAD_GIF)) {
			return TYPE_GIF;
		} else if (buf.startsWith(HEAD_PNG, 1)) {
			return TYPE_PNG;
		} else if (buf.startsWith(HEAD_JPG, 1)) {
			return TYPE_JPG;
		}

		return TYPE_DEFAULT;
	}

}
