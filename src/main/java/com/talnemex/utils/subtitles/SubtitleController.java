/*
 * Picks the subtitle to show as the playback position changes and passes its text, or null for
 * none, to a listener. New subtitle lists are applied on a private handler thread.
 * onPositionChange walks forward through an iterator and reseeks with iteratorFromPosition when
 * the position leaves the expected window, such as after a rewind. The list, iterator and current
 * subtitle are changed under the controller's lock. The built-in TextView listener posts text to
 * the view's thread.
 */
package com.talnemex.utils.subtitles;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.subtitles.SubtitleFileList.Subtitle;

import java.util.Iterator;

public class SubtitleController
{
	private SubtitleFileList mSubtitles;
	private Handler mHandler;
	private IMediaPlayer m_player;
	private boolean mSubtitlesEnabled;
	private OnSubtitilesChangeListener mSubtitilesListener;

	private Iterator<Subtitle> mSubtitlesIterator;
	private Subtitle mCurrentSubtitle;

	/**
	 * End time of the subtitle shown before the current one, or -1 at the start; positions between
	 * it and the current start are a gap with nothing shown.
	 */
	private long mPrevEndTime;

	public interface OnSubtitilesChangeListener
	{
		void onSubtitilesChange(String subtitles);
	}

	public SubtitleController()
	{
		mSubtitlesEnabled = false;
		mPrevEndTime = -1;

		final HandlerThread handlerThread = new HandlerThread("subtitleThread");
		handlerThread.start();
		final Looper looper = handlerThread.getLooper();
		// Subtitle lists are swapped on this thread's looper.
		mHandler = new Handler(looper);
	}

	public void setMediaPlayer(IMediaPlayer player)
	{
		m_player = player;
	}

	public void setSubtitlesChangeListener(OnSubtitilesChangeListener listener)
	{
		mSubtitilesListener = listener;
	}

	public void setTextView(TextView tv)
	{
		if (tv == null)
			setSubtitlesChangeListener(null);
		else
			setSubtitlesChangeListener(new SubtitilesChangeListener(tv));
	}

	public void setSubtitles(final SubtitleFileList subs)
	{
		LogTv.d(this, "setSubtitles() called, subs = ", subs);

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Same lock as onPositionChange, so the list and iterator change together.
				synchronized (SubtitleController.this)
				{
					mSubtitles = subs;
					mSubtitlesIterator = null; // for rewinding
					// An empty string clears any subtitle currently on screen.
					showSubtitle("");
				}
			}
		});
	}

	public void enableSubtitles(boolean enabled)
	{
		LogTv.d(this, "enableSubtitles() called with " + enabled);
		mSubtitlesEnabled = enabled;
		if (!enabled)
			showSubtitle("");
	}

	public synchronized void onPositionChange(int positionMs)
	{
		if (mSubtitles == null || m_player == null || !mSubtitlesEnabled)
			return;
		// There is no iterator or current subtitle at first or after a list change, so the
		// position is reseeked.
		if (mSubtitlesIterator == null || mCurrentSubtitle == null)
			receiveIteratorAndShow(positionMs);
		else
			showSubtitle(positionMs);
	}

	// **internal**

	private void showSubtitle(final int position)
	{
		LogTv.d(this, "showSubtitles() called with position " + position);
		// Nothing is shown before the list's start position.
		if (mCurrentSubtitle == null || position < mSubtitles.getStartPosition())
		{
			showSubtitle(null);
		}
		else
		{
			if (isInRange(position))
				showSubtitle(mCurrentSubtitle.text);
			else if (position >= mCurrentSubtitle.endTime)
			{
				if (mSubtitlesIterator.hasNext())
				{
					LogTv.d(this, "Not in range, getting next subtitle");
					mPrevEndTime = mCurrentSubtitle.endTime;
					mCurrentSubtitle = mSubtitlesIterator.next();
					if (mCurrentSubtitle != null)
					{
						// Skips entries that end at or before the previous end, such as
						// overlapping cues; if the list runs out, nothing is shown.
						while (mPrevEndTime >= mCurrentSubtitle.endTime)
						{
							if (!mSubtitlesIterator.hasNext())
							{
								showSubtitle(null);
								return;
							}
							mCurrentSubtitle = mSubtitlesIterator.next();
						}
						if (isInRange(position))
							showSubtitle(mCurrentSubtitle.text);
						else if (position > mPrevEndTime && position < mCurrentSubtitle.startTime)
							showSubtitle(null);
						else
							receiveIteratorAndShow(position);
					}
					else
						showSubtitle(null);
				}
				else
					showSubtitle(null);
			}
			else if (position > mPrevEndTime && position < mCurrentSubtitle.startTime)
				showSubtitle(null);
			else
				receiveIteratorAndShow(position); // fast rewind
		}
	}

	private void receiveIteratorAndShow(final long position)
	{
		LogTv.d(this, "receiveIteratorAndShow called with position " + position);
		// Kept so the gap check still has an end time after reseeking.
		if (mCurrentSubtitle != null)
			mPrevEndTime = mCurrentSubtitle.endTime;

		receiveIterator(position);
		if (mCurrentSubtitle != null && isInRange(position))
			showSubtitle(mCurrentSubtitle.text);
		else
		{
			showSubtitle(null);
			if (mCurrentSubtitle == null)
			{
				LogTv.d(this, "receiveIteratorAndShow: current subtitle = null");
			}
		}
	}

	private boolean isInRange(final long position)
	{
		// Start is inclusive and end is exclusive, so 1000–3000 covers 1000 through 2999.
		return position >= mCurrentSubtitle.startTime && position < mCurrentSubtitle.endTime;
	}

	private void receiveIterator(final long position)
	{
		long positionMs = position;
		// A negative position falls back to the player's own current position.
		if (positionMs < 0)
		{
			LogTv.d(this, "position less than 0");
			positionMs = m_player.getCurrentPosition();
		}
		mSubtitlesIterator = mSubtitles.iteratorFromPosition(positionMs);
		if (mSubtitlesIterator.hasNext())
		{
			mCurrentSubtitle = mSubtitlesIterator.next();
		}
	}

	private void showSubtitle(String subtitile)
	{
		if (mSubtitilesListener != null)
			mSubtitilesListener.onSubtitilesChange(subtitile);
	}

	/**
	 * Stores the latest text and posts itself, so when several changes arrive before run, the view
	 * shows the last one.
	 */
	private static final class SubtitilesChangeListener implements OnSubtitilesChangeListener, Runnable
	{
		private final TextView textView;
		private String text;

		public SubtitilesChangeListener(TextView tv)
		{
			textView = tv;
		}

		@Override
		public void onSubtitilesChange(String newSubtitles)
		{
			text = newSubtitles;
			// post runs setText on the view's UI thread, because changes also arrive from the
			// handler thread.
			textView.post(this);
		}

		@Override
		public void run()
		{
			textView.setText(text);
		}
	}

}
