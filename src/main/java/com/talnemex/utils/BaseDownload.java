/*
 * Builds Apache HttpClient requests from a base URL plus header, query and form parameters that
 * callers fill in through lazily created maps. GetHttpRequest merges the URL's own query with
 * m_getParams and any parameter set that Application.AddParams adds. It then picks either a form
 * POST or the method given by m_forcedType, may add a Cookie header taken from stored preferences,
 * and finally copies the header map onto the request. The HTTP client comes from the Application
 * instance, and parseCookies turns a response header back into Cookie objects.
 */
package com.talnemex.utils;

import android.text.TextUtils;

import com.talnemex.app.Application;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;

abstract public class BaseDownload {
    public static final String AUTH_COOKIE = "AUTH_COOKIE";
    public static final String AUTH_COOKIES = "AUTH_COOKIES";

    private static final String TAG = "BaseDownload";

    /**
     * Parameter-set selectors for m_usesParamsGet and m_usesParamsPost. For the query string,
     * PARAMS_INVARIABLE uses m_url unchanged, PARAMS_NONE skips Application.AddParams, and any
     * other value is passed to it. The POST branch passes m_usesParamsPost to AddParams whatever
     * its value.
     */
    public static final int PARAMS_NONE = 0;
    public static final int PARAMS_AUTHORIZATION = 1;
    public static final int PARAMS_GENERIC = 2;
    public static final int PARAMS_ADVERTISEMENTS = 3;
    public static final int PARAMS_INVARIABLE = 4;

    protected final static String ENCODING_UTF_8 = "UTF-8";

    protected String m_url;
    protected int m_usesParamsGet = PARAMS_NONE;
    protected int m_usesParamsPost = PARAMS_NONE;
    protected int m_forcedType = -1; // 0 PUT, 1 DELETE, 2 HEAD, 3 OPTIONS, 4 TRACE, otherwise GET

    /**
     * Each map is created lazily by its accessor below, so it may stay null until first asked for.
     * TreeMap iteration puts headers and parameters in key order.
     */
    private TreeMap<String, String> m_headerParams;
    private TreeMap<String, String> m_getParams;
    private TreeMap<String, String> m_postParams;

    final static CookieSpec cookieSpec = new BrowserCompatSpec();

    public BaseDownload(String url, int useParamsGet, int useParamsPost, int type) {
        m_url = url;
        m_usesParamsGet = useParamsGet;
        m_usesParamsPost = useParamsPost;
        m_forcedType = type;
    }

    public final String GetURL() {
        return m_url;
    }

    public TreeMap<String, String> HttpHeaderParams() {
        if (m_headerParams == null) {
            m_headerParams = new TreeMap<String, String>();
        }
        return m_headerParams;
    }

    /**
     * Unlike HttpHeaderParams, this never allocates the map, so it returns null when no header has
     * been set yet.
     */
    public TreeMap<String, String> HttpHeaderParamsWeak() {
        return m_headerParams;
    }

    public TreeMap<String, String> HttpGetParams() {
        if (m_getParams == null) {
            m_getParams = new TreeMap<String, String>();
        }
        return m_getParams;
    }

    public TreeMap<String, String> HttpPostParams() {
        if (m_postParams == null) {
            m_postParams = new TreeMap<String, String>();
        }
        return m_postParams;
    }

    /**
     * Synchronized on the class; returns the client held by the Application instance rather than
     * creating one.
     */
    public static synchronized DefaultHttpClient GetHttpClient() {

        return Application.getInstance().getHttpClient();
    }

