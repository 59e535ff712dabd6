/*
 * Shows a list of Parcelable items as a swipeable shelf: a ViewPager of pages built from
 * subclass-supplied names and image URLs, paired with a BookshelfProgressBar that marks the
 * current item. Items and an animation timer come from fragment arguments through setArgs, called
 * in onAttach before onCreateView uses the list. The adapter pushes page changes to the bar, and
 * onProgressChanged pushes bar changes to the pager. Touches on each page go through
 * GestureListener, where a horizontal fling steps the bar by one and a single tap hands the item
 * at the bar's position to sendAction.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.widgets.BookshelfProgressBar;

import java.util.Collections;
import java.util.List;

public abstract class FragmentBookshelfBase<TItem extends Parcelable> extends BaseLibUiFragment implements BookshelfProgressBar.ProgressChangedListener {
    public static final String KEY_ITEMS = "items";
    public static final String KEY_ANIMATION_TIMER = "auto_animation_timer";
    public static final int DEFAULT_ANIMATION_TIMER_MS = 5000;
    public static final int MINIMUM_ANIMATION_TIMER_MS = 1000;

    protected FragmentBookshelfBase<TItem>.GestureListener listener;
    protected LayoutInflater mInflater;
    protected int previousExpandedItem = 0;
    protected BookshelfProgressBar mProgress;
    protected ViewPager mImagePager;
    protected List<TItem> mItems;
    protected int mAnimatonTimer = DEFAULT_ANIMATION_TIMER_MS;

    protected abstract String getImageUrl(int i);

    protected abstract String getItemName(int i);

    protected abstract void sendAction(TItem data);

    /**
     * A null bundle keeps the current list and timer; a list still null afterwards becomes an
     * empty list, so getCount and setMax see 0 instead of null.
     */
    protected void setArgs(Bundle data) {
        if (data != null) {
            mItems = data.getParcelableArrayList(KEY_ITEMS);
            mAnimatonTimer = data.getInt(KEY_ANIMATION_TIMER, DEFAULT_ANIMATION_TIMER_MS);
        }
        if (mItems == null)
            mItems = Collections.emptyList();

        // Timers under the minimum go back to the default rather than being raised to the minimum,
        // e.g. 500 becomes 5000 while 1000 stays 1000.
        if (mAnimatonTimer < MINIMUM_ANIMATION_TIMER_MS)
            mAnimatonTimer = DEFAULT_ANIMATION_TIMER_MS;

        // When the views already exist, the pager is refreshed for the new list and moved back to
        // the first item.
        if (mImagePager != null) {
            mImagePager.getAdapter().notifyDataSetChanged();
            mImagePager.setCurrentItem(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setArgs(getArguments());

        // Created only once, so the same detector serves the fragment across reattachments.
        if (listener == null)
            listener = new GestureListener(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        // Kept for instantiateItem, which inflates the pages later, outside this call.
        mInflater = inflater;
        mProgress = (BookshelfProgressBar) view.findViewById(R.id.bookshelf_seekbar);
        mProgress.setProgressChangeListener(this);
        // The bar's maximum is the item count, so its progress values map onto list indices.
        mProgress.setMax(mItems.size());

        mImagePager = (ViewPager) view.findViewById(R.id.pager);
        if (mImagePager != null) {
            // Keeps three pages on each side of the current one alive, so nearby pages are not
            // rebuilt on every swipe.
            mImagePager.setOffscreenPageLimit(3);
            BookShelfAdapter bfAdapter = new BookShelfAdapter();
            mImagePager.setAdapter(bfAdapter);
            // The adapter doubles as page listener so a swipe updates the bar.
            mImagePager.setOnPageChangeListener(bfAdapter);
        }

        mProgress.setProgress(0);

        return view;
    }

    @Override
    public void onProgressChanged(BookshelfProgressBar bar, int progress, boolean fromUser) {
        // Moves the pager with smooth scrolling to the index the bar now shows, provided the item
        // there is not null.
        TItem data = mItems.get(progress);
        if (data != null && mImagePager != null) {
            mImagePager.setCurrentItem(progress, true);
        }
    }


    private class BookShelfAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pager objects are views, not items, so indexOf returns -1, which is mapped to
            // POSITION_NONE, and pages are rebuilt after notifyDataSetChanged.
            int index = mItems.indexOf(object);
            return index < 0 ? POSITION_NONE : index;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getItemName(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page uses the expanded item layout.
            int layoutType = R.layout.item_bookshelf_expanded;
            View itemView = mInflater.inflate(layoutType, container, false);

            ImageView image = (ImageView) itemView.findViewById(R.id.logo);
            TextView name = (TextView) itemView.findViewById(R.id.name);

            requestImage(image, getImageUrl(position));
            name.setText(getItemName(position));

            container.addView(itemView);
            // Each page's touches go to the shared gesture detector, which turns flings and taps
            // into bar steps and actions.
            itemView.setOnTouchListener(listener);

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity check works because instantiateItem returns the page view itself as the key
            // object.
            return view == o;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the bar on the page the user swiped to.
            mProgress.setProgress(i, false);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void startUpdate(View view) {

        }

        @Override
        public void finishUpdate(View view) {

        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void onClick(View view) {
            // Uses the bar's current position, not the position of the clicked page.
            sendAction(mItems.get(mProgress.getProgress()));
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private GestureDetectorCompat mDetector;

        public GestureListener(Context context) {
            mDetector = new GestureDetectorCompat(context, this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return mDetector.onTouchEvent(motionEvent);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch consume it, so the view keeps
            // getting the rest of the gesture and fling and tap can be recognised.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("onFling: ", velocityX + " " + velocityY);
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only mainly horizontal flings count, and both distance and speed must pass 100.
            // Example: diffX -150, diffY 40, velocityX -800 is a leftward swipe and moves the bar
            // forward by one; diffX 80 is too short and is ignored. Every path returns false.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        mProgress.decreaseBy(1);
                    } else {
                        mProgress.increaseBy(1);
                    }
                }
                result = false;
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int currentItemIndex = mProgress.getProgress();
            boolean result = false;
            if (mImagePager != null) {
                // Taps send the item at the bar's position, and are consumed only while the pager
                // exists.
                sendAction(mItems.get(currentItemIndex));
                result = true;
            }

            return result;
        }
    }
}
