/*
 * Builds a page that stacks one titled horizontal gallery of VOD items per category. onCreateView
 * adds a header and an empty container for each category, stores the container in mContainers
 * under the category id, and requests that category's videos. When onNewVodVideos delivers a
 * result for a category, it finds the container and any remembered video id, then posts a
 * SetVodsRunnable that builds the gallery on the UI thread and adds it. Clicking a gallery item
 * navigates to that item's browse href and passes the item in the arguments.
 */
package com.talnemex.tv.market.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.ui.SpbGallery;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Страница со списком VOD
 */
public class MarketPageVodCategoriesGalleries extends MarketPageVodCategoriesBase implements
		AdapterView.OnItemClickListener {

	/**
	 * Индекс элемента галереи, который будет активным при открытии страницы
	 */
	private int mDefaultGalleryPosition;

	/**
	 * These equal the platform's ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT values.
	 */
	private static final int MATCH_PARENT = -1;
	private static final int WRAP_CONTENT = -2;

	/**
	 * Keys are category ids, filled in onCreateView and read in onNewVodVideos. A result for an id
	 * not present here is dropped. A duplicate id replaces the earlier container, which then stays
	 * empty.
	 */
	private final Map<String, ViewGroup> mContainers = new HashMap<String, ViewGroup>(16);

	/**
	 * Создание экземпляра страницы
	 */
	public static MarketPageVodCategoriesGalleries newInstance(Bundle extras) {
		MarketPageVodCategoriesGalleries fragment = new MarketPageVodCategoriesGalleries();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Point size = Util.getDisplaySize(activity.getWindowManager());
		// Rounds screen width over twice the tile width to the nearest integer: 1920 px with
		// mVodWidth 240 gives 4.0, so 4; 1280 px gives 2.67, and adding 0.5 before truncation
		// gives 3.
		float tilesOnScreen = size.x / (float) (mVodWidth * 2);
		mDefaultGalleryPosition = (int) (tilesOnScreen + .5f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View result = inflater.inflate(getLayoutId(), container, false);

		// Headers and containers are appended here in category order, so the layout from
		// getLayoutId must contain this id.
		final ViewGroup vodsContainer = (ViewGroup) result.findViewById(R.id.market_vods_list_container);
		final Context context = inflater.getContext();

		final ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

		for (ItemUi category : getCategories()) {
			// Each category must be an ItemBrowsable, or the cast throws.
			ItemBrowsable gallery = (ItemBrowsable) category;

			// Создать контйнер для VOD
			ViewGroup vodsGalleryContainer = null;

			View divider = createDivider(context, gallery.getName());
			vodsContainer.addView(divider, defaultParams);

			vodsGalleryContainer = createEmptyContainer(context);
			// The container is registered before requestVods so that a result arriving for this id
			// can find it.
			mContainers.put(gallery.getId(), vodsGalleryContainer);

			vodsContainer.addView(vodsGalleryContainer);
			// its videos come back through onNewVodVideos
			requestVods(gallery);
		}

		return result;
	}

	/**
	 * Создает заголовок категории Vod
	 * 
	 * @param context
	 *            Контекст приложения
	 * @param title
	 *            Название категории
	 * @return Заголовок, выровненный по центру
	 */
	private View createDivider(Context context, String title) {
		TextView result = new TextView(context, null, R.style.ContentHeaderText);
		result.setText(title);
		result.setGravity(Gravity.CENTER_HORIZONTAL);
		return result;
	}

	/**
	 * Создает контейнер для категории Vod
	 * 
	 * @param context
	 *            Контекст приложения
	 * @return Контейнер визуального представления списка Vod
	 */
	private ViewGroup createEmptyContainer(Context context) {
		FrameLayout result = new FrameLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		result.setLayoutParams(layoutParams);

		return result;
	}

	/**
	 * Создает список VOD
	 * 
	 * @param vods
	 *            Список VOD
	 * @param context
	 *            Контекст приложения
	 * @param defPos
	 *            Позиция VOD, активного по умолчанию
	 * @return Галерея VOD или null, если список пуст
	 */
	private View createVods(ArrayList<ItemUi> vods, Context context, int defPos) {
		SpbGallery gallery = null;
		// Returns null for a null or empty list, or a null context, such as when getActivity
		// returned null.
		if (vods != null && vods.size() > 0 && context != null) {
			gallery = new SpbGallery(context);

			VodsAdapter adapter = new VodsAdapter(context, vods);
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(this);

			// Установить активным определенный VOD
			int size = vods.size();
			// A remembered position is used only in 1..size-1. Otherwise mDefaultGalleryPosition
			// is used if it is below size. With 10 videos, a saved index of 3 selects 3, and -1
			// with a default of 4 selects 4. With 3 videos and a default of 4, no selection is
			// set.
			if (defPos > 0 && defPos < size) {
				gallery.setSelection(defPos);
			} else {
				if (mDefaultGalleryPosition < size) {
					gallery.setSelection(mDefaultGalleryPosition);
				}
			}

		}
		return gallery;
	}

	@Override
	public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase requestItem) {
		if (requestItem != null) {
			String id = requestItem.getId();
			ViewGroup vg = mContainers.get(id);
			if (vg != null) {
				String vodId = PreferenceUtil.getVideoForCategory(id);
				// No remembered id for the category gives -1, which makes createVods use the
				// default position.
				int defPos = TextUtils.isEmpty(vodId) ? -1 : ItemsUtils.searchItemById(videos, vodId);
				// getActivity is read now, not when the runnable runs.
				Runnable r = new SetVodsRunnable(videos, vg, defPos, getActivity());
				runOnUiThread(r);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click with a null row view is ignored.
		if (view != null) {
			// The row view's tag is its view holder; the clicked item is the adapter's.
			ItemBrowsable item = (ItemBrowsable) parent.getItemAtPosition(position);
			if (item != null) {
				// The video goes with its streams request, as the player plays it by it.
				Bundle args = new Bundle();
				// The item goes under the "channel" key, and its browse href decides where
				// Navigate goes.
				args.putParcelable("channel", item);
				Navigate(item.getBrowseHref(), args);
			}
		}
	}

	/**
	 * An overriding layout must still provide market_vods_list_container.
	 */
	protected int getLayoutId() {
		return R.layout.market_vods_list;
	}

	/**
	 * Sets the item layout and takes preview sizes from the page's mVodWidth and mVodHeight.
	 */
	private class VodsAdapter extends AdapterVods {

		public VodsAdapter(Context context, ArrayList<ItemUi> data) {
			super(context, data);
		}

		protected int getItemLayoutId() {
			return R.layout.fullscreen_vod_item;
		}

		protected int getPreviewHeight() {
			return mVodHeight;
		}

		protected int getPreviewWidth() {
			return mVodWidth;
		}

	}

	/**
	 * Carries one category's result to the UI thread, where the gallery view is created and
	 * attached.
	 */
	private class SetVodsRunnable implements Runnable {

		private final List<? extends ItemUi> videos;
		private final ViewGroup container;
		private final int defPos;
		private final Context context;

		public SetVodsRunnable(List<? extends ItemUi> videos, ViewGroup container, int defPos, Context context) {
			this.videos = videos;
			this.container = container;
			this.context = context;
			this.defPos = defPos;
		}

		@Override
		public void run() {
			// Copies into an ArrayList because createVods needs one; a null list would make this
			// constructor throw.
			final View view = createVods(new ArrayList<ItemUi>(videos), context, defPos);
			if (view != null) {
				// Each run appends a gallery, and the container is not cleared first.
				container.addView(view, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			}
		}
	}

	/**
	 * Событие VOD
	 */
	public static interface OnMarketVodEventsListener {
		void onVodRequest(ItemBrowsable listCategory);
	}
}
