/*
 * Builds plain AlertDialogs, not fragments, that set or clear a parental-lock password stored
 * through PreferenceUtil under PREF_KEY_PASSWORD. Pressing OK stores a non-empty entry when no
 * password exists, removes the password when the entry matches, and otherwise opens a second
 * instance that shows an error message. Afterwards it notifies the activity, or the first visible
 * fragment, that implements OnParentalLockChangedListener. lockIsActive reports whether a
 * non-empty password is stored.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.utils.PreferenceUtil;

import java.util.List;

public class DialogParentalLock implements DialogInterface.OnClickListener {
    private static final String PREF_KEY_PASSWORD = "newChannelId";
    private TextView m_textInput;
    /**
     * Null means no lock was set when the input dialog opened; an empty stored string is also
     * treated as null.
     */
    private String m_password; //current password when the dialog opened
    private Activity m_parent;
    
    public void show(Activity owner){
        show(owner, 0);
    }

    /**
     * idMsg 0 builds the password-input dialog, and any other value builds a message-only dialog.
     * Its Close button has no listener, so onClick never runs for it.
     */
    private void show(Activity owner, int idMsg){
        m_parent = owner;

        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setTitle(R.string.parental_lock);
        AlertDialog dlg;
        if (idMsg==0) {
            View v = View.inflate(new ContextThemeWrapper(owner, R.style.SpbDialog), R.layout.dialog_password, null);
            m_textInput = (TextView) v.findViewById(R.id.password_edit);
            TextView label = (TextView)v.findViewById(R.id.password_label);
            m_password = PreferenceUtil.getString(PREF_KEY_PASSWORD, null);
            if (TextUtils.isEmpty(m_password)) {
                m_password = null;
                label.setText(R.string.set_parental_lock);
            }else {
                label.setText(R.string.reset_parental_lock);
            }
            builder.setView(v);
            builder.setPositiveButton(android.R.string.ok, this);
            dlg=builder.create();
            // Opens the soft keyboard with the dialog so the password can be typed at once.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            builder.setMessage(idMsg);
            builder.setNeutralButton(R.string.close, null);
            dlg=builder.create();
        }
        dlg.show();
    }

    @Override
    public void onClick(DialogInterface dlg, int btn) {
        // Only OK carries this listener; it hides the keyboard before checking the entry.
        if (btn==DialogInterface.BUTTON_POSITIVE) {
            Dialog dialog = (Dialog) dlg;
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            CharSequence input = m_textInput.getText();
            // For example, with "1234" stored, entering "1234" removes the lock, and entering "12"
            // shows the bad-password message.
            if (m_password==null){
                if (!TextUtils.isEmpty(input)){
                    PreferenceUtil.setString(PREF_KEY_PASSWORD, input.toString());
                }
            }else if (TextUtils.equals(m_password, input)){
                m_password = null;
                PreferenceUtil.removeKey(PREF_KEY_PASSWORD);
            }else {
                showMessage(R.string.parental_lock_password_bad);
            }
        }

        // Listeners are notified after every OK, including after a wrong password, and any
        // exception they throw is swallowed.
        try {// the parent or its fragments may not implement the listener
            if (m_parent!=null){
                if (m_parent instanceof OnParentalLockChangedListener){
                    ((OnParentalLockChangedListener)m_parent).onParentalLockChanged();
                } else if (m_parent instanceof FragmentActivity){
                    FragmentManager fm = ((FragmentActivity)m_parent).getSupportFragmentManager();
                    List<Fragment> frags = fm.getFragments();
                    for (Fragment fr : frags ){
                        if (fr.isVisible() && fr instanceof OnParentalLockChangedListener){
                            ((OnParentalLockChangedListener)fr).onParentalLockChanged();
                            // Only the first visible matching fragment is notified.
                            break;
                        }
                    }
                }
            }
        }catch (Throwable e) {
        }
    }
    
    public static boolean lockIsActive() {
        return !TextUtils.isEmpty(PreferenceUtil.getString(PREF_KEY_PASSWORD, null));
    }
    
    private void showMessage(int idMsg){
        // A fresh instance shows the message, so this instance's m_password and m_textInput are
        // left as they are.
        new DialogParentalLock().show(m_parent, idMsg);
    }
    public interface OnParentalLockChangedListener {
        public void onParentalLockChanged();
    }
}
