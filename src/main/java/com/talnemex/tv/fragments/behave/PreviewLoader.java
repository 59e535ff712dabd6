/*
 * Keeps a set of image URLs refreshed on a timer and delivers each downloaded bitmap to the host
 * activity on the UI thread. startLoading and stopLoading only record the wanted set and post one
 * delayed runnable. That runnable compares the set with the running futures, keeps the shared
 * ones, schedules new ones and cancels the rest. Each task downloads over HTTP on a two-thread
 * executor and hands its result to the UI thread, where a false return from the listener drops
 * that URL. The executor is created in onResume and shut down in onPause, which saves the running
 * URLs so onResume can restart them.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.talnemex.baselib.fragment.BaseBehaveFragment;
import com.talnemex.utils.BaseDownload;
import com.talnemex.utils.LogTv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Класс для загрузки превью каналов. Самостоятельно загружает картинки к трансляциям, по
 * мере их получения отправляет прямо на экран.
 */

public class PreviewLoader extends BaseBehaveFragment {

    private static final String TAG = "PreviewLoader";

    /**
     * Repeat period for each URL's download task until setUpdateInterval sets another positive
     * value.
     */
    private static final int DEFAULT_PREVIEW_UPDATE_PERIOD_MS = 5000;
    /**
     * Delay before a requested change of the URL set is applied; a new request inside this window
     * replaces the pending one, so quick successive calls cost one rebuild.
     */
    private static final int DELAY_LOADING_MS = 500;

    /**
     * Интерфейс для обратной связи, по которому приходят загруженные картинки.
     */
    public interface OnNewPreviewListener {

        /**
         * Здесь приходит новая загруженная картинка.
         * @param channelId адрес картинки, для которой загружено превью.
         * @param preview загруженное превью.
         * @return возвращает false, если фрагмент более не заинтересован в результатах загрузки
         * данной картинки.
         */
        public boolean onNewPreview(final String channelId, Bitmap preview);
    }

    private OnNewPreviewListener mListener;

    private final Handler mHandler = new Handler();
    /**
     * Runs on the UI thread through mHandler. Example: running {a, b} and wanted [c, a, a] sorts
     * to [a, a, c]; a keeps its future, c gets a new one, the second a is skipped, and b, left in
     * the old map, is cancelled, giving {a, c}.
     */
    private final Runnable mStartLoading = new Runnable() {
        @Override
        public void run() {

            HashMap<String, ScheduledFuture<?>> newMap = new HashMap<String, ScheduledFuture<?>>();
            String prev = null;

            if (mImageUrls != null) {

                // Sorting puts equal URLs next to each other, so comparing with the previous one
                // is enough to skip duplicates.
                Arrays.sort(mImageUrls);

                for (String imageUrl : mImageUrls) {

                    // Empty entries are skipped; stopLoading(String) blanks a URL this way to drop
                    // it.
                    if (!TextUtils.isEmpty(imageUrl) && !TextUtils.equals(imageUrl, prev)) {
                        prev = imageUrl;
                        // Taking a reused future out of the old map keeps it out of the cancel
                        // loop below; it keeps the period it was scheduled with, so a new interval
                        // only applies to newly scheduled URLs.
                        ScheduledFuture<?> res = mCurrentTasks.remove(imageUrl);

                        if (res == null) {
                            try {
                                // Initial delay 0 downloads at once, then repeats every
                                // mUpdateIntervalMs.
                                res = mExecutor.scheduleAtFixedRate(
                                        new ImageDownloadTask(imageUrl),
                                        0,
                                        mUpdateIntervalMs,
                                        TimeUnit.MILLISECONDS);
                            } catch (RejectedExecutionException e) {
                                // The executor rejects work after shutdownNow; such a URL is left
                                // out of the new map.
                                LogTv.e(TAG, e.getMessage());
                                res = null;
                            }
                        }

                        if (res != null) {
                            newMap.put(imageUrl, res);
                        }
                    }
                }
            }

            // Whatever is still in the old map is no longer wanted; cancel(true) also interrupts a
            // download in progress.
            for (ScheduledFuture<?> task : mCurrentTasks.values()) {
                task.cancel(true);
            }

            mCurrentTasks = newMap;
            // Kept so onResume knows whether to restart loading.
            mIsActive = newMap.size() > 0;

            LogTv.d(TAG, "Loading started. N= " + newMap.size() + ". Update time = " + mUpdateIntervalMs);
        }
    };

    /**
     * URL to its repeating future; download tasks read it from executor threads to decide whether
     * their result is still wanted.
     */
    private Map<String, ScheduledFuture<?>> mCurrentTasks
            = new HashMap<String, ScheduledFuture<?>>();
    private ScheduledExecutorService mExecutor;
    private boolean mIsActive = false;
    private int mUpdateIntervalMs = DEFAULT_PREVIEW_UPDATE_PERIOD_MS;
    /**
     * Wanted URLs waiting for mStartLoading, or after onPause the URLs that were running; null
     * means load nothing.
     */
    private String[] mImageUrls;

