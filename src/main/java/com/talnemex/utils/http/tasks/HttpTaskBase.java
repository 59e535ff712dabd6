/*
 * Runs one HTTP exchange as a Runnable, using the application's shared HttpClient. Subclasses
 * build the request, see it before it is sent, and receive the result in onTaskComplete; failures
 * arrive as status -1 with a null response. After onTaskComplete returns, the response body is
 * consumed so the connection is freed.
 */
package com.talnemex.utils.http.tasks;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpTaskBase implements Runnable {

	public static String sVipHeader = null;

	private static final String ENCODING_GZIP = "gzip";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String COMPRESSION = "compress, gzip";
	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String CONTENT_LENGTH = "content-length";

	protected boolean mIsExecuted = false;

	public HttpTaskBase() {

	}

	@Override
	public void run() {
		makeRequest();
		// Set only after makeRequest returns, which happens even when the request failed.
		mIsExecuted = true;
	}

	private void makeRequest() {
		HttpRequestBase request = null;
		try {
			request = onCreateHttpRequest();
			if (request == null)
				onDefaultFailure();
			else {
				// This hook runs before execute, so headers or parameters changed here reach the
				// server.
				onHttpRequestCreated(request);

				HttpResponse responce = null;
				try {
					LogTv.d(this, "Send url - ", request.getURI());
					responce = getHttpClient().execute(request);
					StatusLine statusLine = responce.getStatusLine();
					if (statusLine == null) {
						LogTv.e(this, "Status Line is null");
						onTaskComplete(-1, null);
					}
					int statusCode = statusLine.getStatusCode();

					LogTv.d(this, "Url - ", request.getURI().getPath(),
							". Status code - ", String.valueOf(statusCode),
							". Method - ", request.getMethod());

					// The body must be read inside onTaskComplete, because the finally block below
					// consumes the entity as soon as it returns. If onTaskComplete throws, the
					// catch calls it a second time with -1 and null.
					onTaskComplete(statusCode, responce);
				} catch (Exception e) {
					LogTv.e(this, e);
					onDefaultFailure();
				} finally {
					// Always release the connection back to the client
					if (responce != null) {
						HttpEntity tempEntity = responce.getEntity();
						if (tempEntity != null) {
							try {
								tempEntity.consumeContent();
							} catch (IOException e) {
								LogTv.e(this, e);
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			LogTv.e(this, e1);
			onDefaultFailure();
		}
	}

	private HttpClient getHttpClient() {
		return ApplicationBase.getInstance().getHttpClient();
	}

	protected abstract void onHttpRequestCreated(HttpRequestBase request);

	protected abstract HttpRequestBase onCreateHttpRequest();

	protected abstract void onTaskComplete(int statusCode, HttpResponse responce);

	private void onDefaultFailure() {
		onTaskComplete(-1, null);
	}

}
