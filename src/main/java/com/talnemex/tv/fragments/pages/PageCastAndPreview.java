/*
 * Shows a channel's preview image next to either its text description or a list of its broadcasts,
 * in a page built on PageCastsBase. setItem changes the channel: it clears the preview, asks the
 * host for a new image through onPreviewRequest, and starts a broadcast request that repeats every
 * minute while the fragment is resumed. Preview images come back through setPreview and are kept
 * only if their URL matches the current channel's best preview. Clicks on the preview, the
 * description or the list go to the activity's OnCastAndPreviewListener, if there is one.
 */
package com.talnemex.tv.fragments.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talnemex.R;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.ui.OnSwipeListener;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.OnSwipeTouchListener;

import java.util.List;

public class PageCastAndPreview extends PageCastsBase
{
	/**
	 * Argument key for the preview refresh interval in milliseconds; the default is 5000.
	 */
	public static final String KEY_PREVIEW_UPDATE_INTERVAL_MS = "updTime";
    public static final String KEY_CURRENT_CHANNEL = "channel";

    public interface OnCastAndPreviewListener extends OnItemBrowseListener, OnSwipeListener
    {
        void onFullscreenCastsOpen(Bundle castAndChannelInfo);
        void onPreviewRequest(String previewUrl, int requestIntervalMs);
    }

    public static PageCastAndPreview newInstance(Bundle data)
    {
        PageCastAndPreview result=new PageCastAndPreview();
        result.setArguments(data);
        return result;
    }

	private static final String TAG =PageCastAndPreview.class.getName();
    /**
     * Broadcasts are requested from three hours before now to twelve hours after.
     */
    private static final long CASTS_INTERVAL_START =3*60*60*1000;
    private static final long CASTS_INTERVAL_END =12*60*60*1000;
	private static final int DEFAULT_PREVIEW_IMAGE_DELAY_MS = 5000;
	/**
	 * How long an unhandled preview click keeps being retried.
	 */
	private static final long LATER_CLICK_MAX_TIMEOUT_MS = 1000;
	private static final int CASTS_UPDATE_INTERVAL_MS = 60*1000;
	private static Bitmap mNoiseBitmap = null;
	private FrameLayout mPreviewArea;
	private ViewSwitcher mPreviewSwitcher;
	private ImageView mPreviewImage1;
	private ImageView mPreviewImage2;
	private ViewSwitcher mSwitcher;
    private TextView mDescription;
	private ListView mCastsList;

	/**
	 * Created in onAttach, so click retries need the fragment to be attached.
	 */
	private Handler mUiHandler;
	private OnCastAndPreviewListener mBrowseListener;
	private Bitmap mCurrentBitmap;
	private final PreviewClickTask mPreviewClick = new PreviewClickTask();
	private int mPreviewWidth;

    private final Handler mHandler = new Handler();

    /**
     * Refreshes broadcasts for the current channel and posts itself again after 60 seconds; the
     * loop stops when the fragment is not resumed or there is no channel.
     */
    private final Runnable mRequestCastsRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (!isResumed())
                return;

