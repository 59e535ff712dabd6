/*
 * Feeds a grid-style AdapterView from a list of MarketGridItem objects, letting each item pick its
 * view type, layout and binding. Either setData overload replaces the whole list and notifies
 * observers, while removeItem and setShowCorpusStrip change state without notifying. onMeasureCell
 * passes sizes scaled from the parent down to every item, and onDestroy empties the list and drops
 * the context and inflater.
 */
package com.talnemex.tv.market.ui.grid;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnemex.app.Application;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;

import java.util.ArrayList;
import java.util.List;

public class MarketGridAdapter extends BaseAdapter {

    protected List<MarketGridItem> mItemsList = new ArrayList<MarketGridItem>();
    protected LayoutInflater mLayoutInflater;
    protected Context mContext;
    /**
     * Fixed at NUMBER_OF_TYPES, so every item's getItemType must fall in 0 to 4 for view recycling
     * to work.
     */
    private int mViewTypeCount = MarketGridItemType.NUMBER_OF_TYPES;
    private boolean mShowCorpusStrip = false;

    public MarketGridAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public void setData(List<MarketGridItem> items) {
        // Copied so later edits to the caller's list don't change what the adapter shows.
        mItemsList = new ArrayList<MarketGridItem>(items);
        notifyDataSetChanged();
    }

    public void setData(List<Parcelable> items, OnPageCallListener onPageCallListener) {
        mItemsList = Application.getInstance().getMarketUiFactory2()
                .makeItems(items, onPageCallListener);
        notifyDataSetChanged();
    }

    public void setShowCorpusStrip(boolean showCorpusStrip) {
        mShowCorpusStrip = showCorpusStrip;
    }

    public void onMeasureCell(int parentHeight, int parentWidth) {
        for (MarketGridItem item : mItemsList) {
            // Cell units times parent pixels: a cell height of 2 in a 300 px parent gives 600.
            item.onMeasureCel(item.getCellHeight() * parentHeight,
                    item.getCellWidth() * parentWidth);
        }
    }

    @Override
    public int getCount() {
        return mItemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItemsList.get(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypeCount;
    }

    @Override
    public Object getItem(int position) {
        return mItemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after removeItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarketGridItem elem = mItemsList.get(position);
        if (elem == null) {
            return null;
        }
        View convView = convertView;
        // A recycled view is reused as it is; matching view types keep it on the right layout.
        if (convertView == null) {
            convView = mLayoutInflater.inflate(elem.getLayoutId(), parent, false);
        }
        elem.bind((ViewGroup) convView, mShowCorpusStrip);
        return convView;
    }

    public void removeItem(int itemNum) {
        if (itemNum < 0 || itemNum >= mItemsList.size()) {
            return;
        }
        mItemsList.remove(itemNum);
    }

    public MarketGridItem getMarketItem(int pos) {
        return mItemsList.get(pos);
    }

    public void onDestroy() {
        mItemsList.clear();
        mContext = null;
        mLayoutInflater = null;
    }

}
