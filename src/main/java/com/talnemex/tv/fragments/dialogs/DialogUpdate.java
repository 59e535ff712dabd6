/*
 * Shows a title with OK and Cancel; OK opens the link from the arguments in whichever app handles
 * ACTION_VIEW for it, and Cancel only closes. Title and link are read in onCreate, before the
 * dialog is built.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talnemex.utils.dialogs.BaseDialog;

public class DialogUpdate extends BaseDialog implements DialogInterface.OnClickListener {
    public static final String KEY_TITLE = "title";
    public static final String KEY_HREF = "href";

    private String mTitle;
    private String mHref;

    public static DialogUpdate newInstance(String title, String href) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_HREF, href);
        DialogUpdate dt = new DialogUpdate();
        dt.setArguments(args);
        return dt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments are required; newInstance is the only factory here and it sets both keys.
        mTitle = args.getString(KEY_TITLE);
        mHref = args.getString(KEY_HREF);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is opened once the fragment is detached.
        Activity a = getActivity();
        if (a != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHref));
            intent.setFlags(1610612740);
            try {
                // If no installed app can open the link, the exception is swallowed and the tap
                // has no effect.
                a.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on this device can view the link.
            }
        }
    }
}
