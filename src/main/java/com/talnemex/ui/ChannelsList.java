/*
 * A horizontal gallery that enlarges the items nearest its centre and, unless plus items are in
 * the list, draws a logo button in the free space before the first item and after the last.
 * drawChild draws these logos and records their left edges, which onInterceptTouchEvent hit-tests
 * on ACTION_DOWN to call the plus-click listener, so hits only work after a draw. dispatchDraw
 * builds the enlargement table lazily from the first child's width, and onSizeChanged clears it so
 * it is rebuilt.
 */
package com.talnemex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talnemex.R;
import com.talnemex.app.Application;

public class ChannelsList extends SpbGallery {
	/**
	 * Left edge of the logo before the first item; -1000 is an off-screen sentinel so the hit test
	 * misses while that logo is not drawn.
	 */
	private int beginMarketButtonPos = -1000;
	private int endMarketButtonPos = -1000;

	private final Drawable marketLogo;
	private final Drawable marketLogoBackground;
	/**
	 * Logo size and inset, taken from the first child drawn; zero means not measured yet.
	 */
	private int marketLogoWidth;
	private int marketLogoHeight;
	private int padding;

	private OnClickListener onPlusClickListener;
	private OnKeyListener keyListener;
	private boolean mPlusItemsInList;

	public ChannelsList(Context context) {
		super(context);
		marketLogo = context.getResources().getDrawable(R.drawable.ic_menu_market);
		marketLogoBackground = context.getResources().getDrawable(R.drawable.gallery_logo_background_selector);

		marketLogoWidth = 0;
		marketLogoHeight = 0;
		padding = 0;

	}

	public ChannelsList(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		marketLogo = context.getResources().getDrawable(R.drawable.ic_menu_market);
		marketLogoBackground = context.getResources().getDrawable(R.drawable.market_logo_selector);

		marketLogoWidth = 0;
		marketLogoHeight = 0;
		padding = 0;
	}

	@Override
	protected void initProps() {
		super.initProps();
		// Runs from the SpbGallery constructor, before this class's field initializers, so it must
		// not depend on fields set here.
		mPlusItemsInList = false;
		setSpacing(Application.GetConfigParams().gallery_spacing);
	}

	public void setOnPlusClickListener(OnClickListener onPlusClickListener) {
		this.onPlusClickListener = onPlusClickListener;
	}

