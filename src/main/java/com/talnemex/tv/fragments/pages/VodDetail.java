/*
 * Shows the description of one video: its title, a logo, its language and a buy button based on
 * the channel, while binders from the market UI factory fill the rest of the layout. newInstance
 * packs the video and channel into the arguments; onCreate unpacks them and builds the binders;
 * onCreateView fills the fixed views and then lets the binders bind. Messages and reviews that
 * come from the binders return through the listener methods and go on to the activity's details
 * listener, when the activity implements it.
 */
package com.talnemex.tv.fragments.pages;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.ui.OnShowMessageListener;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;
import com.talnemex.tv.market.ui.fragments.MarketPageChannelDetails;
import com.talnemex.tv.market.ui.viewbinders.IViewBinder;
import com.talnemex.tv.market.ui.viewbinders.OnReviewListener;
import com.talnemex.tv.market.ui.vod.MarketPageVodsVertical;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.EllipsizingTextView;

/**
 * Страница описания видео; макет заполняют вьюбиндеры.
 */
public class VodDetail extends MarketBaseUiFragment
        implements OnReviewListener, OnShowMessageListener {

    // tag
    private static final String TAG = MarketPageVodsVertical.class
            .getCanonicalName();

    public static final String KEY_ITEMS = "items";
    public static final String KEY_CATEGORY = "category";
    private static final String KEY_VIDEO = "video";
    private static final String KEY_CHANNEL = "channel";

    // resources
    private Resources mRes;

    /**
     * Set in onAttach from a dimension resource and used to choose the channel logo.
     */
    private int mLogoWidth; // размер картинки в ширину

    /**
     * Must be non-null, because onCreateView reads its name and language without a check.
     */
    private VodVideo mData;
    private MarketChannel mChannel;

    // activity
    private MarketPageChannelDetails.OnDetailsPageListener mDetailsListener; // показать сообщение

    // Binders
    private IViewBinder mBinders; // главный неизменный маркет-binder

    /**
     * The video and channel go in the arguments, so a fragment that the activity recreates has
     * them too. mChannel may be null, and the later logo and buy-button steps handle that case.
     */
    public static VodDetail newInstance(VodVideo item, MarketChannel mc) {
        VodDetail fr = new VodDetail();
        Bundle args = new Bundle();
        args.putParcelable(KEY_VIDEO, item);
        args.putParcelable(KEY_CHANNEL, mc);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Activity a = activity;
        // Kept so that onShowMessage can resolve string resources later.
        mRes = a.getResources();

        // getDimension returns pixels as a float, and the cast truncates; for example, 120.6
        // becomes 120.
        mLogoWidth = (int) mRes.getDimension(R.dimen.market_item_logo_width);

        // взять Details-листенер из Activity
        try {
            // If the activity doesn't implement the listener, the cast throws, the field stays
            // unset, and every forwarding method below does nothing.
            mDetailsListener = (MarketPageChannelDetails.OnDetailsPageListener) a;
        } catch (ClassCastException e) {
            LogTv.e(TAG, a.toString() + " must implement OnCastsRequesteListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Requires the arguments from newInstance; onCreate follows onAttach, so mRes and
        // mLogoWidth are already set.
        mData = getArguments().getParcelable(KEY_VIDEO);
        mChannel = getArguments().getParcelable(KEY_CHANNEL);

        // The binders are built from mData in onCreate. This fragment is passed as every listener
        // the factory call takes.
        mBinders = Application.getInstance().getMarketUiFactory2().
                makeVodDetailBinders(mData, this, this, this, null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.market_details_channel, container, false);

        Activity a = getActivity();
        if (a != null) {
            a.setTitle(R.string.video_description);
        }


        // название описания
        TextView title = (TextView) view.findViewById(R.id.market_details_summary_title);
        if (title != null) {
            title.setText(mData.mName);
        }

        // лого
        ImageView iv = (ImageView) view.findViewById(R.id.market_details_summary_icon);
        // The logo is chosen in this order: the video's parent logo, then the channel's best logo
        // for mLogoWidth, and otherwise the image is collapsed.
        if (iv != null && mData.mParentLogo != null) {
            requestImage(iv, mData.mParentLogo.mUrl);
        } else if (iv != null && mChannel != null) {
            requestImage(iv, Image.getBestImage(mChannel.mLogos, mLogoWidth).mUrl);
        } else if (iv != null) {
            // лого нет, убрать его
            ViewGroup.LayoutParams params = iv.getLayoutParams();
            // A width of 0 removes the space the icon takes while keeping the view in the layout.
            params.width = 0;
            iv.setLayoutParams(params);
        }

        TextView lang = (TextView) view.findViewById(R.id.market_details_summary_language);

        // язык
        if (!TextUtils.isEmpty(mData.mLanguage)) {
            // With a language line shown, a plain title is limited to one line; without it, the
            // title gets two lines. An EllipsizingTextView keeps its own setting.
            if (!(title instanceof EllipsizingTextView)) {
                // если не ellipsing, то поставить длину лейбла в строках–1
                title.setMaxLines(1);
            }
            lang.setText(mData.mLanguage);
            lang.setVisibility(View.VISIBLE);
        } else {
            if (!(title instanceof EllipsizingTextView)) {
                // если не ellipsing, то поставить длину лейбла в строках–2
                title.setMaxLines(2);
            }
            lang.setVisibility(View.GONE);
        }

        // кнопка
        Button buy = (Button) view.findViewById(R.id.market_buy_button);
        if (buy != null) {
            // Hidden by default; it is shown only when a channel exists and its buy text is not
            // empty.
            buy.setVisibility(View.GONE);

            if (mChannel != null) {
                String price = mChannel.getBuyText(getResources());
                if (!TextUtils.isEmpty(price) && buy != null) {
                    buy.setText(price);
                    // The click handler passes the video to browseItem and does not read this tag.
                    buy.setTag(mChannel.getBuyUrl()); // url покупки
                    buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            browseItem(mData);
                        }
                    });
                    buy.setVisibility(View.VISIBLE);
                }
            }

        }

        // Binders run after the fixed views are set and receive the same inflater.
        mBinders.bindView(view, inflater);

        handleTiledBack(view.findViewById(R.id.market_details_channel_scroller_container));

        return view;
    }

    // -------------------------------------------------
    // listenner

    // ------------------------
    // OnShowMessageListener

    @Override
    public void onShowMessage(String message) {
        // Every message is passed on with the flag true.
        if (mDetailsListener != null) {
            mDetailsListener.showMessage(message, true);
        }
    }

    @Override
    public void onShowMessage(int messageResource) {
        try {
            if (mDetailsListener != null) {
                // A missing resource id is logged instead of thrown, and then no message is shown.
                mDetailsListener.showMessage(mRes.getString(messageResource), true);
            }
        } catch (Resources.NotFoundException e) {
            LogTv.d(TAG, "No message resource. " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ------------------------
    // OnReviewListener

    @Override
    public void onReview(float rate, int maxRate, String channelId, boolean isVideo) {
        // Passes the review through unchanged; it is dropped when there is no details listener.
        if (mDetailsListener != null) {
            mDetailsListener.onReview(rate, maxRate, channelId, isVideo);
        }
    }

    // ---------------------------------------------
}
