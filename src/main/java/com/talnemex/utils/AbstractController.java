/*
 * Drives a level shown on an ImageView from touches and keys: subclasses store and step the level,
 * while this class maps input to them, updates the image level and asks the Hideable to schedule
 * hiding.
 */
package com.talnemex.utils;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class AbstractController implements View.OnTouchListener {
	private ImageView view;
	protected static final int DISPLAY_SHIFT = 600;
	protected static final int DISPLAY_MAX = 8800;
	private Hideable hideWorker;

	public AbstractController(ImageView view, Hideable hideWorker) {
		this.view = view;
		this.hideWorker = hideWorker;
		view.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int max = view.getHeight();
		// The level counts up from the bottom edge: in a 200 px view a touch at y 50 gives 150 of
		// 200, and touches below the view give a negative level and are ignored.
		int level = max - (int) motionEvent.getY();
		if (level >= 0) {
			SetLevel(level, max);
			UpdateCurrentLevel(true);
		}
		// Blocks the calling thread, the UI thread for touch events, for 100 ms.
		Sleep();
		hideWorker.ScheduleHide();
		return true;
	}

	public static void Sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public abstract void SetLevel(int level, int max);

	public abstract int GetLevel();


	protected void UpdateCurrentLevel(boolean forced) {
		if (forced)
			hideWorker.ScheduleHide();
		// The displayed image level is the stored level plus DISPLAY_SHIFT.
		view.setImageLevel(GetLevel() + DISPLAY_SHIFT);
	}

	public void ChangeLevel(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_VOLUME_UP:
				ChangeLevel(true);
				UpdateCurrentLevel(true);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				ChangeLevel(false);
				UpdateCurrentLevel(true);
				break;
			default:
				;
		}
	}

	public abstract void ChangeLevel(boolean volUpDirection);

	public interface Hideable {
		void CancelHide();

		void ScheduleHide();

	}

}
