/*
 * Binds one video card. It finds the card's logo, title, progress bar and optional shutter views
 * once and keeps them. On each bind it reads the stored playback percentage, sets the bar, and
 * shows a shutter or a foreground shadow once the video is nearly finished. Logo loading goes
 * through an image listener, which defaults to this holder, and here Picasso loads the URL for the
 * logo's measured width. A condensed typeface is created once in a static field shared by all
 * holders, and only FrameLayout card roots use it.
 */
package com.talnemex.tv.market.ui.vod;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.app.PlaybackPositions;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.squareup.picasso.Picasso;

public class VodViewHolderBase implements OnImageRequestListener {
	/**
	 * Filled once by initTypeface and shared by every holder; read back through getRobotoTypeface.
	 */
	private static Typeface mRobotoTypeface = null;

    private final View mParent;

	private final ImageView mLogo;

    private final ProgressBar mProgress;

	private final TextView mTitle;

	private OnImageRequestListener mImageListener = null;

	protected ItemUi mCurrentItem;

    private final Drawable mShadowDrawable;

    private final View mShutter;

	public VodViewHolderBase(View parent) {
        mLogo = (ImageView)parent.findViewById(R.id.logo);
        mTitle = (TextView)parent.findViewById(R.id.title);
        // Only a FrameLayout root gets the condensed font, so other card layouts keep the font
        // from their XML.
        if (parent instanceof FrameLayout) {
            //Другой шрифт только для маленьких видео карточек
            initTypeface(mTitle);
            mTitle.setTypeface(mRobotoTypeface);
        }
        mProgress = (ProgressBar)parent.findViewById(R.id.logo_progress);
        mShutter = parent.findViewById(R.id.shutter);
        mShadowDrawable = Application.getAppResources().getDrawable(R.drawable.grid_overlay_shape);
        mParent = parent;
		// The holder is its own default image listener, so setData can call mImageListener without
		// a null check; setOnImageRequestListener ignores null to keep that true.
		mImageListener = this;
	}

	public void setOnImageRequestListener(OnImageRequestListener listener) {
		if (listener != null) {
			mImageListener = listener;
		}
	}

	public ItemUi getCurrentItem()
	{
        return mCurrentItem;
    }

    public void setData(ItemUi item) {
        mCurrentItem = item;
        if(mProgress!=null) {
            // The stored value is a percentage: for example 45 shows the bar without shadow, 99 or
            // 100 shows it with the shadow, and 0 hides the bar.
            int progress = PlaybackPositions.Get().getPositionPer(item.getId());
            if(progress>0) {
                mProgress.setProgress(progress);
                mProgress.setVisibility(View.VISIBLE);
                setShadow(progress>=99,mProgress.getParent());
            } else {
                mProgress.setVisibility(View.INVISIBLE);
                setShadow(false, mProgress.getParent());
            }
        }
        mImageListener.onImageRequest(mLogo, item);
        mTitle.setText(ItemsUtils.getName(item));
    }

    /**
     * A layout with a shutter view toggles that view; otherwise the progress bar's parent, if it
     * is a FrameLayout, gets or loses the shared overlay drawable as its foreground.
     */
    private void setShadow(boolean visible, ViewParent par) {
        if(mShutter!=null) {
            mShutter.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            if(par instanceof FrameLayout) {
                if (!visible) {
                    ((FrameLayout) par).setForeground(null);
                } else {
                    ((FrameLayout) par).setForeground(mShadowDrawable);
                }
            }
        }
    }


    @Override
	public void onImageRequest(ImageView view, ItemUi item) {
		if (view != null) {
			if (item == null) {
				view.setImageDrawable(null);
			} else {
				// Before the first layout pass the measured width is 0, and getLogoUrl then
				// receives 0.
				int targetWidth = view.getMeasuredWidth();
				String logoUrl = item.getLogoUrl(targetWidth);
				// An empty URL is passed to Picasso as null; noFade shows the image without a
				// cross-fade.
				Picasso.with(mParent.getContext()).load("".equals(logoUrl) ? null : logoUrl).noFade().into(view);
			}
		}
	}

	/**
	 * On JELLY_BEAN and later the system condensed family is used, and earlier versions load the
	 * font from assets. Any exception falls back to the given view's current typeface, and the
	 * field is only set while it is still null.
	 */
	public static void initTypeface(TextView view) {
		if (mRobotoTypeface == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mRobotoTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
				} else {
					mRobotoTypeface = Typeface.createFromAsset(Application.getInstance().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
				}
			} catch (Exception e) {
				mRobotoTypeface = view.getTypeface();
			}
		}
	}

	public static Typeface getRobotoTypeface() {
		return mRobotoTypeface;
	}
}
