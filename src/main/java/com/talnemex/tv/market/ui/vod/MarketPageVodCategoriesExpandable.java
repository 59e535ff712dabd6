/*
 * Shows VOD categories as a vertical ListView of rows, each row a horizontal strip of video tiles.
 * Each category gets a RowContainerViewHolder in mRows that outlives ListView recycling, and the
 * adapter's RowDecorViewHolder binds a recycled row layout and hosts that holder's strip. A row
 * starts as a preview of getNumberOfitemsInRow() tiles from the remembered position. When the
 * message queue goes idle, or on a near-horizontal swipe, a row is expanded: short lists become a
 * HorizontalScrollView built around the preview, long lists a Gallery. First visible positions
 * live in mSelectedVideos and are written to preferences in onStop.
 */
package com.talnemex.tv.market.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.ui.SpbGallery;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.HorizontalListView;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вкладка с scrollview, которая позволяет развернуть список видео.
 * Позиция видео сохраняется в SharedPreferences
 */
public class MarketPageVodCategoriesExpandable extends MarketPageVodCategoriesBase implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.RecyclerListener {

	private static final String TAG = "MarketPageExpandableScroll";
	/**
	 * Used until the fragment view has a measured width.
	 */
	private static final int DEFAULT_NUMBER_OF_ITEMS_IN_ROW = 5;
	private static final int SCROLL_VIEW_LEVEL_X = 2;
	private static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

	private LayoutInflater mInflater;
	/**
	 * Pixel offset of the first gallery tile, taken once from a negative left edge; -1 means not
	 * yet recorded.
	 */
	private int mGalleryItemLeftOffset = -1;
	/**
	 * Cached tiles per row; zero until computed from the measured width.
	 */
	private int mNumberOfItemsInRow;
	private Context mContext;
	private GestureOverlayView.OnGestureListener mExpandGestureListener;
	private VodsCategoriesAdapter mAdapter;
	private ListView mContainersList;

	/**
	 * One holder per category id, created in onCreateView; keeps the videos and the row strip
	 * across list recycling.
	 */
	private final Map<String, RowContainerViewHolder> mRows = new HashMap<String, RowContainerViewHolder>(16);
	/**
	 * Category id to index of the first visible video in that row; written on gallery selection
	 * and row recycling, read by getSelectedVideoPosition, saved in onStop.
	 */
	private final Map<String, Integer> mSelectedVideos = new HashMap<String, Integer>();

