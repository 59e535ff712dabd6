/*
 * Lists the player's video tracks (type 1) as resolution radio buttons and preselects the one
 * matching the bitrate stored in preferences. A triangle progress view beside the list points at
 * the track that is actually playing. fillChoiceItems builds mTrackIndexes, which maps list
 * positions to indexes in mTracks, and finds three positions: the playing track, the "auto" entry
 * and the selected one. onCreateView builds the buttons and a layout listener that places the
 * indicator in two passes; setActualBandwidth can move the playing position later. A pick sends
 * the chosen track's array index to the listener and hides the control; the playing position
 * survives recreation through saved state.
 */
package com.talnemex.baselib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.R;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.BandwidthProgressView;

import java.util.ArrayList;

public class FragmentPlayerBandwidthChoiceList extends BaseHidablePlayerControl {
    public static final String TRACK_BANDWIDTH_KEY = "trackBandwidth";
    public static final String SELECTED_BANDWIDTH_KEY = "selectedBandwidth";
    /**
     * Saved-state key for mActualItemIndex.
     */
    public static final String ACTUAL_INDEX_KEY = "actualIndex";
    public static final int ID_SHIFT = 100;
    public static final int UNDEFINED = -1;

    BandwidthChoiceListener mChoiceListener;
    private PlayerTrackInfo[] mTracks;
    /**
     * List position to mTracks index, video tracks only; a button's id minus ID_SHIFT indexes this
     * list.
     */
    private ArrayList<Integer> mTrackIndexes = new ArrayList<Integer>();

    private RadioGroup mRadioGroup;
    private BandwidthProgressView mTriangleProgress;
    private ViewGroup mTriangleLayout;

    /**
     * These three hold positions in mTrackIndexes, not mTracks indexes, with UNDEFINED (-1)
     * meaning none found.
     */
    private int mActualItemIndex = UNDEFINED;
    private int mSelectedItemIndex = UNDEFINED;
    private int mAutoItemIndex = UNDEFINED;

    public interface BandwidthChoiceListener {
        public void onChooseBandwidth(int trackIndex);
    }

    /**
     * Create fragment instance
     * @param trackInfo tracks info from current player
     * @param listener bandwidth selection listener
     */
    public static FragmentPlayerBandwidthChoiceList newInstance(PlayerTrackInfo[] trackInfo, BandwidthChoiceListener listener) {
        FragmentPlayerBandwidthChoiceList listFragment = new FragmentPlayerBandwidthChoiceList();
        Bundle args = new Bundle();
        args.putSerializable(TRACK_BANDWIDTH_KEY, trackInfo);
        // The stored bitrate is read once here, when the fragment is created.
        args.putInt(SELECTED_BANDWIDTH_KEY, PreferenceUtil.getBandwidthValue());
        listFragment.setArguments(args);
        listFragment.setBandwidthListener(listener);
        return listFragment;
    }

    public void setBandwidthListener(BandwidthChoiceListener listener) {
        mChoiceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before fillChoiceItems, which only fills mActualItemIndex while it is still
            // UNDEFINED, so the saved value wins over the tracks' playback flags.
            mActualItemIndex = savedInstanceState.getInt(ACTUAL_INDEX_KEY, UNDEFINED);
        }

