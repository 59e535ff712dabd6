/*
 * Loads the body of a URL over HTTP GET on a background loader with id 0 and hands the resulting
 * InputStream to the LoaderCallbacks the subclass completes. setUrl stores the URL and restarts
 * the loader if the fragment is attached. Otherwise onAttach starts it once a non-empty URL is
 * set. onCreateLoader passes the URL current at that moment into a new StreamLoader.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.utils.BaseDownload;
import com.talnemex.utils.LogTv;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class BaseInputStreamLoadFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<InputStream> {
	private final String TAG = "BaseInputStreamFragment";
	private String mImageUrl;

	public BaseInputStreamLoadFragment() {
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Starts loading on attach only when setUrl ran earlier; with no URL nothing is loaded
		// until setUrl is called.
		if (!TextUtils.isEmpty(mImageUrl))
			getLoaderManager().initLoader(0, null, this);
	}

	public void setUrl(String url) {
		mImageUrl = url;
		// restartLoader drops the previous loader for id 0, so onCreateLoader runs again and picks
		// up the new URL.
		if (getActivity() != null)
			getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<InputStream> onCreateLoader(int id, Bundle args) {
		StreamLoader streamLoader = new StreamLoader(getActivity(), mImageUrl);
		return streamLoader;
	}

	private class StreamLoader extends AsyncTaskLoader<InputStream> {
		/**
		 * Copied when the loader is built, so a later setUrl does not change a load already under
		 * way.
		 */
		private final String mImageUrl;

		public StreamLoader(Context context, String imageUrl) {
			super(context);
			mImageUrl = imageUrl;
		}

		@Override
		public InputStream loadInBackground() {
			HttpClient httpClient = BaseDownload.GetHttpClient();
			try {
				HttpGet request = new HttpGet(Uri.encode(mImageUrl, ":/?=&#+%"));
				HttpResponse response = httpClient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				// Only status 200 with an entity yields a stream, and that stream is the open
				// response content. Any other status, a missing entity or any throwable gives
				// null.
				if (statusLine != null && statusLine.getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						return entity.getContent();
					}
				}
			} catch (Throwable e) {
				LogTv.e(TAG, e.getMessage());
			}
			return null;
		}
	}
}
