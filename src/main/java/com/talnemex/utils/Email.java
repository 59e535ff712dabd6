/*
 * Wraps an e-mail address that has passed the platform's e-mail pattern, with one shared empty
 * instance standing for every rejected input. parse trims and validates text, and getAccountEMail
 * runs each device account name through parse and keeps the first that passes. Validity rests only
 * on whether the stored string is empty, so isValid, isInValid and toString all read the same
 * field.
 */
package com.talnemex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * E-mail address entered by the user. An invalid one prints as an empty string.
 */
public final class Email {
    private static final String TAG = "Email";
    /**
     * Shared instance for empty or malformed input.
     */
    private static final Email INVALID = new Email("");

    private final String mAddress;

    private Email(final String address) {
        mAddress = address;
    }

    public boolean isValid() {
        return mAddress.length() > 0;
    }

    public boolean isInValid() {
        return mAddress.length() == 0;
    }

    /**
     * @return the address, or an empty string for an invalid e-mail
     */
    @Override
    public String toString() {
        return mAddress;
    }

    /**
     *
     * @return
     *          instance of Email that means no valid address
     */
    public static Email getInvalidEmail() {
        return INVALID;
    }

    /**
     *
     * @param email
     *          input string; surrounding spaces are ignored
     * @return
     *          the e-mail, or the invalid one when the text is not an e-mail address
     */
    public static Email parse(final String email) {
        Email res = INVALID;
        if (!TextUtils.isEmpty(email)) {
            final String s = email.trim();
            if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                res = new Email(s);
            }
        }
        return res;
    }

    /**
     * The first account on the device whose name is an e-mail address, or the invalid e-mail when
     * there is none or the accounts cannot be read.
     */
    public static Email getAccountEMail(final Context context) {
        try {
            // Accounts are tried in the order the array gives them; the first whose name parses
            // wins.
            final Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                final Email email = parse(account.name);
                if (email.isValid()) {
                    return email;
                }
            }
        } catch (SecurityException e) {
            LogTv.e(TAG, e);
        }
        return INVALID;
    }
}