        fillChoiceItems();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.bandwidth_option_list, container, false);

        mainView.setOnTouchListener(this);
        mRadioGroup = (RadioGroup) mainView.findViewById(R.id.bandwidths_radio_group);
        mTriangleProgress = (BandwidthProgressView) mainView.findViewById(R.id.triangle_progress);
        mTriangleLayout = (ViewGroup) mainView.findViewById(R.id.triangle_layout);

        initChoiceUi();

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ACTUAL_INDEX_KEY, mActualItemIndex);
    }

    private void fillChoiceItems() {
        Bundle args = getArguments();

        mTracks = (PlayerTrackInfo[]) args.getSerializable(TRACK_BANDWIDTH_KEY);
        if (mTracks != null) {
            int selectedBandwidth = args.getInt(SELECTED_BANDWIDTH_KEY);
            LogTv.d(this, "received selected bandwidth: " + selectedBandwidth);

            for (int i = 0; i < mTracks.length; i++) {
                PlayerTrackInfo info = mTracks[i];
                LogTv.d(this, "has track with bandwidth: ", info.getBandwidth());

                // track type 1 is video
                if (info.getTrackType() == 1) {
                    // Among non-auto tracks, the first one flagged as playing becomes the actual
                    // position; the first "auto" track sets mAutoItemIndex instead.
                    if (!TextUtils.equals(info.getResolution(), "auto")) {
                        if (mActualItemIndex == UNDEFINED && info.isPlayback()) {
                            mActualItemIndex = mTrackIndexes.size();
                        }
                    } else {
                        if (mAutoItemIndex == UNDEFINED) {
                            mAutoItemIndex = mTrackIndexes.size();
                        }
                    }

                    // The first exact bitrate match wins.
                    if (mSelectedItemIndex == UNDEFINED && info.getBitrate() == selectedBandwidth) {
                        mSelectedItemIndex = mTrackIndexes.size();
                    }

                    // Added last, so each size() read above equals this entry's future position.
                    mTrackIndexes.add(i);
                }
            }

            // With no exact match, the closest track by bandwidth is used; that array index is
            // compared with mTrackIndexes entries. If the lookup returns UNDEFINED, the auto entry
            // is chosen instead. If nothing matches either way, no button is checked.
            if (mSelectedItemIndex == UNDEFINED) {
                int selectedBandwidthIndex =
                        PlayerUtils.findClosestBandwidthIndex(mTracks, selectedBandwidth);

                for (int i = 0; i < mTrackIndexes.size(); i++) {
                    int trackIndex = mTrackIndexes.get(i);
                    if (((selectedBandwidthIndex == UNDEFINED) && (i == mAutoItemIndex))
                            || (trackIndex == selectedBandwidthIndex)) {
                        mSelectedItemIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void initChoiceUi() {
        // With no video tracks, no buttons or listeners are created.
        if ((mTrackIndexes != null) && (mTrackIndexes.size() > 0)) {
            Context context = getActivity();
            if (context != null) {
                addRadioGroupChildren();
                // Attached before the initial check at the end, which therefore reaches
                // selectElement and is ignored there because it equals mSelectedItemIndex.
                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int checkedIdInt = checkedId - ID_SHIFT;
                        selectElement(checkedIdInt);
                    }
                });

                // Re-runs updateProgress on each layout until it reports the indicator placed,
                // then unregisters; the removal method depends on SDK level.
                mRadioGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                LogTv.d(this, "onGlobalLayout");
                                if (updateProgress()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mRadioGroup.getViewTreeObserver().
                                                removeOnGlobalLayoutListener(this);
                                    } else {
                                        mRadioGroup.getViewTreeObserver().
                                                removeGlobalOnLayoutListener(this);
                                    }
                                }
                            }
                        });

                if (mSelectedItemIndex >= 0) {
                    mRadioGroup.check(mSelectedItemIndex + ID_SHIFT);
                }
            }
        }
    }

    private void addRadioGroupChildren() {
        for (int i = 0; i < mTrackIndexes.size(); i++) {
            PlayerTrackInfo trackItem = mTracks[mTrackIndexes.get(i)];
            if (trackItem != null) {
                // Inflated against the group without attaching, so the button gets the group's
                // layout params before addView.
                RadioButton button = (RadioButton) LayoutInflater.from(mRadioGroup.getContext()).
                        inflate(R.layout.item_bandwidth_radio, mRadioGroup, false);
                String resolution = trackItem.getResolution();
                if (TextUtils.equals(resolution, "auto")) {
                    button.setText(R.string.auto);
                } else if (TextUtils.equals(resolution, "audio")) {
                    button.setText(R.string.audio);
                } else {
                    button.setText(resolution);
                }
                // Ids are list positions plus ID_SHIFT, which matches the check listener's
                // subtraction.
                button.setId(i + ID_SHIFT);
                mRadioGroup.addView(button);
            }
        }
    }

    /**
     * Uses the first listed video track whose bandwidth matches. updateActualIndex receives its
     * position in mTrackIndexes, as mActualItemIndex is elsewhere.
     */
    public void setActualBandwidth(int bandwidth) {
        LogTv.d(this, "setActualBandwidth, bandwidth = ", bandwidth);
        for (int i = 0; i < mTrackIndexes.size(); i++) {
            // Uses the first video track whose bandwidth converts to the given value; with no
            // match, the indicator does not change.
            if (PlayerUtils.getBandwidthInt(mTracks[mTrackIndexes.get(i)].getBandwidth()) == bandwidth) {
                updateActualIndex(i);
                break;
            }
        }
    }

    private void updateActualIndex(int actualIndex) {
        mActualItemIndex = actualIndex;
        updateProgress();
    }

    /**
     * Works in two passes. If the top margin differs from the computed one, it applies new margins
     * and height and returns false, so the layout listener waits for the next layout. Otherwise it
     * sets the progress and returns true. Example: row height 60, 5 entries, padding 10 give
     * height (5 - 2) * 60 = 180, top margin 100 and bottom margin 30. With playing position 2,
     * active height is 60 and progress is (1 - 60/180) * 100 = 66.
     */
    private boolean updateProgress() {
        boolean isFinished = true;

        if (getActivity() != null) {
            int firstChildHeight = mRadioGroup.getChildAt(0).getHeight();
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mTriangleLayout.getLayoutParams();

            int progressBarTotalHeight =
                    (int) (((mTrackIndexes.size() - 1.5f) - 0.5f) * firstChildHeight);
            int progressBarMargin = getResources().getDimensionPixelSize(
                    R.dimen.bandwidth_select_padding);

            int progressBarTopMargin = progressBarMargin +
                    (int) (1.5f * firstChildHeight);
            int progressBarBottomMargin = (int) (0.5f * firstChildHeight);

            // The top margin shows whether the first pass has already been applied.
            if ((progressBarTopMargin != params.topMargin)) {
                params.topMargin = progressBarTopMargin;
                params.bottomMargin = progressBarBottomMargin;
                params.height = progressBarTotalHeight;
                mTriangleLayout.setLayoutParams(params);
                isFinished = false;
            } else {
                int progressBarActiveHeight = (mActualItemIndex - 1) * firstChildHeight;

                LogTv.d(this, " firstChildHeight = ", firstChildHeight,
                        "progressBarTotalHeight = ", progressBarTotalHeight,
                        " progressBarActiveHeight = ", progressBarActiveHeight);

                float progress = 0.f;
                // With exactly two entries the total height is 0, and progress stays 0 instead of
                // dividing by zero.
                if (progressBarTotalHeight != 0) {
                    progress = 1.f - (float) progressBarActiveHeight / progressBarTotalHeight;
                }
                mTriangleProgress.setProgress((int) (100.f * progress));
            }
        }
        return isFinished;
    }

    private void selectElement(int itemIndex) {
        // Re-picking the current entry, including the programmatic initial check, sends nothing.
        if (itemIndex != mSelectedItemIndex) {
            mSelectedItemIndex = itemIndex;

            int trackIndex = mTrackIndexes.get(itemIndex);
            if (mChoiceListener != null) {
                PlayerTrackInfo trackItem = mTracks[trackIndex];
                if (trackItem != null) {
                    // Analytics and the callback happen only when a listener is set, but the
                    // control hides either way.
                    Analytics.sendAction("Player", "Set bandwidth",
                            trackItem.getResolution(), 0L);
                }
                mChoiceListener.onChooseBandwidth(trackIndex);
            }
            hideUserUi();
        }
    }
}
