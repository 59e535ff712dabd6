/*
 * Shows a message with up to three action buttons and reports how it closed. Title, message and
 * Action list come from the arguments; each button dismisses and, if its Action has an intent,
 * sends it as a local broadcast. A click that sends an intent, or one on an action of type 7,
 * marks the dialog as not cancelled; otherwise onDetach tells the activity, if it implements the
 * close listener. The listener given to setOnDialogCloseListener is told on every detach.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.R;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.utils.dialogs.BaseDialog;
import com.talnemex.utils.dialogs.BaseDialogAuth;

import java.util.List;

public class DialogActions extends BaseDialog {

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ACTIONS = "actions";

    private LocalBroadcastManager mLocalBrManager;
    private BaseDialogAuth.OnDialogCloseListener mCloseListener;
    /**
     * Stays true after back, an outside touch, the default Close button, or an action without
     * intent other than type 7.
     */
    private boolean mIsCancel = true;

    public static final DialogActions newInstance(Bundle data) {
        DialogActions da = new DialogActions();
        da.setArguments(data);
        return da;
    }

    private class OnActionListener implements DialogInterface.OnClickListener {

        private final Action mAction;

        public OnActionListener(Action a) {
            mAction = a;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
            if (mAction != null) {
                Intent intent = mAction.getIntent();
                if (intent != null) {
                    mIsCancel = false;
                    // Reaches only receivers registered with this app's LocalBroadcastManager.
                    mLocalBrManager.sendBroadcast(intent);
                } else if (mAction.mType == 7) {
                    mIsCancel = false;
                }
            }
        }
    }

    public void setOnDialogCloseListener(BaseDialogAuth.OnDialogCloseListener listener) {
        mCloseListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mLocalBrManager = LocalBroadcastManager.getInstance(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();

        builder.setTitle(args.getString(KEY_TITLE));
        builder.setMessage(args.getString(KEY_MESSAGE));

        List<Action> act = args.getParcelableArrayList(KEY_ACTIONS);
        // A missing list counts as no actions; only the first three become buttons and the rest
        // are ignored.
        int numberOfButtons = act == null ? 0 : act.size();

        if (numberOfButtons == 0) {
            // A null Action makes the button only dismiss, so the close is reported as a cancel.
            builder.setPositiveButton(R.string.close, new OnActionListener(null));
        } else {
            if (numberOfButtons > 0) {
                Action act1 = act.get(0);
                builder.setPositiveButton(act1.mValue, new OnActionListener(act1));
            }
            if (numberOfButtons > 1) {
                Action act2 = act.get(1);
                builder.setNeutralButton(act2.mValue, new OnActionListener(act2));
            }
            if (numberOfButtons > 2) {
                Action act3 = act.get(2);
                builder.setNegativeButton(act3.mValue, new OnActionListener(act3));
            }
        }

        return builder.create();
    }

    @Override
    public void onDetach() {
        if (mIsCancel) {
            handleDialogClose();
        }

        super.onDetach();

        if (mCloseListener != null) {
            mCloseListener.onDialogClose(this);
            // Cleared so the listener is called once and the fragment keeps no reference to it.
            mCloseListener = null;
        }
    }

    private void handleDialogClose() {
        Activity a = getActivity();
        if (a instanceof BaseDialogAuth.OnDialogCloseListener) {
            ((BaseDialogAuth.OnDialogCloseListener) a).onDialogClose(this);
        }
    }
}
