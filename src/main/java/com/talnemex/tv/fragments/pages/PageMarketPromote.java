/*
 * Shows channel previews in a grid, in random order, with a tappable message that asks the
 * activity to open the market. The channel list arrives by local broadcast to PromotePageReceiver,
 * which is registered in onAttach and unregistered in onDetach. The receiver replaces mItems,
 * shuffles it and notifies PreviewAdapter, which reads mItems directly. mItems is saved to and
 * restored from instance state under KEY_ITEMS, and it is reshuffled each time the view is
 * created. The adapter remembers the positions whose image it has requested and forgets them on
 * every data change.
 */
package com.talnemex.tv.fragments.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Экран "Маркета" с промо-плиткой превью каналов в случайном порядке.
 */
public class PageMarketPromote extends MarketBaseUiFragment {

    // tag
    private static final String TAG = PageMarketPromote.class.getCanonicalName();

    /**
     * Key used in two places: the saved instance state and the nested bundle of the incoming
     * broadcast.
     */
    public static final String KEY_ITEMS = "items";
    /**
     * The receiver expects the list inside a Bundle stored under this extra, not directly in the
     * intent's extras.
     */
    private static final String INTENT_KEY_BUNDLE = "bundle";

    // receiver
    private PromotePageReceiver mReceiver = new PromotePageReceiver();

    // activity
    private AccountChannelsListFragment.OnMarketCallListener mMarketCallListener;

    // data
    private ArrayList<MarketChannel> mItems;

    // views
    private GridView mItemsList; // контейнер плиток
    private PreviewAdapter mPreviewAdapter; // адаптер плиток

    /**
     * Target width passed to Image.getBestImage when a preview is chosen for each tile.
     */
    private int mPreviewWidth; // размер картинки в ширину

    /**
     * Takes no arguments, because the channel list comes later by broadcast or from saved state.
     */
    public static PageMarketPromote newInstance() {
        PageMarketPromote fr = new PageMarketPromote();
        return fr;
    }

    // ---------------------------------------------------
    // fragment events calling

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // подписаться на получение списка каналов
        IntentFilter filter = new IntentFilter(".page_market");
        // Priority 2 sets this receiver's place when delivery is ordered; after taking the list,
        // the receiver aborts such a broadcast.
        filter.setPriority(2);
        Application.getInstance().getLocalBroadcastManager().
                registerReceiver(mReceiver, filter);

        // onAttach runs before onCreate, so this empty list exists first and a restored list, if
        // any, replaces it in onCreate; the receiver needs a non-null list to clear.
        if (mItems == null) {
            mItems = new ArrayList<MarketChannel>();
        }

