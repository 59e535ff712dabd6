/*
 * Loads an image into an ImageBuffer on a background thread, trying ImageBuffer.load first and
 * falling back to an HTTP GET. When openImage is false, the download runs at the lowest thread
 * priority and is saved through ImageBuffer.save. Also when openImage is false, starting the
 * loader does nothing if the URL is already cached.
 */
package com.talnemex.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class StreamLoader extends AsyncTaskLoader<ImageBuffer> {
	private static final String TAG = "StreamLoader";

	private final String mImageUrl;
	private ImageBuffer mData;
	private boolean mOpenImage;

	public StreamLoader(final Context context, final String imageUrl, final boolean openImage) {
		super(context);
		mImageUrl = imageUrl;
		mOpenImage = openImage;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// If mData is set it is delivered again; otherwise forceLoad starts loadInBackground.
		if (mOpenImage || !ImageBuffer.isCached(mImageUrl)) {
			if (mData != null) {
				deliverResult(mData);
			}
			else {
				forceLoad();
			}
		}
	}

	@Override
	public ImageBuffer loadInBackground() {
		ImageBuffer buf = ImageBuffer.load(mImageUrl);
		if (buf == null) {
			if (!mOpenImage) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			}

			final HttpClient httpClient = BaseDownload.GetHttpClient();
			try {
				// Uri.encode leaves the listed characters unescaped, so the URL's separators and
				// existing escapes survive while other characters such as spaces are
				// percent-encoded.
				final HttpGet request = new HttpGet(Uri.encode(mImageUrl, ":/?=&#+%"));
				final HttpResponse response = httpClient.execute(request);

				final StatusLine statusLine = response.getStatusLine();
				if (statusLine != null) {
					final int status = statusLine.getStatusCode();
					// Only a 200 response with an entity yields a buffer; any other status or an
					// exception returns the null from ImageBuffer.load.
					if (status == 200) {
						final HttpEntity entity = response.getEntity();
						if (entity != null) {
							final ImageBuffer ib = new ImageBuffer((int) entity.getContentLength());
							ib.setUrl(mImageUrl);
							ib.Read(entity.getContent());
							if (!mOpenImage) {
								ib.save(null);
							}
							buf = ib;
						}
					}
				}
			} catch (final Exception e) {
				LogTv.e(TAG, String.valueOf(e));
			}
		}
		return buf;
	}
}
