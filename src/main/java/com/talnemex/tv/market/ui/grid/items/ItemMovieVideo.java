/*
 * Gives movie tiles in the market grid their own layout and a cell width that splits the featured
 * width evenly across the movie cells of one row.
 */
package com.talnemex.tv.market.ui.grid.items;

import android.content.res.Resources;

import com.talnemex.R;
import com.talnemex.tv.market.items.VodVideo;

public class ItemMovieVideo extends ItemVodVideo {
    public ItemMovieVideo(final VodVideo video) {
        super(video, false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.market_item_movie_video;
    }

    @Override
    protected void initSize(final Resources res) {
        // Multiplying before dividing leaves integer truncation to the last step; with example
        // values 16, 12 and 4 the width is 16 * 12 / 4 = 48.
        final int width = res.getInteger(R.integer.market_item_aspect_width) * res.getInteger(R.integer.featured_items_width) / res.getInteger(R.integer.movie_cells_per_row);
        final int height = res.getInteger(R.integer.market_video_aspect_height);
        setCellSize(width, height);
    }
}