            if (requestCastsForNow(mCurrentChannel))
                mHandler.postDelayed(this,CASTS_UPDATE_INTERVAL_MS);
        }
    };

    public void setData(Bundle data)
    {
        // A null bundle leaves the current channel as it is.
        if (data!=null)
        {
            final MarketChannel ch=data.getParcelable(KEY_CURRENT_CHANNEL);

            setItem(ch);
        }
    }

    public void setItem(final MarketChannel ch)
    {
        // A channel with the same id is ignored, so repeated calls neither restart requests nor
        // reset the preview.
        if (!ItemsUtils.checkIdEquals(mCurrentChannel,ch))
        {
            mCurrentBitmap = null;
            mCurrentChannel = ch;

            // Any pending refresh for the previous channel is cancelled before a new one is
            // posted.
            mHandler.removeCallbacks(mRequestCastsRunnable);

            // Clears the image at once so the old channel's preview does not stay up while the new
            // one loads.
            UpdatePreviewBitmap(null);
            requestPreviewUpdate();

            final String s;
            if (ch==null)
                s=null;
            else
            {
                mHandler.post(mRequestCastsRunnable);
                s=ch.mDescription;
            }

            // With a null channel the text is set to null, which clears it, and the description
            // side of the switcher is shown rather than the broadcasts.
            scheduleUpdateUiTask(new Runnable() {
                @Override
                public void run() {
                    mDescription.setText(s);
                    switchToDescription();
                }
            });

            requestIdleHandler();
        }
    }


	/**
	 * Double-buffers the preview: the new image goes into the hidden ImageView and the switcher
	 * flips to it, so the shown child goes 0, 1, 0 and so on. An identical bitmap is skipped, a
	 * null one clears the image and overlay, and nothing happens before the views exist.
	 */
	public void UpdatePreviewBitmap(final Bitmap bmp)
	{
		final ViewSwitcher vs = mPreviewSwitcher;
		if (vs == null)
			return;

		try {
			// sameAs compares pixel content; if the comparison throws, the image is updated
			// anyway.
			if (mCurrentBitmap != null && bmp != null && mCurrentBitmap.sameAs(bmp))
				return;
		}
		catch(Throwable e)
		{
			// ignore bitmap comparison errors
		}

		mCurrentBitmap = bmp;

		if (vs.getDisplayedChild() == 0)
		{
			mPreviewImage2.setImageBitmap(bmp);
			vs.showNext();
		}
		else
		{
			mPreviewImage1.setImageBitmap(bmp);
			vs.showPrevious();
		}
		// The overlay drawable appears only over a real image.
		if (bmp != null)
			mPreviewArea.setForeground(getResources().getDrawable(R.drawable.preview_foreground));
		else
			mPreviewArea.setForeground(null);
	}

	/**
	 * New preview content arrived.
	 *
	 * @param bmp new preview picture
	 * @param previewUrl URL of new preview, compared with the current channel preview URL
	 * @return if this preview is accepted
	 */
	public boolean setPreview(final Bitmap bmp, final String previewUrl)
	{
        if (mCurrentChannel != null)
        {

            final Activity activity = getActivity();
            // A URL that differs from the current channel's preview is rejected, as is any image
            // that arrives while the fragment is detached.
            if (TextUtils.equals(getPreviewUrl(mCurrentChannel), previewUrl)) {
                if (activity != null) {
                    UpdatePreviewBitmap(bmp);
                    return true;
                }
            }
        }
        return false;
	}

	@Override
	public void onAttach(final Activity activity)
    {
		super.onAttach(activity);

		mUiHandler = new Handler();
		mPreviewWidth = activity.getResources().getDimensionPixelSize(R.dimen.preview_width);
        // May stay null; each use below checks it first.
        mBrowseListener = castActivity(OnCastAndPreviewListener.class);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle args=getArguments();
		if (args != null)
		{
            final MarketChannel ch=args.getParcelable(KEY_CURRENT_CHANNEL);

            // Read before setItem, because setItem sends this interval with the preview request.
            mUpdatePreviewInterval = args.getInt(KEY_PREVIEW_UPDATE_INTERVAL_MS,DEFAULT_PREVIEW_IMAGE_DELAY_MS);

            // Runs before any view exists, so UpdatePreviewBitmap returns early here because
            // mPreviewSwitcher is still null.
            setItem(ch);
		}
        else
        {
            mUpdatePreviewInterval = DEFAULT_PREVIEW_IMAGE_DELAY_MS;
        }

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Anonymous subclass supplies the cast_item row layout.
		mCastsAdapter = new CastsListAdapter(inflater) {

			@Override
			protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
				return inflater.inflate(R.layout.cast_item, container, false);
			}
		};

		final View result = inflater.inflate(R.layout.page_casts_and_preview, container, false);

		mPreviewArea = (FrameLayout) result.findViewById(R.id.preview_area);
		mPreviewSwitcher = (ViewSwitcher) result.findViewById(R.id.preview_switcher);
		mPreviewImage1 = (ImageView) result.findViewById(R.id.preview_image1);
		mPreviewImage2 = (ImageView) result.findViewById(R.id.preview_image2);
		mPreviewArea.setOnClickListener(mPreviewClick);

		mSwitcher = (ViewSwitcher) result.findViewById(R.id.preview_cast_switcher);
		mDescription = (TextView) result.findViewById(R.id.preview_cast_text);
		mDescription.setTypeface(CastsListAdapter.sMiscTypeface);
		mDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFullscreenCasts();
			}
		});

        mCastsList = (ListView) result.findViewById(R.id.preview_cast_list);
        mCastsList.setAdapter(mCastsAdapter);
        mCastsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {
                openFullscreenCasts();
            }
        });

		return result;
	}

    /**
     * Child 1 of mSwitcher holds the broadcast list and child 0 the description, which hasCasts
     * also relies on.
     */
    @Override
    protected void switchToCasts() {
        final ViewSwitcher switcher = mSwitcher;
        if (switcher != null)
            switcher.setDisplayedChild(1);
    }

    @Override
    protected void switchToDescription() {
        final ViewSwitcher switcher = mSwitcher;
        if (switcher != null)
            switcher.setDisplayedChild(0);
    }

    @Override
    public boolean hasCasts()
    {
		return mSwitcher!=null && mSwitcher.getDisplayedChild()==1;
    }

    /**
     * Scrolls the list to the current broadcast.
     */
    @Override
    protected void onCastsSet(List<Cast> casts, final int currentCast, final int sceonds) {
        if (mCastsList!=null)
            mCastsList.setSelection(currentCast);
    }

    /**
     * Returns false when there is no channel or listener yet, which makes PreviewClickTask retry.
     */
    private boolean previewClick()
    {
		boolean result=false;

		if (mCurrentChannel != null && mBrowseListener!=null)
		{
			mBrowseListener.browseItem(mCurrentChannel);
			result=true;
		}

		return result;
	}


    /**
     * Stops the refresh loop; onResume posts it again, so broadcasts refresh when the page
     * returns.
     */
    @Override
    public void onPause() {
        mHandler.removeCallbacks(mRequestCastsRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mHandler.post(mRequestCastsRunnable);
    }


    /**
     * Make request to update current casts list.
     * @param ch Channel for which casts are requested
     * @return <b>true</b> if postponed update is necessary
     */

    private boolean requestCastsForNow(final ItemUi ch)
    {
        // With no channel it returns false, so the runnable stops posting itself.
        if (ch == null && !(ch instanceof MarketChannel))
        {
            return false;
        }

        final long t0 = getCurrentTime();

        final String id=ch.getId();
        // At 12:00 this asks for 09:00 to 24:00; the fourth value is now plus 48 hours, and the id
        // is passed twice.
        requestCasts(id,t0-CASTS_INTERVAL_START,t0+CASTS_INTERVAL_END, t0+ 4*CASTS_INTERVAL_END,id);

        return true;
    }

    private void openFullscreenCasts()
    {
        if (mCurrentChannel!=null && mBrowseListener!=null)
        {
            final Bundle bb=new Bundle();
            bb.putParcelable(KEY_CURRENT_CHANNEL, mCurrentChannel);
            // Tells the receiver whether the list or the description was showing.
            bb.putBoolean("cast", hasCasts());

            mBrowseListener.onFullscreenCastsOpen(bb);
        }
    }
	/**
	 * Dispatches click on preview, retrying for a short time while it is not handled.
	 */
	private final class PreviewClickTask implements Runnable, View.OnClickListener
	{
		/**
		 * Wall-clock deadline in milliseconds after which retries stop.
		 */
		private long expires = 0;

		@Override
		public void run()
		{
			if (!PageCastAndPreview.this.previewClick())
			{
				LogTv.e(TAG, "Preview click was not handled, scheduling" );
				// Retries every 100 ms, so a click made before the listener exists is tried about
				// ten times within one second.
				if (System.currentTimeMillis() < expires)
				{
					PageCastAndPreview.this.mUiHandler.postDelayed(this, 100);
				}
			}
		}

		@Override
		public void onClick(final View view)
		{
			// Cancels retries left from an earlier click and starts a fresh one-second window.
			PageCastAndPreview.this.mUiHandler.removeCallbacks(this);
			expires = System.currentTimeMillis() + LATER_CLICK_MAX_TIMEOUT_MS;
			run();
		}
	}
	
	/**
	 * Chooses the preview URL that suits the configured preview width.
	 */
	private String getPreviewUrl(final MarketChannel ch)
    {
        final String result=mCurrentChannel.getBestPreview(mPreviewWidth).mUrl;
        return result;
	}


	private void requestPreviewUpdate()
    {
        if (mCurrentChannel != null)
        {
            if (mBrowseListener!=null)
                mBrowseListener.onPreviewRequest(getPreviewUrl(mCurrentChannel),mUpdatePreviewInterval);
        }
	}


	/**
	 * Preview refresh interval sent to the host, taken from the arguments or 5000 ms by default.
	 */
	private int mUpdatePreviewInterval;

	/**
	 * Maps horizontal swipes to the listener: a right swipe moves forward and a left swipe moves
	 * back.
	 */
	private class SwipeListener extends OnSwipeTouchListener
    {
		public SwipeListener(final Context ctx, final View.OnClickListener cl) 
		{
			super(ctx, cl);
		}

		@Override
		public void onSwipeRight() 
		{
            if (mBrowseListener!=null)
                mBrowseListener.onSwipeForward();
        }

        @Override
        public void onSwipeLeft()
        {
            if (mBrowseListener !=null)
                mBrowseListener.onSwipeBack();
        }

    }
}
