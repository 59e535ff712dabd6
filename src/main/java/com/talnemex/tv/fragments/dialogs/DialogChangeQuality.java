/*
 * Lets the user choose normal or high video quality from a single-choice list. The stored choice
 * is read when the dialog is built; tapping a row saves the new value, passes it to the select
 * listener and closes the dialog, and every dismissal is reported to the dismiss listener.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.dialogs.BaseDialog;

public class DialogChangeQuality extends BaseDialog implements DialogInterface.OnClickListener {

    public interface QualitySelectListener {
        public void onQualitySelect(int qualityType);
    }

    public interface OnDialogDismissListener {
        public void onDismiss(BaseDialog dialog);
    }

    private static final int NORMAL_QUALITY = 0;
    private static final int HIGH_QUALITY = 1;

    private static final String TAG = "DialogChangeQuality";
    private static final String PREF_KEY_VIDEO_QUALITY = "videoQuality";

    private int mCurrentQuality;
    private OnDialogDismissListener mDismissListener;
    private QualitySelectListener mQualitySelect;

    public DialogChangeQuality() {
        // do nothing
    }

    public static final DialogChangeQuality newInstance() {
        return new DialogChangeQuality();
    }

    public void setOnDismissListener(OnDialogDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnQualitySelectListener(QualitySelectListener listener) {
        mQualitySelect = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = getResources();
        // Falls back to the default from resources when nothing is stored.
        mCurrentQuality = PreferenceUtil.getInt(PREF_KEY_VIDEO_QUALITY, res.getInteger(R.integer.default_quality));

        // Any stored value other than 0 shows as high; a stored 2, for example, selects the second
        // row.
        int selectedIndex = mCurrentQuality == 0 ? 0 : 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_video_quality);

        String[] qq = {res.getString(R.string.normal_quality), res.getString(R.string.high_quality)};
        builder.setSingleChoiceItems(qq, selectedIndex, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row 0 maps to normal and row 1 to high; any other value keeps the current quality, which
        // is still saved and reported.
        switch (which) {
            case 0:
                mCurrentQuality = NORMAL_QUALITY;
                break;
            case 1:
                mCurrentQuality = HIGH_QUALITY;
                break;
            default:
                break;
        }

        // Saved even when the already selected row is tapped again.
        PreferenceUtil.setInt(PREF_KEY_VIDEO_QUALITY, mCurrentQuality);

        if (mQualitySelect != null) {
            mQualitySelect.onQualitySelect(mCurrentQuality);
        }

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way the dialog closes, a selection included.
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }
}