	public void setItemCenterKeyListener(OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	public void setPlusItemsInList(boolean plusItemsInList) {
		mPlusItemsInList = plusItemsInList;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocities are in pixels per second; a fast fling in either direction reports position
		// -1 with a null view to the selection listener, because setCallbackDuringFling(false)
		// holds back selection callbacks until the fling ends.
		if (velocityX > THRESHOLD_VELOCITY || velocityX < -THRESHOLD_VELOCITY) {
			OnItemSelectedListener listener = getOnItemSelectedListener();
			if (listener != null) {
				listener.onItemSelected(this, null, -1, -1);
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPlusItemsInList && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int xPos = (int) ev.getX();
			// The logo before the first item counts only while item 0 is visible, and the one
			// after the last only while the last item is; the touch is consumed so the gallery
			// does not scroll.
			if ((xPos >= beginMarketButtonPos &&
					xPos < beginMarketButtonPos + marketLogoWidth &&
					getFirstVisiblePosition() == 0)
					||
					(xPos >= endMarketButtonPos &&
							xPos < endMarketButtonPos + marketLogoWidth &&
							getLastVisiblePosition() == getCount() - 1)) {
				launchMarket();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private static final int THRESHOLD_VELOCITY = 200;

	protected void dispatchDraw(Canvas canvas) {
		if (selectionZone <= 0 && getChildCount() > 0) {
			// The zone is 6/5 of the first child's width; e.g. 100 px gives 120 entries and a step
			// of pi/240, so shifts fall along a cosine from logo_jump at the centre towards 0 at
			// the zone edge.
			selectionZone = getChildAt(0).getWidth() * 6 / 5;
			itemShift = new float[selectionZone];
			final double dyMax = Application.GetConfigParams().logo_jump;
			final double Step = 3.141592653589793 / (selectionZone << 1); //PI/2/Size
			double Alpha = 0;
			for (int i = 0; i < selectionZone; ++i, Alpha += Step)
				itemShift[i] = (float) (Math.cos(Alpha) * dyMax);
		}
		super.dispatchDraw(canvas);
	}

	private float itemShift[];
	private int selectionZone;

	protected boolean drawChild(Canvas canvas, android.view.View child, long drawingTime) {

		// Distance between the child's centre and the gallery's centre: width 800 with a child
		// spanning 500..700 gives -400, which becomes 200.
		int ChildOffset = getWidth() - child.getLeft() - child.getRight();
		ChildOffset = ChildOffset >= 0 ? ChildOffset >> 1 : -(ChildOffset >> 1);

		// for market logo
		if (marketLogoWidth == 0) {
			marketLogoWidth = child.getRight() - child.getLeft();
			marketLogoHeight = child.getBottom() - child.getTop();
			padding = (marketLogoWidth - marketLogo.getIntrinsicWidth()) / 2;
		}

		// The adapter must tag each item view with its adapter position as an Integer; the
		// comparisons below unbox it.
		Integer position = (Integer) child.getTag();
		if (!mPlusItemsInList) {
			if (position == 0) {
				if (child.getLeft() > 0) {
					int left = child.getLeft() - marketLogoWidth - Application.GetConfigParams().gallery_spacing;
					int top = child.getTop() + (child.getHeight() - marketLogoHeight) / 2;
					marketLogoBackground.setBounds(left, top, left + marketLogoWidth, top + marketLogoHeight);
					beginMarketButtonPos = left;
					marketLogoBackground.draw(canvas);
					marketLogo.setBounds(left + padding, top + padding, left + marketLogoWidth - padding, top + marketLogoHeight - padding);
					marketLogo.draw(canvas);
				} else {
					beginMarketButtonPos = -1000;
				}
			} else if (position == getCount() - 1) {
				if (child.getRight() < getWidth()) {
					int left = child.getRight() + Application.GetConfigParams().gallery_spacing;
					int top = child.getTop() + (child.getHeight() - marketLogoHeight) / 2;
					marketLogoBackground.setBounds(left, top, left + marketLogoWidth, top + marketLogoHeight);
					endMarketButtonPos = left;
					marketLogoBackground.draw(canvas);
					marketLogo.setBounds(left + padding, top + padding, left + marketLogoWidth - padding, top + marketLogoHeight - padding);
					marketLogo.draw(canvas);
				} else {
					endMarketButtonPos = -1000;
				}
			}
		}
		boolean more;
		// Children outside the zone, and all children while the zone is 0 because it is not built
		// yet, draw normally.
		if (ChildOffset >= selectionZone) {
			more = super.drawChild(canvas, child, drawingTime);
		} else {
			// enlarge items near the center of the gallery
			int offset = (int) itemShift[ChildOffset] << 1;
			int restorePoint = canvas.save();
			canvas.translate(child.getLeft() - (offset >> 1), child.getTop() - (offset >> 1));
			canvas.clipRect(0, 0, child.getWidth() + offset, child.getHeight() + offset);
			canvas.scale(1 + 1.0f * offset / child.getWidth(), 1 + 1.0f * offset / child.getHeight());
			child.draw(canvas);
			canvas.restoreToCount(restorePoint);
			more = true;
		}
		return more;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		selectionZone = 0;
	}

	private void launchMarket() {
		if (onPlusClickListener != null)
			onPlusClickListener.onClick(this);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// With a key listener set, it handles both down and up events for the selected
				// view and the gallery's own handling of these keys is skipped.
				if (keyListener != null)
					result = keyListener.onKey(getSelectedView(), event.getKeyCode(), event);
				else
					result = super.dispatchKeyEvent(event);
				break;
			default:
				result = super.dispatchKeyEvent(event);
		}
		return result;
	}
}