    protected HttpRequestBase GetHttpRequest() throws IOException {
        try {
            URI url;

            if (m_usesParamsGet == PARAMS_INVARIABLE) {
                url = new URI(m_url);
            } else {
                URI uri;
                uri = new URI(m_url);
                ArrayList<NameValuePair> params = null;
                String newUrl = null;
                try {
                    // Reads any query already in m_url so its pairs are kept and re-encoded
                    // alongside the added ones.
                    params = new ArrayList<NameValuePair>(URLEncodedUtils.parse(uri, ENCODING_UTF_8));
                } catch (IllegalArgumentException e) {
                    //TODO: find better way to get GET parameters from String
                    params = new ArrayList<NameValuePair>();
                    int qmIndex = m_url.indexOf("?");
                    // When the query cannot be parsed, everything after the first '?' is
                    // URL-encoded as one block and used as the final URL. params starts empty in
                    // that case, and any GET parameters added below are appended to that URL.
                    if (qmIndex > 0) {
                        newUrl = m_url.substring(0, qmIndex + 1) + URLEncoder.encode(m_url.substring(qmIndex + 1), "UTF-8");
                    } else {
                        // With no '?' past the first character, params stays empty and newUrl
                        // stays null, so the URI is rebuilt from its parts below.
                        params = new ArrayList<NameValuePair>();
                    }
                }

                if (!Util.IsEmpty(m_getParams)) {
                    for (Map.Entry<String, String> entry: m_getParams.entrySet()) {
                        params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                }
                // Failures in AddParams are printed and ignored, so the request is still built
                // without those extra parameters.
                if (m_usesParamsGet != PARAMS_NONE) {
                    try {
                        Application.getInstance().AddParams(m_usesParamsGet, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Normal path: scheme, host, port, path and fragment are kept, and the whole query
                // is replaced by the merged params, encoded as UTF-8.
                if (TextUtils.isEmpty(newUrl)) {
                    url = URIUtils.createURI(
                            uri.getScheme(),
                            uri.getHost(),
                            uri.getPort(),
                            uri.getPath(),
                            URLEncodedUtils.format(params, ENCODING_UTF_8),
                            uri.getFragment()
                    );
                } else {
                    url = new URI(params.isEmpty() ? newUrl : newUrl + "&" + URLEncodedUtils.format(params, ENCODING_UTF_8));
                }
            }

            HttpRequestBase ret = null;

            // m_forcedType picks the method only when there is nothing to post. Any post params,
            // or a post parameter set other than PARAMS_NONE, turn the request into a form POST
            // whatever m_forcedType says.
            if (Util.IsEmpty(m_postParams) && m_usesParamsPost == PARAMS_NONE) {
                switch (m_forcedType) {
                    case 1:
                        ret = new HttpDelete(url);
                        break;
                    case 2:
                        ret = new HttpHead(url);
                        break;
                    case 3:
                        ret = new HttpOptions(url);
                        break;
                    case 4:
                        ret = new HttpTrace(url);
                        break;
                    case 0:
                        ret = new HttpPut(url);
                        break;
                    default:
                        ret = new HttpGet(url);
                }
            } else {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                try {
                    Application.getInstance().AddParams(m_usesParamsPost, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (m_postParams != null) {
                    for (Map.Entry<String, String> entry: m_postParams.entrySet()) {
                        params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                }

                HttpPost post = new HttpPost(url);

                // Only parameter names are logged, e.g. ?a&b& for a and b, never their values.
                if (LogTv.isLogEnabled()) {
                    String pp = "?";
                    for (NameValuePair p : params) {
                        pp += p.getName() + "&";
                    }

                    LogTv.d(this, "pp: " + pp);
                }

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, ENCODING_UTF_8);

                post.setEntity(entity);
                ret = post;
            }

            // This must run before the header loop: UpdateCookie writes the Cookie entry into
            // m_headerParams, and the loop below copies that map onto the request.
            if ((m_usesParamsGet == PARAMS_GENERIC) || (m_forcedType != -1)) {
                UpdateCookie(ret.getURI());
            }
            assert ret != null;
            if (!Util.IsEmpty(m_headerParams)) {
                for (Map.Entry<String, String> entry: m_headerParams.entrySet()) {
                    ret.setHeader(entry.getKey(), entry.getValue());
                }
            }

            return ret;
        } catch (URISyntaxException e) {
            // Callers see only IOException; the URISyntaxException is kept as its cause.
            IOException ex = new IOException("GetHttpRequest failed because of URISyntaxException:");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Merges the per-host cookie stored under AUTH_COOKIES with the one under AUTH_COOKIE,
     * comparing only the text before the first '='. Example: sid=1 and sid=2 give sid=2, so the
     * AUTH_COOKIE value wins; a=1 and b=2 give a=1;b=2; equal strings are used once.
     */
    protected void UpdateCookie(URI uri) {
        String specCookie = PreferenceUtil.getCookieString(AUTH_COOKIES, uri.getHost());
        String authCookie = PreferenceUtil.getString(AUTH_COOKIE);
        String finalCookie = "";
        // With no per-host cookie, the AUTH_COOKIE value is used alone.
        if( TextUtils.isEmpty(specCookie) && !TextUtils.isEmpty(authCookie) ){
            finalCookie = authCookie;
        }
        else if( specCookie.equals(authCookie)) {
            finalCookie = specCookie;
        }
        else if( !specCookie.equals(authCookie) ){
            String[] specArray = specCookie.split("=");
            String[] authArray = authCookie.split("=");
            if( specArray[0].equals(authArray[0]) ){
                finalCookie = authCookie;
            }
            else {
                finalCookie = new StringBuilder(specCookie).append(';').append(authCookie).toString();
            }
        }
        // An empty result leaves any existing Cookie header untouched.
        if (!TextUtils.isEmpty(finalCookie)) {
            LogTv.d(TAG, "UpdateCookie: cookie for uri host " + uri.getHost());
            if( finalCookie.equals(HttpHeaderParams().get("Cookie")) ){
                HttpHeaderParams().remove("Cookie");
            }
            HttpHeaderParams().put("Cookie", finalCookie);
        }
    }

    /**
     * Parses the header with the shared BrowserCompatSpec against an origin built from uri. A URI
     * without an explicit port (-1) uses 80, and an https scheme marks the origin secure. A
     * malformed cookie is logged and an empty list is returned.
     */
    public static List<Cookie> parseCookies(URI uri, Header header)
    {
        List<Cookie> cookies = new ArrayList<Cookie>();

        int port;
        if (uri.getPort() < 0) {
            port = 80;
        } else {
            port = uri.getPort();
        }

        boolean secure = "https".equals(uri.getScheme());

        CookieOrigin origin = new CookieOrigin(uri.getHost(), port, uri.getPath(), secure);
        try {
            cookies = cookieSpec.parse(header, origin);
        }
        catch (MalformedCookieException e) {
            LogTv.d(e);
        }

        return cookies;
    }
}
