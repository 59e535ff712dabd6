/*
 * Keeps a disk cache of ad videos keyed by URL, plus a small index saved as a parcel that holds a
 * timestamp and an mErrors value for each URL. getCachedUri returns a file URI when the file is
 * cached. Otherwise it parks the URL in mAdUrl and returns the address of a loopback HTTP server.
 * When the player connects, the parked URL is downloaded once, streamed to the socket and written
 * to disk at the same time; connections with no parked URL get an empty 416 reply. The index map
 * and mAdUrl are read and changed under mLock, and save() rewrites the index and deletes files
 * that have aged past the caching period.
 */
package com.talnemex.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Process;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AdCacheManager {
	private static final String TAG = "AdCacheManager";
	private static final String FILE_NAME = "adCacheManager";
	/**
	 * Written first in the index parcel and checked on load; any other leading int leaves the
	 * cache starting with an empty map.
	 */
	private static final int FILE_SIGN = 638784768;
	private static final int MAP_SIZE = 30;
	/**
	 * save() keeps an entry only while it is fewer than this many whole days older than mLastUse:
	 * 2.9 days truncates to 2 and is kept, while 3.0 days gives 3 and the file is deleted.
	 */
	private static final int CACHING_PERIOD = 3; // in days
	private static final int BUFFERING_SIZE = 65536;
	
	/**
	 * Per-URL index entry. An mDate equal to EMPTY_DATE marks a download that is pending or
	 * running; any later value is the time of the last completion or use.
	 */
	private class AdInfo {
		private static final long EMPTY_DATE = 0;
		private static final long MILLISECS_PER_DAY = 24*60*60*1000;
		public long mDate;
		public int mErrors;
		
		public AdInfo() {
			mDate = EMPTY_DATE;
			mErrors = 0;
		}
		
		public AdInfo(final Parcel parcel) {
			mDate = parcel.readLong();
			mErrors = parcel.readInt();
		}
		
		public void writeToParcel(final Parcel parcel) {
			parcel.writeLong(mDate);
			parcel.writeInt(mErrors);
		}
		
		int daysFrom(long today) {
			// Integer division truncates, so 47 hours gives 1; an entry newer than today gives 0
			// or a negative count.
			return (int)((today - mDate)/MILLISECS_PER_DAY);
		}
		
		public void setCurrentDate() {
			// getTimeInMillis is milliseconds since the epoch, so the GMT zone does not change the
			// stored value.
			Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			mDate = date.getTimeInMillis();
		}
		
		boolean isDownloading() {
			return (mDate == EMPTY_DATE);
		}
	}
	
	private final HashMap<String, AdInfo> mAds;
	/**
	 * Runs the server loop, downloads, rejections and saves, each on its own pooled thread.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * The newest mDate found while loading, and only set there. save() ages entries against it,
	 * and while it is 0 every entry is kept.
	 */
	private long mLastUse = 0;
	/**
	 * Set by the server thread once a port binds; while it is null, getCachedUri cannot hand out a
	 * proxy address.
	 */
	private String mServerUrl;
	/**
	 * URL handed out together with mServerUrl, waiting for the next player connection. The first
	 * connection consumes it and sets it back to null, so only the latest requested URL is served.
	 */
	private String mAdUrl;

	public AdCacheManager() {
        HashMap<String, AdInfo> hashMap = null;
        final Parcel parcel = ParcelUtil.Unpack(Application.getCacheFile(FILE_NAME), 65536);
        mLock.lock();
        try {
            int sign = parcel.readInt();
            if (sign == FILE_SIGN) {
                hashMap = new HashMap<String, AdInfo>(MAP_SIZE);
                // Reads URL/entry pairs until an empty string, which is the terminator that save()
                // writes.
                for (String url = parcel.readString(); url.length() > 0; url = parcel.readString()) {
                    AdInfo info = new AdInfo(parcel);
                    if (info.mDate > mLastUse) {
                        mLastUse = info.mDate;
                    }
                    hashMap.put(url, info);
                    // An entry still marked pending was cut off before it finished, so its
                    // download is restarted in the background.
                    if (info.isDownloading()) {
                        mExecutor.submit(new DownloadTask(url));
                    }
                }
            }
        } catch (Throwable t) {
            // Any parse failure discards the partly built map, so the cache starts empty rather
            // than half-loaded.
            hashMap = null;
            t.printStackTrace();
        } finally {
            parcel.recycle();
            mLock.unlock();
        }
        if (hashMap == null) {
            hashMap = new HashMap<String, AdInfo>(MAP_SIZE);
        }
        mAds = hashMap;
		LogTv.d(TAG, "Init. cache size: " + mAds.size());
		// The local server that plays an ad while caching it.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				serverThread();
			}
		});
	}

	private void serverThread() {
		ServerSocket ss = null;
		try {
			// Tries ports 8080 through 8149 in turn on the loopback address and keeps the first
			// one that binds. If none binds, mServerUrl stays null and the method returns.
			for (int i = 8080; i < 8150; ++i) {
				try {
					ss = new ServerSocket();
					final SocketAddress socketAddress = new InetSocketAddress("127.0.0.1", i);
					ss.bind(socketAddress);
					mServerUrl = "http://127.0.0.1:" + i + "/ad.mp4";
					break;
				} catch (Throwable t) {
					LogTv.d(TAG, "bind fail: " + i);
				}
			}
			if (mServerUrl == null)
				return;
			LogTv.d(TAG, "Server started: " + mServerUrl);
			while (true) {
				// The loop ends on interruption between accepts. An accept failure ends it through
				// the outer catch, and the finally block closes the server socket.
				if (Thread.interrupted())
					return;
				final Socket s = ss.accept();
				if (s != null) {
					LogTv.d(TAG, "Client connected: " + s.toString());
                    mLock.lock();
                    try {
                        // Each connection consumes the parked URL: it gets a fresh pending entry
                        // and a DownloadTask that streams to this socket. With no parked URL, the
                        // client is answered by RejectTask.
                        if (mAdUrl != null) {
                            mAds.put(mAdUrl, new AdInfo());
                            mExecutor.submit(new DownloadTask(mAdUrl, s));
                            mAdUrl = null;
                        } else {
                            mExecutor.submit(new RejectTask(s));
                        }
                    }finally {
                        mLock.unlock();
                    }
				}
			}
		} catch (Throwable t) {
		} finally {
			try {
				if (ss != null)
					ss.close();
			} catch (Throwable t) {
			}
		}
	}

	private void save() {
		mLock.lock();
		try {
			final Parcel parcel = Parcel.obtain();
			parcel.writeInt(FILE_SIGN);
			for (String url : mAds.keySet()) {
				AdInfo info = mAds.get(url);
				// An entry survives if no use date was loaded, if it is still pending, or if it is
				// fewer than CACHING_PERIOD days older than mLastUse. Otherwise its file is
				// deleted and the entry is left out of the written index, although it stays in
				// mAds.
				if (mLastUse <= 0 || info.isDownloading() || info.daysFrom(mLastUse) < CACHING_PERIOD) {
					parcel.writeString(url);
					info.writeToParcel(parcel);
				} else {
					getCacheFile(url).delete();
				}
					
			}
			// Terminator that the constructor's read loop stops on.
			parcel.writeString("");
			ParcelUtil.Pack(parcel, Application.getCacheFile(FILE_NAME));
			parcel.recycle();
		} finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Fetches one URL with HTTP GET into its cache file. When built with a player socket, it also
	 * answers that socket as an HTTP server, copying each chunk to both the socket and the file.
	 */
	private final class DownloadTask implements Runnable {

        /**
         * Url for download
         */
        private String mUrl;
        /**
         * Optional client socket. If present we behave as player.
         */
		private Socket mPlayerSocket;

		/**
		 * Constructor for caching only
		* @param urlRaw - url for caching
		 */
		DownloadTask(String urlRaw) {
			mUrl = urlRaw;
			mPlayerSocket = null;
		}

		/**
		 * Constructor for caching and player
        * @param urlRaw - url for caching
        * @param playerSocket - client socket
		 */
		DownloadTask(String urlRaw, Socket playerSocket) {
			mUrl = urlRaw;
			mPlayerSocket = playerSocket;
		}

		@Override
		public void run() {
            InputStream in = null;
            OutputStream out = null;

            if (mPlayerSocket == null) {
                // Just caching task
                Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
                LogTv.d(TAG, "Start download: " + mUrl);
            } else {
                // Caching task that is connected to client
                // socket. This mean that our player try to play us
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                LogTv.d(TAG, "Start download and play: " + mUrl);
                try {
                    in = mPlayerSocket.getInputStream();
                    out = new BufferedOutputStream(mPlayerSocket.getOutputStream(), BUFFERING_SIZE);
                } catch (Throwable t) {}
            }
			// Persists the pending entry before downloading, so that after a restart the
			// constructor restarts this download.
			save();
			boolean success = false;
			final HttpClient client = ApplicationBase.getInstance().getHttpClient();
			try {
                 // Skip the player's request data
                 if (in != null) {
                     // Reads the player's request once, up to 8 KB, and ignores it; the reply does
                     // not depend on what was asked.
                     in.read(new byte[8 * 1024]);
                 }
				// The second argument lists the characters Uri.encode leaves unescaped, so URL
				// separators survive while characters such as spaces are percent-encoded.
				final HttpGet get = new HttpGet(Uri.encode(mUrl, ":/?=&#+%"));
				final HttpResponse httpResponse = client.execute(get);
				final StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine != null && statusLine.getStatusCode() == 200) {
					final HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
                        File f = getCacheFile(mUrl);
                        OutputStream outFile = null;
                        try {
                            long contentLength = httpEntity.getContentLength();
                            LogTv.d(TAG, "Content length: " + contentLength);
                            outFile = new BufferedOutputStream(new FileOutputStream(f), BUFFERING_SIZE);
                            if (out == null) {
                                // Caching only
                                httpEntity.writeTo(outFile);
                            } else {
                                // Play data from server to player while caching it.
                                // Create part buffer for temporary transport data
                                byte buffer[] = new byte [8 * 1024];
                                // Create HTTP answer header for player that emulate server resource for player
                                String answerHeader = String.format("HTTP/1.1 200 OK\r\nContent-Length: %d\r\nContent-Type: video/mpeg\r\nAccept-Ranges: none\r\nConnection: close\r\n\r\n", contentLength);
                                // The header repeats the entity's Content-Length, which is -1 when
                                // the server sent none, and declares Connection: close.
                                out.write(answerHeader.getBytes());
                                // Get downloaded data from content
                                InputStream adIn = httpEntity.getContent();
                                while (true) {
                                    int wasRead = adIn.read(buffer);
                                    if (wasRead < 0) break;
                                    // A zero-length read carries no data, so the loop simply reads
                                    // again.
                                    if (wasRead == 0) continue;
                                    if (out != null) {
                                        // If the player disconnects, writing to it fails; the
                                        // socket stream is closed and dropped, but the file copy
                                        // continues so the cache entry can still complete.
                                        try {
                                            out.write(buffer, 0, wasRead);
                                        } catch (Throwable t) {
                                            FileUtil.closeSilent(out);
                                            out = null;
                                        }
                                    }
                                    outFile.write(buffer, 0, wasRead);
                                }
                            }
                            success = true;
						} catch (Throwable t) {
                            LogTv.e(TAG, "URL: " + mUrl + ". Error: " + t);
                        } finally {
                            // On failure the partial file is deleted, so no incomplete file stays
                            // under this URL's cache name.
                            if (outFile != null) {
                                FileUtil.closeSilent(outFile);
                                if (!success) {
                                    f.delete();
                                }
                            }
                        	// to close input stream of httpEntity
                            // to do connection release can be reused
                            if (out != null) {
                                out.flush();
                            }
							// Consuming the entity closes its content stream so that the client
							// can reuse the connection.
							httpEntity.consumeContent();
						}
					}
					// updating cache DB
					mLock.lock();
					try{
	                    // Stamping the date clears the pending mark, after which getCachedUri
	                    // returns the file.
	                    if (success) {
	                        LogTv.d(TAG, "Finish download");
	                        mAds.get(mUrl).setCurrentDate();
	                    } else {
	                        mAds.remove(mUrl);
	                    }
						save();
					} finally {
	                    mLock.unlock();
	                }
				}
			} catch (Throwable t) {
                LogTv.e(TAG, "URL : " + mUrl + ". Error: " + t);
			} finally {
                // Any failure, including a non-200 status, removes the entry and re-saves only if
                // it was still present, so that toCacheUrl or a proxy request can start the
                // download again.
                if (!success) {
                    mLock.lock();
                    try {
                        if (mAds.remove(mUrl) != null) {
                            save();
                        }
                    } finally {
                        mLock.unlock();
                    }
                }
                // Socket cleanup applies only to tasks that were serving a player.
                if (mPlayerSocket != null) {
                    if (in != null) FileUtil.closeSilent(in);
                    if (out != null) FileUtil.closeSilent(out);
                    try {
                        mPlayerSocket.close();
                    } catch (Throwable e) {}
                }
			}
		}
			

	}

    /**
     * Answers a player connection that has no parked URL. It logs the request with each CRLF shown
     * as '#', then sends an empty 416 response and closes the socket.
     */
    private final class RejectTask implements Runnable {
        private Socket s;
        RejectTask(Socket playerSocket) {
            s = playerSocket;
        }
        @Override
        public void run() {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = s.getInputStream();
                out = s.getOutputStream();
                byte buffer[] = new byte[8 * 1024];
                int actual = in.read(buffer);
                if (actual > 0) {
                    String s = new String(buffer, 0, actual);
                    s = s.replace("\r\n", "#");
                    LogTv.d(TAG, s);
                }
                String answerHeader = "HTTP/1.1 416 Requested Range Not Satisfiable\r\n"
                        + "Content-Length: 0\r\nAccept-Ranges: none\r\nConnection: close\r\n\r\n";
                out.write(answerHeader.getBytes());
                out.flush();
            } catch (Throwable t) {
                LogTv.e(TAG, "Error: " + t);
            }
            finally {
                FileUtil.closeSilent(in);
                FileUtil.closeSilent(out);
                try {
                    s.close();
                } catch (Throwable e) {}
            }
        }
    }

	/**
	 * Runs save() off the caller's thread at low priority; getCachedUri submits it after
	 * refreshing an entry's date.
	 */
	private final class SaveTask implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
			save();
		}
	}
	
	/**
	 * @param urlRaw
	 *            - url для кеширования
	 */
	public static String getCachedUri(final String urlRaw) {
		return Application.getInstance().getAdCacheManager().getCachedUriInt(urlRaw);
	}

	private String getCachedUriInt(final String urlRaw) {
		if (!TextUtils.isEmpty(urlRaw)) {
			mLock.lock();
			try {
				// An entry whose file is missing falls through to the proxy path, just like an
				// unknown URL.
				if (mAds.containsKey(urlRaw)) {
					final AdInfo adInfo = mAds.get(urlRaw);
					if (adInfo.isDownloading()) {
						LogTv.d(TAG, "getLocalFile downloading in progress: " + urlRaw);
						return null;
					}
					final File f = getCacheFile(urlRaw);
					if (f.exists()) {
						adInfo.setCurrentDate();
						mExecutor.submit(new SaveTask());
						LogTv.d(TAG, "getLocalFile success: " + urlRaw);
						return Uri.fromFile(f).toString();
					}
				}
				if (mServerUrl != null) {
					mAdUrl = urlRaw;
					return mServerUrl;
				}
			} finally {
				mLock.unlock();
			}
		}
		return null;
	}

	/**
	 * @param urlRaw
	 *            - url для кеширования
	 */
	public static void toCacheUrl(final String urlRaw) {
		Application.getInstance().getAdCacheManager().toCacheUrlInt(urlRaw);

	}

	/**
	 * Starts a background download unless one is already pending or the file already exists. An
	 * entry whose file has vanished is replaced by a new pending entry.
	 */
	private void toCacheUrlInt(final String urlRaw) {
		if (!TextUtils.isEmpty(urlRaw)) {
			mLock.lock();
			try {
				if (mAds.containsKey(urlRaw)) {
					final AdInfo adInfo = mAds.get(urlRaw);
					if (adInfo.isDownloading()) {
						LogTv.d(TAG, "toCacheUrl downloading in progress: " + urlRaw);
						return;
					}
					final File f = getCacheFile(urlRaw);
					if (f.exists())
						return;
				}
				mAds.put(urlRaw, new AdInfo());
				mExecutor.submit(new DownloadTask(urlRaw));
			} finally {
				mLock.unlock();
			}
		}
	}

	private static File getCacheFile(final String urlRaw) {
		return ApplicationBase.getCacheFile(Uri.encode(urlRaw.substring(7)));
	}
}
