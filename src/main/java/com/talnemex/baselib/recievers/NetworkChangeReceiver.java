/*
 * Keeps a connected flag per network type from Wi-Fi state and connectivity broadcasts. It folds
 * those flags into one of the three OfflineCallback statuses and notifies callbacks only when that
 * status changes. getConnectStatus instead asks ConnectivityManager directly and ignores the
 * receiver's state.
 */
package com.talnemex.baselib.recievers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Hashtable;

public class NetworkChangeReceiver extends BaseSystemPropertyChangeReceiver<NetworkChangeReceiver.OfflineCallback>
{
	/**
	 * Starts as DISCONNECTED, so a first DISCONNECTED result produces no notification.
	 */
	private int mStatus = OfflineCallback.DISCONNECTED;

    /**
     * Types beyond the four seeded below are added when a broadcast reports them.
     */
    private final Hashtable<Integer, Boolean> mNetworkStatuses = new Hashtable<>();

    @SuppressLint("InlinedApi")
    public NetworkChangeReceiver()
    {
        mNetworkStatuses.put(ConnectivityManager.TYPE_MOBILE, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIFI, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIMAX, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_ETHERNET, false);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if(action!=null)
		{
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) 
			{
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(info != null)
                {
                    mNetworkStatuses.put(ConnectivityManager.TYPE_WIFI, info.isConnected());
                    notifyAllCallbacks(getOverallConnectionStatus());
                }
			} 
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) 
			{
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // Notifies DISCONNECTED directly and leaves the per-type flags unchanged, so the
                // next computed status still starts from them.
                if(noConnectivity)
                    notifyAllCallbacks(OfflineCallback.DISCONNECTED);
                else {
                    NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Falls back to the currently active network when the broadcast carries no
                    // NetworkInfo.
                    if(mNetworkInfo==null) {
                        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        mNetworkInfo = connMgr.getActiveNetworkInfo();
                    }
                    if(mNetworkInfo!=null)
                    {
                        // Here we set 'connected' to actual state of this network.
                        mNetworkStatuses.put(mNetworkInfo.getType(), mNetworkInfo.isConnected());
                        notifyAllCallbacks(getOverallConnectionStatus());
                    }
                }
			}
		}
	}

	/**
	 * Any true flag means connected, and Wi-Fi or WiMAX decides the kind. For example, mobile true
	 * with Wi-Fi and WiMAX false gives CONNECTED; Wi-Fi true gives CONNECTED_WIFI; all false gives
	 * DISCONNECTED.
	 */
	private int getOverallConnectionStatus()
    {
        boolean someoneConnected = false;
        for(boolean value:mNetworkStatuses.values())
        {
            someoneConnected = value;
            if(someoneConnected)
                break;
        }

        if (!someoneConnected)
            return OfflineCallback.DISCONNECTED;
        else if(!mNetworkStatuses.get(ConnectivityManager.TYPE_WIFI) && !mNetworkStatuses.get(ConnectivityManager.TYPE_WIMAX))
            return OfflineCallback.CONNECTED;
        else
            return OfflineCallback.CONNECTED_WIFI;
    }
	
	public static int getConnectStatus(Context context)
	{
		int status = OfflineCallback.DISCONNECTED;

		if(context != null)
		{
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connMgr.getActiveNetworkInfo();
			// A network that is still connecting already counts as connected here; a null context
			// or no active network gives DISCONNECTED.
			if (ni != null && ni.isConnectedOrConnecting()) 
			{
				switch (ni.getType()) 
				{
		            case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
		                status = OfflineCallback.CONNECTED_WIFI;
		                break;
		            default:
		                status = OfflineCallback.CONNECTED;
		                break;
				}
			} 
		}

		return status;
	}
	
	public static boolean isOffline(int status)
	{
		return status == OfflineCallback.DISCONNECTED;
	}
	
	public void notifyAllCallbacks(int newStatus)
	{
		// A repeated status makes no calls, so callbacks see changes only.
		if(mStatus != newStatus)
		{
			mStatus = newStatus;
			
			// Callbacks run while the list lock is held, so adding or removing a callback from
			// inside one waits on nothing but can reenter this same lock.
			synchronized(mCallbacks)
			{
				for(OfflineCallback callback:mCallbacks)
				{
					callback.onConnectionStatusChanged(mStatus);
				}
			}
		}
	}
	
	public interface OfflineCallback
	{
		public static final int DISCONNECTED = 0;
		public static final int CONNECTED_WIFI = 1;
		public static final int CONNECTED = 2;
		
		public void onConnectionStatusChanged(int status);
	}
}
