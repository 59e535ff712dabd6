/*
 * Variant of DialogMessage for activity hosts: it sends button clicks to the hosting activity, if
 * it implements DialogInterface.OnClickListener, instead of to a parent fragment, so no KEY_PARENT
 * is needed.
 */
package com.talnemex.utils.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.utils.LogTv;

public class DialogMessageActivity extends DialogMessage {

    public static final DialogMessageActivity newInstance(Bundle args) {
        DialogMessageActivity dma = new DialogMessageActivity();
        dma.setArguments(args);

        return dma;
    }

    /**
     * Uses the inherited TAG, so it also dismisses a DialogMessage showing in the same manager
     * before showing itself.
     */
    public static final void show(Bundle args, FragmentManager frManager) {
        DialogFragment dlgMsg = (DialogFragment)frManager.findFragmentByTag(TAG);
        if (dlgMsg != null)
            dlgMsg.dismiss();

        DialogMessageActivity dma = new DialogMessageActivity();
        dma.setArguments(args);
        dma.show(frManager, TAG);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {// the activity may not implement OnClickListener
            ((DialogInterface.OnClickListener)getActivity()).onClick(dialog, which);

        }catch (Throwable e) {
            // Any failure, such as a ClassCastException from a non-listener activity, is only
            // logged, and the dialog still dismisses.
            LogTv.d(TAG, "Activty does not accept OnClick Interface");
        }

        dismiss();
    }
}
