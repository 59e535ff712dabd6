/*
 * Grid version of the vertical VOD page. It keeps all of MarketPageVodsVertical's loading,
 * selection, position saving and key handling, and changes only the page layout and the layout of
 * each item.
 */
package com.talnemex.tv.market.ui.vod;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.ArrayList;
import java.util.List;

public class MarketPageVodsGrid extends MarketPageVodsVertical {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = MarketPageVodsGrid.class.getCanonicalName();

    public static MarketPageVodsGrid newInstance(Bundle data) {
        MarketPageVodsGrid fr = new MarketPageVodsGrid();
        fr.setArguments(data);
        return fr;
    }

    @Override
    protected AdapterVods getVodsAdapter(final List<? extends ItemUi> finalItems) {
        // The items are copied into a new ArrayList, so callers can pass any List subtype. The
        // result is still a VodsAdapter, so row tinting and preview sizing come from the parent
        // class.
        return new GridVodsAdapter(getActivity(), new ArrayList<>(finalItems));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.market_page_items_grid;
    }

    protected class GridVodsAdapter extends VodsAdapter {
        public GridVodsAdapter(Context ctx, ArrayList<ItemUi> data) {
            super(ctx, data);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.grid_vod_item;
        }
    }
}
