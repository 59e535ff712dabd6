/*
 * An ImageView that loads its picture from a URL through Picasso and lets a ViewSizeController
 * resize it to a configured aspect ratio. onMeasure and onLayout ask the controller first; when it
 * returns null they fall back to the ImageView behaviour with the original arguments.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class UrlImageView extends ImageView
{
	private boolean mCacheEnabled = true;
	private final ViewSizeController mSizeController;

	public UrlImageView(Context context)
	{
		super(context);
		mSizeController = new ViewSizeController(this);
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mSizeController = new ViewSizeController(this, attrs);
	}

	public UrlImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void setImageUrl(String url)
	{
		// noFade makes the loaded bitmap appear at once, with no cross-fade from the previous
		// drawable.
		Picasso.with(getContext()).load(url).noFade().into(this);
	}

	public void setCacheEnabled(boolean enabled)
	{
		mCacheEnabled = enabled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		ViewSizeController.Size ss = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(ss == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			super.onMeasure(ss.getWidthMeasuredSpec(), ss.getHeightMeasuredSpec());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		ViewSizeController.Layout ll = mSizeController.onLayout(changed, left, top, right, bottom);
		if(ll == null)
		{
			super.onLayout(changed, left, top, right, bottom);
		}
		else
		{
			super.onLayout(changed, ll.getLeft(), ll.getTop(), ll.getRight(), ll.getBottom());
		}
	}

	@Override
	public void requestLayout()
	{
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Layout requests are passed on only when one dimension is WRAP_CONTENT. With fixed or
		// MATCH_PARENT sizes, a new image does not trigger a relayout. The request is also dropped
		// while there are no layout params yet.
		if(lp != null && (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT))
		{
			super.requestLayout();
		}
	}
}
