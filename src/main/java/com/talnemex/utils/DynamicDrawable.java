/*
 * A wrapper Drawable that forwards drawing, state, bounds, alpha and color filter to an inner
 * Drawable that can be swapped at run time. The wrapper registers itself as the inner drawable's
 * callback and relays invalidate and scheduling requests to its own host, naming itself as the
 * source, so hosts see only the wrapper. The inner drawable lives in a DrawableState, which also
 * serves as the ConstantState used to clone the wrapper when the inner drawable can be cloned.
 * Where getCallback() is unavailable, the host is read from Drawable's private field by
 * reflection.
 */
package com.talnemex.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;

/**
 * A Drawable that delegates to an underlying Drawable which can be replaced
 * at any time via {@link #setDrawable(Drawable)}.
 */
public class DynamicDrawable extends Drawable
		implements Drawable.Callback {

	/**
	 * Starts from an empty state (no original, no resources) and then installs the given drawable;
	 * null is allowed and leaves the wrapper empty.
	 */
	public DynamicDrawable(final Drawable drawable) {
		this( null, null );
		setDrawable(drawable);
	}

	// --------------------------------------------------------------------------------
	public void setDrawable(final Drawable drawable) {
		if (mState.mDrawable != drawable) {
			// The sizes are taken before the swap so a change can be detected afterwards; an empty
			// wrapper reports -1 for both.
			final int cxOld = getIntrinsicWidth();
			final int cyOld = getIntrinsicHeight();

			// The old drawable is detached, hidden and stopped, so it no longer calls back into
			// this wrapper or keeps animating.
			if (mState.mDrawable != null) {
				mState.mDrawable.setCallback( null );
				mState.mDrawable.setVisible( false, false );
				if (mState.mDrawable instanceof Animatable) {
					((Animatable) mState.mDrawable).stop();
				}
			}
			mState.mDrawable = drawable;
			if (drawable != null) {
				drawable.setCallback( this );
				// The new drawable takes on the wrapper's visibility and bounds, and is started if
				// it is animatable.
				drawable.setVisible( isVisible(), true );
				drawable.setBounds( getBounds() );
				if(drawable instanceof Animatable) {
					((Animatable)drawable).start();
				}
			}

			final Drawable.Callback callback = _getCallback();
			if (callback != null) {
				// A size change needs a re-layout, which a plain invalidation does not trigger.
				// Setting the drawable to null and back on the hosting ImageView, FrameLayout
				// foreground or View background makes the view re-read the intrinsic size, for
				// example when a 48x48 image is replaced by a 64x64 one. Each of these branches
				// returns because the re-set already invalidates the view.
				if ((callback instanceof View) && ((getIntrinsicWidth()!=cxOld) || (getIntrinsicHeight()!=cyOld))) {
					// we can use very specific settings to re-layout only Views
					// that use this Drawable
					if ((callback instanceof ImageView) && ((ImageView) callback).getDrawable()==this) {
						((ImageView) callback).setImageDrawable( null );
						((ImageView) callback).setImageDrawable(this);
						return;
					}
					if ((callback instanceof FrameLayout) && ((FrameLayout) callback).getForeground()==this) {
						((FrameLayout) callback).setForeground( null );
						((FrameLayout) callback).setForeground(this);
						return;
					}
					if (((View) callback).getBackground()==this) {
						((View) callback).setBackgroundDrawable( null );
						((View) callback).setBackgroundDrawable(this);
						return;
					}
				}
				// The size is the same, or the host uses this drawable in none of those slots, so
				// a redraw request is enough.
				callback.invalidateDrawable(this);
			}
		}
	}

	// --------------------------------------------------------------------------------
	protected Drawable.Callback _getCallback() {
		// Returns null when neither getCallback() nor the reflected field can be used, and then
		// every forwarding method below does nothing.
		if (ApiHelper.HAS_GET_CALLBACK)
			return getCallback();
		if (mFldCallback!=null) {
			try {
				return (Drawable.Callback) mFldCallback.get(this);
			} catch(final Throwable ignored) {
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------------
	public void invalidateDrawable(final Drawable who) {
		final Drawable.Callback callback = _getCallback();
		if (callback!=null) {
			// The wrapper, not the inner drawable, is passed on, because the host only knows the
			// wrapper.
			callback.invalidateDrawable(this);
		}
	}

	// --------------------------------------------------------------------------------
	public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
		final Drawable.Callback callback = _getCallback();
		if (callback!=null) {
			callback.scheduleDrawable(this, what, when);
		}
	}

	// --------------------------------------------------------------------------------
	public void unscheduleDrawable(final Drawable who, final Runnable what) {
		final Drawable.Callback callback = _getCallback();
		if (callback!=null) {
			callback.unscheduleDrawable(this, what);
		}
	}

	// --------------------------------------------------------------------------------
	@Override
	public void draw(final Canvas canvas) {
		if (mState.mDrawable!=null)
			mState.mDrawable.draw(canvas);
	}

	// --------------------------------------------------------------------------------
	@Override
	public int getChangingConfigurations() {
		int cc = super.getChangingConfigurations() | mState.mChangingConfigurations;
		if (mState.mDrawable!=null)
			cc |= mState.mDrawable.getChangingConfigurations();
		return cc;
	}

	// --------------------------------------------------------------------------------
	@Override
	public boolean getPadding(final Rect padding) {
		return (mState.mDrawable==null)  ? false : mState.mDrawable.getPadding(padding);
	}

	// --------------------------------------------------------------------------------
	@Override
	public boolean setVisible(final boolean visible, final boolean restart) {
		if (mState.mDrawable!=null)
			mState.mDrawable.setVisible(visible, restart);
		return super.setVisible(visible, restart);
	}

	// --------------------------------------------------------------------------------
	@Override
	public void setAlpha(final int alpha) {
		if (mState.mDrawable!=null)
			mState.mDrawable.setAlpha(alpha);
	}

	// --------------------------------------------------------------------------------
	@Override
	public void setColorFilter(final ColorFilter cf) {
		if (mState.mDrawable!=null)
			mState.mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// An empty wrapper draws nothing, so it reports itself as transparent.
		return (mState.mDrawable==null)  ? PixelFormat.TRANSPARENT : mState.mDrawable.getOpacity();
	}

	@Override
	public boolean isStateful() {
		return (mState.mDrawable==null)  ? false : mState.mDrawable.isStateful();
	}

	@Override
	protected boolean onStateChange(final int[] state) {
		if (mState.mDrawable==null)
			return false;
		final boolean changed = mState.mDrawable.setState(state);
		// Pushes the wrapper's bounds to the inner drawable again after its state has changed.
		onBoundsChange(getBounds());
		return changed;
	}

	// --------------------------------------------------------------------------------
	@Override
	protected void onBoundsChange(final Rect bounds) {
		if (mState.mDrawable!=null) {
			mState.mDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return (mState.mDrawable==null)  ? -1 : mState.mDrawable.getIntrinsicWidth();
	}

	// --------------------------------------------------------------------------------
	@Override
	public int getIntrinsicHeight() {
		return (mState.mDrawable==null)  ? -1 : mState.mDrawable.getIntrinsicHeight();
	}

	@Override
	public ConstantState getConstantState() {
		// The shared state is handed out only when the inner drawable has a ConstantState of its
		// own. The wrapper's changing configurations are recorded first, so the state's
		// getChangingConfigurations reports them.
		if ( mState.canConstantState() ) {
			mState.mChangingConfigurations = super.getChangingConfigurations();
			return mState;
		}
		return null;
	}

	@Override
	public Drawable mutate() {
		// Runs at most once, guarded by mMutated. The inner drawable is mutated too, so later
		// changes to it stop affecting other drawables that share its state.
		if (!mMutated && super.mutate() == this) {
			if (mState.mDrawable != null) {
				mState.mDrawable.mutate();
			}
			mMutated = true;
		}
		return this;
	}

	// Drawable's private callback field, used where getCallback() is unavailable
	private final static Field mFldCallback;

	static {
		// Looked up once when the class loads. If the field is missing or cannot be made
		// accessible, it stays null and the reflection path in _getCallback is skipped.
		Field cb;
		try {
			cb = Drawable.class.getDeclaredField("mCallback");
			cb.setAccessible(true);
		} catch (final Throwable ignored) {
			cb = null;
		}
		mFldCallback = cb;
	}

	// --------------------------------------------------------------------------------
	private boolean mMutated;

	private DrawableState mState;

	private DynamicDrawable(final DrawableState state, final Resources res) {
		mState = new DrawableState(state, this, res);
	}

	// //////////////////////////////////////////////////////////////////////////////
	static final class DrawableState extends ConstantState {

		/**
		 * A copy clones the inner drawable through that drawable's own ConstantState, using res
		 * when given, and points the clone's callback at the new owner. A copy is marked as
		 * already checked and clonable, because a state is handed out only after canConstantState
		 * has returned true.
		 */
		DrawableState(final DrawableState orig, final DynamicDrawable owner, final Resources res) {
			if (orig!=null) {
				if (orig.mDrawable==null) {
					mDrawable = null;
				} else {
					final ConstantState cs = orig.mDrawable.getConstantState();
					mDrawable = (res==null) ? cs.newDrawable() : cs.newDrawable(res);
					mDrawable.setCallback(owner);
				}
				mCanConstantState = mCheckedConstantState = true;
			}
		}

		@Override
		public Drawable newDrawable() {
			return new DynamicDrawable(this, null);
		}

		@Override
		public Drawable newDrawable(final Resources res) {
			return new DynamicDrawable(this, res);
		}

		@Override
		public int getChangingConfigurations() {
			return mChangingConfigurations;
		}

		/**
		 * The inner drawable is asked for a ConstantState only on the first check and the answer
		 * is cached; an empty state is never clonable.
		 */
		boolean canConstantState() {
			if (mDrawable!=null) {
				if (!mCheckedConstantState) {
					mCanConstantState = mDrawable.getConstantState()!=null;
					mCheckedConstantState = true;
				}
				return mCanConstantState;
			}
			return false;
		}

		int mChangingConfigurations;
		Drawable mDrawable;
		boolean mCanConstantState;
		boolean mCheckedConstantState;

	};
}
