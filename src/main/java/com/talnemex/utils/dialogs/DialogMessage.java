/*
 * Generic alert dialog whose title, icon, message and up to three buttons come from an arguments
 * Bundle. Each text key holds either a positive resource id or a CharSequence. Show replaces any
 * dialog already tagged TAG and stores the calling fragment's tag, so onClick can look that
 * fragment up again, even after recreation, and pass the click on.
 */
package com.talnemex.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class DialogMessage extends BaseDialog implements DialogInterface.OnClickListener{
    public static final String KEY_PARENT = "p";
    public static final String KEY_TITLE = "t";
    public static final String KEY_ICON = "i";
    public static final String KEY_TEXT = "m";
    public static final String KEY_BTN1 = "b1";
    public static final String KEY_BTN2 = "b2";
    public static final String KEY_BTN3 = "b3";
    public static final String TAG = "dlgmessage";

    public static DialogMessage newInstance(Bundle args){
        DialogMessage dm = new DialogMessage();
        dm.setArguments(args);
        return dm;
    }

    /**
     * Adds KEY_PARENT to the caller's bundle. It shows the dialog in the parent's own
     * FragmentManager, the same manager onClick later searches for the parent tag.
     */
    public static void Show(Fragment parent, Bundle args) {
        FragmentManager fMgr = parent.getFragmentManager();
        DialogFragment dlgMsg = (DialogFragment)fMgr.findFragmentByTag(TAG);
        if (dlgMsg != null)
            dlgMsg.dismiss();

        args.putString(KEY_PARENT, parent.getTag());

        DialogFragment dialog = new DialogMessage();
        dialog.setArguments(args);
        dialog.show(fMgr, TAG);
    }

    /**
     * Any id that is 0 or below is left out of the bundle, so that title, icon, text or button
     * does not appear.
     */
    public static void Show(Fragment parent, int idTitle, int idIcon, int idText, int idBtn1, int idBtn2, int idBtn3){
        Bundle args = new Bundle(8);
        putId(args, KEY_TITLE, idTitle);
        putId(args, KEY_ICON, idIcon);
        putId(args, KEY_TEXT, idText);
        putId(args, KEY_BTN1, idBtn1);
        putId(args, KEY_BTN2, idBtn2);
        putId(args, KEY_BTN3, idBtn3);
        Show(parent, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        builder.setTitle(getBundleText(args, KEY_TITLE));
        builder.setMessage(getBundleText(args, KEY_TEXT));
        // getInt gives 0 for a missing key, so no icon is set.
        int id = args.getInt(KEY_ICON);
        if (id>0)
            builder.setIcon(id);

        CharSequence s;
        s = getBundleText(args, KEY_BTN1);
        // Buttons without text are not added, so passing only KEY_BTN1 gives a one-button dialog.
        if (!TextUtils.isEmpty(s))
            builder.setPositiveButton(s, this);

        s = getBundleText(args, KEY_BTN2);
        if (!TextUtils.isEmpty(s))
            builder.setNegativeButton(s, this);

        s = getBundleText(args, KEY_BTN3);
        if (!TextUtils.isEmpty(s))
            builder.setNeutralButton(s, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If no fragment has the stored tag, or it is not a listener, the resulting exception is
        // swallowed and the dialog still dismisses.
        Fragment parent = getFragmentManager().findFragmentByTag(getArguments().getString(KEY_PARENT));

        try {// the parent may not implement OnClickListener
            ((DialogInterface.OnClickListener)parent).onClick(dialog, which);

        }catch (Throwable e) {
        }

        dismiss();
    }

    private CharSequence getBundleText(Bundle b, String key){
        int id = b.getInt(key);
        // Bundle.getInt returns 0 when the key is absent or holds a CharSequence, so a resource id
        // is looked up with getText, and otherwise the raw CharSequence (or null) is used.
        return id>0 ? getText(id) : b.getCharSequence(key);
    }

    private static void putId(Bundle b, String key, int id){
        if (id>0){
            b.putInt(key, id);
        }
    }
}
