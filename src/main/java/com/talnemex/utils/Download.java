/*
 * Runs one HTTP request on whatever thread calls run(), using the request and client built by the
 * base class through GetHttpRequest and GetHttpClient, and asks for gzip-compressed replies. The
 * status code is handed to OnDownloadComplete, which subclasses override. For 200, 401 and 403
 * replies a body stream is passed as well, unwrapped from gzip where needed. The base version of
 * OnDownloadComplete stores the reply's Set-Cookie cookies. A failure before that hand-off is
 * logged and reported as a call with a null URI, code -1 and null response and content. The
 * finally block consumes the response entity, so OnDownloadComplete must finish reading content
 * before it returns.
 */
package com.talnemex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class Download extends BaseDownload implements Runnable
{

	
	protected static final int MAX_AUTHORIZATION_TRYIES_COUNT = 4;
	protected int m_authorizationTryiesCount;
	private static final int MAGIC_CONSTANT_MIN_CONTENT_LENGHT = 3;
	private static final String ENCODING_GZIP = "gzip";
	public static final String CONTENT_LENGTH = "content-length";
	public Download(String a_url, int a_usesParamsGet, int a_usesParamsPost, int requestType)
	{
		super(a_url, a_usesParamsGet, a_usesParamsPost, requestType);
		m_authorizationTryiesCount = 0;
	}

	@Override
	public void run()
	{
		HttpResponse response = null;
		// Set just before the hand-off, so an exception thrown inside OnDownloadComplete is not
		// followed by a second, failure-style call from the catch block.
		boolean completeCalled = false;
		try {

			// make a request
			HttpRequestBase request = GetHttpRequest();
			request.setHeader("Accept-Encoding", "compress, gzip");
			DefaultHttpClient client = GetHttpClient();

			if (LogTv.isLogEnabled())
			{
				this.logRoute(request, client);
			}
			
			response = client.execute(request);
			StatusLine st = response.getStatusLine();
			LogTv.d(this, "response: " + st);
			
			if (st != null) 
			{
				int responseCode = st.getStatusCode();
        
		        // get content
				InputStream content = null;
				
		        if(responseCode == HttpStatus.SC_OK  
		        || responseCode == HttpStatus.SC_UNAUTHORIZED 
		        || responseCode == HttpStatus.SC_FORBIDDEN) 
		        {
		        	Header contentEncoding = response.getFirstHeader("Content-Encoding");

		        	HttpEntity entity = response.getEntity();

		        	Header contentLength = response.getFirstHeader(CONTENT_LENGTH);
		        	// True means the reply declares a body shorter than 3 bytes, so content stays
		        	// null; with no Content-Length header the body is read. Example:
		        	// Content-Length 2 gives true and null content, while 120 gives false and a
		        	// stream. A non-numeric value makes parseInt throw, and the catch below turns
		        	// that into the failure call.
		        	boolean cLenIsOk = (contentLength != null) ? (Integer.parseInt(contentLength.getValue()) < MAGIC_CONSTANT_MIN_CONTENT_LENGHT) : false;
		        	if (!cLenIsOk)
		        	{
		        		content = entity.getContent();
		        		// Only the gzip encoding, in any letter case, is unwrapped; any other
		        		// encoding reaches the subclass as raw bytes.
		        		if (contentEncoding != null && ENCODING_GZIP.equalsIgnoreCase(contentEncoding.getValue()))
		        		{
		        			content = new GZIPInputStream(content);
		        		}
		        	}
		        }
		        // let implementing classes to do something with content
				completeCalled = true;
				// Other status codes, such as 404 or 500, also arrive here, but with null content.
				OnDownloadComplete(request.getURI(), responseCode, response, content);

			}
			else
			{
				throw new IOException("statusLine is null!");
			}
			
		} catch (Throwable ex) {
			// Catching Throwable also covers runtime errors from header parsing and from subclass
			// code; only ex.getMessage() is logged, not the stack trace.
			LogTv.e("Download", "Download \"" + m_url + "\" (" + getClass().getName() + ") failed: " + ex.getMessage());
			
			// let implementing classes to do something with content
			try {
				// A failed request is signalled to subclasses by a null URI and code -1. An
				// IOException from this call is printed, not rethrown.
				if (!completeCalled)
				{
					OnDownloadComplete(null, -1, null, null);
				}
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}

		} finally {

			// response is still null when execute() itself failed. Otherwise consuming the entity
			// closes its stream once the subclass has used it.
			final HttpEntity entity = response == null ? null : response.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	


    
	// saves cookies from the response after it was received
	// (do not consume the response here!)
	protected int OnDownloadComplete(URI requestURI, int responseCode, HttpResponse response, InputStream content) throws IOException
	{
		// The base class returns the status code unchanged.
		int result = responseCode;
        
		// A null URI marks the failure call from run(); a non-null URI always comes with a
		// non-null response, whose cookies are read.
		if(requestURI != null)
        {
			// request was issued
			// saving cookies
	    
	    	List<Cookie> cookies = new ArrayList<Cookie>();

	    	// HeaderIterator via "Set-Cookie" name
	    	HeaderIterator hi = response.headerIterator("Set-Cookie");
	    	while (hi.hasNext())
	    	{
	    		// One Set-Cookie header can yield several cookies; all of them are collected
	    		// before the single store call.
	    		cookies.addAll(parseCookies(requestURI, hi.nextHeader()));
	    	}

	    	// Replaces the stored cookies with this response's set; one that carries none leaves
	    	// them (setCookies stores no empty set).
	    	PreferenceUtil.setCookies("AUTH_COOKIES", cookies); 

	    	if (LogTv.isLogEnabled())
	    	{
		    	if(!cookies.isEmpty())
		    	{
		    		for (Cookie cookie : cookies)
		    		{
		    			LogTv.d("Download", "COOKIE: Setted cookie for " + cookie.getDomain() + " " + cookie.getName() + "=" + cookie.getValue());
		    		}
		    	}
	    	}
        }
		
		return result;
	}
	

	/**
	 * Logs the route the client would take for this request: each hop from the route planner, then
	 * any default proxy, forced route and local address set in the client's parameters. Exceptions
	 * are logged and swallowed so that logging cannot stop the download.
	 */
	private void logRoute(HttpRequestBase request, DefaultHttpClient client) 
	{
		try 
		{
			LogTv.d(this, "log route - url: ", request.getURI());
			HttpRoutePlanner routePlaner = client.getRoutePlanner();
			// getPort() returns -1 when the URL names no port, and HttpHost takes -1 to mean the
			// scheme's default port.
			HttpHost target = new HttpHost(request.getURI().getHost(), request.getURI().getPort(), request.getURI().getScheme());
			HttpRoute route = routePlaner.determineRoute(target, request, null);
			for (int i=0;i<route.getHopCount();i++)
			{
				HttpHost host = route.getHopTarget(i);
				LogTv.d(this, i, " : ", host.toURI());
			}
			HttpHost host = (HttpHost)client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
			HttpRoute r = (HttpRoute)client.getParams().getParameter(ConnRoutePNames.FORCED_ROUTE);
			InetAddress lip = (InetAddress)client.getParams().getParameter(ConnRoutePNames.LOCAL_ADDRESS);
			
			if(host != null)
			{
				LogTv.d(this, "Proxy host: ", host.toURI());
			}
			
			if(r != null)
			{
				LogTv.d(this, "Route: ", r);
			}
			
			if(lip != null)
			{
				LogTv.d(this, "lip: ", lip.getHostAddress(), " lhst: ", lip.getCanonicalHostName());
			}
		} 
		catch(Exception e) 
		{
			LogTv.e(this, e);
		}
	}
}
