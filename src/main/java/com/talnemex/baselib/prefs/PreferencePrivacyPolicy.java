/*
 * A preference that shows a fixed privacy-policy alert in place of DialogPreference's own dialog
 * and carries whether that alert was open across instance-state save and restore. The alert is
 * built once in the constructor. Saving records its showing flag in a Bundle and dismisses it;
 * restoring shows it again when the flag is set.
 */
package com.talnemex.baselib.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.talnemex.baselib.R;

public class PreferencePrivacyPolicy extends DialogPreference {

    private AlertDialog dialog;

    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";

    public PreferencePrivacyPolicy(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize();
    }

    public PreferencePrivacyPolicy(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs, defStyle);
        initialize();
    }

    private void initialize(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.privacy_policy_text_can_send_email);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
    }

    @Override
    protected void showDialog(Bundle state){
        // The saved state argument is ignored; the prebuilt alert is shown as is.
        dialog.show();
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle){
            Bundle dialogState = (Bundle)state;
            boolean isShowing = dialogState.getBoolean(DIALOG_SHOWN, false);
            if (isShowing){
                dialog.show();
            }
        }
        // The Bundle handled above is not the superclass's own state, so null is passed on instead
        // of it.
        super.onRestoreInstanceState(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is computed but discarded; only the DIALOG_SHOWN flag is returned.
        super.onSaveInstanceState();

        Bundle instanceState = new Bundle(1);
        boolean isShowing = dialog.isShowing();
        instanceState.putBoolean(DIALOG_SHOWN, isShowing);
        // The dialog is dismissed while saving and shown again by onRestoreInstanceState from the
        // saved flag.
        if (isShowing)
            dialog.dismiss();

        return instanceState;
    }
}
