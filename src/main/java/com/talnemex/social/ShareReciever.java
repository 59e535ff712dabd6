/*
 * Gathers a channel, an optional cast and an optional image when a broadcast arrives, then shows a
 * share dialog over the last started activity. A ShareRunnable collects the cast and the image,
 * each of which may arrive later. The cast can come from a local ".requests_casts"/".casts" round
 * trip and the image from a single-thread download. Whichever setter fills the last missing piece
 * triggers the share, which happens at most once and only before the runnable's deadline. The
 * message text comes from DataTemplateReciever.
 */
package com.talnemex.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.BaseDownload;
import com.talnemex.utils.ImageBuffer;
import com.talnemex.utils.dialogs.DialogShare;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ShareReciever extends BroadcastReceiver {

	public static final String KEY_CASTS = "casts";
	public static final String KEY_SELECTED_CAST_INDEX = "selCast";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_IMAGE_URI = "imUri";
	public static final String KEY_PROGRESS = "pgs";

	/**
	 * Used both as the share deadline and as the re-check delay.
	 */
	public static final int DEFAULT_SHARE_TIMEOUT_MS = 3000;

	private final DataTemplateReciever mTemplate;
	private final Context mContext;
	private final Time mTime;
	private final LocalBroadcastManager mLocal;
	private final LastActivityFoundCallback mLastActivity;
	private final Handler mHandler;

	public ShareReciever(LastActivityFoundCallback activityCallback, DataTemplateReciever template,
						 Context context) {
		this.mLastActivity = activityCallback;
		this.mTemplate = template;
		this.mContext = context;
		mLocal = LocalBroadcastManager.getInstance(context);
		// Bound to the constructing thread's looper, so posted image results and re-checks run
		// there.
		mHandler = new Handler();
		mTime = new Time("UTC");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mTime.setToNow();

		// Getting channel from call;
		ItemUi channel = intent.getParcelableExtra(KEY_CHANNEL);
		if (channel == null)
			channel = ItemsUtils.getEmpty();

		Cast cast = selectCast(intent, System.currentTimeMillis());
		Uri image = null;
		// A missing extra makes parse throw, which leaves image null.
		try {
			image = Uri.parse(intent.getStringExtra(KEY_IMAGE_URI));
		} catch (Exception e) {
		}

		final ShareRunnable share = new ShareRunnable(channel);
		// A VOD without a cast goes ahead with none, while any other channel asks for one by
		// broadcast.
		if (cast == null && channel instanceof VodVideo) { // No cast for vods
			share.setCast(null);
		} else if (cast == null)
			requestCast(share, new Intent(intent));
		else
			share.setCast(cast);

		if (image == null)
			requestBitmap(share);
		else if (image.getScheme() != null && image.getScheme().startsWith("http"))
			// An image on the web is fetched and stored first, so the share carries a local copy.
			mImageLoader.execute(new ImageDownloadTask(image.toString(), share, mContext));
		else
			share.setImage(image);
		// Sends at once if both parts are ready. Otherwise it re-posts itself one timeout later,
		// at or after the deadline.
		share.run();
	}

	private void share(final ItemUi channel, final Cast cast, final Uri preview) {
		Activity a = mLastActivity.getLastStartedActivity();

		Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		String castString = "";
		// For a VOD the cast text is the VOD's own name, otherwise it is the cast name, and it is
		// "" with no cast.
		if (cast != null || channel instanceof VodVideo)
		{
			if(channel instanceof VodVideo)
				castString = ItemsUtils.getName(channel);
			else
				castString = cast.mName;
		}
		String channelName = null;

		// A VOD is labelled with its parent's name when it has a parent.
		if (channel instanceof VodVideo && channel.getParent() != null)
			channelName = ItemsUtils.getName(channel.getParent());
		else
			channelName = ItemsUtils.getName(channel);
		final String s = mTemplate.getMessage(castString, channelName);
		sharingIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, s);
		if (preview != null) {
			sharingIntent.putExtra(
					android.content.Intent.EXTRA_STREAM, preview);
			sharingIntent.setType("image/jpeg");
		} else {
			sharingIntent.setType("text/plain");
		}
		// With no started activity, the share is built but no dialog appears.
		if (a != null)
			DialogShare.newInstance(sharingIntent).show(a);
	}

	/**
	 * One thread, so downloads run one at a time in submission order.
	 */
	private final ExecutorService mImageLoader = Executors
			.newFixedThreadPool(1);

	private void requestBitmap(final ShareRunnable share) {
		// Completes the image wait with no image, so the share goes out as text.
		share.setImage(null);
	}

	private void requestCast(final ShareRunnable share, final Intent request) {
		if (share.mChannel == null)
			share.setCast(null);
		else {
			String chid = share.mChannel.getId();
			// Reuses a copy of the incoming intent with a new action, asking for casts from now to
			// now for this channel.
			request.setAction(".requests_casts");
			request.putExtra("chId", chid);
            mTime.setToNow();
            long time = mTime.toMillis(false);
			request.putExtra("tFrom", time);
			request.putExtra("tTo", time);
			request.putExtra("tag", chid);
			IntentFilter f = new IntentFilter(".casts");
			// One-shot receiver that unregisters on the first ".casts" delivery, whichever channel
			// that reply is for.
			mLocal.registerReceiver(new BroadcastReceiver() {
				// Wall-clock time at registration, used to pick the current cast from the reply.
				private final long mTime = System.currentTimeMillis();
				@Override
				public void onReceive(Context context, Intent intent) {
					mLocal.unregisterReceiver(this);
					MarketChannel ch = intent.getParcelableExtra("channel");
					final Cast cast = selectCast(intent, mTime);
					// A reply for a different channel completes the cast wait with no cast.
					share.setCast(ch != null && cast != null
							&& share.mChannel.equals(ch) ? cast : null);
				}
			}, f);
			mLocal.sendBroadcast(request);
		}
	}

	private Cast selectCast(Intent intent, long time) {
		ArrayList<Cast> casts = intent.getParcelableArrayListExtra(KEY_CASTS);
		if (casts == null || casts.size() == 0) {
			return null;
		} else {
			// An explicit index wins over the time search.
			int i = intent.getIntExtra(KEY_SELECTED_CAST_INDEX, -1);
			if (i >= 0)
				return casts.get(i);
			else {
				// Scans in list order and stops at the first cast starting after the given time,
				// so it relies on casts being sorted by start. With casts 10–20 and 20–30, time 20
				// picks the first, and time 5 returns null.
				for (Cast t : casts) {
					if (t.mBegin <= time && time <= t.mEnd)
						return t;
					if (t.mBegin > time)
						return null;
				}
				return null;
			}
		}
	}

	private class ImageDownloadTask implements Runnable {

		private final String mImageUrl;
		private final ShareRunnable mShare;
		private final Context mContext;

		public ImageDownloadTask(String imageUrl, ShareRunnable share,
								 Context c) {
			this.mImageUrl = imageUrl;
			this.mShare = share;
			this.mContext = c;
		}

		@Override
		public void run() {

			Uri image = null;
			HttpClient httpClient = BaseDownload.GetHttpClient();
			try {
				// Encodes characters such as spaces while keeping the URL's structural characters.
				final HttpGet request = new HttpGet(Uri.encode(mImageUrl,
						":/?=&#+%"));
				final HttpResponse response = httpClient.execute(request);
				final StatusLine statusLine = response.getStatusLine();
				// Only a 200 response with a body stores an image, and every other outcome shares
				// without one.
				if (null != statusLine
						&& statusLine.getStatusCode() == 200) {
					final HttpEntity entity = response.getEntity();
					if (null != entity) {
						ImageBuffer ib = null;
						try {
							ib = new ImageBuffer(0);
							ib.Read(entity.getContent());
							// The download goes to a temp file, and the content URI returned by
							// the media store insert is what gets shared.
							final File fi = File.createTempFile("sharedImage",
									".jpeg");
							final FileOutputStream fo = new FileOutputStream(fi);
							ib.writeTo(fo);
							fo.flush();
							fo.close();
							image = Uri.parse(MediaStore.Images.Media.insertImage(
									mContext.getContentResolver(),
									fi.getAbsolutePath(),
									mShare.mChannel.getName(), "share"));
						} finally {
							if (ib != null) {
								ib.close();
							}
						}
					}
				}
			} catch (Throwable th) {
				image = null;
			}

			// The share goes on, and shows its dialog, on the main thread.
			final Uri result = image;
			// Posted so ShareRunnable's state and the dialog are touched only on the handler's
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mShare.setImage(result);
				}
			});
		}
	}

	private class ShareRunnable implements Runnable {
		private boolean mWasSent = false;
		private boolean mWaitForImage = true;
		private boolean mWaitForCast = true;
		private final ItemUi mChannel;
		private Cast mCast;
		private Bitmap mImage;
		private Uri mImageUri;
		/**
		 * Fixed at construction, so the time spent on cast and image requests counts against it.
		 */
		private final long mDeadLineTime;

		public ShareRunnable(ItemUi chennelSample) {
			this.mChannel = chennelSample;
			this.mDeadLineTime = System.currentTimeMillis()
					+ DEFAULT_SHARE_TIMEOUT_MS;
			mWasSent = false;
			mWaitForImage = true;
			mWaitForCast = true;
		}

		public void setCast(Cast cast) {
			this.mCast = cast;
			// Each setter clears its own wait and tries to send, and values arriving after the
			// share or deadline are only stored.
			mWaitForCast = false;
			trySend();
		}

		public void setImage(Uri image) {
			mImageUri = image;
			mWaitForImage = false;
			trySend();
		}

		@Override
		public void run() {
			if (!trySend() && System.currentTimeMillis() <= mDeadLineTime)
				mHandler.postDelayed(this, DEFAULT_SHARE_TIMEOUT_MS);
		}

		/**
		 * Returns false while waiting or past the deadline. Otherwise it shares only once, cancels
		 * pending re-checks and returns true.
		 */
		private boolean trySend() {
			boolean res = true;
			if(System.currentTimeMillis() > mDeadLineTime
					|| mWaitForImage
					|| mWaitForCast) {
				return false;
			}else if(!mWasSent){
				mWasSent = true;
				share(mChannel, mCast, mImageUri);
			}
			mHandler.removeCallbacks(this);
			return res;
		}
	}

}
