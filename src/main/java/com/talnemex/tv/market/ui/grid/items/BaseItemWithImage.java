/*
 * Base for grid cells that show a remote image and navigate on click. bind keeps the cell
 * container and routes clicks from its accessibility overlay to onClick, which hands the
 * navigation URL to the page-call listener. The image loads on the first onMeasureCel call, so
 * bind must come first because that call reads the stored container.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnemex.R;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;
import com.talnemex.utils.LogTv;
import com.squareup.picasso.Picasso;

public  abstract class BaseItemWithImage extends BaseMarketGridItem implements  View.OnClickListener {

	protected final String mImageUrl;
	protected final String mNavUrl;

	protected final int mImageViewId;
	protected OnPageCallListener mListener;
	/**
	 * Set after the first measure, so later measure passes do not reload the image.
	 */
	private boolean mIsImageInitialized;
	private ViewGroup mCell;

	protected static final String TAG = "GridItem";


	public BaseItemWithImage(String imageUrl, String navigeteUrl) {
		super();
		mImageViewId = R.id.market_item_logo;
		mImageUrl = imageUrl;
		mNavUrl = navigeteUrl;
	}

	public void setOnPageCallListener(OnPageCallListener listener) {
		mListener = listener;
	}

	@Override
	public void bind(ViewGroup container, boolean selected) {
		mCell = container;
		View overlay = container.findViewById(R.id.market_item_accesibility_overlay);
		overlay.setOnClickListener(this);
	}

	@Override
	public void onMeasureCel(int cellH, int cellW) {
		if (!mIsImageInitialized) {
			onMeasureCell(cellH, cellW, mCell);
			mIsImageInitialized = true;
		}
	}

	/**
	 * Navigates with no extras; subclasses override this to add their own extras or to ignore
	 * clicks.
	 */
	@Override
	public void onClick(View v) {
		LogTv.d(TAG, "Clicked");
		if (mListener != null) {
			mListener.Navigate(mNavUrl, null);
		}
	}

	protected void onMeasureCell(int cellH, int cellW, ViewGroup cell) {
		if (!"".equals(mImageUrl)) {
			ImageView iv = (ImageView) cell.findViewById(mImageViewId);
			if (iv != null) {
				Picasso.with(cell.getContext()).load(mImageUrl).noFade().into(iv);
			}
		}
	}


}
