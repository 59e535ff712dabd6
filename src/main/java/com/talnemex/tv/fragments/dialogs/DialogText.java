/*
 * Shows a title-only dialog with an OK button; the title travels in the arguments so it is still
 * there when the fragment is re-created.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.talnemex.utils.dialogs.BaseDialog;

public class DialogText extends BaseDialog {
    public static final String KEY_TITLE = "title";

    private String mTitle;

    public static DialogText newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        DialogText dt = new DialogText();
        dt.setArguments(args);
        return dt;
    }

    public static DialogText newInstance(Bundle args) {
        DialogText dt = new DialogText();
        dt.setArguments(args);
        return dt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set, through either newInstance, before the fragment is created.
        mTitle = args.getString(KEY_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        // A null listener makes OK simply close the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
