/*
 * Supplies square image views for a Gallery from a list of ItemData entries. An entry whose
 * drawableId is -1 loads its logoUrl through one shared Picasso instance, over a default selector
 * background. Any other entry shows its fixed drawable over its own background. Locked entries get
 * a padlock drawn in the top-right corner on each draw. The padlock drawable and the Picasso
 * instance are static and shared by every adapter.
 */
package com.talnemex.tv.market.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talnemex.R;
import com.talnemex.widgets.FastImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterChannels extends BaseAdapter {

    /**
     * A drawableId of -1 means the logo comes from logoUrl; backgroundDrawableId is used only when
     * drawableId is not -1.
     */
    public static class ItemData {
        public final String logoUrl;
        public final boolean locked;
        public final int drawableId;
        public final int backgroundDrawableId;

        public ItemData(String logoUrl, boolean locked, int drawableId, int bgDrawableId) {
            this.logoUrl = logoUrl;
            this.locked = locked;
            this.drawableId = drawableId;
            this.backgroundDrawableId = bgDrawableId;
        }

        public static ItemData buildMarketData() {
            // The market entry uses a fixed icon, so its empty URL is never loaded.
            return new ItemData("", false, R.drawable.ic_menu_market, R.drawable.market_logo_selector);
        }
    }

    private final List<ItemData> mLogos;
    /**
     * Loaded by the first adapter constructed and then reused by all instances and views.
     */
    private static Drawable mLock = null;
    private Gallery.LayoutParams mItemLayout;
    private final Resources mRes;
    /**
     * Gallery item width in pixels, used for the square item size and as the fallback size for
     * placing the padlock.
     */
    private final int mBackgroundWidth;

    public AdapterChannels(final Context ctx, final List<ItemData> logos) {
        mRes = ctx.getResources();
        mLogos = logos;

        if (mLock == null) {
            mLock = mRes.getDrawable(R.drawable.closed);
        }
        mBackgroundWidth = mRes.getDimensionPixelSize(R.dimen.gallery_item_width);
    }

    public int getCount() {
        return mLogos.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemData data = mLogos.get(position);
        FastLogoImageView imageView;

        if (convertView == null) {
            // The background is chosen only when a new view is made; a recycled view keeps its
            // background, while setImage resets the image and lock flag for every position.
            Drawable drawable;
            if (data.drawableId == -1) {
                drawable = mRes.getDrawable(R.drawable.gallery_logo_background_selector);
            } else {
                drawable = mRes.getDrawable(data.backgroundDrawableId);
            }
            if (mItemLayout == null) {
                // A single LayoutParams object is shared by all items this adapter creates.
                mItemLayout = new Gallery.LayoutParams(mBackgroundWidth, mBackgroundWidth);
            }
            imageView = new FastLogoImageView(parent.getContext());
            imageView.setLayoutParams(mItemLayout);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundDrawable(drawable);
            convertView = imageView;
        }
        setImage((FastLogoImageView) convertView, mLogos.get(position));
        // The view is tagged with the position it currently shows.
        convertView.setTag(position);
        return convertView;
    }

    public void setImage(FastLogoImageView dest, final ItemData data) {
        if (data.drawableId == -1) {
            // noFade makes the loaded logo appear without a fade animation.
            getPicassoInstanceForIcons(dest.getContext()).load(data.logoUrl).noFade().into(dest);
        } else {
            dest.setImageDrawable(mRes.getDrawable(data.drawableId));
        }
        // The lock flag takes effect on the view's next draw.
        dest.isLocked = data.locked;
    }

    private static Picasso mPicassoInstanceForIcons;

    /**
     * Created lazily with the first context passed in, then reused.
     */
    private static Picasso getPicassoInstanceForIcons(final Context context) {
        if (mPicassoInstanceForIcons == null) {
            mPicassoInstanceForIcons = new Picasso.Builder(context).build();
        }
        return mPicassoInstanceForIcons;
    }

    public class FastLogoImageView extends FastImageView {
        public boolean isLocked;

        public FastLogoImageView(final Context context) {
            super(context);
        }

        @Override
        public void draw(final Canvas canvas) {
            super.draw(canvas);
            if (isLocked) {
                drawLock(canvas);
            }
        }

        private void drawLock(final Canvas canvas) {
            // The size comes from the clip bounds; if they are not square or are empty, the square
            // gallery item size is used instead.
            int width = canvas.getClipBounds().width();
            int height = canvas.getClipBounds().height();
            if (width != height || width == 0 || height == 0) {
                width = height = mBackgroundWidth;
            }
            // The padlock keeps its intrinsic size and is inset by a sixteenth of the size from
            // the top and right edges. With width 160 and a 32-pixel lock, the inset is 10 and the
            // bounds are 118,10 to 150,42.
            mLock.setBounds(
                    width - mLock.getIntrinsicWidth() - (width >> 4),
                    height >> 4,
                    width - (width >> 4),
                    mLock.getIntrinsicHeight() + (height >> 4)
            );
            mLock.draw(canvas);
        }
    }
}
