/*
 * Shows a floating log overlay: openView adds a HUDView to the window manager, and closeView
 * removes it. The HUDView holds a white backdrop at 0.7 alpha, a text view and two
 * stream-selection buttons. Callers pass messages with a stream number; only those matching the
 * selected stream are posted to mHandler as LogMessage runnables. Each runnable appends a
 * timestamped, striped or coloured line, trims old text and scrolls to the bottom. Tapping the
 * overlay shows the buttons for four seconds, and while they show, dragging scrolls the text and
 * pauses auto-scroll until they hide.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

public class HUDDebug extends HUDBase {

	private static final String LOG_ID_PREF = "HUD_LOG_ID";
	private static final String NEW_LINE = "\n";
	/**
	 * Text length above which moveScrollToEnd trims from the start; it cuts down to 1250
	 * characters (1500 minus a sixth), so a trim is not needed again on the very next append.
	 */
	private static final int MAX_LOG_SIZE = 1500;
	/**
	 * Background span colour for every other line, applied when mEven is false.
	 */
	private static final int mEvenColor = 0x5affffa0;
	/**
	 * Button edge length, scaled by mDensity/100 in onLayout.
	 */
	private static final int BUTTON_SIZE = 50;
	
	private class HUDView extends HUDViewBase {
		
		/**
		 * Milliseconds the stream buttons stay visible after the last touch.
		 */
		private static final int CONTROLS_HIDE_PERIOD = 4000;
		
		/**
		 * Click handler bound to one button index; choosing a stream clears the log, marks only
		 * that button as on, and saves the index so the next HUDView restores it.
		 */
		private class StreamButtonListener implements View.OnClickListener {

			private int mValue;
			
			StreamButtonListener(int stream) {
				mValue = stream;
			}
			
			public void onClick(View v) {
				mTextView.setText("");
				mStream = mValue;
				for (Button button:mStreamButtons) {
						button.setBackgroundResource(android.R.drawable.radiobutton_off_background);
				}
				mStreamButtons[mValue].setBackgroundResource(android.R.drawable.radiobutton_on_background);
				PreferenceUtil.setInt(LOG_ID_PREF, mValue);
			}
		}
		
		private Button mStreamButtons[] = new Button[2];
		private BackView mBackView;
		/**
		 * Whether the stream buttons are shown; a tap toggles it and mHideCotrols resets it.
		 */
		private int mVisible = View.INVISIBLE;
		/**
		 * Last laid-out width, so the text layout is rebuilt only when the width changes.
		 */
		private int mLastWidth = 0;
		/**
		 * Hides the buttons and sets mScrollStart to 0, which lets moveScrollToEnd resume
		 * following new lines.
		 */
		private final Runnable mHideCotrols = new Runnable() {

			@Override
			public void run() {
				for (Button b:mStreamButtons) {
					b.setVisibility(View.INVISIBLE);
				}
				mVisible = View.INVISIBLE;
				mScrollStart = 0;
				HUDView.this.requestLayout();
				HUDView.this.invalidate();
			}
		};

		@SuppressLint("NewApi")
		public HUDView(Context context) {
			super(context);
	        // Restores the saved stream; an index past the two buttons falls back to 0.
	        mStream = PreferenceUtil.getInt(LOG_ID_PREF, 0);
	        if (mStream >= mStreamButtons.length) {
	        	mStream = 0;
	        }
			
			mBackView = new BackView(getContext(), Color.WHITE);
			mTextView = new TextView(getContext());
			mTextView.setTextColor(Color.BLACK);
			for (int n = mStreamButtons.length - 1; n >= 0; n--) {
				mStreamButtons[n] = new Button(getContext());
				mStreamButtons[n].setVisibility(View.INVISIBLE);
				mStreamButtons[n].setBackgroundResource(android.R.drawable.radiobutton_off_background);
				mStreamButtons[n].setOnClickListener(new StreamButtonListener(n));
			}
			mStreamButtons[mStream].setBackgroundResource(android.R.drawable.radiobutton_on_background);
			// A failure to set alpha is swallowed so the view is still built.
			try {
				Util.setAlpha(mBackView, 0.7f);
			} catch (Throwable e) {}
			// Children are added back to front, so the buttons draw over the text.
			addView(mBackView);
			addView(mTextView);
			for (Button b:mStreamButtons) {
				addView(b);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			
			int width = getWidth();
			int height = getHeight();
			
			mBackView.layout(0, 0, width, height);
			mTextView.layout(0, 0, width, height);
			// Re-setting the same text makes the TextView rebuild its line layout for the new
			// width.
			if (mLastWidth != width) {
				mLastWidth = width;
				mTextView.setText(mTextView.getText());
			}
			
			// Buttons sit side by side from the left edge; with mDensity 100, button 1 spans x 50
			// to 100 and both are 50 high.
			for (int n = mStreamButtons.length - 1; n >= 0; n--) {
				mStreamButtons[n].layout(n*BUTTON_SIZE*mDensity/100, 0, (n+1)*BUTTON_SIZE*mDensity/100, BUTTON_SIZE*mDensity/100);
			}
		}
		 
		@SuppressLint("InlinedApi")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = true;
			
			// With the buttons hidden the base class sees the event first; its return value is not
			// used here.
			if (mVisible == View.INVISIBLE) {
				super.onTouchEvent(event);
			}

			// More than two pointers go to the base class and its result is returned; otherwise
			// the event is consumed.
			if (event.getPointerCount() > 2) {
				result = super.onTouchEvent(event);
			} else {
				int eventid;
					
				eventid = event.getAction() & MotionEvent.ACTION_MASK;
				int pointerIndex = 0;
				if (Build.VERSION.SDK_INT >= 8) {
					// Extracts which pointer changed from the action bits; before API 8 it stays
					// 0.
					pointerIndex = (event.getAction()  & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				}

				if (mVisible == View.VISIBLE) {
					// Every touch while the buttons are visible restarts the hide countdown.
					mHandler.removeCallbacks(mHideCotrols);
					mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
					switch (eventid) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						// Only the first pointer starts a gesture, recording the raw start point
						// and current scroll; a scroll above 0 stored here pauses auto-scroll
						// until the hide runnable resets it.
						if (pointerIndex == 0) {
							mAction = 0;
							mTouchStartX = (int)event.getRawX();
							mTouchStartY = (int)event.getRawY();
							mPosStart = getPosition();
							mScrollStart = mTextView.getScrollY();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						int dx = (int)(event.getRawX() - mTouchStartX);
						int dy = (int)(event.getRawY() - mTouchStartY);
						// A move of more than one pixel marks a drag so the lift won't toggle the
						// buttons; the text follows the vertical offset, e.g. start scroll 300 and
						// dy -40 gives 260.
						if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
							mAction = 1;
							mTextView.scrollTo(0, mScrollStart + dy);
						}
						break;
					}
				}
				
				switch (eventid) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					// A lift without a drag is a tap: it hides the buttons at once, or shows them
					// and schedules the hide.
					if (mAction == 0) {
						mHandler.removeCallbacks(mHideCotrols);
						if (mVisible == View.VISIBLE) {
							mVisible = View.INVISIBLE;
							mHandler.post(mHideCotrols);
						} else {
							mVisible = View.VISIBLE;
							for (Button b:mStreamButtons) {
								b.setVisibility(View.VISIBLE);
							}
							HUDView.this.requestLayout();
							HUDView.this.invalidate();
							mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
						}
					}
					break;
				default:
					mTextView.requestLayout();
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Runnable carrying one log line; mColor -1 means HTML, 0 plain text, anything else an RGB
	 * foreground, so addColor with 0 or -1 takes those paths.
	 */
	private class LogMessage implements Runnable {

		String mMessage;
		int mColor;
		
		LogMessage(String message, int color) {
			mMessage = message;
			mColor = color;
		}
		
		LogMessage(String message) {
			mMessage = message;
			mColor = 0;
		}

		@Override
		public void run() {
			// Skipped when no view is open, so messages queued before closeView are dropped.
			if (mTextView != null){
				// Flips for each message, so the stripe lands on every other line.
				mEven = !mEven ;
				// Milliseconds since openView plus 50 to round to tenths: 12,370 becomes 12,420
				// and prints as 12.4.
				long time = System.currentTimeMillis() - mTime + 50;
				String stime = "<b>" + time / 1000 + "." + time % 1000 / 100 + "</b> ";
				mTextView.append(Html.fromHtml(stime));
				switch (mColor) {
				case -1:
					mTextView.append(Html.fromHtml(mMessage + "<br>"));
					moveScrollToEnd();
					break;
				case 0:
					if (mEven) {
						mTextView.append(mMessage + NEW_LINE);
					} else {
						SpannableString spannable = new SpannableString(mMessage + NEW_LINE);	
						// The stripe covers the message but not its trailing newline.
						spannable.setSpan(new BackgroundColorSpan(mEvenColor), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTextView.append(spannable);
					}
					moveScrollToEnd();
					break;
				default:
					SpannableString spannable = new SpannableString(mMessage + NEW_LINE);	
					// Forces full opacity: 0xff0000 becomes 0xffff0000.
					spannable.setSpan(new ForegroundColorSpan(0xff000000 | mColor), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (!mEven) {
						spannable.setSpan(new BackgroundColorSpan(mEvenColor), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mTextView.append(spannable);
					moveScrollToEnd();
					break;
				}
			}
		}
	}
	
	/**
	 * Runs LogMessage posts and the hide timer on the thread that created this object.
	 */
	private final Handler mHandler = new Handler();
	private boolean mEven = false;
	/**
	 * Shared by HUDView and LogMessage; null whenever no view is open.
	 */
	private TextView mTextView;
	/**
	 * Scroll offset at touch-down; only a value of 0 or less lets moveScrollToEnd trim and scroll.
	 */
	private int mScrollStart = 0;
	private int mStream = 0;
    private long mTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void openView() {
		super.openView();
        // Timestamps restart from zero for each opened view.
        mTime = System.currentTimeMillis();
		mHUDView = new HUDView(this);
		mWindowMng.addView(mHUDView, params);
	}

	@Override
	public void closeView() {
		if (mHUDView != null) {
			mWindowMng.removeView(mHUDView);
			mHUDView = null;
			// Nulling the text view turns pending LogMessage runs into no-ops.
			mTextView = null;
		}
	}
	
	/**
	 * Filtering happens at post time, so switching streams later does not bring back earlier
	 * messages.
	 */
	public void add(int stream, String msg) {
		if (stream == mStream) {
			mHandler.post(new LogMessage(msg));
		}
	}
	
	public void addRed(int stream, String msg) {
		if (stream == mStream) {
			mHandler.post(new LogMessage(msg, 0xff0000));
		}
	}
	
	public void addColor(int stream, int color, String msg) {
		if (stream == mStream) {
			mHandler.post(new LogMessage(msg, color));
		}
	}

	public void addHtml(int stream, String msg) {
		if (stream == mStream) {
			mHandler.post(new LogMessage(msg,-1));
		}
	}

	private void moveScrollToEnd() {
		Layout layout = mTextView.getLayout();
		// Does nothing before the first layout or while a user scroll position is held.
		if (layout != null && mScrollStart <= 0) {
			// Above 1500 characters, drops the oldest so 1250 remain: at 1600 it deletes the first
			// 350.
			if (mTextView.getText().length() > MAX_LOG_SIZE) {
					mTextView.getEditableText().delete(0, mTextView.getText().length() - MAX_LOG_SIZE + MAX_LOG_SIZE/6);
			}
			// Scrolls so the last line's bottom meets the bottom edge; the result is clamped at 0
			// when the text is short.
			int scrollAmount = layout.getLineBottom(mTextView.getLineCount() - 1) - mTextView.getHeight();
			if (scrollAmount > 0) {
				mTextView.scrollTo(0, scrollAmount);
			} else {
				mTextView.scrollTo(0, 0);
			}
		}
	}
	
	/**
	 * Static entry that forwards to the application object, for callers without a HUDDebug
	 * reference.
	 */
	static public void log(int stream, String msg) {
		
		ApplicationBase.getInstance().log(stream, msg);
	}

	static public void log(int stream, int color, String msg) {
		
		ApplicationBase.getInstance().log(stream, color, msg);
	}
}
