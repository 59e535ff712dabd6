/*
 * Collects statistics that arrive in Parcels from native info events. Playback, error and stream
 * strings go into a queue that is checked against 32 entries before each add and is drained by
 * pull. QOS events overwrite the fields of the single QOSStatistic that getQOS returns. push takes
 * over the parcel and recycles it on every path, so callers must not use it afterwards.
 */
package com.velsarix;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

public class MediaPlayerNativeStatistic {

    private static final String TAG = "MediaPlayerNativeStatistic";
    private static final boolean ENABLE_LOGGING = false;
    private static final int STATISTIC_MAX_VALUES = 32;

    private static final int STATISTIC_PLAYBACK_ID = 1;
    private static final int STATISTIC_PLAYBACK_ERROR_ID = 2;
    private static final int STATISTIC_STREAM_ID = 3;

    private LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
    private QOSStatistic mQOS = new QOSStatistic();


    public void push(int what, Parcel parcel) {
        if (what == MediaPlayerNativeCommon.MEDIA_INFO_PLAYBACK_STATISTIC) {
            // Once 32 stats are waiting, a new one is dropped rather than queued; the parcel is
            // still recycled below.
            if (mQueue.size() < STATISTIC_MAX_VALUES) {
                // Reads from the start: an int key, then the string.
                parcel.setDataPosition(0);
                final int key = parcel.readInt();
                final String stat = parcel.readString();
                push(key, stat);
            }
        } else if (what == MediaPlayerNativeCommon.MEDIA_INFO_QOS) {
            parcelToQOS(parcel);
        }
        parcel.recycle();
    }

    /**
     * Returns null rather than an empty array when nothing is queued; otherwise it returns the
     * waiting strings in arrival order and empties the queue.
     */
    public String[] pull() {
        final String[] result, array;
        if (mQueue.isEmpty()) {
            result = null;
        } else {
            array = mQueue.toArray(new String[0]);
            mQueue.clear();
            result = array;
        }
        return result;
    }

    public QOSStatistic getQOS() {
        return mQOS;
    }

    @SuppressLint("NewApi") private void push(int key, String value) {
        // Null or empty strings are ignored; stream stats are rewritten, playback and error stats
        // are queued as they are, and any other key is dropped.
        if (!TextUtils.isEmpty(value)) {
            if (key == STATISTIC_STREAM_ID) {
                // The chunk URL inside a stream stat is replaced by its Base64 form.
                int beg = value.indexOf("http://");
                int end = value.indexOf(";", beg);
                if (beg > 0 && end > 0) {
                    final String url = value.substring(beg, end);
                    String encoded = "";
                    if (!TextUtils.isEmpty(url)) {
                        encoded = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
                    }
                    // Quoting makes dots or question marks in the URL literal, and the Base64 text
                    // has no "$" or "\" to disturb the replacement.
                    value = value.replaceFirst(Pattern.quote(url), encoded);
                }
            } else if (key != STATISTIC_PLAYBACK_ERROR_ID &&
                    key != STATISTIC_PLAYBACK_ID) {
                return;
            }
            mQueue.add(value);
        }
    }

    private void parcelToQOS(Parcel parcel) {
        // Reads fifteen ints and then two strings from the start, in a fixed order that must match
        // how the sender wrote them; the same QOSStatistic object is updated in place.
        parcel.setDataPosition(0);
        mQOS.mBufferLengthMsec = parcel.readInt();
        mQOS.mBufferLengthChunks = parcel.readInt();
        mQOS.mBufferLengthBytes = parcel.readInt();
        mQOS.mBufferLengthPercents = parcel.readInt();
        mQOS.mNetworkBandwidth = parcel.readInt();
        mQOS.mStreamBandwidth = parcel.readInt();
        mQOS.mResolutionWidth = parcel.readInt();
        mQOS.mResolutionHeight = parcel.readInt();
        mQOS.mNetTotalTimeMs = parcel.readInt();
        mQOS.mNetStartTransferTimeMs = parcel.readInt();
        mQOS.mNetNameLookupTimeMs = parcel.readInt();
        mQOS.mNetConnectTimeMs = parcel.readInt();
        mQOS.mNetDownloadBytes = parcel.readInt();
        mQOS.mNetStatusCode = parcel.readInt();
        mQOS.mDRMType = parcel.readInt();
        mQOS.mNetLocalIP = parcel.readString();
        mQOS.mNetPrimaryIP = parcel.readString();
    }

    public class QOSStatistic {
        public int mBufferLengthMsec;
        public int mBufferLengthChunks;
        public int mBufferLengthBytes;
        public int mBufferLengthPercents;
        public int mNetworkBandwidth;
        public int mStreamBandwidth;
        public int mResolutionWidth;
        public int mResolutionHeight;
        public int mNetTotalTimeMs;
        public int mNetStartTransferTimeMs;
        public int mNetNameLookupTimeMs;
        public int mNetConnectTimeMs;
        public int mNetDownloadBytes;
        public int mNetStatusCode;
        public int mDRMType;
        public String mNetLocalIP;
        public String mNetPrimaryIP;
    }
}
