/*
 * ArrayAdapter of ItemUi rows for VOD lists; subclasses supply the row layout and preview sizes.
 * getView reuses row views and keeps each row's VodViewHolderFull in the view tag, with this
 * adapter as the holder's image request handler. Images load through Picasso, with the logo URL
 * chosen for the view's measured width.
 */
package com.talnemex.tv.market.ui.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class AdapterVods extends ArrayAdapter<ItemUi> implements
		OnImageRequestListener {
	private OnItemDetailListener mDetaillistener;
	private final LayoutInflater mInflater;

	public AdapterVods(final Context ctx, final ArrayList<ItemUi> data) {
		// The resource ids are 0 because getView inflates the rows itself and never uses
		// ArrayAdapter's own layout.
		super(ctx, 0, 0, data);
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The listener is handed to holders only when they are created, so rows made before this call
	 * keep the earlier value.
	 */
	public void setOnItemDetailListener(OnItemDetailListener detailListener) {
		mDetaillistener = detailListener;
	}

	@Override
	public void onImageRequest(final ImageView view, final ItemUi item) {
		if (view != null) {
			if (item == null) {
				view.setImageDrawable(null);
			} else {
				final int w = view.getMeasuredWidth();
				final String url = item.getLogoUrl(w);
				// An empty URL is passed as null, because Picasso rejects an empty path with an
				// exception but accepts null.
				Picasso.with(getContext()).load("".equals(url) ? null : url).noFade().into(view);
			}
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		VodViewHolderBase itemViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(getItemLayoutId(), parent, false);
			itemViewHolder = VodViewHolderFull.newInstance(convertView,
					mDetaillistener);
			itemViewHolder.setOnImageRequestListener(this);
		} else {
			// A recycled row already carries its holder in its tag from the first inflation.
			itemViewHolder = (VodViewHolderBase) convertView.getTag();
		}

		ItemUi v = getItem(pos);
		itemViewHolder.setData(v);
		convertView.setTag(itemViewHolder);
		return convertView;
	}

	protected void setImage(ImageView dest, String url) {
		Picasso.with(getContext()).load("".equals(url) ? null : url).noFade().into(dest);
	}

	protected abstract int getItemLayoutId();

	protected abstract int getPreviewHeight();

	protected abstract int getPreviewWidth();
}
