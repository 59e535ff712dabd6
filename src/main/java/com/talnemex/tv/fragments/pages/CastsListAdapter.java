/*
 * Backs a list of broadcasts, with one row per broadcast showing start time and name, and one
 * selected row highlighted with accent colours, a bold typeface and a progress bar. Callers feed
 * it through setData, which copies the list and checks the selected index, and getView then reads
 * rows and selection from that shared state. Subclasses supply the row layout through inflateItem,
 * using views with the ids time, content and spenttimebar. Two view types keep highlighted and
 * plain rows from being recycled into each other.
 */
package com.talnemex.tv.fragments.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.Cast;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for casts list
 */
public abstract class CastsListAdapter extends BaseAdapter {
	/**
	 * Owned copy of the caller's list; setData refills it in place, so the reference can stay
	 * final.
	 */
	private final List<Cast> mCasts;

	private final LayoutInflater mInflater;
	private final Context mCtx;
	/**
	 * Index of the highlighted row, or -1 for none.
	 */
	private int mSelectedItem;
    /**
     * Progress shown on the highlighted row's bar, or -1 when nothing is selected.
     */
    private int mSelectedItemProgressPercents;
    /**
     * Pixel width forced on every row's time column, chosen in the constructor by 24-hour or AM/PM
     * format.
     */
    private final int mTimeWidth;

	/**
	 * Both are built once when the class loads and may be null if creation failed, in which case
	 * getView leaves the row typefaces as they are.
	 */
	public static Typeface sMiscTypeface = initMiscTypeface();
	public static Typeface sCurrentTypeface = initCurrentTypeface();

	/**
	 * Jelly Bean and later use the system bold sans-serif; earlier versions load a bundled font
	 * asset. Any exception is swallowed and gives null.
	 */
	public static Typeface initCurrentTypeface()
	{
		Typeface tf = null;
		try
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				tf = Typeface.create("sans-serif", Typeface.BOLD);
			else
				tf = Typeface.createFromAsset(Application.getInstance().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}
		catch (Exception e)
		{
		}

		return tf;
	}


	/**
	 * Same fallback as initCurrentTypeface, but with the light system sans-serif on newer
	 * versions.
	 */
	public static Typeface initMiscTypeface()
	{
		Typeface tf = null;
		try
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
			else
				tf = Typeface.createFromAsset(Application.getInstance().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}
		catch (Exception e)
		{
		}

		return tf;
	}


	public void setData(List<Cast> casts)
    {
        // Passing -1 clears both the selection and the progress.
        setData(casts, -1, -1);
    }

    public void setData(List<Cast> casts, int selectedItem, int percent)
	{
		// The list is cleared even for null input, so null leaves an empty list.
		mCasts.clear();

        if (casts == null) {
            mSelectedItem = -1;
            mSelectedItemProgressPercents = -1;
        }
        else {
            mCasts.addAll(casts);
            // An index past the end drops the selection; for example, selecting 5 with 3
            // broadcasts gives -1. Negative indices are kept as given.
            if (selectedItem >= mCasts.size()) {
                mSelectedItem = -1;
                mSelectedItemProgressPercents = -1;
            } else {
                mSelectedItem = selectedItem;
                mSelectedItemProgressPercents = percent;
            }
        }
	}

	@Override
	public int getCount()
    {
		return mCasts.size();
	}

	@Override
	public Object getItem(int position)
    {
		return mCasts.get(position);
	}

	@Override
	public long getItemId(final int position)
    {
		final long millis;
		try
        {
			// The row id is the broadcast's start time in milliseconds; a position outside the
			// list gives 0.
			millis = mCasts.get(position).mBegin;
		}
        catch (IndexOutOfBoundsException e) {
            return 0;
        }
		return millis;
	}


	@Override
    public int getItemViewType(final int position)
    {
		// Type 1 for the selected row and 0 for all others, matching the 2 returned by
		// getViewTypeCount.
		return position == mSelectedItem ? 1 : 0;
	}

