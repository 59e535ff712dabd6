/*
 * Extends the card holder with optional time, duration, detail and lock icon views. newInstance
 * looks these views up once and returns the plain base holder when the layout has none of time,
 * duration or detail. setData sends VodVideo items to an overload that fills the extra views and
 * wires the detail view's click to this holder. The holder then passes the clicked view's tagged
 * item to the detail listener.
 */
package com.talnemex.tv.market.ui.vod;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;

public class VodViewHolderFull extends VodViewHolderBase implements
		View.OnClickListener {
	/**
	 * Read once when the class loads; when false, the lock icon's visibility is never changed
	 * here.
	 */
	private final static boolean IS_LOCK_ENABLE = ApplicationBase.getInstance()
			.getResources().getBoolean(R.bool.lock_icon_enable);

	public static final VodViewHolderBase newInstance(View parent,
			OnItemDetailListener detailListener) {
		TextView time = (TextView) parent.findViewById(R.id.time);
		TextView duration = (TextView) parent.findViewById(R.id.duration);
		View detail = parent.findViewById(R.id.vod_detail);
		ImageView lockIcon = (ImageView) parent.findViewById(R.id.lock_icon);

		VodViewHolderBase holder = null;
		// The lock icon does not count here, so a layout with only a lock icon gets the base
		// holder.
		if (time == null && duration == null && detail == null) {
			holder = new VodViewHolderBase(parent);
		} else {
			holder = new VodViewHolderFull(parent, time, duration, detail,
					lockIcon, detailListener);
		}

		return holder;
	}

	private final TextView mTime;
	private final TextView mDuration;
	private final View mDetail;

	private final ImageView mLockIcon;
	
	private OnItemDetailListener mDetailListener = null;

    /**
     * Создает вьюхолдер с уже найденными вьюшками
     *
     * @param root  корневая вьюшка
     * @param time  вьюшка времени
     * @param duration вьюшка длины ролика
     * @param detail вьюшка деталей ролика
     * @param lockIcon вьюшка иконки блокировки
     * @param detailListener листенер, получающий клики на детали ролика
     */
    private VodViewHolderFull(View root, TextView time, TextView duration,
            View detail, ImageView lockIcon, OnItemDetailListener detailListener) {
		super(root);
        mTime = time;
        mDuration = duration;
        mDetail = detail;
        mDetailListener = detailListener;
        mLockIcon = lockIcon;
    }

	/**
	 * This constructor leaves mDetailListener null, so detail clicks are ignored until
	 * setOnItemDetailListener is called.
	 */
	public VodViewHolderFull(View parent) {
		super(parent);
        mTime = (TextView) parent.findViewById(R.id.time);
        mDuration = (TextView) parent.findViewById(R.id.duration);
        mDetail = parent.findViewById(R.id.vod_detail);
        mLockIcon = (ImageView) parent.findViewById(R.id.lock_icon);
    }

	public void setOnItemDetailListener(OnItemDetailListener listener) {
		mDetailListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mDetailListener != null) {
			// The detail view's tag is set to the bound video in setData(VodVideo) before this
			// holder becomes its click listener.
			ItemBrowsable item = (ItemBrowsable) v.getTag();
			if (item != null) {
				mDetailListener.detailItem(item);
			}
		}
	}

	@Override
	public void setData(ItemUi item) {
		// Callers holding an ItemUi reference reach this override, so the check sends videos to
		// the richer overload; other items, including null, only get the base binding.
		if(item instanceof VodVideo) {
			setData((VodVideo)item);
		} else {
			super.setData(item);
		}
	}

	public void setData(VodVideo item) {
		super.setData(item);

        if (mTime != null) {
            mTime.setText(Application.getInstance().formatDateTimeForVod(item.mDate));
        }
        if (mDuration != null) {
            mDuration.setText(item.mDuration);
        }

        if (mDetail != null) {
            // Tag and listener are set on every bind, so a recycled card reports the video it
            // shows now.
            mDetail.setTag(item);
            mDetail.setOnClickListener(this);
        }

        if (IS_LOCK_ENABLE && mLockIcon != null) {
            mLockIcon.setVisibility(item.isLocked() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
