/*
 * Adds ETag support to Download. When a URL is set and the cached ETag is not ignored, the value
 * that CachingHeaders holds for that URL is sent as If-None-Match, so the server can reply 304 Not
 * Modified. Such a reply reaches OnDownloadComplete with null content, because Download reads
 * bodies only for 200, 401 and 403. getETag pulls a new tag from a 200 reply for subclasses to
 * store.
 */
package com.talnemex.utils;

import android.text.TextUtils;

import com.talnemex.utils.http.CachingHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DownloadUsingETag extends Download
{

	protected static final String ETAG = "ETag";
	protected static final String IF_NONE_MATCH = "If-None-Match";
	

	/**
	 * Leaves the URL null and adds no header; Setup fills the fields in afterwards.
	 */
	public DownloadUsingETag()
	{
		super(null, 0, 0, -1);
	}
	
	public DownloadUsingETag(String a_url, int a_usesParamsGet, int a_usesParamsPost)
	{
		this(a_url, a_usesParamsGet, a_usesParamsPost, false);
	}
	

	public DownloadUsingETag(String a_url, int a_usesParamsGet, int a_usesParamsPost, boolean ignoreCachedETag)
	{
		super(a_url, a_usesParamsGet, a_usesParamsPost, -1);

		// send the previously stored etag unless it is ignored
		if (a_url != null)
		{
			if (!ignoreCachedETag)
				SetETag();
		}
	}	
	


	/////////////////////////////////////////////////////////////////////////
	public void Setup(String a_url, int a_usesParamsGet, int a_usesParamsPost, boolean ignoreCachedETag, int requestType)
	{
		m_url = a_url;
		m_usesParamsGet = a_usesParamsGet;
		m_usesParamsPost = a_usesParamsPost;
		m_forcedType = requestType;

		// send the previously stored etag unless it is ignored
		if (a_url != null)
		{
			if (!ignoreCachedETag)
				SetETag();
		}
	}		

	
	@Override
	protected int OnDownloadComplete(URI requestURI, int responseCode, HttpResponse response, InputStream content) throws IOException
	{
		int result = super.OnDownloadComplete(requestURI, responseCode, response, content);
		
		return result;
	}
	

	/**
	 * Returns null for any code other than 200, when the ETag header is missing, or when its value
	 * is empty.
	 */
	protected String getETag(HttpResponse response, int responseCode)
	{
		String newETag = null;
		if (responseCode == HttpStatus.SC_OK)
		{
			Header eTagHeader = response.getFirstHeader(ETAG);
			if (eTagHeader != null)
			{
				String etag = eTagHeader.getValue();
				if (etag.length() > 0)
				{
					newETag = etag;
				}
			}
		}
		
		return newETag;
	}
	
	
	/**
	 * Adds nothing when no data is cached for m_url or its etag is empty.
	 */
	protected void SetETag()
	{
		CachingHeaders.CachingHeaderData data = CachingHeaders.Get().getData(m_url);
		if(data != null && !TextUtils.isEmpty(data.etag)){
			HttpHeaderParams().put(IF_NONE_MATCH, data.etag);
		}
	}
	
}
