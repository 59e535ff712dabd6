/*
 * Collects query, form, PUT and header parameters for one request and turns them into an Apache
 * HttpClient request. The method follows from stored state, checked in this order: a bodyless-POST
 * flag, then any POST form parameters, then the numeric request type. After creation, the queued
 * headers and a compression Accept-Encoding header are set on the request, and onTaskComplete
 * ignores the response. The parameter lists are only appended to, so every add or set call made
 * before the request is created ends up in it. A static helper merges extra query parameters into
 * a URL's existing query.
 */
package com.talnemex.utils.http.tasks;

import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import org.apache.http.client.utils.URLEncodedUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIUtils;

public class HttpTaskNoAnswer extends HttpTaskBase {

    /**
     * Set by setPostParams(null). When true, a POST with no body is sent, and this takes priority
     * over POST form parameters and over the request type.
     */
    private boolean mUseEmptyPost;
    private final ArrayList<NameValuePair> mPostParams = new ArrayList<>();
    private final ArrayList<NameValuePair> mPutParams = new ArrayList<>();
    private final ArrayList<NameValuePair> mHeaderParams = new ArrayList<>();
    private final ArrayList<NameValuePair> mGetParams = new ArrayList<>();
    private final String mUrl;
    /**
     * -1 means no type was given; onCreateHttpRequest maps the other values to methods.
     */
    private int mRequestType;

    private static final String TAG = "HttpTaskNoAnswer";

    /**
     * HTTP-запрос PATCH
     */
    private static final class HttpPatch extends HttpEntityEnclosingRequestBase {

        private final static String METHOD_NAME = "PATCH";

        public HttpPatch() {
            super();
        }

        public HttpPatch(final URI uri) {
            super();
            setURI(uri);
        }

        /**
         * URI.create throws IllegalArgumentException for a malformed string, unlike the URI
         * constructor, which throws a checked exception.
         */
        public HttpPatch(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        /**
         * This is an entity-enclosing request, so it could carry a body, but onCreateHttpRequest
         * attaches none for type 7.
         */
        @Override
        public String getMethod() {
            return METHOD_NAME;
        }

    }

    protected static final String ENCODING_UTF_8 = "UTF-8";

    private static final String ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Sent as Accept-Encoding on every request, overwriting any header of that name added through
     * the header list.
     */
    private static final String COMPRESSION = "compress, gzip";

    public HttpTaskNoAnswer(String url, int requestType) {
        mRequestType = requestType;
        mUrl = url;
    }

    public HttpTaskNoAnswer(String url) {
        this(url, -1);
    }

    /**
     * Проверка получения post параметров.
     * 
     * @return true - предназначение передачи данных POST
     */
    public boolean hasPostParams() {
        return mPostParams != null && mPostParams.size() > 0;
    }

    public void addGetParams(List<? extends NameValuePair> params) {
        mGetParams.addAll(params);
    }

    public <T extends NameValuePair> void addGetParam(final T param) {
        mGetParams.add(param);
    }

