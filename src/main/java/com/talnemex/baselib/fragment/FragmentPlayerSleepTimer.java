/*
 * Offers three sleep-timer choices of 30, 60 and 120 minutes as radio buttons whose ids are the
 * minute counts themselves. When a button is checked, its id is matched back to its label
 * resource, and the listener gets both values in a message posted to the main looper. The control
 * then hides. No button starts checked, and nothing extra is saved in instance state.
 */
package com.talnemex.baselib.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talnemex.baselib.R;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;

public class FragmentPlayerSleepTimer extends BaseHidablePlayerControl {

    /**
     * These two arrays run in parallel: the label at each position belongs to the duration at the
     * same position.
     */
    private static final int[] BUTTONS_STRINGS = new int[]{
            R.string.thirty_minute, R.string.one_hour, R.string.two_hour};
    private static final int[] DURATIONS = new int[]{30, 60, 120};

    private SleepTimerChoiceListener mChoiceListener;

    private RadioGroup mRadioGroup;

    public interface SleepTimerChoiceListener {
        public void onChooseSleepTimer(int intSleepTimer, int stringSleepTimer);
    }

    /**
     * Create fragment instance
     */
    public static FragmentPlayerSleepTimer newInstance(SleepTimerChoiceListener listener) {
        FragmentPlayerSleepTimer listFragment = new FragmentPlayerSleepTimer();
        Bundle args = new Bundle();
        listFragment.setArguments(args);
        listFragment.setBandwidthListener(listener);
        return listFragment;
    }

    public void setBandwidthListener(SleepTimerChoiceListener listener) {
        mChoiceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.slip_timer_list, container, false);

        mainView.setOnTouchListener(this);
        mRadioGroup = (RadioGroup) mainView.findViewById(R.id.timer_radio_group);

        initChoiceUi();

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initChoiceUi() {
        if (getActivity() != null) {
            addRadioGroupChildren();
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is passed through unchanged; it is a minute count, not a position.
                    selectElement(checkedId);
                }
            });

        }
    }

    private void addRadioGroupChildren() {
        for (int i = 0; i < BUTTONS_STRINGS.length; i++) {
            RadioButton button = (RadioButton) LayoutInflater.from(mRadioGroup.getContext()).
                    inflate(R.layout.item_bandwidth_radio, mRadioGroup, false);
            button.setText(mRadioGroup.getContext().getText(BUTTONS_STRINGS[i]));
            // The duration doubles as the view id, which is how selectElement finds the label
            // again.
            button.setId(DURATIONS[i]);
            mRadioGroup.addView(button);
        }
    }

    /**
     * itemIndex holds the checked id, so it is compared with DURATIONS, not used as an array
     * position.
     */
    private void selectElement(final int itemIndex) {
        if (mChoiceListener != null) {
            // Posting delays the callback to a later main-thread message; on the UI thread,
            // hideUserUi below runs before it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < BUTTONS_STRINGS.length; i++) {
                        // An id that matches no duration produces no callback.
                        if (DURATIONS[i] == itemIndex) {
                            mChoiceListener.onChooseSleepTimer(itemIndex, BUTTONS_STRINGS[i]);
                            break;
                        }
                    }
                }
            });

            // The control hides only when a listener is set.
            hideUserUi();
        }
    }
}
