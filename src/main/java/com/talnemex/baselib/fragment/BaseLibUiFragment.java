/*
 * Fragment base with UI helpers: Picasso image loading, a queue of deferred image requests run
 * when the UI thread's message queue is idle, extra local receivers kept until onDestroy, and
 * parent or activity lookups. onAttach captures the UI thread and its MessageQueue on that thread,
 * and requestIdleHandler and setImageUiThread rely on them. An ImageView tag under one key ties a
 * view to its latest request. setImageUiThread clears that tag, so a pending request for the view
 * no longer passes its consistency check.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActivityUtils;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.IBaseActivity;
import com.talnemex.utils.DeviceType;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BaseLibUiFragment extends BaseBroadcastFragment implements MessageQueue.IdleHandler, IImageRequestListener {

    /**
     * Each request expires five seconds (5 * 1000 ms) after it is created.
     */
    private static final long IMAGE_TASK_TIMEOUT = 5 * 1000;
    
    private static final int TAG_KEY = R.id.image_view_tag_key;

    /**
     * Read once when the class loads, so later changes to logging don't affect it.
     */
    private static final boolean DEBUG = LogTv.isLogEnabled();

    private TvLocalBroadcastManager mLocalManager;

    private BaseSupportActivity mSupportActivity;

    protected Thread mUiThread;

    private MessageQueue mUiThreadQueue;

    protected Handler mHandler = new Handler();
    
    private final List<BroadcastReceiver> mRecs = new ArrayList<BroadcastReceiver>();
    
    private boolean mIsViewCreated = false;

    private final LinkedList<IImageRequest> mImageRequests = new LinkedList<IImageRequest>();

    protected boolean isViewCreated() {
        return mIsViewCreated;
    }

    @Override
    public void onAttach(Activity activity) {

        // Fetched here, before super.onAttach, so registerLocal has it even though the superclass
        // sets its own field from the same source afterwards.
        mLocalManager = ApplicationBase.getInstance().getLocalBroadcastManager();
        // If already on the UI thread the runnable runs at once; otherwise it is posted, and until
        // it runs mUiThread and mUiThreadQueue are null.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mUiThread = Thread.currentThread();
                mUiThreadQueue = Looper.myQueue();
            }
        });

        super.onAttach(activity);
        // Null when the activity isn't a BaseSupportActivity; the getters below then return null
        // or false.
        mSupportActivity = castActivity(BaseSupportActivity.class);
    }

    public void requestImage(ImageView container, String imageUrl, boolean useCache) {
        // With useCache false the memory cache is skipped; noFade is applied in both cases. An empty
        // URL goes on as null, which the image loader takes as no image.
        if ("".equals(imageUrl)) {
            imageUrl = null;
        }
        if(useCache == false) {
            Picasso.with(getActivity()).load(imageUrl).skipMemoryCache().noFade().into(container);
        }
        else {
            Picasso.with(getActivity()).load(imageUrl).noFade().into(container);
        }
    }

    @Override
    public void requestImage(ImageView container, String imageUrl) {
        requestImage(container, imageUrl, true);
    }

    public abstract class ImageRequest implements IImageRequest {

        /**
         * Stamped at construction: created at t ms, the request reports invalid once the clock
         * passes t + 5000.
         */
        private final long validTo = System.currentTimeMillis() + IMAGE_TASK_TIMEOUT;

        protected final ImageView imageView;

        public ImageRequest(ImageView imageView) {
            this.imageView = imageView;
            // The view now points at the newest request, which lets an older request for the same
            // view detect that it was replaced.
            imageView.setTag(TAG_KEY, this);
        }

        @Override
        public Object getCacheKey() {
            return null;
        }

        @Override
        public boolean isReady() {
            boolean ready = false;
            if (imageView.getVisibility() == View.VISIBLE) {
                int cx = imageView.getMeasuredWidth();
                int cy = imageView.getMeasuredHeight();
                // Either dimension above zero counts, so a visible view measured 0 by 120 is
                // ready.
                if (cx > 0 || cy > 0) {
                    ready = true;
                }
            }
            return ready;
        }

        @Override
        public boolean onConsistentCheck() {
            boolean consistent = false;
            try {
                Object o = imageView.getTag(TAG_KEY);
                // A null tag throws here and ends as false, as does a tag holding another request.
                consistent = o.equals(this);
            }
            catch (Exception e) {
            }
            return consistent;
        }

        @Override
        public boolean isInValid() {
            return System.currentTimeMillis() > validTo;
        }

        @Override
        public String toString() {
            return "ImageRequest [validTo=" + validTo + ", imageView=" + imageView + "]";
        }

    }

    @Override
    public boolean queueIdle() {
        // Ready requests run and leave the list, and one not ready and past its deadline is
        // dropped. The rest keep the handler alive. With one ready, one expired and one waiting,
        // the first runs, the second is removed, the third stays and the handler is re-added.
        if (!mImageRequests.isEmpty()) {
            boolean hasPendingTasks = false;
            Iterator<IImageRequest> iterator = mImageRequests.iterator();
            while (iterator.hasNext()) {
                IImageRequest req = iterator.next();
                // A request is run once ready; otherwise it is checked for expiry.
                if (req.isReady()) {
                    req.onImageRequest();
                    iterator.remove();
                    continue;
                }
                else {
                    if(DEBUG) {
                        LogTv.e(this, "Request is not ready to execute : ", req);
                    }
                }
                if (req.isInValid()) {
                    iterator.remove();
                    if(DEBUG) {
                        LogTv.e(this, "Request is invalid : ", req);
                    }
                }
                else {
                    hasPendingTasks = true;
                }
            }
            if (hasPendingTasks) {
                requestIdleHandler();
            }
        }
        // Returning false removes this idle handler after each pass, so it runs again only through
        // requestIdleHandler.
        return false;
    }

    public interface IImageRequest {

        boolean onConsistentCheck();

        Object getCacheKey();

        boolean isReady();

        boolean isInValid();

        void onImageRequest();

        void onTaskCreate();

    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsViewCreated = false;
    }
    
    /**
     * Receivers added here stay registered across pause and resume, unlike BaseBroadcastFragment's
     * list, and are released together in onDestroy.
     */
    public void registerLocal(BroadcastReceiver rec, IntentFilter filter) {
        mRecs.add(rec);
        mLocalManager.registerReceiver(rec, filter);
    }
    
    public void registerLocal(BroadcastReceiver rec, IntentFilter filter, int priority) {
        mRecs.add(rec);
        mLocalManager.registerReceiver(rec, filter, priority);
    }
    
    @Override
    public void onDestroy() {
        if(mRecs != null && mLocalManager != null) {
            mLocalManager.unregisterReceiver(mRecs);
        }        
        if(mRecs != null) {
            mRecs.clear();
        }
        super.onDestroy();
    }
    
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);

        Fragment parent = getParentFragment();
        // Only turning the menu on is passed up to the parent; false stays local to this fragment.
        if (parent != null && hasMenu) {
            parent.setHasOptionsMenu(hasMenu);
        }
    }

    protected void requestIdleHandler() {
        // Does nothing until the UI-thread runnable from onAttach has stored the queue.
        if (mUiThreadQueue != null) {
            mUiThreadQueue.addIdleHandler(this);
        }
    }
    
    protected void dispatchOnDetach(Iterable<Fragment> frs) {
        if (frs != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The host must implement IBaseActivity, or this cast throws ClassCastException.
                IBaseActivity baseActivity = (IBaseActivity) activity;
                // When the activity reports itself stopped nothing is removed; otherwise the given
                // fragments and this fragment go out in one commit.
                if (!baseActivity.isActivityStopped()) {
                    FragmentManager frMan = baseActivity.getSupportFragmentManager();
                    FragmentTransaction frTr = frMan.beginTransaction();
                    for (Fragment fr : frs) {
                        if (fr != null) {
                            frTr.remove(fr);
                        }
                    }
                    frTr.remove(this);
                    frTr.commit();
                }
            }
        }
    }
    
    protected ActionBar getSupportActionBar() {
        return mSupportActivity == null ? null : mSupportActivity.getSupportActionBar();
    }

    protected BaseSupportActivity getSupportActivity() {
        return mSupportActivity;
    }

    protected boolean isActivityStopped() {
        return mSupportActivity == null ? false : mSupportActivity.isActivityStopped();
    }

    public <T> T findFragmentByTag(String tag, Class<T> frClass) {
        return ActivityUtils.findFragmentByTag(
                getChildFragmentManager(),
                tag,
                frClass);
    }
    
    protected <T> T castParent(Class<T> type) {
        T result = null;
        Fragment parent = getParentFragment();
        // The parent fragment wins when it matches; otherwise the activity is tried, which may
        // return null.
        if (parent != null && type.isInstance(parent)) {
            result = type.cast(parent);
        }
        else {
            result = castActivity(type);
        }
        return result;
    }
    
    public boolean isTablet(){
            return DeviceType.calculate(getActivity()).isTablet();
    }

    protected void setImageUiThread(final ImageView imageView, final Drawable drawable) {
        if (imageView != null) {
            // Clearing the tag first makes any pending ImageRequest on this view fail
            // onConsistentCheck.
            setImageViewTag(imageView, null);
            // If mUiThread hasn't been captured yet the comparison fails and the drawable is
            // posted to the view instead.
            if (Thread.currentThread() == mUiThread) {
                imageView.setImageDrawable(drawable);
            }
            else {
                imageView.post(new Runnable() {

                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }
    }
    
    private void setImageViewTag(ImageView image, String tag) {
        if (Thread.currentThread() != mUiThread) {
            // Off the UI thread, the tag write is made while holding the view's monitor.
            synchronized (image) {
                image.setTag(TAG_KEY, tag);
            }
        }
        else {
            image.setTag(TAG_KEY, tag);
        }
    }

}
