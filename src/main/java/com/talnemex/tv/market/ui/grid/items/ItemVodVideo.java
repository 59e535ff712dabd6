/*
 * Video-on-demand grid item that shows a thumbnail, title, duration and description, and on click
 * navigates with the title as the "itemTitle" extra. The cells-per-row count is read from
 * resources at construction, and the cell size comes from the default aspect resources. It
 * replaces the base image load so that URLs that are blank after trimming are skipped.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.ui.vod.VodViewHolderBase;
import com.squareup.picasso.Picasso;

public class ItemVodVideo extends BaseItemWithImage {

	private final String mTitle;
	private final String mDescription;
	private final String mDuration;

	public static final int ITEM_TYPE = 4;
	private final int mNumCellsPerRow;

	public ItemVodVideo(String logoUrl, String title, String description, String duration, String navUrl) {
		super(logoUrl, navUrl);
		mTitle = title;
		mDescription = description;
		mDuration = duration;
		final Resources res = Application.getAppResources();
		mNumCellsPerRow = res.getInteger(R.integer.vod_video_cells_per_row);
		initSize(res);
	}

	@Override
	public void bind(ViewGroup container, boolean selected) {
		super.bind(container, selected);
		TextView title = (TextView) container.findViewById(R.id.market_item_title);
		if (title != null) {
			if (container instanceof FrameLayout) { // Roboto typeface only for FrameLayout-based cells
				// initTypeface runs before getRobotoTypeface, so the typeface is prepared before
				// it is read.
				VodViewHolderBase.initTypeface(title);
				title.setTypeface(VodViewHolderBase.getRobotoTypeface());
			}
			title.setText(mTitle);
		}

		TextView duration = (TextView) container.findViewById(R.id.market_item_duration);
		if (duration != null) {
			duration.setText(mDuration);
		}

		TextView description = (TextView) container.findViewById(R.id.market_item_content_description);
		if (description != null) {
			description.setText(mDescription);
		}

	}

	@Override
	protected void onMeasureCell(int cellH, int cellW, ViewGroup cell) {
		ImageView iv = (ImageView) cell.findViewById(mImageViewId);
		// A URL made only of spaces skips the load, where the base class skips only the exact
		// empty string.
		if (iv != null && (mImageUrl == null || !mImageUrl.trim().isEmpty())) {
			Picasso.with(cell.getContext()) 
			.load(mImageUrl) 
			.noFade()
			.into(iv);
		}
	}

	@Override
	public int getItemType() {
		return ITEM_TYPE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.market_item_vod_video;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			Bundle extras = new Bundle();
			extras.putString("itemTitle", mTitle);
			mListener.Navigate(mNavUrl, extras);
		}
	}

	/**
	 * Protected so a subclass can size its cell differently; it runs inside the constructor,
	 * before any subclass field initializers have run.
	 */
	protected void initSize(Resources res) {
		setDefaultCellSize(res);
	}

}