	@Override
    public void notifyDataSetChanged()
    {
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount()
    {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup container)
	{
		final TextView time;
		final TextView content;
		final ProgressBar spentTime;
		// Read once, so every comparison below uses the same selection.
		final int currentCastPosition = mSelectedItem;

		// New rows are inflated and their views cached in a ViewHolder tag; recycled rows reuse
		// the cached views.
		if (convertView == null)
		{
			convertView = inflateItem(mInflater, container);

			time = (TextView) convertView.findViewById(R.id.time);
			final ViewGroup.LayoutParams par = time.getLayoutParams();
			// Params are reassigned only when the width differs, which avoids a needless layout
			// pass.
			if (par.width!=mTimeWidth)
			{
				par.width=mTimeWidth;
				time.setLayoutParams(par);
			}

			content = (TextView) convertView.findViewById(R.id.content);
            spentTime = (ProgressBar) convertView.findViewById(R.id.spenttimebar);

			convertView.setTag(new ViewHolder(time, content, spentTime));
		}
        else
        {
			final ViewHolder vh = (ViewHolder) convertView.getTag();

			time = vh.mTime;
			content = vh.mContent;
            spentTime = vh.mSpentTime;
		}

		// A position beyond the list leaves the row unchanged.
		if (position < mCasts.size())
		{
			final Cast c = mCasts.get(position);
			String ostime = DateUtils.formatDateTime(mCtx, c.mBegin, DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME);
			content.setText(c.mName);

			int bgColor;
			int fontColor;
			// The selected row is highlighted only when its layout has a progress bar.
			if (position == currentCastPosition && spentTime != null)
			{
				// make current cast really noticable
				fontColor = mCtx.getResources().getColor(R.color.text_accent_color);
				bgColor = mCtx.getResources().getColor(R.color.text_background_accent_color);
				// The bar shows the percentage given to setData, not a value worked out from the
				// broadcast's times.
				spentTime.setProgress(getCurrentCastTimeSpentInPercent(mSelectedItem));
				spentTime.setVisibility(View.VISIBLE);

				if (sCurrentTypeface != null)
				{
					time.setTypeface(sCurrentTypeface);
					content.setTypeface(sCurrentTypeface);
				}
			}
			else
			{
				// Zero is fully transparent, which clears any highlight left on a reused row.
				bgColor = 0; // transparent
				fontColor = mCtx.getResources().getColor(R.color.cast_text_color);
				spentTime.setVisibility(View.GONE);

				if (sMiscTypeface != null)
				{
					time.setTypeface(sMiscTypeface);
					content.setTypeface(sMiscTypeface);
				}
			}
			
			// Apply new settings unconditionally: the view is reused and changed in place.
			convertView.setBackgroundColor(bgColor);
			time.setTextColor(fontColor);
			content.setTextColor(fontColor);

			time.setText(ostime);
		}

		return convertView;
	}

    private int getCurrentCastTimeSpentInPercent(int currentTimeItem)
    {
        return mSelectedItemProgressPercents;
    }

	protected abstract View inflateItem(LayoutInflater inflater, ViewGroup container);

	/**
	 * The context comes from the inflater, and the time width comes from config params chosen by
	 * the device's 24-hour setting.
	 */
	public CastsListAdapter(LayoutInflater inflaterService)
	{
		mInflater = inflaterService;
		mCtx = inflaterService.getContext();
		mCasts = new ArrayList<Cast>(32);
        mTimeWidth=DateFormat.is24HourFormat(inflaterService.getContext()) ?
				Application.GetConfigParams().cast_time_width_24 :
				Application.GetConfigParams().cast_time_width_am_pm;
	}

	/**
	 * Holds the three row views so recycled rows skip findViewById.
	 */
	private static final class ViewHolder
	{
		public final TextView mTime;
		public final TextView mContent;
		public final ProgressBar mSpentTime;

		public ViewHolder(final TextView time, final TextView content, final ProgressBar spentTime)
		{
			mTime = time;
			mContent = content;
			mSpentTime = spentTime;
		}

	}
}
