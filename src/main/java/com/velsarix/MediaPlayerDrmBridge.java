/*
 * Drives a MediaDrm session for native playback: open() creates the session and MediaCrypto, then
 * either requests fresh keys from a license server or restores an offline key set, provisioning
 * the device first when MediaDrm reports it is not provisioned. Progress reaches native code as
 * integer states through nativeDrmOnState and failures through nativeDrmOnError, both keyed by the
 * handle given at construction. HTTP exchanges run on a single-thread executor, but executePost
 * waits for each result, so every request is synchronous for its caller. close() resets the state
 * and releases the crypto object, session and executor, after which errors are no longer reported.
 */
package com.velsarix;

import android.annotation.SuppressLint;
import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@SuppressLint("NewApi")
public class MediaPlayerDrmBridge {

	private static final String TAG = "MediaPlayerDrmBridge";

	/**
	 * Upper-case digit table used both to encode key set ids and to parse them back.
	 */
	private static final String HEXES = "0123456789ABCDEF";

	private String mWidevineDefaultBaseUri;
	private int mNativePtr = 0;
	private boolean mLogging = false;

	/**
	 * These ints are what native code receives as states; onState never sends STATE_ERROR.
	 */
	public static final int STATE_ERROR = 0;
	public static final int STATE_CLOSED = 1;
	public static final int STATE_OPENING = 2;
	public static final int STATE_OPENED = 3;
	public static final int STATE_OPENED_WITH_KEYS = 4;

	private final UUID mUuid;
	private MediaDrm mMediaDrm;
	private byte[] mSessionId;
	private MediaCrypto mMediaCrypto;
	private boolean mProvisioningInProgress = false;
	private int mState = STATE_CLOSED;
	private byte[] mSchemePsshData;
	private byte[] mKeySetId;
	private String mMimeType;
	private boolean mOffline = false;

	private MediaPlayerDrmBridgeListener mListener = new MediaPlayerDrmBridgeListener();

	ExecutorService mService = Executors.newSingleThreadExecutor();

	/**
	 * An unsupported scheme leaves mMediaDrm null, which open() later reports as an error instead
	 * of the constructor throwing.
	 */
	protected MediaPlayerDrmBridge(int nativePtr, UUID uuid, String widevineDefaultBaseUri) {

		Logv(TAG, "MediaPlayerDrmBridge");

		mNativePtr = nativePtr;
		mWidevineDefaultBaseUri = widevineDefaultBaseUri;

		MediaDrm drm;

		try {
			drm = new MediaDrm(uuid);
			drm.setOnEventListener(mListener);
		} catch (UnsupportedSchemeException e) {
			drm = null;
		}
		mMediaDrm = drm;
		mUuid = uuid;
	}

	/**
	 * Finalization also runs close(), releasing the session of a bridge dropped without an
	 * explicit close.
	 */
	@Override
	protected void finalize() {
		close();
	}

	/**
	 * Setting STATE_CLOSED first makes onError(String) silent for anything that fails afterwards.
	 */
	protected void close() {

		Logv(TAG, "close"); // TODO: Логгировать контекст, что закрываем

		mState = STATE_CLOSED;
		mProvisioningInProgress = false;
		mSchemePsshData = null;
		mListener = null;

		if(mMediaCrypto != null){
			mMediaCrypto.release();
			mMediaCrypto = null;
		}

		if(mSessionId != null){
			mMediaDrm.closeSession(mSessionId);
			mSessionId = null;
		}

		if (mService != null) {
			mService.shutdown();
			mService = null;
		}
	}

	/**
	 * offlineKey is hex as produced by getOfflineKey; when it is empty keys are requested anew,
	 * otherwise the stored set is restored.
	 */
	protected void open(byte[] psshData, String contentType, String offlineKey, boolean offline) {
		
		Logv(TAG, "open" + (offline ? " offline" : "")); // TODO: Логгировать контекст, что открываем

		mState = STATE_OPENING;

		if (mMediaDrm == null) {
			onError("Can't open!");
		} else {
			mOffline = offline;
			mKeySetId = getByteArray(offlineKey);
			mMimeType = contentType;
			mSchemePsshData = psshData;
			open(true);
		}
	}

