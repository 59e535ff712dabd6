/*
 * Shows VOD categories as a vertical ListView of rows, each row being a category title above a
 * gesture overlay that holds that category's video tiles. Each category has a
 * RowContainerViewHolder in mRows, keyed by category id. The holder keeps the videos from
 * onNewVodVideos and a soft reference to a preview strip about one screen wide. A row expands to
 * show all its videos in one of two ways: a mostly horizontal drag on its overlay, or an idle
 * message queue, which expands the first visible row that can expand. The index of the first shown
 * video per category is kept in mSelectedVideos and written to preferences in onStop. The list
 * adapter tracks which decor holder currently shows each category, so videos that arrive later can
 * be pushed into that row on the UI thread.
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
import android.widget.Adapter;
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
import com.talnemex.widgets.VirtualLinearLayout;
import com.talnemex.widgets.adapter.AdapterViewLinearLayout;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketPageVodCategoriesVirtualLayouts extends MarketPageVodCategoriesBase
        implements View.OnClickListener,
        AdapterView.OnItemClickListener ,
        AbsListView.RecyclerListener{

    private static final String TAG = "MarketPageExpandableScroll";
    /**
     * Used only until the fragment's view has been measured; after that getNumberOfitemsInRow
     * derives and caches the real count.
     */
    private static final int DEFAULT_NUMBER_OF_ITEMS_IN_ROW = 5;
    /**
     * Multiplier on the row count: a category with fewer than twice a row's worth of videos
     * expands into a plain scroll view, and a larger one into a virtual linear layout.
     */
    private static final int SCROLL_VIEW_LEVEL_X = 2;

    private static final int MATCH_PARENT = AdapterView.LayoutParams.MATCH_PARENT;
    private static final int WRAP_CONTENT = AdapterView.LayoutParams.WRAP_CONTENT;

    /**
     * -1 means not yet measured; it is set once from the first selected gallery child's left edge
     * and then applied as a negative horizontal offset.
     */
    private int mGalleryItemLeftOffset = -1;

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * One holder per category, created in onCreateView before the adapter is set; adapter and
     * recycler code look holders up here without a null check.
     */
    private final Map<String, RowContainerViewHolder> mRows = new HashMap<String, RowContainerViewHolder>(16);
    private VodsCategoriesAdapter mAdapter;
    private GestureOverlayView.OnGestureListener mExpandGestureListener;
    private ListView               mContainersList;
    private int mNumberOfItemsInRow;
    /**
     * Category id to index of the first video shown in that row; this session value wins over the
     * preference in getSelectedVideoPosition.
     */
    private final Map<String, Integer> mSelectedVideos = new HashMap<String, Integer>();

    private final AdapterView.OnItemSelectedListener mOnSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // save selected
            String categoryId = String.valueOf(parent.getTag());
            // Stores the first tile of a row centred on the selection: with 5 per row, selecting 7
            // stores 7 - 2 = 5, and selecting 1 gives -1, clamped to 0.
            int firstPos = position - getNumberOfitemsInRow() / 2;
            firstPos = firstPos < 0 ? 0 : firstPos;
            mSelectedVideos.put(categoryId, firstPos);

            // calc items margin
            if (mGalleryItemLeftOffset < 0){
                View first = parent.getChildAt(0);
                if (first != null){
                    int left = first.getLeft();
                    // A child pushed left of the parent edge gives the offset; a positive left is
                    // ignored, and the measurement is retried on a later selection.
                    if (left <= 0 ){
                        mGalleryItemLeftOffset = -left;
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    public static MarketPageVodCategoriesVirtualLayouts newInstance(Bundle args) {
        final MarketPageVodCategoriesVirtualLayouts fragment = new MarketPageVodCategoriesVirtualLayouts();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the position remembered this session if there is one, otherwise searches the list for
     * the video id saved in preferences; any result outside 0..size-1 falls back to 0.
     */
    private int getSelectedVideoPosition(String categoryId, List<ItemUi> videos){
        int position;
        final Integer pos = mSelectedVideos.get(categoryId);

        if (pos != null){
            position = pos;
        }else {
            final String videoId = PreferenceUtil.getVideoForCategory(categoryId);
            position = ItemsUtils.searchItemById(videos, videoId);
            final int size = videos.size();
            if (position < 0 || position >= size){
                if (size > 0){
                    position = 0;
                }else{
                    position = 0;
                }
            }
        }
        return position;
    }

    /**
     * Derived from the measured width, counting a partly visible tile: width 1280 and mVodWidth
     * 300 give 1280 / 300 + 1 = 5. Before measurement it returns the default without caching it,
     * so a later call can still measure.
     */
    private int getNumberOfitemsInRow(){
        int number = DEFAULT_NUMBER_OF_ITEMS_IN_ROW;
        if (mNumberOfItemsInRow > 0){
            number = mNumberOfItemsInRow;
        }else{
            View v = getView();
            if (v != null) {
                int width = v.getMeasuredWidth();
                if (width > 0){
                    number = width / mVodWidth + 1;
                    mNumberOfItemsInRow = number;
                }
            }
        }
        return number;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.market_page_items_list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the application context, which is not tied to this activity, for the views built
        // later by the row holders.
        mContext = activity.getApplicationContext();
        // A single listener serves every row overlay; it must exist before onCreateView builds
        // RowDecorViewHolders, which register it.
        mExpandGestureListener = new ExpandeGestureMotion(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // Holders have to exist before the adapter is attached, because its getView dereferences
        // mRows.get(id) directly.
        for (ItemUi item: getCategories()){
            ItemBrowsable category = (ItemBrowsable) item;
            RowContainerViewHolder holder = new RowContainerViewHolder(category);
            mRows.put(category.getId(), holder);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        // The layout's root must be a ListView, or this cast throws.
        ListView lv = (ListView) view;

        mAdapter = new VodsCategoriesAdapter(inflater);
        lv.setAdapter(mAdapter);
        mContainersList = lv;
        return view;
    }

    @Override
    public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase category) {
        if (category != null){
            String id = category.getId();
            RowContainerViewHolder holder = mRows.get(id);
            if (holder != null){
                holder.setData(videos);
            }
            if (mAdapter != null){
                mAdapter.updateRow(id, holder);
            }
        }
    }

    @Override
    public void onStop() {
        saveSelectedVideosToPrefs();
        super.onStop();
    }

    @Override
    public void onClick(View v){
        playVodVideo(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows built from a VodsAdapter hold ItemBrowsable entries, so the clicked adapter item is
        // cast directly.
        browseItem((ItemBrowsable) parent.getAdapter().getItem(position));
    }

    @Override
    public boolean queueIdle() {
        // Expands at most one visible row per idle pass. Whether this handler stays registered is
        // decided by the superclass return value.
        expandVisibleItems(mContainersList);
        return super.queueIdle();
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        RowDecorViewHolder decor = (RowDecorViewHolder) view.getTag();
        RowContainerViewHolder container = mRows.get(decor.mData.getId());
        ViewGroup vg = container.mView.get();
        if (vg != null && vg.getChildCount() > 0){
            View child = vg.getChildAt(0);
            ItemBase item = getViewItem(child);
            if (item != null) {
                int index = ItemsUtils.searchItemById(container.mVideos, item);
                mSelectedVideos.put(decor.mData.getId(), index);
            }
        }
    }

    private void expandVisibleItems(ListView list) {
        LogTv.d(TAG, "expand visible");
        if (mContainersList != null){
            // Stops at the first row that actually expands; rows already expanded or still empty
            // are skipped.
            for (int i = 0, n = list.getChildCount(); i < n;  i++){
                View childView = list.getChildAt(i);
                if (expandRowFromListViewItem(childView)){
                    break;
                }
            }
        }
    }


    /**
     * Tiles built by createVodVideoView carry their video as the tag, while other views may carry
     * a holder exposing the current item; other tags are ignored.
     */
    private void playVodVideo(View v) {
        if (v != null) {
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof ItemBrowsable) {
                    browseItem(((ItemBrowsable) tag));
                } else if (tag instanceof VodViewHolderBase) {
                    browseItem(((VodViewHolderBase) tag).getCurrentItem());
                }
            }
        }
    }

    /**
     * expand row
     * @param view - list item view tagged with its RowDecorViewHolder
     * @return true if the row has been expanded
     */
    private boolean expandRowFromListViewItem(View view){
        // The tag is the RowDecorViewHolder set by the adapter's getView; its category id selects
        // the row holder.
        RowDecorViewHolder decor = (RowDecorViewHolder) view.getTag();
        final String id = decor.mData.getId();
        return expandRow(id);
    }

    /**
     * expand row
     * @param container - row container view tagged with its category
     */
    private void expandRow(View container){
        // The gesture overlay passes itself here; RowDecorViewHolder.setData tagged it with its
        // category, so getViewItem yields the id.
        ItemBase item = getViewItem(container);
        if (item != null) {
            expandRow(item.getId());
        }
    }

    private boolean expandRow(String id) {
        RowContainerViewHolder row = mRows.get(id);
        boolean res = false;
        // Returns true only when this call expanded the row; a row without videos or already
        // expanded is left alone.
        if (row != null && !row.isExpanded && row.hasContent()){
            row.expand();
            res = true;
        }
        return res;
    }

    private View createVodVideoView(LayoutInflater inflater, ViewGroup container, ItemUi video) {
        View view = inflater.inflate(R.layout.fullscreen_vod_item, container, false);
        requestImage((ImageView) view.findViewById(R.id.logo), video.getLogoUrl(0));
        final TextView title = (TextView) view.findViewById(R.id.title);
        // The shared typeface is initialised before it is read and applied.
        VodViewHolderBase.initTypeface(title);
        title.setTypeface(VodViewHolderBase.getRobotoTypeface());
        title.setText(video.getName());
        // Tagging each tile with its video lets clicks, recycling and the scroll-view expansion
        // recover which video it shows.
        setViewItem(view, video);
        view.setOnClickListener(this);
        return view;
    }


    private class RowContainerViewHolder{

        /**
         * Category id is the key used for mSelectedVideos and preferences.
         */
        private final ItemBrowsable mItem;
        private final List<ItemUi> mVideos;
        /**
         * True once the row shows every video, either because the preview already fits them all or
         * because it was expanded.
         */
        private boolean isExpanded;
        /**
         * A soft reference lets the system reclaim an off-screen row view under memory pressure;
         * getView then rebuilds a fresh preview.
         */
        private Reference<ViewGroup> mView;

        public RowContainerViewHolder(ItemBrowsable item) {
            mItem = item;
            mVideos = new ArrayList<ItemUi>();
            isExpanded = false;
        }

        public void setData(List<? extends ItemUi> videos){
            // Only the first non-empty batch is kept and later deliveries are ignored; an empty
            // batch leaves the list empty, so a later one can still fill it.
            if (mVideos.size() == 0){
                mVideos.addAll(videos);
            }
        }

        public boolean hasContent(){
            return mVideos.size() != 0;
        }

        /**
         * A missing or reclaimed view is rebuilt as a preview even when forceExpand is true; only
         * an existing unexpanded view is replaced by its expanded form. The reference is always
         * reset to the returned view.
         */
        public ViewGroup getView(boolean forceExpand) {
            ViewGroup vg;
            if (mView == null || mView.get() == null) {
                vg = initPreview();
            } else {
                vg = mView.get();

                if (forceExpand){
                    if (!isExpanded){
                        vg = expandToGallery(vg);
                    }
                }
            }
            mView = new SoftReference<ViewGroup>(vg);
            return vg;
        }

        private ViewGroup initPreview() {
            ViewGroup vg;
            LinearLayout ll = new LinearLayout(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            ll.setLayoutParams(lp);
            // The tag is the category id string, not an ItemBase, so getViewItem returns null for
            // this strip.
            ll.setTag(mItem.getId());

            int firstItemNum;
            int size = mVideos.size();
            int num;
            int numberOfitemsInRow = getNumberOfitemsInRow();
            // Example with 5 per row, 12 videos and a stored first index of 9: the loop runs from
            // 9 to min(14, 12) = 12, adding 3 tiles. With only 4 videos, all are shown and the row
            // counts as already expanded.
            if (numberOfitemsInRow - 1 < size ){
                int firstN = getSelectedVideoPosition(mItem.getId(), mVideos);
                num = numberOfitemsInRow;
                firstItemNum = firstN < 0 ? 0 : firstN;
                isExpanded = false;
            }else {
                num = size;
                firstItemNum = 0;
                isExpanded = true;
            }

            for (int i = firstItemNum, n = Math.min(firstItemNum + num, size); i < n; i++) {
                ItemUi video = mVideos.get(i);
                final View vodVideoView = createVodVideoView(mInflater, ll, video);
                ll.addView(vodVideoView);
            }
            vg = ll;
            return vg;
        }

        private ViewGroup expandToGallery(ViewGroup preview) {
            if (!isExpanded){
                // The preview must be detached before the replacement is attached to the same
                // parent. Without a parent the gallery is not attached anywhere.
                ViewGroup parent = (ViewGroup) preview.getParent();
                if (parent != null){
                    parent.removeView(preview);
                }

                // This is the three-argument expandRow, which chooses between a scroll view and a
                // virtual layout by list size.
                ViewGroup gg = expandRow(mVideos, mItem.getId(), preview);
                if (parent != null) {
                    parent.addView(gg);
                }
                isExpanded = true;
                preview = gg;
            }
            return preview;
        }

        public void expand(){
            // With no cached view, this builds only the preview, so one more expand call is needed
            // to reach the expanded form.
            getView(true);
        }
    }

    private ViewGroup expandRow(List<ItemUi> videos, String categoryId, ViewGroup preview) {
        ViewGroup res;
        // scroll view
        if (videos.size() < mNumberOfItemsInRow * SCROLL_VIEW_LEVEL_X) {
            res = createScrollView(videos, categoryId, preview);
        } else { // if amount items in category big a scroll view = vgl
            res = createVirtualLinearLayout(videos, categoryId, (ViewGroup) preview.getParent());
        }
        return res;
    }

    private ViewGroup createVodsGallery(List<ItemUi> videos, String categoryId) {
        ViewGroup vg;
        Gallery gallery = new SpbGallery(mContext);
        Gallery.LayoutParams lp = new Gallery.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        gallery.setLayoutParams(lp);
        //noinspection unchecked
        gallery.setAdapter(new VodsAdapter(mContext, new ArrayList(videos)));
        gallery.setTag(categoryId);
        gallery.setSpacing(Application.GetConfigParams().gallery_spacing);
        gallery.setOnItemSelectedListener(mOnSelectListener);
        gallery.setOnItemClickListener(this);

        int selected = getSelectedVideoPosition(categoryId, videos) + getNumberOfitemsInRow() / 2;
        gallery.setSelection(selected, false);
        gallery.offsetLeftAndRight(-mGalleryItemLeftOffset);
        vg = gallery;
        return vg;
    }

    private ViewGroup createVodsHorizontalList(List<ItemUi> videos, String categoryId) {
        ViewGroup vg;

        // provide own layout params!!!!!
        final HorizontalListView horList = new HorizontalListView(mContext, null);

        //noinspection unchecked
        horList.setAdapter(new VodsAdapter(mContext, new ArrayList(videos)));
        horList.setTag(categoryId);

        horList.setOnItemSelectedListener(mOnSelectListener);
        horList.setOnItemClickListener(this);

        int selected = getSelectedVideoPosition(categoryId, videos);
        horList.setSelection(selected);
        vg = horList;
        return vg;
    }

    /**
     * Grows the preview strip in place. Earlier videos are inserted at index 0 from the nearest
     * backwards, which keeps their order; later videos are appended. The strip is then wrapped in
     * a HorizontalScrollView. Example with 8 videos and tiles 2..6 shown: 1 and then 0 go in
     * front, and 7 is appended. An empty strip or list is returned unchanged.
     */
    private ViewGroup createScrollView(List<ItemUi> videos, String categoryId, ViewGroup preview) {
        ViewGroup vg = preview;
        if (vg != null){

            if (vg.getChildCount() != 0
                    && videos.size()  != 0
                    ){
                View firstChild = vg.getChildAt(0);
                int childCount = vg.getChildCount();

                int firstVisibleItemIndex;
                ItemBase firstItem = getViewItem(firstChild);
                if (firstItem == null) {
                    firstVisibleItemIndex = 0;
                } else {
                    // The first tile's index in the full list tells how many videos belong before
                    // it.
                    firstVisibleItemIndex = ItemsUtils.searchItemById(videos, firstItem);
                }

                for (int i = firstVisibleItemIndex - 1; i >= 0; i--) {
                    ItemUi item = videos.get(i);
                    vg.addView(createVodVideoView(mInflater, vg,  item), 0);
                }

                for (int i = firstVisibleItemIndex + childCount, n = videos.size(); i < n; i++) {
                    ItemUi item = videos.get(i);
                    vg.addView(createVodVideoView(mInflater, vg, item));
                }

                // Wrap-content width lets the strip grow past the screen so the enclosing scroll
                // view can scroll it.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
                vg.setLayoutParams(lp);

                final HorizontalScrollView view = new HorizontalScrollView(mContext);
                vg = view;
                view.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                view.addView(preview);
                // Keeps focus on the tile that was leftmost before expansion.
                view.requestChildFocus(firstChild, view.getFocusedChild());
            }
        }
        return vg;
    }

    private ViewGroup createVirtualLinearLayout(List<ItemUi> videos, String categoryId, ViewGroup container){
        ViewGroup vg;

        // The inflated layout's first child must be a VirtualLinearLayout; item clicks go to this
        // fragment.
        AdapterViewLinearLayout ll = (AdapterViewLinearLayout) mInflater.inflate(R.layout.adapter_view_line_layout, container, false);
        VirtualLinearLayout vll = (VirtualLinearLayout) ll.getChildAt(0);
        vll.setOnItemClickListener(this);

        //noinspection unchecked
        final Adapter adapter = new VodsAdapter(mContext, new ArrayList(videos));
        // The layout gets its own copy of the list and starts at the row's selected position.
        ll.setAdapter(adapter, getSelectedVideoPosition(categoryId, videos));
        vg = ll;
        return vg;
    }

    /**
     * Supplies the tile layout, the tile size taken from the fragment, and image loading through
     * the fragment's requestImage; getView only delegates.
     */
    private class VodsAdapter extends AdapterVods{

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }


    private void saveSelectedVideosToPrefs(){
        // Each stored index must be a valid position in a category that has a holder; otherwise
        // the lookup or get throws.
        for (Map.Entry<String, Integer> entry : mSelectedVideos.entrySet()){
            final String categoryId = entry.getKey();
            RowContainerViewHolder cont = mRows.get(categoryId);
            final String videoId = cont.mVideos.get(entry.getValue()).getId();
            PreferenceUtil.setVideoIdForCategory(categoryId, videoId);
        }
    }


    /**
     * Returns null when the tag is absent or is not an ItemBase, for example the category id
     * string on a preview strip.
     */
    private ItemBase getViewItem(View view) {
        ItemBase item = null;
        final Object tag = view.getTag();
        if (tag != null && tag instanceof ItemBase) {
            item = (ItemBase) tag;
        }
        return item;
    }

    private void setViewItem(View view, ItemBase item) {
        view.setTag(item);
    }

    private class ExpandeGestureMotion implements GestureOverlayView.OnGestureListener{

        /**
         * |dy/dx| below 0.2 means the drag lies within about 11 degrees of horizontal.
         */
        private static final float ANGLE_TAN_LEVEL = 0.2f;

        private boolean mGestureStarted;
        private float mStartPointX;
        private float mStartPointY;
        /**
         * Kept squared so it can be compared with the squared drag distance without a square root;
         * a precision of 20 px gives 400.
         */
        private final float mTouchPrecision;

        public ExpandeGestureMotion(Context ctx) {
            float pr = ctx.getResources().getDimensionPixelSize(R.dimen.player_touch_precision);
            mTouchPrecision = pr * pr;
        }

        @Override
        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            float dx = mStartPointX - event.getX();
            float dy = mStartPointY - event.getY();
            // The squared distance, so a purely horizontal drag counts too.
            float dR = dx * dx + dy * dy;
            dR = dR < 0 ? -dR : dR;

            LogTv.d(TAG, "move - dx/dy" + dx + "/" + dy);

            // Fires at most once per gesture, because mGestureStarted is reset only by start, end
            // or cancel.
            if (!mGestureStarted && dR >= mTouchPrecision) {
                // When dx is 0 and dy is not, float division gives infinity, which fails the
                // threshold, so a vertical drag never expands.
                float angleaTan = dy / dx;
                LogTv.d(TAG, "angle tan - " + angleaTan);

                angleaTan = angleaTan < 0 ? -angleaTan : angleaTan;
                if (angleaTan < ANGLE_TAN_LEVEL){
                    // Cancelling first stops the overlay from tracking the drag any further, and
                    // then the row this overlay belongs to is expanded.
                    overlay.cancelGesture();
                    mGestureStarted = true;
                    expandRow(overlay);
                }
            }
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
            mGestureStarted = false;
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            mGestureStarted = false;
        }

        @Override
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            mGestureStarted = false;
            mStartPointX = event.getX();
            mStartPointY = event.getY();
        }
    }

    private class VodsCategoriesAdapter extends BaseAdapter{
        private final LayoutInflater inflater;
        private final List<ItemUi> categories;
        /**
         * Category id to the decor holder currently showing that category; an entry is dropped
         * when its view is recycled for another category.
         */
        private final Map<String, RowDecorViewHolder> mActiveRows;

        public VodsCategoriesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            mActiveRows = new HashMap<String, RowDecorViewHolder>();
            this.categories = getCategories();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        public void updateRow(String id, final RowContainerViewHolder row){
            final RowDecorViewHolder holder = mActiveRows.get(id);
            if (holder != null && row != null){
                Runnable updater = new Runnable() {
                    @Override
                    public void run() {
                        holder.setContent(row);
                    }
                };
                // runOnUiThread runs the update at once on the UI thread and otherwise posts it
                // there.
                getActivity().runOnUiThread(updater);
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
        public View getView(int position, View convertView, @SuppressWarnings("NullableProblems") ViewGroup parent) {
            ItemBrowsable item = (ItemBrowsable) categories.get(position);

            RowDecorViewHolder itemViewHolder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.market_row_expandable, parent, false);
                itemViewHolder = new RowDecorViewHolder(convertView);
            }else{
                itemViewHolder = (RowDecorViewHolder) convertView.getTag();
                // The recycled view no longer shows its old category, so that mapping is removed
                // before the view is rebound.
                mActiveRows.remove(itemViewHolder.mData.getId());
            }

            RowContainerViewHolder hh = mRows.get(item.getId());
            if (hh.mVideos.size() == 0){
                // Videos are requested again on every bind while the row is still empty.
                requestVods(item); // try load if not yet
            }

            itemViewHolder.setData(item);
            itemViewHolder.setContent(hh);

            mActiveRows.put(item.getId(), itemViewHolder);
            // onMovedToScrapHeap and expandRowFromListViewItem read this tag.
            convertView.setTag(itemViewHolder);

            return convertView;
        }
    }

    /**
     * holds the views of a category row
     */
    private class RowDecorViewHolder {

        private final TextView mDescription;
        private final GestureOverlayView mContainer;
        private ItemBrowsable mData;

        public RowDecorViewHolder(View rowView) {
            mDescription = (TextView) rowView.findViewById(R.id.market_row_expandable_description);
            mContainer = (GestureOverlayView) rowView.findViewById(R.id.market_row_expandable_container);
            // All rows share the one listener, so its per-gesture state belongs to whichever
            // overlay is being dragged.
            mContainer.addOnGestureListener(mExpandGestureListener);
            mContainer.setGestureVisible(false);
        }

        public void setData(ItemBrowsable row) {
            mDescription.setText(row.getName());
            mData = row;
            // Tagging the overlay with its category lets the gesture listener find which row to
            // expand.
            setViewItem(mContainer, mData);
        }


        public void setContent(RowContainerViewHolder holder) {
            mContainer.removeAllViews();
            if (holder.hasContent()) {
                View vv = holder.getView(false);
                // One row view is reused across recycled list items, and a view can have only one
                // parent, so it is detached from any previous overlay first.
                ViewGroup parent = (ViewGroup) vv.getParent();
                if (parent != null){
                    parent.removeView(vv);
                }
                mContainer.addView(holder.getView(false));
            }
        }
    }

}
