/*
 * Callback adapter handed to the native player. The native side calls it to log, to report quality
 * statistics and to ask for the player type, storages, display size, logging state and preview
 * mode. Each of these is answered from application-wide helpers or from the owning
 * TalneMexMediaPlayerNative. Statistics are copied into a single PlayerQOS object, kept for the
 * lifetime of this adapter, and pushed to that object's listeners.
 */
package com.talnemex.libtvmediaplayer;

import android.graphics.Point;
import android.util.Log;

import com.velsarix.IMediaPlayerNativeExternal;
import com.velsarix.MediaPlayerNativeStatistic;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.util.ArrayList;

public class TalneMexMediaPlayerNativeInterface implements IMediaPlayerNativeExternal {

	private TalneMexMediaPlayerNative mImpl;
	PlayerQOS mQOS = new PlayerQOS();
	
	public TalneMexMediaPlayerNativeInterface(TalneMexMediaPlayerNative impl) {
		mImpl = impl;
	}
	
	@Override
	public void OnLog(int priority, String tag, String msg) {
		// Only error, warning and info priorities reach LogTv; debug, verbose and any other
		// priority are dropped.
		if (priority == Log.ERROR){
			LogTv.e(tag, msg); 
		} else if (priority == Log.WARN){
			LogTv.w(tag, msg);
		} else if (priority == Log.INFO){
			LogTv.i(tag, msg);
		}
	}

	@Override
	public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic statistic) {
		ArrayList<PlayerQOS.IMediaPlayerQOSListener> listeners;
		
		// Nothing is copied or sent when the statistic is null or no listener list exists.
		if ((statistic == null) || (mQOS == null) || (mQOS.getListeners() == null)) {
			return;
		}

		mQOS.mBufferLengthBytes = statistic.mBufferLengthBytes;
		mQOS.mBufferLengthChunks = statistic.mBufferLengthChunks;
		mQOS.mBufferLengthMsec = statistic.mBufferLengthMsec;
		mQOS.mBufferLengthPercents = statistic.mBufferLengthPercents;

		mQOS.mNetworkBandwidth = statistic.mNetworkBandwidth;
		mQOS.mStreamBandwidth = statistic.mStreamBandwidth;
		mQOS.mResolutionHeight = statistic.mResolutionHeight;
		mQOS.mResolutionWidth = statistic.mResolutionWidth;
		
	    mQOS.mNetTotalTimeMs = statistic.mNetTotalTimeMs;
	    mQOS.mNetStartTransferTimeMs = statistic.mNetStartTransferTimeMs;
	    mQOS.mNetNameLookupTimeMs = statistic.mNetNameLookupTimeMs;
	    mQOS.mNetConnectTimeMs = statistic.mNetConnectTimeMs;
	    mQOS.mNetDownloadBytes = statistic.mNetDownloadBytes;
	    mQOS.mNetStatusCode = statistic.mNetStatusCode;
	    mQOS.mDRMType = statistic.mDRMType;
		mQOS.mNetLocalIP = statistic.mNetLocalIP;
		mQOS.mNetPrimaryIP = statistic.mNetPrimaryIP;

		// Listeners run synchronously on the caller's thread and all receive the same mQOS
		// instance. The next statistic overwrites that instance, so a listener that needs the
		// values later must copy them.
		listeners = mQOS.getListeners(); 
		for (PlayerQOS.IMediaPlayerQOSListener listener : listeners) {
			listener.onNotify(mQOS); // call to upper layer can block us a bit here for some time
		}
	}

	@Override
	public int getPlayerType() {
		return PlayerUtils.getPlayerType(1);
	}
    @Override
    public Object[] storages()
    {
        return ApplicationBase.getInstance().getStorageStatusChangeReceiver().getStorages().toArray();
    }

    @Override
    public Point displaySize() {
        return Util.getDisplaySizeFromPreferences();
    }

    @Override
    public boolean isLogEnable() {
        return LogTv.isLogEnabled();
    }

    @Override
    public boolean isPreview() {
        // Without an owning player the answer is false.
        return (mImpl != null ? mImpl.isPreview() : false);
    }
}