	/**
	 * Shared by every gallery and horizontal list; the category id comes from the tag set when the
	 * view was created.
	 */
	private final AdapterView.OnItemSelectedListener mOnSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String categoryId = String.valueOf(parent.getTag());
			// the selected item is kept in the middle of the row
			int firstPos = position - getNumberOfitemsInRow() / 2;
			if (firstPos < 0) {
				firstPos = 0;
			}
			mSelectedVideos.put(categoryId, firstPos);
			// Recorded only once, from the first laid-out child.
			if (mGalleryItemLeftOffset < 0) {
				View first = parent.getChildAt(0);
				if (first != null) {
					int left = first.getLeft();
					if (left <= 0) {
						mGalleryItemLeftOffset = -left;
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};


	public MarketPageVodCategoriesExpandable() {
		super();

	}

	public static MarketPageVodCategoriesExpandable newInstance(Bundle arguments) {
		MarketPageVodCategoriesExpandable instance = new MarketPageVodCategoriesExpandable();
		instance.setArguments(arguments);
		return instance;
	}


	/**
	 * Looks first in the in-memory map, then finds the video id saved in preferences within the
	 * list, falling back to 0 when it is not found or out of range. The result is a first visible
	 * index, not the centred selection.
	 */
	private int getSelectedVideoPosition(String categoryId, List<ItemUi> videos) {
		int res = 0;
		Integer pos = mSelectedVideos.get(categoryId);
		if (pos != null) {
			res = (int) pos;
		} else {
			final String videoId = PreferenceUtil.getVideoForCategory(categoryId);
			res = ItemsUtils.searchItemById(videos, videoId);

			final int size = videos.size();
			if (res < 0 || res >= size) {
				if (size > 0) {
					res = 0;
				} else {
					res = 0;
				}
			}
		}
		return res;
	}


	/**
	 * Computed lazily as width / mVodWidth + 1 to count a partly visible edge tile; e.g. width
	 * 1280 and mVodWidth 300 give 4 + 1 = 5. It is cached only once the width is positive, so
	 * calls before layout return the default without caching it.
	 */
	private int getNumberOfitemsInRow() {
		int number = DEFAULT_NUMBER_OF_ITEMS_IN_ROW;
		if (mNumberOfItemsInRow > 0) {
			number = mNumberOfItemsInRow;
		} else {
			View v = getView();
			if (v != null) {
				int width = v.getMeasuredWidth();
				if (width > 0) {
					number = (width / mVodWidth) + 1;
					mNumberOfItemsInRow = number;
				}
			}
		}
		return number;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used later to build galleries, lists, scroll views and
		// layouts.
		this.mContext = activity.getApplicationContext();

		// Must exist before onCreateView, because each RowDecorViewHolder attaches it in its
		// constructor.
		mExpandGestureListener = new ExpandeGestureMotion(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		// Holders are made before the adapter, so getView finds one for every category id.
		for (ItemUi item : getCategories()) {
			ItemBrowsable IItem = (ItemBrowsable) item;
			RowContainerViewHolder holder = new RowContainerViewHolder(IItem);
			mRows.put(IItem.getId(), holder);
		}


		// The layout root is cast to ListView, so the layout must have one as its root.
		View view = inflater.inflate(getLayoutId(), container, false);
		final ListView lv = (ListView) view;

		mAdapter = new VodsCategoriesAdapter(inflater);
		lv.setAdapter(mAdapter);
		mContainersList = lv;
		return view;
	}

	@Override
	public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent) {
		// Only responses with a parent category are handled; setData keeps only the first
		// non-empty batch, and updateRow changes nothing unless that category is bound to a
		// visible row.
		if (parent != null) {// row has  more videos
			String id = parent.getId();
			RowContainerViewHolder holder = mRows.get(id);
			if (holder != null) {
				holder.setData(videos);
			}
			if (mAdapter != null) {
				mAdapter.updateRow(id, holder);
			}

		}
	}

	@Override
	public void onStop() {
		// Positions are saved before the superclass stops the fragment.
		saveSelectedVideosToPrefs();
		super.onStop();
	}

	/**
	 * Клик на view видео
	 */
	@Override
	public void onClick(View v) {
		playVodVideo(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		browseItem((ItemBrowsable) parent.getAdapter().getItem(position));
	}

	/**
	 * Runs when the message queue is idle, so visible rows have been laid out before they are
	 * expanded.
	 */
	@Override
	public boolean queueIdle() {
		expandVisibleItems(mContainersList);
		return super.queueIdle();
	}

	/**
	 * When a row view is recycled, the video shown first in its strip becomes the row's stored
	 * position, so a rebuilt preview starts there.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		RowDecorViewHolder decor = (RowDecorViewHolder) view.getTag();
		RowContainerViewHolder container = mRows.get(decor.mData.getId());
		ViewGroup vg = container.mView.get();
		if (vg != null && vg.getChildCount() > 0) {
			View child = vg.getChildAt(0);
			ItemBase item = getViewItem(child);
			if (item != null) {
				int index = ItemsUtils.searchItemById(container.mVideos, item);
				mSelectedVideos.put(decor.mData.getId(), index);
			}
		}
	}


	@Override
	protected int getLayoutId() {
		return R.layout.market_page_items_list;
	}
	//--------------------------------------    UTILS SECTION ------------------------------------------------//


	private void expandVisibleItems(ListView list) {
		LogTv.d(TAG, "expand visible");
		// Iterates the passed list; each child is one category row.
		if (mContainersList != null) {
			int n = list.getChildCount();
			for (int i = 0; i < n; ++i) {
				View childView = list.getChildAt(i);
				expandRowFromListViewItem(childView);
			}
		}
	}


	private void playVodVideo(View v) {
		if (v != null) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof ItemBrowsable) {
				browseItem((ItemBrowsable) tag);
			}
		}
	}

	/**
	 * Получаем View, который является одной строкой с категорией и разворачиваем ячейку
	 */
	private void expandRowFromListViewItem(View view) {
		// getView(true) rebuilds a preview if the soft reference was cleared; otherwise it expands
		// an unexpanded strip in place.
		RowDecorViewHolder decor = (RowDecorViewHolder) view.getTag();
		RowContainerViewHolder row = mRows.get(decor.mData.getId());
		row.getView(true);
	}

	/**
	 * The container is the row's gesture overlay, tagged with its category by
	 * RowDecorViewHolder.setData.
	 */
	private void expandRow(View container) {
		ItemBase item = (ItemBase) getViewItem(container);
		if (item != null) {
			expandRow(item.getId());
		}
	}

	/**
	 * Expands at most once and only when videos are loaded, then rebinds the row if it is on
	 * screen.
	 */
	private void expandRow(String id) {
		RowContainerViewHolder row = mRows.get(id);
		if (row != null && !row.isExpanded && row.hasContent()) {
			row.expand();
			if (mAdapter != null) {
				mAdapter.updateRow(id, row);
			}
		}
	}


	/**
	 * Each tile is tagged with its video so clicks and getViewItem can find it.
	 */
	private View createVodVideoView(LayoutInflater inflater, ViewGroup container, ItemUi video) {
		View view = inflater.inflate(R.layout.fullscreen_vod_item, container, false);

		ImageView imageView = (ImageView) view.findViewById(R.id.logo);
		requestImage(imageView, video.getLogoUrl(0));

		TextView caption = (TextView) view.findViewById(R.id.title);
		VodViewHolderBase.initTypeface(caption);
		caption.setTypeface(VodViewHolderBase.getRobotoTypeface());
		caption.setText(video.getName());

		setViewItem(view, video);
		view.setOnClickListener(this);
		return view;
	}

	/**
	 * Короткие строки разворачиваются в scrollview, длинные - в галерею
	 */
	private ViewGroup expandRow(List<ItemUi> videos, String categoryId, ViewGroup preview) {
		ViewGroup res;
		// Threshold is twice the row capacity: with 5 per row, 9 videos give a scroll view and 10
		// a gallery. While the cached count is still 0, every list goes to the gallery.
		if (videos.size() < mNumberOfItemsInRow * 2) {
			res = createScrollView(videos, categoryId, preview);
		} else {
			res = createVodsGallery(videos, categoryId);
		}
		return res;
	}

	private ViewGroup createVodsGallery(List<ItemUi> videos, String categoryId) {
		Gallery gallery = new SpbGallery(mContext);
		Gallery.LayoutParams params = new Gallery.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		gallery.setLayoutParams(params);
		// The adapter gets its own copy of the list.
		gallery.setAdapter(new VodsAdapter(mContext, new ArrayList<ItemUi>(videos)));
		gallery.setTag(categoryId);
		gallery.setSpacing(Application.GetConfigParams().gallery_spacing);
		gallery.setOnItemSelectedListener(mOnSelectListener);
		gallery.setOnItemClickListener(this);
		// Half a row is added back because the stored value is the first visible index; e.g.
		// stored 3 with 5 per row selects 5.
		int selected = getSelectedVideoPosition(categoryId, videos) + getNumberOfitemsInRow() / 2;
		gallery.setSelection(selected, false);
		gallery.offsetLeftAndRight(-mGalleryItemLeftOffset);
		return gallery;
	}

	private ViewGroup createVodsHorizontalList(List<ItemUi> videos, String categoryId) {
		HorizontalListView horList = new HorizontalListView(mContext, null);
		horList.setAdapter(new VodsAdapter(mContext, new ArrayList<ItemUi>(videos)));
		horList.setTag(categoryId);
		horList.setOnItemSelectedListener(mOnSelectListener);
		horList.setOnItemClickListener(this);
		// The stored first index is used as the selection without the half-row shift.
		int selected = getSelectedVideoPosition(categoryId, videos);
		horList.setSelection(selected);
		return horList;
	}

	/**
	 * Дополняем превью строки недостающими видео и помещаем его в HorizontalScrollView
	 */
	private ViewGroup createScrollView(List<ItemUi> videos, String categoryId, ViewGroup preview) {
		ViewGroup group;
		// Reuses the preview tiles and fills in the rest: earlier videos are inserted at index 0
		// walking backwards, so order holds, and later ones are appended. E.g. preview showing
		// videos 3..7 of 9 gets 2, 1, 0 in front and 8 after.
		if (preview != null && preview.getChildCount() != 0 && videos.size() != 0) {
			View firstChild = preview.getChildAt(0);
			int childCount = preview.getChildCount();
			ItemBase firstItem = getViewItem(firstChild);
			// An untagged first tile is treated as index 0.
			int firstVisibleItemIndex = (firstItem == null) ? 0 : ItemsUtils.searchItemById(videos, firstItem);

			for (int i = firstVisibleItemIndex - 1; i >= 0; --i) {
				ItemUi item = videos.get(i);
				preview.addView(createVodVideoView(mInflater, preview, item), 0);
			}
			int n = videos.size();
			for (int i = firstVisibleItemIndex + childCount; i < n; ++i) {
				ItemUi item = videos.get(i);
				preview.addView(createVodVideoView(mInflater, preview, item));
			}

			// Wrap-content width lets the strip grow wider than the screen inside the scroll view.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
			preview.setLayoutParams(params);

			HorizontalScrollView scrollView = new HorizontalScrollView(mContext);
			group = scrollView;
			scrollView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			scrollView.addView(preview);
			// Passes the previously first tile so the scroll view starts at the old preview
			// position.
			scrollView.requestChildFocus(firstChild, scrollView.getFocusedChild());
		} else {
			// With nothing to add, the preview itself is returned.
			group = preview;
		}
		return group;
	}

	/**
	 * Returns null for untagged views and for tags that are not ItemBase.
	 */
	private ItemBase getViewItem(View view) {
		Object tag = view.getTag();
		tag = (tag != null && tag instanceof ItemBase) ? (ItemBase) tag : null;
		return (ItemBase) tag;
	}

	private void setViewItem(View view, ItemBase item) {
		view.setTag(item);
	}

	/**
	 * Сохраняем позиции активного видео в приоритеты
	 */
	private void saveSelectedVideosToPrefs() {
		// Stores the video id rather than the index, so the choice is looked up by id when the row
		// is rebuilt.
		for (Map.Entry<String, Integer> entry : mSelectedVideos.entrySet()) {
			String categoryId = entry.getKey();
			RowContainerViewHolder cont = mRows.get(categoryId);
			int selectedPosition = entry.getValue();
			ItemUi item = cont.mVideos.get(selectedPosition);
			String videoId = item.getId();
			PreferenceUtil.setVideoIdForCategory(categoryId, videoId);
		}
	}


    //--------------------------------------    PRIVATE CLASSES ----------------------------------------------//


	private class VodsCategoriesAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final List<ItemUi> categories;
		/**
		 * Category id to bound decor holder; an entry is removed when its view is recycled for
		 * another category.
		 */
		private final Map<String, RowDecorViewHolder> mActiveRows;

		public VodsCategoriesAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			categories = getCategories();
			mActiveRows = new HashMap<String, RowDecorViewHolder>();
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		/**
		 * Posted to the UI thread so callers need not be on it; does nothing if the category is
		 * not bound.
		 */
		public void updateRow(String id, final RowContainerViewHolder row) {
			final RowDecorViewHolder holder = mActiveRows.get(id);
			if (holder != null && row != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.setContent(row);
					}
				});
			}
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ItemBrowsable item = (ItemBrowsable) categories.get(position);

			RowDecorViewHolder itemViewHolder;


			if (convertView == null) {
				convertView = inflater.inflate(R.layout.market_row_expandable, parent, false);
				itemViewHolder = new RowDecorViewHolder(convertView);
			} else {
				// A recycled view drops its old category binding before it is rebound.
				itemViewHolder = (RowDecorViewHolder) convertView.getTag();
				mActiveRows.remove(itemViewHolder.mData.getId());
			}

			RowContainerViewHolder hh = mRows.get(item.getId());
			// A category with no videos yet triggers a request on each bind until videos arrive.
			if (hh.mVideos.size() == 0) {
				requestVods(item);
			}

			itemViewHolder.setData(item);
			itemViewHolder.setContent(hh);
			mActiveRows.put(item.getId(), itemViewHolder);
			convertView.setTag(itemViewHolder);
			return convertView;
		}
	}

	/**
	 * Binds one recycled row layout: the title and the gesture overlay that hosts the category
	 * strip.
	 */
	private class RowDecorViewHolder {
		private ItemBrowsable mData;
		private final TextView mDescription;
		private final GestureOverlayView mContainer;

		public RowDecorViewHolder(View rowView) {
			mDescription = (TextView) rowView.findViewById(R.id.market_row_expandable_description);
			mContainer = (GestureOverlayView) rowView.findViewById(R.id.market_row_expandable_container);
			// Attached once per inflated row, not per bind.
			mContainer.addOnGestureListener(mExpandGestureListener);
			mContainer.setGestureVisible(false);
		}

		public void setData(ItemBrowsable row) {
			mDescription.setText(row.getName());
			mData = row;
			// Tags the overlay with its category so a swipe can find the row to expand.
			setViewItem(mContainer, row);
		}

		/**
		 * The strip is detached from any previous parent first, since an Android view can have
		 * only one parent.
		 */
		public void setContent(final RowContainerViewHolder holder) {
			mContainer.removeAllViews();
			if (holder.hasContent()) {
				View vv = holder.getView(false);
				ViewGroup parent = (ViewGroup) vv.getParent();
				if (parent != null) {
					parent.removeView(vv);
				}
				mContainer.addView(holder.getView(false));
			}
		}
	}

	/**
	 * Per-category state kept outside the list views: loaded videos, the strip and whether it is
	 * expanded.
	 */
	private class RowContainerViewHolder {
		/**
		 * Soft reference, so the strip may be reclaimed under memory pressure and is then rebuilt
		 * as a preview.
		 */
		private Reference<ViewGroup> mView;
		private final ItemBrowsable mItem;
		private final List<ItemUi> mVideos;
		private boolean isExpanded;


		public RowContainerViewHolder(ItemBrowsable item) {
			mItem = item;
			mVideos = new ArrayList<ItemUi>();
			isExpanded = false;
		}

		/**
		 * Only the first non-empty batch is kept; later calls are ignored.
		 */
		public void setData(List<? extends ItemUi> videos) {
			if (mVideos.size() == 0) {
				mVideos.addAll(videos);
			}
		}

		public boolean hasContent() {
			return (mVideos.size() != 0);
		}


		/**
		 * forceExpand applies only to an existing strip; a newly built one is a preview. The
		 * reference is renewed on each call.
		 */
		public ViewGroup getView(boolean forceExpand) {
			ViewGroup vg;
			if (mView == null || mView.get() == null) {
				vg = initPreview();
			} else {
				vg = mView.get();
				if (forceExpand && !isExpanded) {
					vg = expandToGallery(vg);
				}

			}
			mView = new SoftReference<ViewGroup>(vg);
			return vg;

		}

		private ViewGroup initPreview() {
			LinearLayout ll = new LinearLayout(mContext);
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
			ll.setLayoutParams(params);
			ll.setTag(mItem.getId());

			int size = mVideos.size();
			int num = getNumberOfitemsInRow();
			int firstItemNum = 0;


			// If all videos fit, the row counts as expanded; e.g. 3 videos with 5 per row give 3
			// tiles and later expands are skipped.
			if (num < size) {
				int firstN = getSelectedVideoPosition(mItem.getId(), mVideos);
				firstItemNum = firstN < 0 ? 0 : firstN;
				isExpanded = false;
			} else {
				num = size;
				isExpanded = true;
			}

			// Clamped to the list end; e.g. 12 videos, first 10, 5 per row shows tiles 10 and 11.
			int last = Math.min(firstItemNum + num, size);

			for (int i = firstItemNum; i < last; ++i) {
				ItemUi video = mVideos.get(i);
				View vodVideoView = createVodVideoView(mInflater, ll, video);
				ll.addView(vodVideoView);
			}
			return ll;
		}

		/**
		 * Swaps the preview in its parent for the expanded group; the group is appended at the end
		 * of the parent.
		 */
		private ViewGroup expandToGallery(ViewGroup preview) {
			if (!isExpanded) {
				ViewGroup parent = (ViewGroup) preview.getParent();
				if (parent != null) {
					parent.removeView(preview);
				}

				ViewGroup gg = expandRow(mVideos, mItem.getId(), preview);
				if (parent != null) {
					parent.addView(gg);
				}
				isExpanded = true;
				preview = gg;
			}
			return preview;
		}

		public void expand() {
			getView(true);
		}

	}

	//------------------------------- HANDLING GALLERY / FULLSCREEN MODE ---------------------------------//

	private class VodsAdapter extends AdapterVods {

		public VodsAdapter(Context ctx, ArrayList<ItemUi> data) {
			super(ctx, data);
		}

		@Override
		protected int getItemLayoutId() {
			return R.layout.fullscreen_vod_item;
		}

		@Override
		protected int getPreviewHeight() {
			return mVodHeight;
		}

		@Override
		protected int getPreviewWidth() {
			return mVodWidth;
		}

		@Override
		protected void setImage(ImageView dest, String url) {
			requestImage(dest, url);
		}
	}


	private class ExpandeGestureMotion implements GestureOverlayView.OnGestureListener {

		/**
		 * A tangent of 0.2 is about 11 degrees from horizontal.
		 */
		private static final float ANGLE_TAN_LEVEL = 0.2f;
		private final float mTouchPrecision;
		private float mStartPointX;
		private float mStartPointY;

		public ExpandeGestureMotion(Context ctx) {
			float pr = ctx.getResources().getDimensionPixelSize(R.dimen.player_touch_precision);
			// Squared so it can be compared with a squared distance without a square root.
			mTouchPrecision = pr * pr;
		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {


		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

		}

		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
			// Vector from the current touch point back to the start point.
			final float dx = mStartPointX - event.getX();
			final float dy = mStartPointY - event.getY();

			float dR = dx * dx + dy * dy;
			if (dR < 0) {
				dR = -dR;
			}
			LogTv.d(TAG, "move - dx/dy" + dx + "/" + dy);
			// Movements inside the precision radius are ignored.
			if (dR < mTouchPrecision) {
				return;
			}

			// |dy/dx| below the limit means a near-horizontal swipe.
			float angleaTan = (dy / dx);
			LogTv.d(TAG, "angle tan - " + angleaTan);
			if (angleaTan < 0) {
				angleaTan = -angleaTan;
			}
			// an almost horizontal swipe expands the row
			if (angleaTan < ANGLE_TAN_LEVEL) {
				// Cancels the gesture so the overlay stops tracking it, then expands the row
				// tagged on the overlay.
				overlay.cancelGesture();
				expandRow(overlay);
			}
		}

		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			// Start point for the distance and angle in onGesture.
			mStartPointX = event.getX();
			mStartPointY = event.getY();
		}
	}
}
