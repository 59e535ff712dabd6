/*
 * Turns media player callbacks into compact playback statistics records, buffers them and sends
 * them to a server as GET query parameters. setParams sets the server URL and the per-session
 * query parameters and starts a heartbeat timer. onSetDataSource opens a watch session and starts
 * a one-second current-state timer. Callbacks from the player add events to one shared payload,
 * which is sent on each heartbeat, when it grows past 1500 characters, on setParams and on
 * onReset. For native players, send and the timer also pull the player's own events through
 * getStatistic; onReset sends the last payload and stops both timers.
 */
package com.talnemex.tv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.tasks.HttpTaskDownload;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SpbMediaPlayerStatistics implements ITalneMexMediaPlayerStatistics {

	/**
	 * Appended by buildEvent to every record, so records can be concatenated into one payload
	 * string.
	 */
	private static final String EVENT_SEPARATOR = ";";
	
	/**
	 * Info codes checked by onInfo: 701 and 702 open and close a buffering period, and 703 carries
	 * the bandwidth in extra.
	 */
	public static final int MEDIA_INFO_BUFFERING_START 	 = 701;
	public static final int MEDIA_INFO_BUFFERING_END 	 = 702;
	public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
	
	
	//time between /current statuses
	private final static int CURRENT_STATE_PERIOD = 1000;

	/**
	 * Static, so it holds the manager from the most recently constructed instance; getNetworkType
	 * returns an empty field while it is null.
	 */
	static ConnectivityManager mConnectivityManager = null;

	
	//state
	private final static int MEDIA_PLAYER_STATE_ERROR 			= 0;
	private final static int MEDIA_PLAYER_IDLE 					= 1;
	private final static int MEDIA_PLAYER_INITIALIZED 			= 2;
	private final static int MEDIA_PLAYER_PREPARING 			= 3;
	private final static int MEDIA_PLAYER_PREPARED 				= 4;
	private final static int MEDIA_PLAYER_STARTED 				= 5;
	private final static int MEDIA_PLAYER_PAUSED 				= 6;
	private final static int MEDIA_PLAYER_STOPPED 				= 7;
	private final static int MEDIA_PLAYER_PLAYBACK_COMPLETE 	= 8;
	private final static int MEDIA_PLAYER_STATE_TERMINATED 		= 9;
	
	
	//param name
	private final static String PARAM_VERSION 			= "v";
	private final static String PARAM_DEVICE_OS 		= "do";
	private final static String PARAM_DEVICE_PLAYER 	= "dp";
	private final static String PARAM_APP_SESSION_ID 	= "s";
	private final static String PARAM_APP_ID 			= "a";
	private final static String PARAM_USER_ID 			= "u";
	private final static String PARAM_DEVICE_ID 		= "d";
	private final static String PARAM_ITEM_TYPE 		= "t";
	private final static String PARAM_ITEM_ID 			= "i";
	private final static String PARAM_WATCH_SESSION_ID 	= "w";
	private final static String PARAM_NUMBER 			= "n";
	private final static String PARAM_PAYLOAD 			= "p";
	private final static String PARAM_TIMESTAMP 		= "ts";
	
	
	private static final String VERSION = "1";
	private final static String TALNEMEX_PLAYER = "talnemex";
	private final static String DEFAULT_PLAYER = "default";
	private final static String DEVICE_OS = "android";
	
	private final static String ORIENTATION_LANDSCAPE = "l";
	private final static String SESSION_TERMINATED = "t";
	private final static String FREEZ_REASON_BUFFERING = "b";
	
	private static final String CONNECTION_TYPE_WIFI = "w";
	private static final String CONNECTION_TYPE_MOBILE = "m";
	
	/* player states */
	private final static String PLAYER_STATE_BUFFERING 	= "b";
	private final static String PLAYER_STATE_PAUSED 	= "pd";
	private final static String PLAYER_STATE_PLAYING 	= "p";

	/* events */
	private final static String SESSION_STARTED		= "s";
	
	private final static String CURRENT_PLAYBACK_STATE		= "c";

	private final static String INITIAL_BUFFERING_STARTED = "ibs";
	private final static String INITIAL_BUFFERING_ENDED   = "ibe";
	private final static String FREEZE_STARTED 			  = "fs";
	private final static String FREEZE_ENDED 			  = "fe";
	
	private final static String PLAYING_PAUSED = "pp";
	private final static String PLAYING_RESUMED = "pr";
	private final static String PLAYBACK_ERROR = "e";
	
	private final static String RESOLUTION_SEPARATOR = "x";
	private final static String ARGS_SEPARATOR 	 = ":";
	
	/**
	 * Default heartbeat in ms; setParams replaces it with the INTERVAL value from the Bundle.
	 */
	private final static int HEARTBEAT_PERIOD  			= 5 * 1000;
	
	
	private final static String TERMINATE_REASON_PLAYER_CRASH 	= "c";
	private final static String TERMINATE_REASON_NETWORK_ERROR 	= "n";
	private final static String TERMINATE_REASON_BY_USER 		= "u";

	/**
	 * Preference key of a counter that each constructed instance increments; the value read
	 * becomes the app session id.
	 */
	private static final String SESSION_ID = "StatisticsSessionID";
	
	/**
	 * Bundle keys read by setParams.
	 */
	protected static final String WATCH_ID 		= "watch_id";
	protected static final String USER_ID 			= "user_id";
	protected static final String DEVICE_ID 		= "device_id";
	protected static final String APP_ID 			= "app_id";
	protected static final String WATCH_ITEM_ID 	= "watch_item_id";
	protected static final String WATCH_ITEM_TYPE 	= "watch_item_type";
	protected static final String HREF 			= "href";
	protected static final String INTERVAL			= "interval";
	
	/**
	 * A single thread runs the HTTP tasks one at a time, in the order they were submitted.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the Looper of the constructing thread, so the heartbeat and current-state runnables
	 * run there and share fields with the callbacks without locking.
	 */
	private final Handler mHandler 	 = new Handler();
	
	private final Runnable mHeartbeat = new Runnable() {

		@Override
		public void run() {
			onHeartbeat();
		}
	};
	
	private final Runnable mCurrentStateTimer = new Runnable() {

		@Override
		public void run() {
			sendCurrentState();
		}
	};
	
	/**
	 * True from setParams until the first buffering period ends, or until buffering starts more
	 * than 5 s after setParams.
	 */
	private boolean mInitialBuffering;
	private String mTerminateReason;
	private IMediaPlayer mPlayer = null;
	
	private int 				mCurrentPlayerState = MEDIA_PLAYER_IDLE;
	private String 				mServer 		= null;
	private int 				mHeartbeatPeriod = HEARTBEAT_PERIOD;
	private int 				mHeartbeatNumber = 0;
	/**
	 * 0 means not buffering; onInfo relies on it to ignore a repeated start or an end with no
	 * start.
	 */
	private long 				mBufferingStartTime = 0;
	private int 				mVideoWidth = 0;
	private int 				mVideoHeight = 0;
	private int 				mVideoBandwidth = 0;
	/**
	 * Set when setParams runs; onInfo measures against it to tell initial buffering from a freeze.
	 */
	private long 				mPlayingStartTime = 0;
	/**
	 * Selects the path where the player's own getStatistic events are sent instead of snapshots
	 * built here.
	 */
	private boolean 			mIsNative = false;
	/**
	 * When true, records carry a playback position; for live items the position field is left
	 * empty.
	 */
	private boolean 			mIsVod;

	/**
	 * Concatenated records waiting to be sent; resetPayload replaces it with a new builder.
	 */
	private StringBuilder 		mPayload;
	private String 				mAppSessionID;
	private ArrayList<NameValuePair> mStaticParams;
	/**
	 * Position captured by onStop and cleared by onStart; the termination record uses it for VOD
	 * items.
	 */
	private String				mStoppedPosition;
	
	/**
	 * Reads the stored counter, using 1 if it is absent, and commits counter+1 synchronously. The
	 * first instance gets "1" and the next gets "2". Without an application instance, the session
	 * id stays null and addPair leaves it out.
	 */
	public SpbMediaPlayerStatistics() {
		resetPayload();
		ApplicationBase app = ApplicationBase.getInstance();
		if (app != null) {
			mConnectivityManager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
			SharedPreferences sp = app.getSharedPreferences();
			int sessionId = sp.getInt(SESSION_ID, 1);
			sp.edit().putInt(SESSION_ID, sessionId + 1).commit();
			mAppSessionID = Integer.toString(sessionId);
		}
	}

	@Override
	public void setParams(Bundle info) {
		// Flushes the previous session's events to the previous server with its old parameters
		// before they are replaced.
		if (mHeartbeatNumber != 0)
			send();
		
		// A null Bundle disables sending, because isEnabled tests mServer.
		if (info == null) {
			mServer = null;
			return;
		}
		
		String href = info.getString(HREF);
		// An empty href returns early and keeps the previous server and parameters.
		if (TextUtils.isEmpty(href)) return; 
		
		mServer 		= href;
		
		mStaticParams = new ArrayList<NameValuePair>();
		addPair(mStaticParams, PARAM_VERSION, 		VERSION );
		addPair(mStaticParams, PARAM_DEVICE_OS, 	DEVICE_OS);
		addPair(mStaticParams, PARAM_APP_SESSION_ID,mAppSessionID);
		addPair(mStaticParams, PARAM_APP_ID,   		info.getString(APP_ID));			
		addPair(mStaticParams, PARAM_USER_ID, 		info.getString(USER_ID));			
		addPair(mStaticParams, PARAM_DEVICE_ID, 	info.getString(DEVICE_ID));
		addPair(mStaticParams, PARAM_ITEM_TYPE, 	info.getString(WATCH_ITEM_TYPE));
		addPair(mStaticParams, PARAM_ITEM_ID,		info.getString(WATCH_ITEM_ID));
		addPair(mStaticParams, PARAM_WATCH_SESSION_ID, info.getString(WATCH_ID));
		
		
		// Item type "v" marks VOD; without that key, the server URL is searched for "t=v".
		if (info.containsKey(WATCH_ITEM_TYPE))
			mIsVod = TextUtils.equals(info.getString(WATCH_ITEM_TYPE), "v");
		else
			mIsVod = mServer.contains("t=v");
		
		// The interval is given in seconds, with 5 passed as the fallback. It is clamped to at
		// least 1 and converted to ms, so "10" gives 10000 and "0" gives 1000.
		mHeartbeatPeriod = Util.ParseInt(info.getString(INTERVAL), 5);
		if (mHeartbeatPeriod < 1) mHeartbeatPeriod = 1;
		mHeartbeatPeriod *= 1000;
		
		// Resets the per-session measurements so the new session starts from a clean state.
		mInitialBuffering = true;
		mPlayingStartTime = System.currentTimeMillis();
		mBufferingStartTime = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mVideoBandwidth = 0;
		mPlayer = null;
		mHeartbeatNumber = 0;
		mTerminateReason = null;
		
		resetPayload();
		mHandler.postDelayed(mHeartbeat, mHeartbeatPeriod);
		LogTv.i(this, "setParams");
	}
	
	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		LogTv.i(this, "info what:" +what + " extra: " + extra);
		// With setParams at t=0, a buffering start at 3000 ms is initial buffering, and one at
		// 7000 ms is a freeze.
		if (what == MEDIA_INFO_BUFFERING_START && mBufferingStartTime == 0) {
			mBufferingStartTime = System.currentTimeMillis();
			if (mBufferingStartTime - mPlayingStartTime > 5000)
				mInitialBuffering = false;
			if (mInitialBuffering) 
				collectEvent(getEvent(INITIAL_BUFFERING_STARTED, mp));
			else
				collectEvent(getFreezeStartedEvent(mp));
		} else if (what == MEDIA_INFO_BUFFERING_END && mBufferingStartTime > 0) {
			long bufferingDuration = getBufferingDuration();
			if (mInitialBuffering) 
				collectEvent(getBufferingEndedEvent(mp, bufferingDuration));
			else
				collectEvent(getFreezeEndedEvent(mp, bufferingDuration));
			mBufferingStartTime = 0;
			mInitialBuffering = false;
		} else if (what == MEDIA_INFO_NETWORK_BANDWIDTH)
			mVideoBandwidth = extra;
		
		// Returns false in every branch.
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		LogTv.i(this, "error what:" + what + " extra: " + extra);
		// Records the error state and maps the error code to a termination reason before building
		// any record, so the error record and a later termination record carry that reason.
		setCurrentPlayerState(MEDIA_PLAYER_STATE_ERROR);
		setTerminateReason(what);
		if (PlayerUtils.isNative(mp)) {
			if (getEventsFromPlayer(mp))
				sendIfNeeded();
		} else
			collectEvent(getPlaybackErrorEvent(getPosition(mp), mTerminateReason, getErrorId(what, extra)));
		return false;
	}
	
	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		LogTv.i(this, "seek complete");
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		LogTv.i(this, "buffering percent: " + percent);
		// Simulates buffering start and end only during initial buffering. An update below 100 %
		// starts buffering, and the next update of any percent ends it: 30 starts, 60 ends.
		if (mInitialBuffering) {
			if (mBufferingStartTime == 0 && percent != 100)
				onInfo(mp, MEDIA_INFO_BUFFERING_START, 0);
			else if (mBufferingStartTime != 0)
				onInfo(mp, MEDIA_INFO_BUFFERING_END, 0);
		}
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
		LogTv.i(this, "video size changed width: " + width + " height: " + height);
		mVideoWidth = width;
		mVideoHeight = height;
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		LogTv.i(this, "onPrepared");
		setCurrentPlayerState(MEDIA_PLAYER_PREPARED);
		// Queues a snapshot at preparation, when the state is PREPARED, so getPlayerState gives an
		// empty state field.
		collectEvent(getCurrentPlaybackState(mp));
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		LogTv.i(this, "onCompletion");
		setCurrentPlayerState(MEDIA_PLAYER_PLAYBACK_COMPLETE);
	}

	//playerState
	@Override
	public void onRelease(IMediaPlayer player) {
		LogTv.i(this, "onRelease");
		// Like a reset, but it also zeroes the sequence number, so the next setParams skips its
		// flush.
		onReset(player);
		mHeartbeatNumber = 0;
	}
	
	@Override
	public void onPrepare(IMediaPlayer player) {
		LogTv.i(this, "onPrepare");
		mPlayer = player;
		mIsNative = PlayerUtils.isNative(player); 
		setCurrentPlayerState(MEDIA_PLAYER_PREPARING);
	}
	
	@Override
	public void onPrepareAsync(IMediaPlayer player) {
		LogTv.i(this, "onPrepareAsync");
		mPlayer = player;
		mIsNative = PlayerUtils.isNative(player); 
		setCurrentPlayerState(MEDIA_PLAYER_PREPARING);
	}
	
	@Override
	public void onPause(IMediaPlayer player) {
		LogTv.i(this, "onPause");
		setCurrentPlayerState(MEDIA_PLAYER_PAUSED);
		collectEvent(getEvent(PLAYING_PAUSED, player));
	}
	
	@Override
	public void onStart(IMediaPlayer player) {
		LogTv.i(this, "onStart");
		mStoppedPosition = null;
		// A resume record is sent only when the player was paused before this start.
		if (mCurrentPlayerState == MEDIA_PLAYER_PAUSED)
			collectEvent(getEvent(PLAYING_RESUMED, player));
		setCurrentPlayerState(MEDIA_PLAYER_STARTED);
	}
	
	@Override
	public void onReset(IMediaPlayer player) {
		LogTv.i(this, "onReset");
		// Later resets skip the termination record but still flush whatever payload is pending.
		boolean needSendSessionTerminated = mCurrentPlayerState != MEDIA_PLAYER_STATE_TERMINATED;
		setCurrentPlayerState(MEDIA_PLAYER_STATE_TERMINATED);
		if (needSendSessionTerminated)
			collectEvent(getSessionTerminatedEvent(player, getSessionTerminationReason()));
		// Must run before mPlayer is cleared: send returns early for a null player and would leave
		// the final events unsent.
		send();
		mPlayer = null;
		// Stops both self-rescheduling timers.
		mHandler.removeCallbacks(mHeartbeat);
		mHandler.removeCallbacks(mCurrentStateTimer);
	}
	
	@Override
	public void onStop(IMediaPlayer player) throws IllegalStateException {
		LogTv.i(this, "onStop");
		// The position is read before the state changes, while the player can still report it.
		mStoppedPosition = getPosition(player);
		setCurrentPlayerState(MEDIA_PLAYER_STOPPED);
	}

	@Override
	public void onSetDataSource(IMediaPlayer player, String path, int position) {
		// An empty path is ignored. Otherwise unsent events are discarded, a session-start record
		// with the given position is queued, and the one-second snapshot timer starts.
		if (!TextUtils.isEmpty(path)) {
			LogTv.i(this, "onSetDataSource position:" + position);
			mPlayer = player;
			mIsNative = PlayerUtils.isNative(mPlayer);
			if (mCurrentPlayerState == MEDIA_PLAYER_IDLE)
				setCurrentPlayerState(MEDIA_PLAYER_INITIALIZED);
			resetPayload();
			collectEvent(getEvent(SESSION_STARTED, position));
			mHandler.postDelayed(mCurrentStateTimer, CURRENT_STATE_PERIOD);
		}
	}

	@Override
	public boolean isEnabled() {
		// Enabled only while a server URL is set.
		return !TextUtils.isEmpty(mServer);
	}

	
	@Override
    public void onDownloadComplete(int statusCode, HttpResponse response, InputStream in, Bundle state) {
		try {
			// Only with logging enabled does it read up to 8192 bytes of the response for the log,
			// then return early. An IOException falls through to the status-only log.
			if (in != null && LogTv.isLogEnabled()) {
				byte[] buffer = new byte[8192];
				int len = in.read(buffer);
				String message = len > 0 ? new String(buffer, 0, len) : "";
				LogTv.d(this, "onDownloadComplete " + statusCode + " " + message);
				return;
			}
		} catch (IOException e) {
			
		}
		LogTv.i(this, "onDownloadComplete " + statusCode);
    }

	///private
	
	private void onHeartbeat() {
		// Reposts itself every period until onReset removes it.
		send();
		mHandler.postDelayed(mHeartbeat, mHeartbeatPeriod);		
	}
	
	private String getSessionTerminationReason() {
		// Without a recorded error reason, the session ends with the user reason "u".
		return TextUtils.isEmpty(mTerminateReason) ? TERMINATE_REASON_BY_USER : mTerminateReason;
	}

	// 100 - media server died, -1004 - I/O error
	private void setTerminateReason(int what) {
		// Only these two codes change the reason; any other code leaves the earlier value.
		if (what == 100)
			mTerminateReason = TERMINATE_REASON_PLAYER_CRASH;
		else if (what == -1004)
			mTerminateReason = TERMINATE_REASON_NETWORK_ERROR;
	}

	@SuppressLint("NewApi")
	private String getErrorId(int what, int extra) {
		String result = "";
		// Base64 needs API level 8. The record holds {"what":..,"extra":..} as UTF-8 JSON in
		// Base64 without padding or line breaks. On any failure or an older API the field is
		// empty.
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("what", what);
				jo.put("extra", extra);
				result = new String(Base64.encode(jo.toString().getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP));
			} catch (Throwable t) {
			}
		}
		return result;
	}
	
	
	private long getBufferingDuration() {
		// Elapsed ms since buffering started, or 0 when not buffering.
		return mBufferingStartTime > 0 ? System.currentTimeMillis() - mBufferingStartTime : 0;
	}
	
	
	private void resetPayload() {
		mPayload = new StringBuilder(64);
	}

	private String getPosition(IMediaPlayer player) {
		String position = "";
		// Live items get an empty field. For VOD, a negative position or a thrown error gives "0",
		// so -5 becomes "0".
		if (player != null && mIsVod) {
			int positionMs = 0;
			try {
				positionMs = player.getCurrentPosition();
				if (positionMs < 0)
					positionMs = 0;
			} catch (Throwable error) {
			}
			position = Integer.toString(positionMs);
		}
		return position; 
	}

	/**
	 * For VOD, type "s" with position 42 at timestamp T gives "s:T:42;". For a live item it gives
	 * "s:T:;".
	 */
	private String getEvent(String type, int position) {
		StringBuilder event = createEventBuilder(type);
		appendArg(event, System.currentTimeMillis());
		if (mIsVod) {
			if (position < 0)
				position = 0;
			appendArg(event, position);
		} else
			appendArg(event);
		return buildEvent(event);
	}

	private String getEvent(String type, IMediaPlayer player) {
		StringBuilder event = createEventBuilder(type);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, getPosition(player));
		return buildEvent(event);
	}
	
	/**
	 * Snapshot record: its fields follow the template below, and fields with no value stay empty
	 * between separators.
	 */
	public String getCurrentPlaybackState(IMediaPlayer player) {
		//<timestamp>:<position>:<empty>:0:0:0:<bandwidth>:<width>x<height>:<"l">:<state values>:<empty>:<network type>:<empty>
		//state values: pd - pause, p - play, b - buffering
		StringBuilder event = createEventBuilder(CURRENT_PLAYBACK_STATE);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, getPosition(player));
		appendArg(event);
		appendArg(event, 0);
		appendArg(event, 0);
		appendArg(event, 0);
		appendArg(event, mVideoBandwidth);
		appendResolution(event, mVideoWidth, mVideoHeight);
		appendArg(event, ORIENTATION_LANDSCAPE);
		appendArg(event, getPlayerState());
		appendArg(event);
		appendArg(event, getNetworkType());
		appendArg(event);
		
		return buildEvent(event);
	}

	/**
	 * Pause wins over buffering, and buffering over playing; any other state gives an empty field.
	 */
	private String getPlayerState() {
		String state = "";
		if (mCurrentPlayerState == MEDIA_PLAYER_PAUSED)
			state = PLAYER_STATE_PAUSED;
		else if (mBufferingStartTime > 0)
			state = PLAYER_STATE_BUFFERING;
		else if (mCurrentPlayerState == MEDIA_PLAYER_STARTED)
			state = PLAYER_STATE_PLAYING;
		
		return state;
	}

	private String getBufferingEndedEvent(IMediaPlayer player, long bufferingDuration) {
		StringBuilder event = createEventBuilder(INITIAL_BUFFERING_ENDED);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, getPosition(player));
		appendArg(event, bufferingDuration);
		return buildEvent(event);
	}

	private String getFreezeStartedEvent(IMediaPlayer player) {
		StringBuilder event = createEventBuilder(FREEZE_STARTED);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, getPosition(player));
		appendArg(event, FREEZ_REASON_BUFFERING);
		return buildEvent(event);
	}

	private String getFreezeEndedEvent(IMediaPlayer player, long bufferingDuration) {
		StringBuilder event = createEventBuilder(FREEZE_ENDED);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, getPosition(player));
		appendArg(event, FREEZ_REASON_BUFFERING);
		appendArg(event, bufferingDuration);
		return buildEvent(event);
	}

	private String getSessionTerminatedEvent(IMediaPlayer player, String reason) {
		StringBuilder event = createEventBuilder(SESSION_TERMINATED);
		appendArg(event, System.currentTimeMillis());
		// The position is included only for VOD after a stop; otherwise the field is empty.
		if (mIsVod && mStoppedPosition != null)
			appendArg(event, mStoppedPosition);
		else
			appendArg(event);
		appendArg(event, reason);
		return buildEvent(event);
	}

	/**
	 * A null code becomes crash "c". Position "1200", code "n" and an empty id give
	 * "e:<ts>:1200:n:;".
	 */
	public final static String getPlaybackErrorEvent(String position, String errorCode, String errorId) {
		if (errorCode == null)
			errorCode = TERMINATE_REASON_PLAYER_CRASH;
		StringBuilder event = createEventBuilder(PLAYBACK_ERROR);
		appendArg(event, System.currentTimeMillis());
		appendArg(event, position);
		appendArg(event, errorCode);
		appendArg(event, errorId);
		return buildEvent(event);
	}
	
	
	private void setCurrentPlayerState(int state) {
		LogTv.i(this, "setCurrentPlayerState from: " + mCurrentPlayerState + " to: " + state);
		mCurrentPlayerState = state;
	}


	/**
	 * Returns true whenever a player exists, even if it reports no events. send depends on this,
	 * and a null player blocks sending. Whatever getStatistic returns is appended as is.
	 */
	private boolean getEventsFromPlayer(IMediaPlayer player) {
		if (player == null)
			return false;
		String[] events = player.getStatistic();
		if (events != null) {
			for (String event : events) {
				LogTv.i(this, "put event " + event);
				mPayload.append(event);
			}
		}
		return true;
	}
	

	/**
	 * Wi-Fi and WiMAX give "w", and the mobile types give "m". Any other type, or no connected and
	 * available network, gives an empty field.
	 */
	private static String getNetworkType() {
		if (mConnectivityManager == null) return "";
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.getState() == NetworkInfo.State.CONNECTED) {
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI
					|| netType == ConnectivityManager.TYPE_WIMAX)
				return CONNECTION_TYPE_WIFI;
			else if (netType == ConnectivityManager.TYPE_MOBILE
					|| netType == ConnectivityManager.TYPE_MOBILE_DUN
					|| netType == ConnectivityManager.TYPE_MOBILE_HIPRI
					|| netType == ConnectivityManager.TYPE_MOBILE_MMS
					|| netType == ConnectivityManager.TYPE_MOBILE_SUPL)
				return CONNECTION_TYPE_MOBILE;
		}
		return "";
	}

	
	/**
	 * Reschedules itself every second while a player is set. Once mPlayer is null it stops without
	 * reposting.
	 */
	private void sendCurrentState() {
		if (mPlayer == null)
			return;
		if (mIsNative) {
			if (getEventsFromPlayer(mPlayer))
				sendIfNeeded();
		} else
			collectEvent(getCurrentPlaybackState(mPlayer));
		mHandler.postDelayed(mCurrentStateTimer, CURRENT_STATE_PERIOD);
	}

	private void collectEvent(String event) {
		LogTv.i(this, "put event " + event);
		// Empty records are skipped, but the size check still runs.
		if (!TextUtils.isEmpty(event))
			mPayload.append(event);
		sendIfNeeded();
	}

	private void sendIfNeeded() {
		// Over 1500 characters, sends at once and restarts the heartbeat, so the next periodic
		// send is a full period later.
		if (mPayload.length() > 1500) {
			send();
			mHandler.removeCallbacks(mHeartbeat);
			mHandler.postDelayed(mHeartbeat, mHeartbeatPeriod);
		}
	}
	
	private void send() {
		// Checks run in this order: enabled, then the player's own events are pulled, then the
		// payload must be non-empty. A null player returns before anything is sent and keeps the
		// payload.
		if (!isEnabled()) return;
		if (!getEventsFromPlayer(mPlayer))
			return;
		
		if (mPayload == null || mPayload.length() == 0) return;
		
		LogTv.i(this, "send " + mHeartbeatNumber + " p=" + mPayload.toString());
		
		HttpTaskDownload task = new HttpTaskDownload(mServer, null);
		task.setOnReadyListener(this);
		task.addGetParams(mStaticParams);
		task.addGetParam(PARAM_DEVICE_PLAYER, mIsNative ? TALNEMEX_PLAYER : DEFAULT_PLAYER);
		task.addGetParam(PARAM_TIMESTAMP, Long.toString(System.currentTimeMillis()));
		task.addGetParam(PARAM_NUMBER, Integer.toString(mHeartbeatNumber));
		task.addGetParam(PARAM_PAYLOAD, mPayload.toString());
		// The task gets this payload's string; the buffer is replaced afterwards, so new events go
		// into a fresh builder. The first send after setParams carries n=0.
		mExecutor.submit(task);

		resetPayload();
		mHeartbeatNumber++;
	}
	
	private void addPair(ArrayList<NameValuePair> params, final String name, final String value) {
		// Null values are skipped, so Bundle keys that are absent never appear in the query.
		if (value != null) {
			params.add(new NameValuePair() {
				@Override public String getValue() {return value;}
				@Override public String getName() {return name;}
			});
		}
	}

	private static void appendArg(StringBuilder sb, String message) {
		// Each field is prefixed with ":" after the type, so an empty field reads as "::".
		sb.append(ARGS_SEPARATOR);
		sb.append(message);
	}
	
	private static void appendArg(StringBuilder sb, long arg) {
		sb.append(ARGS_SEPARATOR).append(arg);
	} 

	private static void appendArg(StringBuilder sb, int arg) {
		sb.append(ARGS_SEPARATOR).append(arg);
	} 
	
	private static void appendArg(StringBuilder sb) {
		sb.append(ARGS_SEPARATOR);
	} 

	/**
	 * The field is always added, but left empty when either size is 0 or less; 1920 by 1080 gives
	 * ":1920x1080".
	 */
	private static void appendResolution(StringBuilder sb, int width, int height) {
		sb.append(ARGS_SEPARATOR);
		if (width <= 0 || height <= 0) return;
		sb.append(width).append(RESOLUTION_SEPARATOR).append(height); 
	} 

	private static StringBuilder createEventBuilder(String type) {
		StringBuilder event = new StringBuilder();
		event.append(type);
		return event;
	}

	private static String buildEvent(StringBuilder event) {
		event.append(EVENT_SEPARATOR);
		return event.toString();
	}


}