    /**
     * Zero or negative values are ignored.
     */
    public void setUpdateInterval(final int ms) {
        if (ms > 0) {
            mUpdateIntervalMs = ms;
        }
    }

    /**
     * Copies the arguments, so later changes to the caller's array don't affect the pending set.
     */
    public void startLoading(final String... channelIds) {
        LogTv.d(TAG, "schedule startLoading urls:" + Arrays.toString(channelIds));
        mHandler.removeCallbacks(mStartLoading);

        final int size = channelIds.length;
        mImageUrls = new String[size];
        System.arraycopy(channelIds, 0, mImageUrls, 0, size);
        mHandler.postDelayed(mStartLoading, DELAY_LOADING_MS);
    }

    /**
     * With a null set the pending run cancels every task and marks the loader inactive.
     */
    public void stopLoading() {
        LogTv.d(TAG, "schedule stop loading. url: " + Arrays.toString(mImageUrls));
        mHandler.removeCallbacks(mStartLoading);
        mImageUrls = null;
        mHandler.postDelayed(mStartLoading, DELAY_LOADING_MS);
    }

    /**
     * Returns false if the URL has no running task. Otherwise rebuilds the wanted set from the
     * running URLs with this one blanked and posts the usual delayed rebuild; a pending
     * startLoading set is discarded in favour of the running set.
     */
    public boolean stopLoading(final String channelId) {
        LogTv.d(TAG, "schedule stop loading. url: " + channelId);
        if (!mCurrentTasks.containsKey(channelId)) {
            return false;
        }
        mHandler.removeCallbacks(mStartLoading);
        Set<String> set = mCurrentTasks.keySet();
        int size = set.size();
        mImageUrls = set.toArray(new String[size]);

        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(mImageUrls[i], channelId)) {
                mImageUrls[i] = "";
                mHandler.postDelayed(mStartLoading, DELAY_LOADING_MS);
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the URL out of the running map without cancelling its future, so its downloads are no
     * longer delivered.
     */
    public void removeTask(final String channelId) {
        mCurrentTasks.remove(channelId);
    }

    /**
     * Предполагается, что активити реализует интерфейс {@link OnNewPreviewListener}.
     * В противном случае ошибка пишется в лог.
     * @param activity активити
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Without the interface mListener stays null and downloaded images are dropped.
            mListener = (OnNewPreviewListener) activity;
        } catch (ClassCastException ex) {
            LogTv.e(TAG, activity.toString() + " must implement OnNewPreviewListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh executor each resume, because onPause shuts the previous one down.
        mExecutor = Executors.newScheduledThreadPool(2);
        // mIsActive keeps its value across pause, so loading restarts only if tasks were running
        // at the last rebuild.
        if (mImageUrls != null && mIsActive) {
            startLoading(mImageUrls);
        }
    }

    @Override
    public void onPause() {
        // A pending rebuild is dropped; the set saved below is what was actually running.
        mHandler.removeCallbacks(mStartLoading);
        Set<String> set = mCurrentTasks.keySet();
        mImageUrls = set.toArray(new String[set.size()]);
        mCurrentTasks.clear();
        mExecutor.shutdownNow();
        super.onPause();
    }

    /**
     * Carries one result to the UI thread; a null image means the download failed or returned a
     * non-200 status.
     */
    private class ImageSet implements Runnable {
        private final Bitmap mImage;
        private final String mUrl;

        public ImageSet(final Bitmap bm, final String url) {
            mImage = bm;
            mUrl = url;
        }

        @Override
        public void run() {
            LogTv.d(TAG, "image loaded. url: " + mUrl + ". is null = " + (mImage == null));
            if (mListener != null) {
                // A false return drops this URL through the delayed rebuild.
                if (!mListener.onNewPreview(mUrl, mImage)) {
                    stopLoading(mUrl);
                }
            }
        }
    }

    /**
     * One repeating download for one URL, run on the executor.
     */
    private class ImageDownloadTask implements Runnable {

        private final String mImageUrl;

        public ImageDownloadTask(final String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        public void run() {
            Bitmap image = null;
            final HttpClient httpClient = BaseDownload.GetHttpClient();

            try {
                // Percent-encodes the URL but leaves the listed characters, which give a URL its
                // structure, as they are.
                final HttpGet request = new HttpGet(Uri.encode(mImageUrl, ":/?=&#+%"));
                final HttpResponse response = httpClient.execute(request);
                final StatusLine statusLine = response.getStatusLine();
                if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Checked after the network call, since the URL may have been dropped while it
                    // ran.
                    if (!mCurrentTasks.containsKey(mImageUrl)) {
                        return; // не хотим строить битмап если уже не нужен
                    }
                    final HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        image = BitmapFactory.decodeStream(entity.getContent());
                        entity.consumeContent();
                    }
                }
            } catch (Throwable e) {
                // Any failure, decoding included, yields a null image that is still delivered.
                image = null;
            }

            Activity a = getActivity();
            // getActivity is null once detached; the map check skips URLs dropped during the
            // download.
            if (a != null && mCurrentTasks.containsKey(mImageUrl)) {
                a.runOnUiThread(new ImageSet(image, mImageUrl));
            }
        }
    }
}
