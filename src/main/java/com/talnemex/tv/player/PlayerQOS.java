/*
 * Holds the latest quality-of-service figures of a playback as public fields and keeps a lazily
 * created list of listeners to notify about them. get maps nine of the ID values onto int fields.
 * The IP strings, status code, byte and chunk counts and resolution can only be read from the
 * fields directly.
 */
package com.talnemex.tv.player;

import java.util.ArrayList;

public class PlayerQOS {

    // get last statistic attribute value by passed ID
    public int get(ID id) {
        // EMPTY falls to the default branch and yields 0, the same as an unset field, so 0 does
        // not tell a missing value from a real zero. A null id throws NullPointerException at the
        // switch.
        int res = 0;

        switch (id) {
        case NET_BANDWIDTH:
            res = mNetworkBandwidth;
            break;
        case STREAM_BANDWIDTH:
            res = mStreamBandwidth;
            break;

        case NET_TOTAL_TIME:
            res = mNetTotalTimeMs;
            break;
        case NET_START_TRANSFER_TIME:
            res = mNetStartTransferTimeMs;
            break;
        case NET_NAME_LOOKUP_TIME:
            res = mNetNameLookupTimeMs;
            break;
        case NET_CONNECT_TIME:
            res = mNetConnectTimeMs;
            break;

        case BUFFER_MILI_SECONDS:
            res = mBufferLengthMsec;
            break;
        case BUFFER_PERCENTS:
            res = mBufferLengthPercents;
            break;
        case DRM_TYPE:
            res = mDRMType;
            break;
        default:
            break;
        }
        return res;
    }

    public interface IMediaPlayerQOSListener {
        void onNotify(PlayerQOS qos);
    }

    /**
     * Stays null until the first addListener, so getListeners returns null before then. The list
     * accepts duplicates and offers no removal.
     */
    ArrayList<IMediaPlayerQOSListener> mListeners     = null;

    public final ArrayList<IMediaPlayerQOSListener> getListeners() {
        return mListeners;
    }

    public void addListener(IMediaPlayerQOSListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<IMediaPlayerQOSListener>();
        }
        mListeners.add(listener);
    }

    /**
     * EMPTY has no field behind it in get.
     */
    public enum ID {
        EMPTY, STREAM_BANDWIDTH, NET_BANDWIDTH, NET_TOTAL_TIME, NET_START_TRANSFER_TIME, NET_NAME_LOOKUP_TIME, NET_CONNECT_TIME, BUFFER_MILI_SECONDS, BUFFER_PERCENTS, DRM_TYPE
    }

    /** Current stream bandwidth **/
    public int     mStreamBandwidth                 = 0;
    /** Current network bandwidth **/
    public int     mNetworkBandwidth                = 0;

    public String  mNetPrimaryIP                    = null;
    public String  mNetLocalIP                      = null;
    public int     mNetTotalTimeMs                  = 0;
    public int     mNetStartTransferTimeMs          = 0;
    public int     mNetNameLookupTimeMs             = 0;
    public int     mNetConnectTimeMs                = 0;
    public int     mNetStatusCode                   = 0;
    public int     mNetDownloadBytes                = 0;

    public int     mBufferLengthMsec                = 0;
    public int     mBufferLengthChunks              = 0;
    public int     mBufferLengthBytes               = 0;
    public int     mBufferLengthPercents            = 0;

    public int     mDRMType                         = 0;

    public int     mResolutionWidth                 = 0;
    public int     mResolutionHeight                = 0;

}
