/*
 * Lets the user reorder channels and mark them for deletion in a drag-sort list, without changing
 * the channel list itself until a commit. The inner adapter keeps the channels in their loaded
 * order, plus a permutation from display position to original index and a set of deletion flags
 * keyed by original index. Drags and context-menu moves permute that index, and row clicks toggle
 * flags; each change is reported to the host activity. On stop, the edit state is stored in the
 * activity's intent, and setData restores it once. commit rebuilds the list from display order
 * minus the marked channels and passes the new id order to the host.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.Rating;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.dialogs.DialogMessage;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public class AccountChannelsManagerFragment extends BaseFragment {
    /**
     * Key of the bundle kept as an extra on the host activity's intent; the three keys below name
     * the entries inside that bundle.
     */
    private static final String KEY_SAVED_STATE = "savedState";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_INDEXES = "indexes";
    private static final String KEY_DELETED_INDEXES = "deleted_indexes";
    private static final String TAG = "AccountChannelsManagerFragment";
    private DragSortListView mListView;


    private OnSetChannelsOrderListener mListener;
    private ChannelsAdapter mAdapter;

    public static final AccountChannelsManagerFragment newInstance() {
        return new AccountChannelsManagerFragment();
    }

    /**
     * Does nothing until onAttach has created the adapter. Saved edit state in the intent takes
     * priority, and the channels argument is then ignored. Otherwise the channels are loaded in
     * identity order and the list scrolls to the current channel.
     */
    public void setData(final List<ItemUi> channels) {
        if (mAdapter != null) {
            final Intent intent = getActivity().getIntent();
            final Bundle state = intent.getBundleExtra(KEY_SAVED_STATE);
            if (state != null) {
                mAdapter.setState(state);
                // Removing the extra means the saved state is applied only once; the next call
                // loads the channels it is given.
                intent.removeExtra(KEY_SAVED_STATE);
            } else {
                mAdapter.SetChannels(channels);
                // This is -1 for a null or empty list, so no scrolling happens then.
                final int selected = getSelectedChannelIndex(channels);
                if (selected > 0) {
                    mListView.setSelection(selected);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            final Intent intent = getActivity().getIntent();
            // Stores the reordering and deletion marks so that setData can restore them when the
            // view is rebuilt in the same activity.
            intent.putExtra(KEY_SAVED_STATE, mAdapter.getSavedState());
        }
    }

    public interface OnSetChannelsOrderListener {
        public void onChannelsOrderSave(final List<String> channels);
        public void onChannelOrderChange();
        public void onChannelsDelete(int numberOfDeleted);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter exists from attach time, so setData can fill it whether or not the view has
        // been created yet.
        mAdapter = new ChannelsAdapter(activity, new ArrayList<ItemUi>(64));
        try {
            // If the host does not implement the interface, the listener stays null; the report
            // methods and commit check for null before calling it.
            mListener = (OnSetChannelsOrderListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement OnSetChannelsOrderListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.channels_manager, container, false);
        mListView = (DragSortListView) view.findViewById(R.id.channelsList);
        mListView.setAdapter(mAdapter);
        // When this resource flag is set, drag reordering is not wired up and the context menu
        // below stays empty.
        if (!getResources().getBoolean(R.bool.disable_ordering_channels)) {
            mListView.setDropListener(mAdapter);
        }
        mListView.setOnItemClickListener(mAdapter);
        registerForContextMenu(mListView);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!getResources().getBoolean(R.bool.disable_ordering_channels)) {
            getActivity().getMenuInflater().inflate(R.menu.channel_reorder_context_menu, menu);
            // The position is made one-based. The first row (pos 1) loses up/top, and the last row
            // (pos equal to the size) loses down/bottom. For example, with 5 channels, row index 4
            // gives pos 5, which is at least 5.
            final int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position + 1;
            if (pos <= 1) {
                menu.removeItem(R.id.move_up);
                menu.removeItem(R.id.move_top);
            }
            if (pos >= mAdapter.mChannels.size()) {
                menu.removeItem(R.id.move_down);
                menu.removeItem(R.id.move_bottom);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This is the display position, which drop takes as its source.
        final int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final int moveTarget;
        switch (item.getItemId()) {
            case R.id.move_up:
                moveTarget = pos - 1;
                break;
            case R.id.move_down:
                moveTarget = pos + 1;
                break;
            case R.id.move_top:
                moveTarget = 0;
                break;
            case R.id.move_bottom:
                moveTarget = mAdapter.mChannels.size() - 1;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        mAdapter.drop(pos, moveTarget);


        // Scrolls so the moved row stays on screen. A target above the first visible row becomes
        // the first row. At or past the last visible row, the list keeps its visible span: with
        // first 3, last 8 and target 10, the selection is 10-5+1=6, so the target lands near the
        // bottom.
        final int first_visible = mListView.getFirstVisiblePosition();
        final int last_visible = mListView.getLastVisiblePosition();
        if (moveTarget < first_visible)
            mListView.setSelection(moveTarget);
        else if (moveTarget >= last_visible)
            mListView.setSelection(moveTarget - (last_visible - first_visible) + 1);

        return true;
    }

    private void reportChannelOrderChange() {
        if (null != mListener)
            mListener.onChannelOrderChange();
    }

    private void reportDelete(int numberOfDeleted) {
        if (null != mListener)
            mListener.onChannelsDelete(numberOfDeleted);
    }

    private static class ItemViewHolder {
        /**
         * The logo width is resolved once for the class and passed to getLogoUrl for every row.
         */
        private static final int mLogoWidth = Application.getAppResources().getDimensionPixelSize(R.dimen.logo_width);

        private final TextView mTitle;
        private final TextView mDescription;
        private final ImageView mLogo;
        private final RatingBar mRating;
        private final CheckBox mCheckbox;

        /**
         * The holder tags itself onto the row view so getView can fetch it again when the view is
         * recycled.
         */
        private ItemViewHolder(View itemView) {
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mRating = (RatingBar) itemView.findViewById(R.id.rating);
            mCheckbox = (CheckBox) itemView.findViewById(R.id.deleted);
            itemView.setTag(this);
        }

        private void setData(final ItemUi item, final boolean isChecked) {
            final String logoUrl = item.getLogoUrl(mLogoWidth);
            // An empty logo URL is handed to Picasso as null rather than as an empty path.
            Picasso.with(mLogo.getContext()).load("".equals(logoUrl) ? null : logoUrl).into(mLogo);
            mTitle.setText(item.getName());
            if (item instanceof MarketChannel) {
                mRating.setVisibility(View.VISIBLE);
                final MarketChannel ch = (MarketChannel) item;
                mDescription.setText(ch.mLanguage);
                final Rating rating = ch.mRating;
                // The stored rating is scaled down by ten, so 45 shows 4.5 stars; a missing rating
                // shows 0.
                mRating.setRating(rating == null ? 0.0f : rating.mValue / 10.0f);
            } else {
                mDescription.setText("");
                // INVISIBLE keeps the rating's space, so rows of both kinds keep the same layout.
                mRating.setVisibility(View.INVISIBLE);
            }
            mCheckbox.setChecked(isChecked);
        }
    }

    /**
     * mChannels is never reordered; mIndex maps each display position to an original index.
     * Deletion flags use original indexes, so a mark stays with its channel when rows move.
     */
    private class ChannelsAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener,
            DragSortListView.DropListener {

        private final LayoutInflater mInflater;
        /**
         * This is the same list instance given to the constructor; the fragment's commit and query
         * methods read it directly.
         */
        private final ArrayList<ItemUi> mChannels;
        private final ArrayList<Integer> mIndex = new ArrayList<Integer>(64);
        private final BitSet mDeleteFlag = new BitSet();

        private ChannelsAdapter(final Context ctx, final ArrayList<ItemUi> channels) {
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mChannels = channels;
        }

        /**
         * Replaces the contents and resets to identity order, e.g. 3 channels give mIndex [0,1,2],
         * with no marks.
         */
        private void SetChannels(final Collection<ItemUi> channels) {
            mChannels.clear();
            mChannels.addAll(channels);
            mDeleteFlag.clear();
            mIndex.clear();
            mIndex.ensureCapacity(mChannels.size());
            for (int n = 0, init_count = channels.size(); n < init_count; ++n)
                mIndex.add(n);
            notifyDataSetChanged();
        }

        /**
         * Applies only to an empty adapter, so already loaded data is never overwritten. It
         * expects all three entries written by getSavedState.
         */
        public void setState(final Bundle state) {
            if (mChannels.isEmpty() && mIndex.isEmpty()) {
                final List<ItemUi> chs = state.getParcelableArrayList(KEY_CHANNELS);
                mChannels.clear();
                mChannels.addAll(chs);
                final List<Integer> indx = state.getIntegerArrayList(KEY_INDEXES);
                mIndex.clear();
                mIndex.addAll(indx);
                final int[] dels = state.getIntArray(KEY_DELETED_INDEXES);
                for (int i = 0, n = dels.length; i < n; ++i) {
                    mDeleteFlag.set(dels[i], true);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * The list and permutation are stored as-is; the deletion bits are flattened to their
         * indexes, e.g. bits {1,4} give [1,4].
         */
        public Bundle getSavedState() {
            final Bundle state = new Bundle();
            state.putParcelableArrayList(KEY_CHANNELS, mChannels);
            state.putIntegerArrayList(KEY_INDEXES, mIndex);


            final int nDel = mDeleteFlag.cardinality();
            final int[] dels = new int[nDel];
            int i = 0;
            for (int delIndex = mDeleteFlag.nextSetBit(0); delIndex != -1;
                 delIndex = mDeleteFlag.nextSetBit(delIndex + 1)) {
                dels[i++] = delIndex;
            }
            state.putIntArray(KEY_DELETED_INDEXES, dels);
            return state;
        }

        public int getCount() {
            return mChannels.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ItemViewHolder itemViewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.channels_manager_item, parent, false);
                itemViewHolder = new ItemViewHolder(convertView);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            // Translates the display position into the original index used for both the channel
            // and its flag.
            final int idx = mIndex.get(position);
            itemViewHolder.setData(mChannels.get(idx), mDeleteFlag.get(idx));
            return convertView;
        }

        /**
         * Toggles the clicked channel's mark and reports the total number marked. For example,
         * marking two channels and then unmarking one reports 1.
         */
        public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
            final int idx = mIndex.get(pos);
            mDeleteFlag.flip(idx);
            reportDelete(mDeleteFlag.cardinality());
            notifyDataSetChanged();
        }

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                mIndex.add(to, mIndex.remove(from));
                notifyDataSetChanged();
                reportChannelOrderChange();
            }
        }
    }

    /**
     * Returns true when it showed the yes/no save dialog because there are pending edits, and
     * false when nothing was changed.
     */
    public boolean requestSaveChanges() {
        if (IsModified()) {
            DialogMessage.Show(this,
                    R.string.my_channels, android.R.drawable.ic_dialog_alert, R.string.save_channels,
                    R.string.yes, R.string.no, 0);
            return true;
        }
        return false;

    }

    public void commit() {
        commit(true);
    }

    private int getSelectedChannelIndex(final List<ItemUi> items) {
        // Looks up the current channel id stored in preferences among the given items.
        return (items == null || items.isEmpty()) ? -1 : ItemsUtils.searchItemById(items, PreferenceUtil.getString("PrefCurrentChId", ""));
    }

    /**
     * Walks the display order, skipping marked channels and collecting the rest with their ids. A
     * change counts if any channel is marked or any kept channel sits at a position other than its
     * original index; for example, mIndex [1,0,2] with no marks counts as modified. With
     * requestSave, the adapter is reset to the new list, and the listener gets the id order only
     * when something changed.
     */
    private void commit(final boolean requestSave) {
        boolean isModifyed = false;
        final int ctChannels = mAdapter.mChannels.size();
        final ArrayList<ItemUi> newChannels = new ArrayList<ItemUi>(ctChannels);
        final ArrayList<String> newOrder = new ArrayList<String>(ctChannels);
        for (int i = 0; i < ctChannels; ++i) {
            final int idx = mAdapter.mIndex.get(i);
            if (mAdapter.mDeleteFlag.get(idx)) {
                isModifyed = true;
            } else {
                final ItemUi ch = mAdapter.mChannels.get(idx);
                newChannels.add(ch);
                newOrder.add(ch.getId());
                if (idx != i) {
                    isModifyed = true;
                }
            }
        }
        if (requestSave) {
            mAdapter.SetChannels(newChannels);
            if (isModifyed && mListener != null)
                mListener.onChannelsOrderSave(newOrder);
        }
    }


    public boolean hasDeletedItems() {
        return !mAdapter.mDeleteFlag.isEmpty();
    }

    public boolean hasReorderedItems() {
        // Returns true if any display position does not hold its own original index.
        for (int i = 0, n = mAdapter.mChannels.size(); i < n; ++i) {

            if (mAdapter.mIndex.get(i) != i) {
                return true;
            }
        }
        return false;
    }

    public boolean IsModified() {
        // Modified means at least one deletion mark or any departure from identity order.
        return hasDeletedItems() ? true : hasReorderedItems();
    }

}