        mMarketCallListener = castActivity(AccountChannelsListFragment.OnMarketCallListener.class);
    }

    /**
     * Unregistering here pairs with the registration in onAttach, so a detached page stops
     * receiving lists.
     */
    @Override
    public void onDetach() {
        // отмена прослушивания
        Application.getInstance().getLocalBroadcastManager().unregisterReceiver(mReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.market_promote_page, container, false);

        mItemsList = (GridView) view.findViewById(R.id.preview_container);
        mPreviewAdapter = new PreviewAdapter(getActivity());

        // надпись
        TextView touchToAddView = (TextView) view.findViewById(R.id.message);


        Activity a = getActivity();
        if (a != null) {
            a.setTitle(R.string.market_title);
        }

        // A tap forwards to the activity's market-call listener; if no listener was obtained in
        // onAttach, the tap does nothing.
        touchToAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarketCallListener != null) {
                    mMarketCallListener.onMarketCall();
                }
            }
        });

        // передать адаптер плитке
        mItemsList.setAdapter(mPreviewAdapter);

        // просто перемешать все каналы и все
        if (mItems != null) {
            // Reshuffled on every view creation, including after a restore, so the tile order
            // changes each time the page is shown again.
            Collections.shuffle(mItems);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MarketChannel is Parcelable, so the whole list goes into the bundle, and onCreate reads
        // it back under the same key.
        outState.putParcelableArrayList(KEY_ITEMS, mItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only set on recreation; if the key is absent this yields null, and the adapter then
        // reports zero items.
        if (savedInstanceState != null) {
            // получен список
            mItems = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
        }
    }

    // -------------------------------------------------
    // private classes

    private static final class PreviewHolder {
        /**
         * Stored as the tile's view tag, so a recycled tile reuses its ImageView lookup and
         * remembers which position it last requested.
         */
        public PreviewHolder(ImageView view) {
            this.view = view;
        }

        public ImageView view;
        /**
         * -1 never equals a real position, so a fresh holder always triggers a request.
         */
        public int pos = -1; // позиция, для которой запрошена картинка в этом view
    }

    /**
     * Адаптер плиток с превью каналов
     */
    protected class PreviewAdapter extends BaseAdapter {
        /**
         * Positions whose image has been requested since the last data change.
         */
        private List<Integer> usedPositions = new ArrayList<Integer>();

        protected LayoutInflater mLayoutInflater;

        public PreviewAdapter(Context ctx) {
            mLayoutInflater = (LayoutInflater) ctx.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // notifyDataSetChanged calls onChanged, which empties the history, so indices from the
            // old list can't block requests for new items at the same positions.
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    usedPositions.clear();
                }
            });
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // getItem can return null only when mItems is null, and then getCount is 0, so the
            // grid asks for no views.
            MarketChannel channel = (MarketChannel) getItem(pos);
            String previewURL = Image.getBestImage(channel.mPreviews, mPreviewWidth).mUrl;
            ImageView imageView;
            // With no recycled tile, a new one is inflated and tagged with a holder; the else
            // branch reuses the holder from a recycled tile.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_preview_item, parent, false);
                imageView = (ImageView) convertView.findViewById(R.id.logo);
                convertView.setTag(new PreviewHolder(imageView));
            } else {
                PreviewHolder holder = (PreviewHolder) convertView.getTag();
                imageView = holder.view;
            }

            // A view is rebound without a new request only when it already holds the image of this
            // position and the position was already used.
            PreviewHolder bound = (PreviewHolder) convertView.getTag();
            // Example: a tile that last held position 3 and is now asked for 7 gets a request;
            // asked again for 3 after 3 was used, it gets none; after a data change the history is
            // empty, so even a matching tile requests again.
            if (bound.pos != pos || !usedPositions.contains(pos)) {
                // картинка запрашивается один раз для каждой позиции
                requestImage(imageView, previewURL, false);
                // Prevents duplicate entries when a position is requested again through a
                // different tile.
                if (!usedPositions.contains(pos)) {
                    usedPositions.add(pos);
                }
                bound.pos = pos;
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows no tiles.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return mItems == null ? null : mItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the id, so ids follow the current shuffle and don't stay
            // attached to a channel.
            return pos;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    // -------------------------------------------------
    // broadcaster

    /**
     * Получатель списка каналов для отображения в плитке.
     */
    public class PromotePageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents that name an explicit component are handled; any other intent is
            // ignored.
            if (intent.getComponent() != null) {
                Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
                if (bb != null) {
                    ArrayList<Parcelable> items = bb.getParcelableArrayList(KEY_ITEMS);
                    if (items != null) {
                        // The old list is cleared only once a new list is actually present, so a
                        // broadcast without items leaves the grid unchanged.
                        mItems.clear();
                        for (Parcelable item : items) {
                            // Only channels, whose describeContents returns MarketChannel.TYPE,
                            // are cast and kept.
                            // Every other item is skipped, so a mixed list is filtered rather than
                            // rejected.
                            switch (item.describeContents()) {
                                case MarketChannel.TYPE:
                                    mItems.add((MarketChannel) item);
                                    break;

                                default:
                                    continue;
                            }
                        }
                        // Notifying the adapter resets the request history and makes the grid
                        // rebuild all its tiles from the new shuffled list.
                        Collections.shuffle(mItems);
                        mPreviewAdapter.notifyDataSetChanged();

                        // Aborting is possible only for ordered delivery; for a normal broadcast
                        // this step is skipped.
                        if (isOrderedBroadcast()) {
                            // закрываем доступ остальным слушателям
                            abortBroadcast();
                        }
                    }
                }
            }
        }
    }

}
