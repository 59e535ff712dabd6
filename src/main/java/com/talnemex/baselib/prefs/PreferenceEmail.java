/*
 * An email text preference that, when its dialog opens on text that does not parse as a valid
 * email, fills in the device account's email and remembers the old text. onCreateDialogView sets
 * mIsEmailDefault and mTextBeforeDefault, and onDialogClosed reads them, so the two run as a pair
 * for each dialog.
 */
package com.talnemex.baselib.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.utils.Email;

public class PreferenceEmail extends EditTextPreference {

    private boolean mIsEmailDefault;

    private String mTextBeforeDefault;

    public PreferenceEmail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceEmail(Context context) {
        super(context);
    }

    @Override
    protected View onCreateDialogView() {
        Email email = Email.parse(getText());
        if (email.isInValid()) {
            mTextBeforeDefault = getText();
            setText(Email.getAccountEMail(getContext()).toString());
            mIsEmailDefault = true;
        } else {
            mIsEmailDefault = false;
        }

        return super.onCreateDialogView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling after the account email was filled in puts the earlier text back, so the
        // substitution is never kept without confirmation.
        if (mIsEmailDefault && !positiveResult) {
            setText(mTextBeforeDefault);
            clearEmail();
        } else if (isEmailInValid()) {
            showInvalidEmailNotification();
            clearEmail();
        }

        super.onDialogClosed(positiveResult);
    }

    private void showInvalidEmailNotification() {
        Toast.makeText(getContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
    }

    private boolean isEmailInValid() {
        String text = getEditText().getText().toString();
        return Email.parse(text).isInValid();
    }

    private void clearEmail() {
        getEditText().setText("");
    }
}
