/*
 * Bound service that wraps one lazily created native player for offline storage work: preparing a
 * stored source, starting, removing and querying downloads, and listing stored tracks. Each public
 * operation first calls createPlayer, so the player is rebuilt on demand after release, and
 * unbinding releases it. The player's info, prepared and error callbacks are forwarded to a single
 * DownloadListener set by the client. Download progress appears in a foreground notification. The
 * client sets the title and intents, calls showNotification, then feeds updateNotification, which
 * also estimates the time left from a progress baseline that resetDownload clears.
 */
package com.talnemex.libtvmediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.velsarix.MediaPlayerNative;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.StorageTrackInfo;
import com.talnemex.utils.LogTv;

import java.io.IOException;

public class TalneMexMediaStorageService extends Service
						 implements MediaPlayerNative.OnInfoListener,
						 			MediaPlayerNative.OnPreparedListener,
						 			MediaPlayerNative.OnErrorListener
{
	/**
	 * Receives the events forwarded from the player callbacks; only one listener is held at a
	 * time, and setting a new one replaces the old.
	 */
	public interface DownloadListener
	{
		public void onProgress(int percent);
		public void onPrepared();
		public void onError(int what, int extra);
	}
	
	public static final int STORAGE_UKNOWN = 0;
	public static final int STORAGE_INTERNAL = 1;
	public static final int STORAGE_SD = 2;
	public static final int STORAGE_EXTERNAL = 3;
	
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_ADDED = 1;
	public static final int STATE_IN_PROGRESS = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_FINISHED = 4;
	
	public static final int STATE_ERROR = -1;
	public static final int STATE_ERROR_MEDIA_UNMOUNTED = -3;
	public static final int STATE_ERROR_NOT_ENOUGH_SPACE = -5;
	public static final int STATE_ERROR_CONTENT_UNAVAILABLE = -7;
	
	private static final int NOTIFICATION_ID = 999;
    // Binder given to clients
    protected final IBinder mBinder = new LocalBinder();
    
    /**
     * Returned from onUnbind; while it is false, onRebind is not called for later binds.
     */
    boolean mAllowRebind = false;
    
    private DownloadListener mDownloadListener = null;
    private MediaPlayerNative mPlayer = null;
    
    private String mTitle;
    private String mSubTitle;
    
    private NotificationCompat.Builder mNotification;
    PendingIntent mPauseIntent;
    PendingIntent mNotificationIntent;

    /**
     * Progress in MB and wall-clock time recorded at the first updateNotification after a reset. A
     * value of -1 means no baseline yet, and resetDownload uses it to tell whether progress was
     * reported.
     */
    private int mStartProgress = -1;
    private long mStartTime = 0;
    
    public class LocalBinder extends Binder
	{
        public TalneMexMediaStorageService getService()
		{
            return TalneMexMediaStorageService.this;
        }
    }
    
    public void setDownloadListener(DownloadListener listener)
    {
    	mDownloadListener = listener;
    }

    /**
     * Sets the stored source and starts asynchronous preparation; the result arrives through
     * onPrepared or onError, and an IOException from either step is only logged.
     */
    public void setDataSourceAndPrepareAcync(String uri, String id)
    {
    	createPlayer();
    	try
		{    		
    		mPlayer.setDataSourceStorage(uri, id);
    		mPlayer.prepareAcyncStorage();	
		}
		catch(IOException e)
		{
			LogTv.e(this, "[TalneMexMediaStorageService] ERROR setDataSourceAndPrepareAsync: " + e.getMessage());
		}    	
    }
    
    public void startDownload(int to, int from)
    {
    	createPlayer();
    	if (mPlayer != null){
    		mPlayer.setStorage(to);
    		mPlayer.saveStorage(from);
		}
    	
    }
    
    /**
     * The player is reset only if progress was reported since the last reset. The baseline is
     * cleared and the foreground notification removed either way.
     */
    public void resetDownload(){
    	if (mStartProgress >= 0){
        	reset();
    	}
    	mStartProgress = -1;
    	cancelNotification();
	}
    
    public void removeDownload(String id){
    	createPlayer();
    	mPlayer.removeStorage(id);
    }
    
    public boolean isExistDownload(String contentID){
    	createPlayer();
    	return mPlayer.isExistDownload(contentID);
    }
    
    /**
     * Resets, then frees the player and drops the reference; any later public call creates a new
     * player.
     */
    public void release(){
   		reset();
    	if (mPlayer != null){
    		mPlayer.release();
    		mPlayer = null;
    	}
    }
    
    public void reset(){
    	if (mPlayer != null){
    		mPlayer.reset();
    	}
    }
    
    public StorageTrackInfo[] getStorageTracks()
    {
    	return getStorageTrackById(null);
    }
    
    public StorageTrackInfo[] getStorageTrackById(String contentId)
    {
    	createPlayer();
    	return getStorageTracks(contentId);
    } 
    
    public PlayerTrackInfo[] getTracks()
    {
    	createPlayer();
    	PlayerTrackInfo[] trackInfo = new PlayerTrackInfo[0];
    	if (mPlayer != null){
    		trackInfo = TalneMexMediaPlayerNative.toPlayerTracks(mPlayer.getTracks(), false);
    	}
    	return trackInfo;
    }
    
	/**
	 * Maps each native StorageInfo to a StorageTrackInfo holding its id, duration and expiration
	 * date. Returns an empty array, never null, when there is no player or no tracks.
	 */
	private StorageTrackInfo[] getStorageTracks(String sourceId) throws IllegalStateException
	{
		StorageTrackInfo [] result = new StorageTrackInfo[0];
		if (mPlayer != null){
			MediaPlayerNative.StorageInfo [] storageTracks = mPlayer.getStorageTracks(sourceId);
			if ((storageTracks != null) && (storageTracks.length > 0))
			{
				result = new StorageTrackInfo[storageTracks.length];
			for (int i = 0; i < storageTracks.length; ++i)
			{
				MediaPlayerNative.StorageInfo storageInfo = storageTracks[i];
					result[i] = new StorageTrackInfo(storageInfo.mId, storageInfo.mDuration, storageInfo.mExpirationDate);
				}
			}
		}
				return result;
		}

    
    		
    @Override
    public IBinder onBind(Intent intent)
	{
        return mBinder;
    }
    
    /**
     * Unbinding frees the native player, so a client that binds again works with a fresh one.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
    	release();
        return mAllowRebind;
    }
 
    @Override
    public void onRebind(Intent intent)
    {

    }
    
    @Override
	public void onCreate()
	{
        if(ApplicationBase.getInstance().isTestMode())
        	Toast.makeText(this, "TalneMexMediaStorageService starting", Toast.LENGTH_SHORT).show();
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	return START_STICKY;
    }

    @Override
    public void onDestroy()
	{

    }

    @Override
	public boolean onInfo(MediaPlayerNative mp, int what, int extra)
    {
    	LogTv.i(this, "[TalneMexMediaStorageService] onInfo: " + what + " extra: " + extra);
    	// -1200: download progress, extra carries the value
    	if (what == -1200)
    	{
    		if (mDownloadListener != null)
    		{
    			mDownloadListener.onProgress(extra);
    		}
    	}
    	// True is returned for every code, including those that are only logged.
    	return true;
    }
    
    @Override
	public void onPrepared(MediaPlayerNative mp)
    {
    	LogTv.d(this, "[TalneMexMediaStorageService] onPrepared");
    	if(mDownloadListener != null)
    	{
    		mDownloadListener.onPrepared();
    	}
    }
    
    @Override
	public boolean onError(MediaPlayerNative mp, int what, int extra)
    {
    	LogTv.d(this, "[TalneMexMediaStorageService] onError:" + what + " extra:" + extra);
    	if(mDownloadListener != null)
    	{
    		mDownloadListener.onError(what, extra);
    	}
    	return false;
    }
    
    public void setNotificationTitle(String title, String subTitle)
    {
    	mTitle = title;
    	mSubTitle = subTitle;
    }
    public void setNotificationIntent(PendingIntent intent)
    {
    	mNotificationIntent = intent;
    }
    public void setPauseIntent(PendingIntent intent)
    {
    	mPauseIntent = intent;
    }
    
    /**
     * Does nothing until a non-empty title has been set with setNotificationTitle. Otherwise it
     * builds a fresh notification and puts the service in the foreground.
     */
    public void showNotification()
    {	
    	if(!TextUtils.isEmpty(mTitle))
    	{
			String content = "";
			createNotification(android.R.drawable.ic_media_pause, content);
		}
    }
    
    public void updateNotification(int progressMb, int maxMb)
    {
    	// The first call after a reset records the starting point for the speed estimate, even if
    	// no notification exists yet.
    	if (mStartProgress < 0)
    	{
    		mStartProgress = progressMb;
    		mStartTime = System.currentTimeMillis();
    	}
    	
    	if(mNotification != null)
    	{
			String time = "";
			int delta = progressMb - mStartProgress;
			// Time left comes from the average speed since the baseline. Example: baseline 10 MB,
			// now 30 of 110 MB after 20 s gives delta 20 and remaining 80*1024 = 81920. Speed is
			// 20*1024/20 = 1024 per second, so 80 seconds are left. No estimate is added when
			// nothing has been gained, under a second has passed, or the speed rounds to zero.
			if (delta > 0)
			{
				int bytesLeft = (maxMb - progressMb) * 1024;
				long currentTime = System.currentTimeMillis();
				int seccondsRuinging = (int)((currentTime - mStartTime) / 1000);
				if (seccondsRuinging > 0)
				{
					int bytesPerSecond = delta * 1024 / seccondsRuinging;
					if (bytesPerSecond > 0)
					{
						int seccondsLeft = bytesLeft / bytesPerSecond;
						time = ", " + DateUtils.getRelativeTimeSpanString(currentTime + seccondsLeft * 1000, currentTime, 0, DateUtils.FORMAT_NUMERIC_DATE);
					}
				}
			}
    		String mb = getResources().getString(R.string.mb);
			String content = String.format("%d %s / %d %s", progressMb, mb, maxMb ,mb) + time;
			mNotification.setContentText(content);
    		mNotification.setProgress(maxMb, progressMb, false);
    		// Reposting under the same NOTIFICATION_ID replaces the earlier notification instead
    		// of adding another.
    		startForeground(NOTIFICATION_ID, mNotification.build());
    	}
    }
    
    public void cancelNotification()
	{
    	// Clearing the builder makes later updateNotification calls skip drawing until
    	// showNotification builds a new one.
    	stopForeground(true);
    	mNotification = null; 
    }
    
	private void createNotification(int icon, CharSequence title)
    {
    	mNotification = new NotificationCompat.Builder(this);
        
        mNotification.setContentTitle(mTitle)
	    .setContentText(mSubTitle)
        .setTicker(mTitle)
	    .setSmallIcon(android.R.drawable.stat_sys_download)
	    .setContentIntent(mNotificationIntent);
        
    	// The bar stays indeterminate until the first updateNotification sets real MB values.
    	mNotification.setProgress(100, 0, true);
		startForeground(NOTIFICATION_ID, mNotification.build());
    }
   
    /**
     * The player is created with a null argument the first time and reused after that. Listeners
     * are registered only when setContext returns true.
     */
    private void createPlayer()
    {
    	if (mPlayer == null)
    	{
    		mPlayer = TalneMexMediaPlayerNative.create(null);
    	}

    	Context appContext = ApplicationBase.getInstance().getApplicationContext();
    	if(mPlayer.setContext(appContext))
    	{
        	mPlayer.setOnInfoListener(this);
        	mPlayer.setOnPreparedListener(this);
        	mPlayer.setOnErrorListener(this);
    	}
    }
}