	protected MediaCrypto getMediaCrypto() {
		return ((mState == STATE_OPENED) || (mState == STATE_OPENED_WITH_KEYS)) ? mMediaCrypto : null;
	}

	protected String getOfflineKey() {
		return ((mState == STATE_OPENED) || (mState == STATE_OPENED_WITH_KEYS)) ? getHex(mKeySetId) : null;
	}

	protected int getState() {
		return mState;
	}

	protected final String getProperty(String name) {
		return (mMediaDrm != null) ? mMediaDrm.getPropertyString(name) : "";
	}

	/**
	 * firstTime allows one provisioning round: on NotProvisionedException the first call
	 * provisions and onProvisionResponse reopens with false, so a second failure becomes an error
	 * rather than a loop.
	 */
	private void open(boolean firstTime) {

		Logv(TAG, "open");

		try {

			final byte[] sessionId = mMediaDrm.openSession();

			if (sessionId != null) {
				mSessionId = sessionId.clone();
			}

			// The crypto object is bound to the session just opened and is handed out by
			// getMediaCrypto only in an opened state.
			mMediaCrypto = new MediaCrypto(mUuid, mSessionId);

			mState = STATE_OPENED;

			if (mKeySetId == null) {
				postKeyRequest();
			} else {
				restoreKeys();
			}

		} catch (NotProvisionedException e) { // TODO: Исключения по отдельности

			if (firstTime) {
				postProvisionRequest();
				// Provisioning may already have reopened the session and reported it; in
				// STATE_OPENED no further report is made here.
				if (mState != STATE_OPENED) {
					onState();
				}
			} else {
				onError(e);
			}

		} catch (Exception e) {
			onError(e);
		}
	}

