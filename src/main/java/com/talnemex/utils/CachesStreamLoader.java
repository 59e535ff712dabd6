/*
 * Loads an image into an ImageBuffer on a loader background thread, and installs a process-wide
 * URL response cache that keeps downloaded bodies in the application's cache directory. Each
 * cached URL maps, through ParcelUtil.GetCacheName, to a body file plus a sibling file with the
 * "_header" suffix that holds the response headers serialized through a Parcel. loadInBackground
 * first asks ImageBuffer.load for the URL. Only if that fails does it open a connection with
 * caching enabled, so the installed cache can answer from disk or record the network response.
 */
package com.talnemex.utils;

import android.content.Context;
import android.os.Parcel;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.talnemex.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachesStreamLoader extends AsyncTaskLoader<ImageBuffer> {
    private static final String TAG = "CachesStreamLoader";
    private static final String HEADER_FILE = "_header";
    private final String mImageUrl;
    private ImageBuffer mData;
    private static File mCacheDir;

    static {
        // Runs once, when the class is first loaded, so Application.getInstance() must already
        // return the running application at that point.
        mCacheDir = Application.getInstance().getCacheDir();

        final ResponseCache cache = new ResponseCache() {

            @Override
            public CacheResponse get(URI uri, String requestMethod,
                                     Map<String, List<String>> requestHeaders) throws IOException {
                CacheResponse cacheResponse = null;
                // Entries are keyed by ParcelUtil.GetCacheName; an empty name means the URL is not
                // cached at all.
                final String cacheName = ParcelUtil.GetCacheName(uri.toString());
                if (!TextUtils.isEmpty(cacheName)) {
                    final File file = new File(mCacheDir, cacheName);
                    final File fileH = new File(mCacheDir, cacheName + HEADER_FILE);
                    // Returning null when the body file is absent lets the connection fall through
                    // to the network. Headers are read lazily, only when asked for.
                    if (file.exists()) {
                        cacheResponse = new CacheResponse() {

                            @Override
                            public Map<String, List<String>> getHeaders() throws IOException {
                                return readHeadersFromFile(fileH);
                            }

                            @Override
                            public InputStream getBody() throws IOException {
                                return new FileInputStream(file);
                            }
                        };
                    }
                }

                return cacheResponse;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection urlConnection) throws IOException {
                CacheRequest cacheRequest = null;
                // Names the entry from the connection's URL, not from the uri argument.
                final String cacheName = ParcelUtil.GetCacheName(urlConnection.getURL().toString());
                if (!TextUtils.isEmpty(cacheName)) {
                    final File file = new File(mCacheDir, cacheName);
                    // Headers are written as soon as the response is offered for caching, before
                    // any body bytes are stored.
                    writeHeadersToFile(urlConnection.getHeaderFields(), new File(mCacheDir,
                            cacheName + HEADER_FILE));

                    cacheRequest = new CacheRequest() {

                        @Override
                        public OutputStream getBody() throws IOException {
                            // Each call opens a fresh stream that truncates any existing body
                            // file.
                            return new FileOutputStream(file);
                        }

                        @Override
                        public void abort() {
                            // Removes the body file, which is what get checks for, so an aborted
                            // entry is treated as absent.
                            file.delete();
                        }
                    };
                }
                return cacheRequest;
            }
        };

        // setDefault is global to the process, so this cache applies to URL connections anywhere
        // in the app that allow caching, not only to this loader's.
        ResponseCache.setDefault(cache);
    }

    public CachesStreamLoader(Context context, String imageUrl) {
        super(context);
        mImageUrl = imageUrl;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mData != null) {
            // delivering results immediately
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    public ImageBuffer loadInBackground() {
        // The network path below runs only when ImageBuffer.load returns null.
        ImageBuffer buf = ImageBuffer.load(mImageUrl);
        if (buf == null) {
            try {
                final URL url = new URL(mImageUrl);
                final URLConnection connection = url.openConnection();
                // Lets the connection consult the ResponseCache installed in the static block.
                connection.setUseCaches(true);
                final InputStream is = connection.getInputStream();
                if (is != null) {
                    buf = new ImageBuffer(0);
                    // The buffer is tagged with its source URL before Read fills it from the
                    // stream.
                    buf.setUrl(mImageUrl);
                    buf.Read(is);
                }
            } catch (Exception x) {
                // Any failure, such as a malformed URL or an I/O error, is logged and reported as
                // a null result.
                buf = null;
               LogTv.e(TAG, String.valueOf(x));
            }
        }
        return buf;
    }

    /**
     * Reads the layout written by writeHeadersToFile: an int entry count, then for each entry the
     * key string, an int value count and that many value strings.
     */
    private static Map<String, List<String>> readHeadersFromFile(File file) {
        Map<String, List<String>> headers = null;
        try {
            final int fileLength = (int) file.length();
            // A missing or empty file has length 0 and yields null.
            if (fileLength > 0) {
                final InputStream is = new FileInputStream(file);
                final byte buffer[] = new byte[fileLength];
                is.read(buffer);
                is.close();
                final Parcel p = Parcel.obtain();
                p.unmarshall(buffer, 0, buffer.length);
                // Rewinds to the start so the fields are read back from the first int.
                p.setDataPosition(0);
                headers = new HashMap<String, List<String>>();
                int i;
                final int sizeMap = p.readInt();
                for (i = 0; i < sizeMap; i++) {

                    final String key = p.readString();
                    final int szList = p.readInt();
                    List<String> list = new ArrayList<String>();
                    for (int j = 0; j < szList; j++) {
                        final String value = p.readString();
                        list.add(value);
                    }
                    headers.put(key, list);
                }
                p.recycle();
            }
        } catch (Exception x) {
            LogTv.e(TAG, String.valueOf(x));
        }
        return headers;
    }

    private static void writeHeadersToFile(Map<String, List<String>> headers, File file) {
        try {
            final Parcel p = Parcel.obtain();
            // The count goes first so the reader knows how many key entries follow.
            p.writeInt(headers.size());
            for (String key : headers.keySet()) {
                p.writeString(key);
                List<String> values = headers.get(key);
                int i, size = values.size();
                p.writeInt(size);
                for (i = size - 1; i >= 0; i--) {
                    p.writeString(values.get(i));
                }
            }
            final OutputStream os = new FileOutputStream(file);
            os.write(p.marshall());
            os.close();
            p.recycle();
        } catch (Exception x) {
            LogTv.e(TAG, String.valueOf(x));
        }
    }
}
