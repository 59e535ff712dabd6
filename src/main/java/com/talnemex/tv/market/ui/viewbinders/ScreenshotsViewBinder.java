/*
 * Binder that fills a horizontal strip with screenshot images loaded by Picasso, separated by
 * colored spacer views. Screenshot size comes from the app config params, and spacing and color
 * come from resources, all read at construction. Only the first image gets the channel preview id
 * and a click handler, and a click on it runs the action set through setOnPageCallListener. With
 * null or empty URLs nothing is inflated.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.squareup.picasso.Picasso;

public class ScreenshotsViewBinder extends BaseBinder implements View.OnClickListener{

	protected final String[] mImagesUrls; 
	private Runnable mOnPreviewClickAction;
	private final int mScreenshotW;
	private final int mScreenshotH;
	private final int mScreenshotsBackground;
	private final int mSeparatorW; // spacing
		
	public ScreenshotsViewBinder(int parentLayoutId, String[] imagesUrls) {
		super(parentLayoutId, R.layout.market_details_horizontalscroll);
		mImagesUrls = imagesUrls;

		Application.ConfigParams params = Application.GetConfigParams();
		mScreenshotH = params.market_screenshot_height;
		mScreenshotW = params.market_screenshot_width;

		final Resources res = Application.getAppResources();
		mSeparatorW = res.getDimensionPixelSize(R.dimen.gallery_spacing);
		mScreenshotsBackground = res.getColor(R.color.market_details_screenshot_background);
	}


	/**
	 * Takes a Runnable run when the first screenshot is clicked; since onClick checks it at click
	 * time, it may be set after binding.
	 */
	public void setOnPageCallListener(Runnable action) {
		mOnPreviewClickAction = action;		
	}

	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		if (mImagesUrls != null && mImagesUrls.length != 0) {
			super.bindView(parent, inflater);
		}
	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		Context ctx = inflater.getContext();
		ViewGroup container = (ViewGroup) v.findViewById(R.id.market_details_screenshots);
		// Each image takes the configured width and fills the strip's height; the same params
		// objects are reused for every added view.
		ViewGroup.LayoutParams imViewParams = new ViewGroup.LayoutParams(mScreenshotW, ViewGroup.LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams separatorLayoutParams = new ViewGroup.LayoutParams(mSeparatorW, ViewGroup.LayoutParams.MATCH_PARENT);

		boolean isFirst = true;
		for (String url : mImagesUrls) {
			ImageView imV = new ImageView(ctx);
			imV.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each image skips the memory cache and is resized to the configured width and height.
			Picasso.with(ctx)
			.load(url)
			.skipMemoryCache()
			.resize(mScreenshotW, mScreenshotH)
			.into(imV);
			// A separator goes before every image except the first, so n images give n - 1
			// separators: three URLs give image, separator, image, separator, image.
			if (isFirst) {
				isFirst = false;
				imV.setId(R.id.market_details_channel_preview);
				imV.setOnClickListener(this);
			} else {
				View separator = new View(ctx);
				separator.setBackgroundColor(mScreenshotsBackground);
				container.addView(separator, separatorLayoutParams);
			}
			container.addView(imV, imViewParams);
		}

	}


	@Override
	public void onClick(View v) {
		if (mOnPreviewClickAction != null) {
			mOnPreviewClickAction.run();
		}
	}

}
