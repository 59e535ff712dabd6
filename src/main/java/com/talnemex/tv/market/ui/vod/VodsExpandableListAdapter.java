/*
 * Shows categories as list rows, each with a horizontal virtual layout of video cards. Video lists
 * are kept per category id in mRows. A row whose list is missing is recorded in mRequests, and the
 * request listener is asked to load it. setCategoryItems stores a list and runs handleRequests
 * either through an immediate post or when the UI queue goes idle, and that call rebinds the
 * waiting rows whose data has arrived. The first visible card of each row is saved per category in
 * preferences and restored as the selected position when the row is bound again.
 */
package com.talnemex.tv.market.ui.vod;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.VirtualLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodsExpandableListAdapter extends BaseAdapter implements
		VirtualLinearLayout.VirtualLayoutEvents, View.OnClickListener, MessageQueue.IdleHandler {
    private final static String TAG=VodsExpandableListAdapter.class.getCanonicalName();

	/**
	 * setData skips setText when the row is rebound to a category with the same id.
	 */
	private class RowDecorViewHolder {
		private final TextView mDescription;
		private final VirtualLinearLayout mContainer;
		private ItemBase mData;

		public RowDecorViewHolder(View root) {
			mDescription = (TextView) root
					.findViewById(R.id.market_row_expandable_description);
			mContainer = (VirtualLinearLayout) root
					.findViewById(R.id.market_row_virtual_layout);
		}

		public void setData(ItemUi item) {
			if (!ItemsUtils.checkIdEquals(item, mData)) {
				mDescription.setText(item.getName());
				mData = item;
			}
		}
	}
	private final LayoutInflater mInflater;

	private OnItemBrowseListener mBrowseListener = null;

	private final List<ItemUi> mCategories;
	private final Map<String, List<ItemUi>> mRows;
	/**
	 * Maps each category still waiting for its video list to the row layout last bound to it;
	 * entries are dropped when the list is bound or the layout moves to another category.
	 */
	private final Map<ItemUi, VirtualLinearLayout> mRequests = new HashMap<ItemUi, VirtualLinearLayout>();
	private OnItemBrowseListener mRequestListener = null;

	private final OnImageRequestListener mImageReqListener;

	private final Runnable mHandleRequest;

    /**
     * Both the queue and the handler belong to the thread that runs the constructor, so posted and
     * idle work runs on that thread.
     */
    private MessageQueue mUiThreadQueue = Looper.myQueue();

    private Handler mUiHandler = new Handler();

	public VodsExpandableListAdapter(LayoutInflater inflater,
			List<ItemUi> source, OnImageRequestListener imageReq) {
		mInflater = inflater;
		mImageReqListener = imageReq;

		mCategories = new ArrayList<ItemUi>(source);
        mRows = new HashMap<String, List<ItemUi>>(16);

		mHandleRequest = new Runnable() {
			@Override
			public void run() {
				handleRequests();
			}
		};
	}

	public void setCategoryItems(ItemBase item, List<? extends ItemUi> list, boolean fromData) {
        if(item!=null) {
            if(list == null) {
                list = Collections.emptyList();
            }
            LogTv.d(TAG, "set category items - "+item+". force - "+fromData);
            String id = item.getId();
            // The list is copied, so later changes to the caller's list do not affect the row.
            List<ItemUi> vids = new ArrayList<ItemUi>(list);
            mRows.put(id, vids);
			// With no rows waiting, the stored list is only picked up by the next getView.
			if(!mRequests.isEmpty()) {
				if(fromData) {
                    // Removing before posting collapses several quick calls into one pending
                    // handleRequests run.
                    mUiHandler.removeCallbacks(mHandleRequest);
					mUiHandler.post(mHandleRequest);
				} else {
					requestIdleHandler();
				}
			}
        }
	}

	public void setOnItemBrowseListener(OnItemBrowseListener listener) {
		mBrowseListener = listener;
	}

	public void setOnItemRequestListener(OnItemBrowseListener listener) {
		mRequestListener = listener;
	}

	@Override
	public boolean queueIdle() {
		handleRequests();
		// Returning false removes this idle handler after one run; requestIdleHandler adds it
		// again when needed.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowDecorViewHolder holder;
		View root = convertView;
		if (root == null) {
			root = mInflater.inflate(R.layout.market_row_virtual_layout, parent,
					false);
			holder = new RowDecorViewHolder(root);
			holder.mContainer.setLayoutEventsListener(this);
			holder.mContainer.setOnItemClickListener(this);
			root.setTag(R.id.adapter_view_holder, holder);
		} else {
			holder = (RowDecorViewHolder) root.getTag(R.id.adapter_view_holder);
		}
		ItemUi item = mCategories.get(position);
        holder.setData(item);
		setDataToVirtualLayout(holder.mContainer, item);
		return root;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public View getView(VirtualLinearLayout layout, View convertView, int position) {
        LogTv.d(TAG, "request view for virtual layout");
        View root = convertView;
		VodViewHolderBase holder;
        ItemBase category = getItemFromView(layout);
        List<ItemUi> videos = mRows.get(category.getId());

        if (root == null) {
			root = mInflater.inflate(R.layout.fullscreen_vod_item, layout, false);
			holder = new VodViewHolderBase(root);
			holder.setOnImageRequestListener(mImageReqListener);
			root.setTag(R.id.adapter_view_holder, holder);
		} else {
			holder = (VodViewHolderBase) root.getTag(R.id.adapter_view_holder);
		}

        // An index outside the list binds null, which clears the logo and leaves the card's tag
        // null, so clicks on it are ignored.
        if(videos != null && position >=0 && position < videos.size()) {
            holder.setData(videos.get(position));
        } else {
            holder.setData(null);
        }

        // The card's tag is what onClick and onDataChanged read to find its video.
        setItemToView(root, holder.getCurrentItem());
		return root;
	}

	@Override
	public void onClick(View v) {
		if (mBrowseListener != null) {
			ItemUi item = getItemFromView(v);
			if (item != null) {
				mBrowseListener.browseItem(item);
			}
		}
	}

    @Override
    public void onDataChanged(VirtualLinearLayout layout) {
        // The first visible card is treated as the row's selection and saved for its category.
        View selected = layout.getFirstVisibleView();
        if(selected!=null) {
            ItemUi category = getItemFromView(layout);
            ItemUi video = getItemFromView(selected);
            LogTv.d(TAG, "on data changed. category - "+ItemsUtils.getName(category)+". video - "+ItemsUtils.getName(video));
            saveSelectedVideoToPrefs(category, video);
        }
    }

    private void setDataToVirtualLayout(VirtualLinearLayout layout, ItemUi category) {
        // Drops the waiting request of the category this recycled row showed before, so a late
        // list cannot overwrite a row that now shows another category.
        final ItemUi prevItem = (ItemUi)layout.getTag();
        if (prevItem != null) {
            mRequests.remove(prevItem);
        }

        List<ItemUi> videos = mRows.get(category.getId());
        if(videos!=null) {
            int selectedPos = getItemIndexPref(category, videos);
            LogTv.d(TAG, "set data for cat - "+ ItemsUtils.getName(category)+". selected - "+selectedPos);
            mRequests.remove(category);
            layout.setVirtualData(videos.size(), selectedPos, category);
        } else {
            // Without a request listener the row stays empty and is not recorded, so
            // setCategoryItems will not refresh it; only a later getView will.
            if(mRequestListener!=null) {
                mRequests.put(category, layout);
                mRequestListener.browseItem(category);
            }
            layout.setVirtualData(0, 0, category);
        }

        layout.onDataChanged();
    }

    private int getItemIndexPref(ItemBase category, List<ItemUi> videos)
    {
        String selectedVideoId = PreferenceUtil.getVideoForCategory(ItemsUtils.getId(category));
        int index = ItemsUtils.searchItemById(videos, selectedVideoId);
        // A saved id found at index 3 selects 3; a missing or unknown id gives a negative index,
        // which falls back to the first card.
        return index<0? 0 : index;
    }

    private void saveSelectedVideoToPrefs(ItemBase category, ItemUi video) {
        PreferenceUtil.setVideoIdForCategory(ItemsUtils.getId(category), ItemsUtils.getId(video));
    }

    private void setItemToView(View v, ItemUi item) {
        if(v!=null){
            v.setTag(item);
        }
    }

    private ItemUi getItemFromView(View v) {
        Object obj = v.getTag();
        if(obj!=null && obj instanceof ItemUi){
            return (ItemUi)obj;
        }
        return null;
    }
	private void requestIdleHandler() {
		if(mUiThreadQueue!=null) {
			mUiThreadQueue.addIdleHandler(this);
		}
	}

    private void handleRequests() {
        if(!mRequests.isEmpty()) {
            LogTv.d(TAG, "set visible items. size - "+mRequests.size());
            int size = mRequests.size();
            // The keys are copied first because setDataToVirtualLayout removes entries from
            // mRequests during the loop.
            ItemUi[] requestedItems = mRequests.keySet().toArray(new ItemUi[size]);

            for(int ix=0;ix<size;ix++) {
                ItemUi item = requestedItems[ix];
                // Categories whose lists have not arrived stay in mRequests for a later pass.
                if (mRows.containsKey(item.getId())) {
                    setDataToVirtualLayout(mRequests.get(item), item);
                }
            }
            if(!mRequests.isEmpty()) {
                // Rows still waiting cause another pass the next time the queue is idle.
                requestIdleHandler();
            }
        }
    }
}