	/**
	 * Example: bytes {0x1A, 0xF0} become "1AF0"; null gives an empty string, so getOfflineKey
	 * yields empty when no key set was obtained.
	 */
	private String getHex(byte[] raw) {
		if (raw == null) {
			return "";
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Inverse of getHex: "1AF0" yields {0x1A, 0xF0}; a null or empty string yields null, which
	 * open() takes to mean no stored key set.
	 */
	public byte[] getByteArray(String hex64) {

		if (TextUtils.isEmpty(hex64)) {
			return null;
		}

		byte[] rawData = new byte[hex64.length() / 2];

		for (int i = 0, n = hex64.length(); i < n; i += 2) {
			int s1 = HEXES.indexOf(hex64.charAt(i));
			int s2 = HEXES.indexOf(hex64.charAt(i + 1));
			rawData[i / 2] = (byte) (s1 << 4 | s2);
		}

		return rawData;
	}

	private void postKeyRequest() {

		byte[] data = mSchemePsshData;

		Logv(TAG, "postKeyRequest pssh: " + getHex(data));

		try {

			// A full "pssh" box is reduced to its payload: size at bytes 28..31, data from byte 32
			if (mSchemePsshData.length > 8) {
				// Bytes 4..7 of an ISO box hold its four-character type, bytes 0..3 its size.
				StringBuilder with = new StringBuilder(4);
				with.append((char) mSchemePsshData[4]);
				with.append((char) mSchemePsshData[5]);
				with.append((char) mSchemePsshData[6]);
				with.append((char) mSchemePsshData[7]);
				if (TextUtils.equals(with.toString(), "pssh")) {

					if (mSchemePsshData.length < 32) {
						onError("Invalid pssh box");
						return;
					}

					// Big-endian read: bytes 00 00 01 2C give a size of 300.
					int a = (mSchemePsshData[28] & 0xff) << 24;
					int b = (mSchemePsshData[29] & 0xff) << 16;
					int c = (mSchemePsshData[30] & 0xff) << 8;
					int d = mSchemePsshData[31] & 0xff;

					int size = a | b | c | d;

					// A negative size or one running past the buffer is rejected before arraycopy,
					// so a 40-byte box accepts at most 8 payload bytes.
					if (size < 0 || size > mSchemePsshData.length - 32) {
						onError("Invalid pssh box");
						return;
					}

					data = new byte[size];
					System.arraycopy(mSchemePsshData, 32, data, 0, size);
				}
			}

			// mOffline selects an offline license, whose key set id can later be saved through
			// getOfflineKey.
			MediaDrm.KeyRequest request = mMediaDrm.getKeyRequest(mSessionId, data, mMimeType, mOffline ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING, null);

			// Blocks until the server answers; a failed POST gives null, which onKeyResponse
			// ignores without changing state.
			byte[] response = executeKeyRequest(request);

			onKeyResponse(response);

		} catch (NotProvisionedException e) {
			onKeysError(e);
		} catch (IOException e) {
			onError(e);
		}
	}

	private void postProvisionRequest() {

		// Keeps a second provisioning round from starting before onProvisionResponse clears the
		// flag.
		if (mProvisioningInProgress) {
			return;
		}

		mProvisioningInProgress = true;

		try {

			MediaDrm.ProvisionRequest request = mMediaDrm.getProvisionRequest();

			if (request != null) {

				Logv(TAG, "postProvisionRequest " + request.getData().toString());

				byte[] response = executeProvisionRequest(mUuid, request);

				onProvisionResponse(response);

			}

		} catch (Exception e) {
			onError(e);
		}
	}

	/**
	 * Reuses a stored key set instead of contacting the license server; onState runs even after a
	 * failure and stays silent if that failure set STATE_ERROR.
	 */
	private void restoreKeys() {

		Logv(TAG, "restoreKeys " + getHex(mKeySetId));

		try {
			mMediaDrm.restoreKeys(mSessionId, mKeySetId);
			mState = STATE_OPENED_WITH_KEYS;
		} catch (Exception e) {
			onKeysError(e);
		}
		onState();
	}

	private byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
		// The provisioning data travels in the query string, so the POST is sent with no body.
		String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
		return executePost(url, null);
	}

	private byte[] executeKeyRequest(MediaDrm.KeyRequest request) throws IOException {
		// Falls back to the configured base URI when the key request names no server.
		String url = request.getDefaultUrl();
		if (TextUtils.isEmpty(url)) {
			url = mWidevineDefaultBaseUri;
		}
		return executePost(url, request.getData());
	}

	private void onKeysError(Exception e) {
		// A not-provisioned failure starts provisioning; since the session is already opened,
		// onProvisionResponse then repeats the key request.
		if (e instanceof NotProvisionedException) {
			postProvisionRequest();
		} else {
			onError(e);
		}
	}

	private void onState() {
		if (mState != STATE_ERROR) {
			nativeDrmOnState(mNativePtr, mState);
		}
	}

	private void onError(Exception e) {
		// Logs the session's key status map, when one can be queried, before reporting the error.
		HashMap<String, String> status = getStatus();
		if (status != null) {
			for (String key : status.keySet()) {
				Logv(TAG, "onError: " + key + ":" + status.get(key)); // TODO: Логгировать контекст
			}
		}
		onError(e.toString() + " " + e.getMessage());
	}

	private void onError(String msg) {

		// After close() errors are dropped, so native code gets no callback for a closed bridge.
		if (mState == STATE_CLOSED) {
			return;
		}

		Loge(TAG, "onError " + msg);

		mState = STATE_ERROR;
		nativeDrmOnError(mNativePtr, msg);
	}

	/**
	 * Returns null when there is no MediaDrm, no session yet, or the query throws, so collecting
	 * diagnostics in onError cannot fail.
	 */
	private HashMap<String, String> getStatus() {

		if (mMediaDrm == null) {
			return null;
		}

		if (mSessionId == null) { // openSession не был выполнен
			return null;
		}

		try {
			return mMediaDrm.queryKeyStatus(mSessionId); // может упасть с исключением
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Performs one HTTP POST on the executor thread; the result is the whole response body, or
	 * null after any URL or IO failure.
	 */
	private class PostTask implements Callable<byte[]> {

		final String mUrl;
		final byte[] mData;

		PostTask(String url, byte[] data) {
			mUrl = url;
			mData = data;
		}

		@Override
		public byte[] call() throws Exception {
			return executePost(mUrl, mData);
		}

		private byte[] executePost(String url, byte[] data) {

			HttpURLConnection connection = null;

			try {

				connection = (HttpURLConnection) new URL(url).openConnection();

				connection.setRequestMethod("POST");
				// Without a body no output stream is opened, as for provisioning requests.
				connection.setDoOutput(data != null);
				connection.setDoInput(true);

				if (data != null) {
					OutputStream out = new BufferedOutputStream(connection.getOutputStream());
					out.write(data);
					out.close();
				}

				InputStream in = new BufferedInputStream(connection.getInputStream());

				return convertInputStreamToByteArray(in);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return null;
		}

		/**
		 * Reads in 1024-byte chunks until end of stream, so a 2500-byte response takes three reads
		 * before the terminating -1.
		 */
		private byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] data = new byte[1024];

			int count = 0;

			while ((count = inputStream.read(data)) != -1) {
				bos.write(data, 0, count);
			}

			bos.flush();
			bos.close();

			inputStream.close();

			return bos.toByteArray();
		}
	}

	/**
	 * Submits a PostTask and waits on get(); interruption or an exception inside the task leaves
	 * the result null.
	 */
	private byte[] executePost(String url, byte[] data) {

		FutureTask<byte[]> task = new FutureTask<byte[]>(new PostTask(url, data));

		mService.execute(task);

		byte[] result = null;

		try {
			result = task.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}

		return result;
	}

	private void onProvisionResponse(byte[] response) {

		// Cleared first so a later provisioning round can start even when this response is
		// missing.
		mProvisioningInProgress = false;

		if (response == null) {
			onError("Provisioning request failed");
			return;
		}

		if (response != null && ((mState == STATE_OPENING) || (mState == STATE_OPENED) || (mState == STATE_OPENED_WITH_KEYS))) {

			try {

				mMediaDrm.provideProvisionResponse(response);

				// TODO: Добавить метод
				// uint8[] MediaDrm::getSecureStops()

				if (mState == STATE_OPENING) {
					// Provisioning during open (state OPENING) retries the whole session open with
					// firstTime false; provisioning after a session exists only repeats the key
					// request.
					open(false);
				} else {
					postKeyRequest();
				}

			} catch (DeniedByServerException e) {
				onError(e);
			}

			// Reports the resulting state; onState skips it if an error was recorded meanwhile.
			onState();

		} else {
			Logv(TAG, "onProvisionResponse " + mState);
		}
	}

	private void onKeyResponse(byte[] response) {

		// Null responses and responses arriving outside an opened session are ignored.
		if (response != null && ((mState == STATE_OPENED) || (mState == STATE_OPENED_WITH_KEYS))) {

			Logv(TAG, "onKeyResponse " + getHex(response));

			try {
				// This key set id is what getOfflineKey exposes as hex for a later restore.
				mKeySetId = mMediaDrm.provideKeyResponse(mSessionId, response);
				Logv(TAG, "keySetId: " + getHex(mKeySetId));
				mState = STATE_OPENED_WITH_KEYS;
			} catch (Exception e) {
				onKeysError(e);
			}

			onState();
		}
	}

	/**
	 * Both logging helpers write only while mLogging is true, which it is not by default.
	 */
	private void Loge(String tag, String msg) {
		if (mLogging) {
			Log.e(tag, msg);
		}
	}

	private void Logv(String tag, String msg) {
		if (mLogging) {
			Log.v(tag, msg);
		}
	}

	private native void nativeDrmOnError(int nativePtr, String msg);

	private native void nativeDrmOnState(int nativePtr, int state);

	private native void nativeDrmOnEvent(int nativePtr, byte[] sessionId, int event, int extra, byte[] data);

	/**
	 * Starts provisioning or a key request itself for the matching MediaDrm events, then forwards
	 * every event, handled or not, to native code.
	 */
	class MediaPlayerDrmBridgeListener implements MediaDrm.OnEventListener {

		@Override
		public void onEvent(MediaDrm drm, byte[] sessionId, int event, int extra, byte[] data) {

			if (event == MediaDrm.EVENT_PROVISION_REQUIRED) {
				postProvisionRequest();
			} else if (event == MediaDrm.EVENT_KEY_REQUIRED) {
				postKeyRequest();
			}

			MediaPlayerDrmBridge.this.nativeDrmOnEvent(mNativePtr, sessionId, event, extra, data);
		}

	}
}
