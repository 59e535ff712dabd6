/*
 * Extends the download task so that gzip-encoded bodies reach the listener already decompressed.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;

import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpTaskDownloadCompression extends HttpTaskDownload {

	private static final String TAG = "HttpTaskDownloadCompression";
	private static final String ENCODING_GZIP = "gzip";
	private static final String CONTENT_ENCODING = "Content-Encoding";

	public HttpTaskDownloadCompression(String url, Bundle extras) {
		super(url, extras);
	}

	@Override
	protected InputStream onStreamCreated(InputStream originalStream, HttpResponse responce) {
		Header contentHeader = responce.getFirstHeader(CONTENT_ENCODING);
		// Matches only a Content-Encoding equal to gzip, ignoring case; if the GZIPInputStream
		// constructor fails, the error is logged and the raw stream is returned instead.
		if (contentHeader != null && ENCODING_GZIP.equalsIgnoreCase(contentHeader.getValue())) {
			try {
				// GZIPInputStream reads the gzip header here, so a body that is not gzip fails now
				// rather than during the listener's reads.
				return new GZIPInputStream(originalStream);
			} catch (IOException e) {
				LogTv.e(TAG, e);
			}
		}
		return super.onStreamCreated(originalStream, responce);
	}

}
