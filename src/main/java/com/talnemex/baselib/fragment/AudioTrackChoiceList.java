/*
 * Shows the player's audio tracks as a radio list and reports which one the user picks.
 * newInstance puts the track array and the selected array index into the fragment arguments, and
 * holds the listener only in a field. onCreate keeps the entries of type 2 as TrackInfoData
 * records, each with its original array index. onCreateView then builds one button per record,
 * with id equal to its list position plus ID_SHIFT. When a button is checked, its id is mapped
 * back to a record, the selected flags are updated, and the listener gets the original array index
 * before the control hides.
 */
package com.talnemex.baselib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talnemex.baselib.R;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.player.PlayerTrackInfo;

import java.util.ArrayList;
import java.util.List;

/*
* UI list for audio track choice.
*/

public class AudioTrackChoiceList extends BaseHidablePlayerControl {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String TRACK_INFO_KEY = "trackInfo";
    public static final String SELECTED_INDEX_KEY = "selectedIndex";
    public static final String LANGUAGE_ENG = "eng";
    public static final String LANGUAGE_RUS = "rus";
    private static final int RADIO_BUTTON_VERTICAL_MARGIN_DP = 2;

    /**
     * Added to a list position to form a button id, so position 0 gets id 100; the check listener
     * subtracts it to recover the position.
     */
    public static final int ID_SHIFT = 100;

    private int mSelectedIndex = -1;
    AudioTrackChoiceListener mAudioTrackChoiceListener;
    private RadioGroup mRadioGroup;
    /**
     * Audio entries only, in array order; stays null when the arguments hold no track array, and
     * then no buttons are built.
     */
    private List<TrackInfoData> mTrackInfo;

    public interface AudioTrackChoiceListener {
        public void onChooseAudioTrack(int index);
    }

    public static class TrackInfoData{
        /**
         * Position in the original PlayerTrackInfo array, not in mTrackInfo.
         */
        int index;
        String language;
        boolean selected;

        TrackInfoData(int index, String language, boolean selected){
            this.index = index;
            this.language = language;
            this.selected = selected;
        }
    }

    public static AudioTrackChoiceList newInstance(PlayerTrackInfo[] trackInfo, int selectedIndex, AudioTrackChoiceListener listener){
        AudioTrackChoiceList listFragment = new AudioTrackChoiceList();
        Bundle args = new Bundle();
        args.putSerializable(TRACK_INFO_KEY, trackInfo);
        args.putInt(SELECTED_INDEX_KEY, selectedIndex);
        listFragment.setArguments(args);
        listFragment.setAudioTrackListener(listener);
        return listFragment;
    }

    public void setAudioTrackListener(AudioTrackChoiceListener listener){
        mAudioTrackChoiceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        PlayerTrackInfo[] trackInfo = (PlayerTrackInfo[])((PlayerTrackInfo[])args.getSerializable(TRACK_INFO_KEY));
        if (trackInfo != null) {
            mSelectedIndex = args.getInt(SELECTED_INDEX_KEY);
            mTrackInfo = new ArrayList<TrackInfoData>();
            for(int i=0; i<trackInfo.length; i++){
                PlayerTrackInfo info = trackInfo[i];
                // track type 2 is audio
                if(info.getTrackType() == 2){
                    // Example: types [1, 2, 2] with selected index 2 give records (index 1,
                    // unselected) and (index 2, selected) at list positions 0 and 1.
                    mTrackInfo.add(new TrackInfoData(i, info.getLanguage(), i==mSelectedIndex));
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.audio_track_option_list, container, false);

        mRadioGroup = (RadioGroup)mainView.findViewById(R.id.tracks_radio_group);

        // Without track data the radio group stays empty.
        if(mTrackInfo != null) {
            initAudioTrackChoice();
        }

        // The fragment itself is the touch listener for the root view.
        mainView.setOnTouchListener(this);
        return mainView;
    }

    private void initAudioTrackChoice(){
        RadioButton[] radioButtons = new RadioButton[mTrackInfo.size()];
        Context context = getActivity();

        for(int i=0; i<mTrackInfo.size(); i++) {
            radioButtons[i] = new RadioButton(context);

            String language = mTrackInfo.get(i).language;

            // Only the codes "eng" and "rus" get localized labels; any other language string is
            // shown as given.
            if(TextUtils.equals(language, LANGUAGE_ENG)){
                radioButtons[i].setText(R.string.english);
            }else if(TextUtils.equals(language, LANGUAGE_RUS)){
                radioButtons[i].setText(R.string.russian);
            }else{
                radioButtons[i].setText(language);
            }

            radioButtons[i].setId(i+ID_SHIFT);

            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(context, null);
            // Converts dp to pixels; at density 2.0 the margin is 4 px, and the cast drops any
            // fraction.
            int margin = (int) (RADIO_BUTTON_VERTICAL_MARGIN_DP * getResources().getDisplayMetrics().density);
            lp.setMargins(0, margin, 0, margin);
            radioButtons[i].setLayoutParams(lp);

            // The size is given in pixels because the dimension resource is already resolved to
            // pixels.
            radioButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));

            mRadioGroup.addView(radioButtons[i]);
        }

        // The listener is attached before the initial check below, so that check also reaches
        // selectElement. It returns early there because the record is already marked selected, and
        // no callback fires during setup.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedIdInt = checkedId - ID_SHIFT;
                // The id minus ID_SHIFT is a list position, not an array index.
                TrackInfoData trackInfo = mTrackInfo.get(checkedIdInt);
                selectElement(trackInfo);
            }
        });

        // mSelectedIndex is an index into the full track array, but button ids use list positions,
        // so the button of the entry marked selected is checked, and none if no entry is selected.
        for(int i=0; i<mTrackInfo.size(); i++) {
            if(mTrackInfo.get(i).selected) {
                mRadioGroup.check(i + ID_SHIFT);
                break;
            }
        }
    }

    private void selectElement(TrackInfoData element){
        // Checking the entry that is already selected does nothing.
        if(element.selected) return;
        for(TrackInfoData trackInfoData : mTrackInfo){
            // Exactly the record whose array index matches becomes selected; every other record is
            // cleared.
            trackInfoData.selected = element.index == trackInfoData.index;
        }

        if(mAudioTrackChoiceListener != null) mAudioTrackChoiceListener.onChooseAudioTrack(element.index);
        // The list hides after the listener is told.
        hideUserUi();
    }
}
