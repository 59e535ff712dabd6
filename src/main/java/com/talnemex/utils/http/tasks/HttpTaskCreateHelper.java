/*
 * Packs request settings (the URL, the request type, and the GET and POST parameter lists) into a
 * Bundle, and turns such a Bundle back into a runnable task wired to a listener. The Bundle given
 * to a download task becomes that task's extras, so the URL, status code and cookie the task
 * records are written into the caller's Bundle. createUri builds the final URI by merging the
 * given parameters with any query already in the URL, and DataLoadReady maps download results to
 * the auth and failure callbacks.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.ParcNVPair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;

public class HttpTaskCreateHelper {

	private static final String TAG = HttpTaskCreateHelper.class.getCanonicalName();
	public static final String KEY_URL = "url";
	/**
	 * Stored as -1 when no type is given; readers also default to -1 when the key is missing.
	 */
	public static final String KEY_REQUEST_TYPE = "request";
	public static final String KEY_GET_PARAMS = "getParams";
	public static final String KEY_POST_PARAMS = "postParams";
	/**
	 * No createArgs overload sets this key; fillParams reads it only if the caller put a
	 * ParcNVPair list under it.
	 */
	public static final String KEY_HEADER_PARAMS = "headerParams";
	public static final String KEY_COOKIE = "_cookie";

	private static final String ENCODING_UTF_8 = "UTF-8";

	public static Bundle createArtgs(String url) {
		return createArgs(url, null, null, -1);
	}

	public static Bundle createArtgs(String url, int requestType) {
		return createArgs(url, null, null, requestType);
	}

	public static Bundle createArgs(String url, List<? extends ParcNVPair> getParamsIn) {
		return createArgs(url, getParamsIn, null, -1);
	}

	public static Bundle createArgs(String url, List<? extends ParcNVPair> getParamsIn, int requestType) {
		return createArgs(url, getParamsIn, null, requestType);
	}

	public static Bundle createArgs(String url, List<? extends ParcNVPair> getParamsIn, List<? extends ParcNVPair> postParams) {
		return createArgs(url, getParamsIn, postParams, -1);
	}

	/**
	 * The lists are copied into new ArrayLists, so later changes to the caller's lists do not
	 * reach the Bundle; a null list leaves its key absent.
	 */
	public static Bundle createArgs(String url, List<? extends ParcNVPair> getParamsIn, List<? extends ParcNVPair> postParams, int requestType) {
		Bundle b = new Bundle();
		b.putString(KEY_URL, url);
		b.putInt(KEY_REQUEST_TYPE, requestType);
		if (getParamsIn != null) {
			b.putParcelableArrayList(KEY_GET_PARAMS, new ArrayList<ParcNVPair>(getParamsIn));
		}
		if (postParams != null) {
			b.putParcelableArrayList(KEY_POST_PARAMS, new ArrayList<ParcNVPair>(postParams));
		}
		return b;
	}

	public static HttpTaskNoAnswer createNoAnswerTask(Bundle task) {
		String url = task.getString(KEY_URL);
		ArrayList<ParcNVPair> get = task.getParcelableArrayList(KEY_GET_PARAMS);
		int requestType = task.getInt(KEY_REQUEST_TYPE, -1);
		HttpTaskNoAnswer runTask = new HttpTaskNoAnswer(url, requestType);
		if (get != null && !get.isEmpty())
			runTask.addGetParams(get);
		fillParams(runTask, task);
		return runTask;
	}

	public static HttpTaskDownloadCompression createContentTask(Bundle task, OnDataLoadReadyListener listener) {
		String url = task.getString(KEY_URL);
		ArrayList<ParcNVPair> getParams = task.getParcelableArrayList(KEY_GET_PARAMS);
		HttpTaskDownloadCompression runTask = new HttpTaskDownloadCompression(url, task);
		if (getParams != null && !getParams.isEmpty())
			runTask.addGetParams(getParams);
		runTask.setOnReadyListener(listener);
		fillParams(runTask, task);
		return runTask;
	}

	public static HttpTaskDownloadCompression createContentTask(Bundle task, ContentDownloadEventsListener listener) {
		String url = task.getString(KEY_URL);
		ArrayList<ParcNVPair> getParams = task.getParcelableArrayList(KEY_GET_PARAMS);
		HttpTaskDownloadCompression runTask = new HttpTaskDownloadCompression(url, task);
		runTask.addGetParams(getParams);
		// The caller's listener is wrapped so that it hears only about auth and failure outcomes;
		// a successful download produces no call.
		runTask.setOnReadyListener(new DataLoadReady(listener));
		fillParams(runTask, task);
		return runTask;
	}

	public static HttpTaskDownloadCompressionETag createContentETagTask(Bundle task, ContentDownloadCacheListener listener) {
		String url = task.getString(KEY_URL);
		ArrayList<ParcNVPair> getParams = task.getParcelableArrayList(KEY_GET_PARAMS);
		HttpTaskDownloadCompressionETag runTask = new HttpTaskDownloadCompressionETag(url, task);
		if (getParams != null && !getParams.isEmpty())
			runTask.addGetParams(getParams);
		runTask.setOnReadyListener(new DataLoadReady(listener));
		// The same listener object serves both as the failure handler, through DataLoadReady, and
		// as the cache listener.
		runTask.setOnCacheListener(listener);
		fillParams(runTask, task);
		return runTask;
	}

	/**
	 * Copies the GET, POST and header lists and the request type from the Bundle onto the task.
	 * Empty or missing lists are skipped, but the request type is always set, as -1 when it is
	 * absent.
	 */
	public static void fillParams(HttpTaskNoAnswer runTask, Bundle task) {
		List<ParcNVPair> get = task.getParcelableArrayList(KEY_GET_PARAMS);
		if (get != null && !get.isEmpty())
			runTask.addGetParams(get);
		List<ParcNVPair> post = task.getParcelableArrayList(KEY_POST_PARAMS);
		if (post != null && !post.isEmpty())
			runTask.setPostParams(post);
		int requestType = task.getInt(KEY_REQUEST_TYPE, -1);
		runTask.setRequestType(requestType);
		List<ParcNVPair> header = task.getParcelableArrayList(KEY_HEADER_PARAMS);
		if (header != null && !header.isEmpty())
			runTask.setHeaderParams(header);
	}

	/**
	 * Returns null for a null Bundle or an empty URL, and also when createUri fails; a missing GET
	 * list counts as empty.
	 */
	public static URI createUrl(Bundle task) {
		URI uri = null;
		if (task == null)
			uri = null;
		else {
			String url = task.getString(KEY_URL);
			if (TextUtils.isEmpty(url))
				uri = null;
			else {

				List<ParcNVPair> get = task.getParcelableArrayList(KEY_GET_PARAMS);
				if (get == null)
					get = Collections.emptyList();
				uri = createUri(url, new ArrayList<NameValuePair>(
					get));
				if (uri == null)
					uri = null;

			}
		}
		return uri;
	}

	public static URI createUri(String url, List<? extends NameValuePair> getParamsIn) {
		List<NameValuePair> getParams;
		URI uri;
		if (getParamsIn == null) {
			getParams = new ArrayList<NameValuePair>();
		} else
			getParams = new ArrayList<NameValuePair>(getParamsIn);

		try {
			uri = new URI(url);
			try {
				// With no extra parameters, the query is parsed only to check it, and the URI is
				// returned unchanged.
				if (getParams.isEmpty()) {
					// try to parse
					URLEncodedUtils.parse(uri, ENCODING_UTF_8);
					return uri;
				} else
					getParams.addAll(URLEncodedUtils.parse(uri, ENCODING_UTF_8));
			} catch (IllegalArgumentException e) {
				LogTv.e(TAG, e);
				// Query could not be parsed: encode everything after '?' as is
				int indexOfLastDot = url.indexOf("?");
				if (indexOfLastDot > 0) {
					String newUrl = url.substring(0, indexOfLastDot + 1)
							+ URLEncoder.encode(url.substring(indexOfLastDot + 1), ENCODING_UTF_8);
					return new URI(newUrl);
				}
			}
			String query = URLEncodedUtils.format(getParams, ENCODING_UTF_8);
			uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), query, uri.getFragment());
		} catch (Exception e) {
			LogTv.e(TAG, e);
			uri = null;
		}
		return uri;
	}

	private static class DataLoadReady implements OnDataLoadReadyListener {

		private final ContentDownloadEventsListener listener;

		public DataLoadReady(ContentDownloadEventsListener listener) {
			this.listener = listener;
		}

		@Override
		public void onDownloadComplete(int statusCode, HttpResponse response, InputStream is, Bundle extras) {
			// A 200 needs a non-null stream to count as success; a 200 with no stream, -1, and any
			// code other than 401 or 403 go to onFailure.
			if ((statusCode == 200 && is != null) || statusCode == 204) {
				return;
			}
			if (statusCode == 401 || statusCode == 403) {
				// If onNeedAuth throws, the listener gets onFailure instead.
				try {
					listener.onNeedAuth(extras);
				} catch (Exception e) {
					LogTv.e(getClass().getCanonicalName(), e);
					listener.onFailure(extras);
				}
			} else {
				try {
					listener.onFailure(extras);
				} catch (Exception e) {
					LogTv.e(getClass().getCanonicalName(), e);
					listener.onFailure(extras);
				}
			}

		}

	}
}