    /**
     * String.valueOf turns a null name into the text "null" rather than a null name. The value is
     * kept as given, including null.
     */
    public void addGetParam(final String name, final String value) {
        mGetParams.add(new NameValuePair() {

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    public void addPostParam(final String name, final String value) {
        mPostParams.add(new NameValuePair() {

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    public void addPutParam(final String name, final String value) {
        mPutParams.add(new NameValuePair() {

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return String.valueOf(name);
            }
        });
    }

    /**
     * Unlike the other adders, this returns the name unchanged, so a null name stays null.
     */
    public void addHeaderParam(String name, String value) {
        mHeaderParams.add(new NameValuePair() {

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getName() {
                return name;
            }
        });
    }

    public void addHeaderParam(NameValuePair params) {
        mHeaderParams.add(params);
    }

    /**
     * Appends rather than replaces. Passing null requests a bodyless POST, and a later non-null
     * call clears that request again; e.g. setPostParams(null) followed by setPostParams(list)
     * sends the list as a form body.
     */
    public void setPostParams(Collection<? extends NameValuePair> params) {
        if (params != null) {
            mUseEmptyPost = false;
            mPostParams.addAll(params);
        } else {
            mUseEmptyPost = true;
        }
    }

    public void setHeaderParams(Collection<? extends NameValuePair> params) {
        mHeaderParams.addAll(params);
    }

    public void setRequestType(int mRequestType) {
        this.mRequestType = mRequestType;
    }

    /**
     * Returns the live list, so a caller's changes affect the query of the request built later.
     */
    public ArrayList<NameValuePair> getGetParams() {
        return mGetParams;
    }

    public boolean isHttpGet() { // GET: явно заданный тип 5 или тип не задан и нет POST-данных
        // Any other explicit type, such as 1 for DELETE, gives false even when there is no POST
        // data.
        return 5 == mRequestType
                || (mPostParams.isEmpty() && !mUseEmptyPost && mRequestType == -1);
    }

    @Override
    protected HttpRequestBase onCreateHttpRequest() {
        try {
            // A null URI from the helper gives a null request. Any exception also gives null,
            // after being logged.
            final URI uri = HttpTaskCreateHelper.createUri(mUrl, mGetParams);

            final HttpRequestBase result;
            // The order of checks matters. The bodyless-POST flag beats POST parameters, and both
            // beat the request type, so type 1 with one POST parameter still sends a POST.
            if (uri == null)
                result = null;
            else if (mUseEmptyPost)
                result = new HttpPost(uri);
            else if (!mPostParams.isEmpty()) {
                final HttpPost request = new HttpPost(uri);
                result = request;
                // Parameters are form-encoded in UTF-8 and sent as the POST body.
                final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mPostParams, ENCODING_UTF_8);
                request.setEntity(entity);
            } else {
                // Type mapping: 0 PUT, 1 DELETE, 2 HEAD, 3 OPTIONS, 4 TRACE, 7 PATCH. Anything
                // else, including -1 and 5, builds a GET.
                switch (mRequestType) {
                case 0:
                    final HttpPut requestPut = new HttpPut(uri);
                    // A body is attached only when PUT parameters exist; otherwise the PUT is sent
                    // without an entity.
                    if (!mPutParams.isEmpty()) {
                        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mPutParams, ENCODING_UTF_8);
                        requestPut.setEntity(entity);
                    }
                    result = requestPut;
                    break;
                case 1:
                    result = new HttpDelete(uri);
                    break;
                case 7:
                    result = new HttpPatch(uri);
                    break;
                case 2:
                    result = new HttpHead(uri);
                    break;
                case 4:
                    result = new HttpTrace(uri);
                    break;
                case 3:
                    result = new HttpOptions(uri);
                    break;
                default:
                    result = new HttpGet(uri);
                }
            }

            return result;
        } catch (Exception e) {
            LogTv.e(TAG, e);
            return null;
        }
    }

    @Override
    protected void onHttpRequestCreated(HttpRequestBase request) {
        // setHeader replaces an earlier header with the same name, so when the list holds a name
        // twice, the later entry wins.
        for (NameValuePair header : mHeaderParams) {
            request.setHeader(header.getName(), header.getValue());
        }
        request.setHeader(ACCEPT_ENCODING, COMPRESSION);
        // sVipHeader comes from the superclass; the extra header is sent only when it is
        // non-empty.
        if (!TextUtils.isEmpty(sVipHeader)) {
            request.setHeader("X-User-VID", sVipHeader);
        }
    }

    /**
     * Every status and response is ignored at this level.
     */
    @Override
    protected void onTaskComplete(int statusCode, HttpResponse response) {

    }

    /**
     * Builds a URI from url plus extra query parameters, working on a copy so the caller's list is
     * never modified. With no extras, the URL is parsed as given and returned unchanged.
     * Otherwise, the URL's own query pairs are appended after the extras and the query is rebuilt.
     * Any other failure is logged and gives null.
     */
    public static URI createUri(String url, final List<? extends NameValuePair> getParamsIn) {
        final List<NameValuePair> getParams;
        if (getParamsIn == null) {
            getParams = new ArrayList<>();
        } else {
            getParams = new ArrayList<>(getParamsIn);
        }

        URI uri = null;
        try {
            uri = new URI(url);
            try {
                if (getParams.isEmpty()) {
                    // The query is parsed only to validate it; an IllegalArgumentException sends
                    // control to the fallback below.
                    URLEncodedUtils.parse(uri, ENCODING_UTF_8);
                    return uri;
                } else {
                    getParams.addAll(URLEncodedUtils.parse(uri, ENCODING_UTF_8));
                }
            } catch (IllegalArgumentException ee) {
                LogTv.e(TAG, ee);
                // Fallback for an unparsable query: everything after the first '?' is URL-encoded
                // as one string. When there is no '?' past index 0, control falls through and
                // rebuilds the query from getParams alone.
                final int paramsStart = url.indexOf("?");
                if (paramsStart > 0) {
                    return new URI(url.substring(0, paramsStart + 1) + URLEncoder
                            .encode(url.substring(paramsStart + 1), ENCODING_UTF_8));
                }
            }

            final String query = URLEncodedUtils.format(getParams, ENCODING_UTF_8);
            uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(),
                    query, uri.getFragment());
        } catch (Exception e) {
            LogTv.e(TAG, e);
            uri = null;
        }
        return uri;
    }

}
