/*
 * Shows a sign-in dialog that collects a login and password, starts authentication and reacts to
 * the result broadcast. The keys present in mAuthTypeUrls choose the mode: a "password" key turns
 * the login into a masked phone field with a link to request the password by SMS, and an "imsi"
 * key adds a third button. Credentials are stored through PreferenceUtil before each request; the
 * result receiver re-enables the controls, shows the message and, on success, dismisses the dialog
 * and reloads a page, while a failure clears the stored password. Static helpers convert between
 * bare digits and the masked phone text built from the resource country code and pattern, and an
 * SMS receiver copies a code from a matching message into the password field.
 */
package com.talnemex.tv.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvApplication;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.dialogs.BaseDialogAuth;
import com.talnemex.utils.dialogs.DialogProgress;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogUserAuth extends BaseDialogAuth implements DialogInterface.OnClickListener {
    private EditText mLogin;
    private EditText mPassword;
    /**
     * Path fragment: when mBaseUrl contains it, a successful login reloads the account XML instead
     * of mBaseUrl.
     */
    private String mLoginPath;
    private String mResetSmsPath;
    /**
     * Maps an auth method key ("password", "imsi" or another provider key) to its request URL;
     * which keys exist decides the fields, buttons and request sent.
     */
    private HashMap<String, String> mAuthTypeUrls;
    private View mProgress;
    private TextView mStatus;
    private TextView mLink;

    /**
     * Set only by the SMS link and cleared by the positive and neutral buttons; it lets
     * SmsReceiver fill the password and makes a successful result keep the dialog open.
     */
    private boolean mIsMessageRequested = false;
    /**
     * Registered in onCreate only when the sms_codes array is non-empty, and unregistered in
     * onDestroy.
     */
    private final SmsReceiver mSmsReceiver = new SmsReceiver();

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel by back press or outside touch is handled the same as the negative button.
        skipUserAuth();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button is handled here; the positive and neutral buttons get their own
        // listeners once the dialog is shown.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            skipUserAuth();
        }
    }

    private void skipUserAuth() {
        // Unregistering first means a result that arrives late is no longer handled once the user
        // has skipped.
        ApplicationBase.getInstance().getLocalBroadcastManager()
                .unregisterReceiver(mUserAuthResultReceiver);
        String url;
        // A non-empty stored password counts as an earlier sign-in that skipping must undo.
        boolean isAuthorized = !TextUtils.isEmpty(PreferenceUtil.getString("userPass"));
        PreferenceUtil.setInt("authorizedByDialog", 0);
        PreferenceUtil.putBool("userSkip", true);
        if (isAuthorized) {
            // With that provider entry, skipping signs out: credentials and cookies are cleared,
            // its URL is sent, and one second later the account XML is reloaded.
            if (mAuthTypeUrls.containsKey("tattelecom")) {
                PreferenceUtil.setString("userPass", "");
                PreferenceUtil.setString("userName", "");
                ApplicationBase.getInstance().clearCookies(getActivity());
                sendUrl(mAuthTypeUrls.get("tattelecom"), true);
                url = TvApplication.getInstance().getAccountXmlUrl();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUrl(url, false);
                    }
                }, 1000L);
            }
        } else {
            // With nothing to undo, the hosting activity is told the dialog closed, if it listens.
            Activity activity = getActivity();
            if (activity instanceof OnDialogCloseListener) {
                ((OnDialogCloseListener) activity).onDialogClose(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is recreated, the fields set by setArguments are restored from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mBaseUrl = savedInstanceState.getString("baseUrl");
            mAuthTypeUrls = (HashMap<String, String>) savedInstanceState.getSerializable("hashMap");
            mReason = savedInstanceState.getString("android.intent.extra.TITLE");
            mLoginPath = savedInstanceState.getString("login_path", null);
        }
        String[] smsAddresses = getResources().getStringArray(R.array.sms_codes);
        if (smsAddresses.length > 0) {
            ApplicationBase.getInstance().getLocalBroadcastManager()
                    .registerReceiver(mSmsReceiver, new IntentFilter("sms_received"));
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the same keys that onSaveInstanceState writes, so both paths fill the fields the
        // same way.
        mBaseUrl = args.getString("baseUrl");
        mReason = args.getString("android.intent.extra.TITLE");
        mLoginPath = args.getString("login_path", null);
        mResetSmsPath = args.getString("reset_password_via_sms_url");
        mAuthTypeUrls = (HashMap<String, String>) args.getSerializable("hashMap");
    }

    /**
     * Decides whether the positive button may be enabled. Because && binds tighter than ||, the
     * test reads: in password mode the login must be non-empty and hold no '_' placeholder, so
     * every mask digit is filled; otherwise the login only has to be non-empty; in both modes the
     * trimmed password must be non-empty.
     */
    private boolean isAllFieldsCorrect() {
        boolean isSmsPassword = mAuthTypeUrls.containsKey("password");
        boolean isDataCorrect =
                (!TextUtils.isEmpty(mLogin.getText().toString().trim()) &&
                        !(mLogin.getText().toString().indexOf('_') > -1) &&
                        isSmsPassword ||
                        !isSmsPassword &&
                                !TextUtils.isEmpty(mLogin.getText().toString().trim())
                ) &&
                        !TextUtils.isEmpty(mPassword.getText().toString().trim());
        return isDataCorrect;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View signView = getActivity().getLayoutInflater().inflate(R.layout.signin_dialog, null);
        UserInfoWatcher userInfoWatcher = new UserInfoWatcher();
        mLogin = (EditText) signView.findViewById(R.id.login);
        mPassword = (EditText) signView.findViewById(R.id.pass);
        mPassword.addTextChangedListener(userInfoWatcher);
        mProgress = signView.findViewById(R.id.progress_bar);
        mStatus = (TextView) signView.findViewById(R.id.status);
        mLink = (TextView) signView.findViewById(R.id.link);
        // In password mode the login is a phone mask kept in shape by PhoneWatcher; otherwise it
        // is free text checked by UserInfoWatcher.
        if (mAuthTypeUrls.containsKey("password")) {
            mLogin.addTextChangedListener(new PhoneWatcher());
            mLogin.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else {
            mLogin.addTextChangedListener(userInfoWatcher);
        }
        String statusText = null;
        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("status");
        }
        // A reason passed in by the caller wins over the status text saved before recreation.
        if (!TextUtils.isEmpty(mReason)) {
            mStatus.setText(mReason);
        } else if (!TextUtils.isEmpty(statusText)) {
            mStatus.setText(statusText);
        }
        if (mStatus.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(mStatus.getText()))
            mStatus.setVisibility(View.VISIBLE);

        alert.setCancelable(true)
                .setTitle(R.string.login)
                .setPositiveButton(R.string.login, this)
                .setNegativeButton(mAuthTypeUrls.containsKey("password")
                        ? R.string.back
                        : R.string.skip, this)
                .setOnCancelListener(this)
                .setView(signView);

        if (mAuthTypeUrls.containsKey("imsi")) {
            alert.setNeutralButton(R.string.login_with_lte, this);
        }

        // The link builds the SMS request from the account's reset URL, not from mResetSmsPath,
        // and substitutes $MSISDN with the country code plus the entered digits.
        if (mAuthTypeUrls.containsKey("password")) {
            mLink.setPaintFlags(mLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mLink.setText(R.string.request_sms_with_password);
            mLink.setVisibility(View.VISIBLE);
            mLink.setEnabled(mLogin.getText().toString().indexOf('_') == -1);
            mLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = null;
                    Bundle res = ApplicationInit.getAccount();
                    if (res != null) {
                        url = res.getString("reset_password_via_sms_url", null);
                    }
                    if (!TextUtils.isEmpty(url)) {
                        mIsMessageRequested = true;
                        PreferenceUtil.putBool("messageRequested", true);
                        sendFakeAuthUrl(url.replace("$MSISDN",
                                editToPhone(mLogin.getText().toString(), true)));
                    }
                }
            });
        }

        final AlertDialog dialog = alert.create();

        // AlertDialog buttons do not exist until the dialog is shown, so button setup waits 100
        // ms. Replacing the positive and neutral click listeners on the buttons themselves stops
        // the dialog from closing on click, which keeps it open while the request runs.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(mStatus.getText())) {
                    mStatus.setVisibility(View.VISIBLE);
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isAllFieldsCorrect());
                if (mAuthTypeUrls.containsKey("imsi")) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                }
                if (mAuthTypeUrls.containsKey("password")) {
                    mPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                // Stores the credentials before sending, because the request and the result
                // receiver both read them from preferences. In password mode the stored name is
                // the country code plus digits, for example "1555…" from "+1(555)…".
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PreferenceUtil.putBool("userSkip", false);
                        mIsMessageRequested = false;
                        if (mAuthTypeUrls.containsKey("password")) {
                            PreferenceUtil.setString("userName", editToPhone(
                                    mLogin.getText().toString().trim(), true));
                        } else
                            PreferenceUtil.setString("userName", mLogin.getText().toString().trim());
                        PreferenceUtil.setString("userPass", mPassword.getText().toString().trim());
                        // Locks the buttons and cancel while a request runs;
                        // mUserAuthResultReceiver unlocks them when a result arrives.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        if (mAuthTypeUrls.containsKey("imsi")) {
                            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                        }
                        dialog.setCancelable(false);
                        mProgress.setVisibility(View.VISIBLE);
                        if (mAuthTypeUrls.containsKey("password")) {
                            ApplicationInit.getXmlExchangeManager().onNeedAuth(mAuthTypeUrls.get(
                                    "password"), mBaseUrl);
                        } else if (mAuthTypeUrls.containsKey("tattelecom")) {
                            sendUrl(mAuthTypeUrls.get("tattelecom"), true);
                        }
                    }
                });

                if (mAuthTypeUrls.containsKey("imsi")) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PreferenceUtil.putBool("userSkip", false);
                            mIsMessageRequested = false;
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                            if (mAuthTypeUrls.containsKey("imsi")) {
                                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                            }
                            dialog.setCancelable(false);
                            mProgress.setVisibility(View.VISIBLE);

                            if (mAuthTypeUrls.containsKey("imsi")) {
                                sendUrl(mAuthTypeUrls.get("imsi"), true);
                            }
                        }
                    });
                }
                // Prefills the mask with the last login or the SIM line number; setText runs
                // PhoneWatcher, which re-formats it.
                if (mAuthTypeUrls.containsKey("password")) {

                    mLogin.setText(phoneToEdit(getDefaultPhone()));
                }
            }
        }, 100L);
        // Registered on every dialog creation and removed in skipUserAuth and onDestroy.
        IntentFilter filter = new IntentFilter(".handle_user_auth_result");
        filter.addAction(".page_message");
        ApplicationBase.getInstance().getLocalBroadcastManager()
                .registerReceiver(mUserAuthResultReceiver, filter, 20);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("hashMap", mAuthTypeUrls);
        outState.putString("baseUrl", mBaseUrl);
        outState.putString("android.intent.extra.TITLE", mReason);
        // The saved status text is shown again by onCreateDialog only when mReason is empty.
        outState.putString("status", mStatus.getText().toString());
        outState.putString("login_path", mLoginPath);
        outState.putString("user", mLogin.getText().toString());
        outState.putString("password", mPassword.getText().toString());
    }

    @Override
    public void onDestroy() {
        ApplicationBase.getInstance().getLocalBroadcastManager()
                .unregisterReceiver(mUserAuthResultReceiver);
        ApplicationBase.getInstance().getLocalBroadcastManager()
                .unregisterReceiver(mSmsReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mUserAuthResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An ordered delivery stops here, so receivers with lower priority do not also handle
            // the auth result.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }

            boolean status = intent.getBooleanExtra("status", false);
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            // Fields missing from the intent, or a false status, are read from a nested "bundle"
            // extra. A false status may become true from it, but a true status is never
            // downgraded.
            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(title) || !status) {
                Bundle bundle = intent.getBundleExtra("bundle");
                if (bundle != null) {
                    if (TextUtils.isEmpty(message)) {
                        message = bundle.getString("message");
                    }
                    if (TextUtils.isEmpty(title)) {
                        title = bundle.getString("title");
                    }
                    if (!status)
                        status = bundle.getBoolean("status", false);
                }
            }

            // getDialog can be null if the result arrives when no dialog is attached, so only the
            // controls that need it are skipped.
            AlertDialog dialog = ((AlertDialog) getDialog());
            if (dialog != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isAllFieldsCorrect());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                if (mAuthTypeUrls.containsKey("imsi")) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                }
                dialog.setCancelable(true);
                mProgress.setVisibility(View.GONE);
            }
            mLink.setEnabled(mLogin.getText().toString().indexOf('_') == -1);

            // In password mode result messages are not shown in the status line.
            if (!TextUtils.isEmpty(message) && !mAuthTypeUrls.containsKey("password")) {
                mReason = message;
                mStatus.setText(message);
                // The error color is used when the request failed, or when it succeeded but its
                // title is "error".
                if (!status
                        || !TextUtils.isEmpty(title) && "error".equals(title)) {
                    mStatus.setTextColor(Color.parseColor("#ffff4444"));
                }
                mStatus.setVisibility(View.VISIBLE);
            }
            if (status) {
                // A success that answers an SMS request only clears the stored request flag and
                // leaves the dialog open, so the code that arrives can still be entered.
                if (mIsMessageRequested) {
                    PreferenceUtil.putBool("messageRequested", false);
                } else {

                    if (dialog != null) {
                        DialogUserAuth.this.dismiss();
                    }

                    if (!mAuthTypeUrls.containsKey("password")) {
                        PreferenceUtil.setInt("authorizedByDialog", 1);
                    }

                    // The options menu is rebuilt so it can reflect the new sign-in state.
                    getActivity().supportInvalidateOptionsMenu();
                    if (!TextUtils.isEmpty(mLoginPath)
                            && mBaseUrl.contains(mLoginPath)) {
                        sendUrl(TvApplication.getInstance().getAccountXmlUrl(), false);
                    } else {
                        // In password mode a progress dialog is shown and, one second later, the
                        // stored password is cleared before mBaseUrl is reloaded.
                        if (mAuthTypeUrls.containsKey("password")) {
                            if (getActivity() instanceof BaseSupportActivity) {
                                ((BaseSupportActivity) getActivity()).showDialog(
                                        DialogProgress.newInstance());
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PreferenceUtil.setString("userPass", "");
                                    sendUrl(mBaseUrl, true);
                                }
                            }, 1000L);
                        } else {
                            sendUrl(mBaseUrl, true);
                        }
                    }
                }
            } else {
                // A failed result drops the stored password so a bad one is not kept.
                PreferenceUtil.setString("userPass", "");
            }
        }
    };

    /**
     * Matches one or more colons, optional whitespace, then digits in double quotes, and captures
     * the digits. For example, message text of code: "4821" gives "4821".
     */
    private static final Pattern TELE2_MESSAGE_CODE_PATTERN = Pattern.compile(":+\\s*\"(\\d+)\"");


    private final class SmsReceiver extends BaseReciever {

        @Override
        public void onReceive(Context context, Intent intent) {
            String[] smsAddresses = context.getResources().getStringArray(R.array.sms_codes);
            Bundle pdusBundle = intent.getExtras();
            // Every extra whose key is found in sms_codes and has a string value is scanned; the
            // first matching code in each message is used.
            if (smsAddresses.length != 0 && pdusBundle != null && !pdusBundle.isEmpty()) {
                for (String addressKey : pdusBundle.keySet()) {
                    if (Util.findInArray(smsAddresses, addressKey) >= 0 && addressKey != null && pdusBundle.getString(addressKey) != null) {
                        Matcher matcher = TELE2_MESSAGE_CODE_PATTERN.matcher(pdusBundle.getString(addressKey));
                        if (matcher.find()) {
                            final String code = matcher.group(1);
                            if (!TextUtils.isEmpty(code)) {
                                // A code is applied only after the user asked for an SMS password.
                                // Posting to the view puts the setText on the UI thread.
                                if (mIsMessageRequested) {
                                    mPassword.post(new Runnable() {
                                        public void run() {
                                            mPassword.setText(code);
                                        }
                                    });
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private final class UserInfoWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        /**
         * Re-checks the positive button on each edit. The link stays enabled only while it is
         * shown and the login has no '_' left.
         */
        @Override
        public void afterTextChanged(Editable s) {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(isAllFieldsCorrect());
            mLink.setEnabled(mLink.isShown() && mLogin.getText().toString().indexOf('_') == -1);
        }
    }

    /**
     * Read from resources during class initialization, so the application instance must exist
     * before this class is first used.
     */
    private static final String DEFAULT_CC = ApplicationBase.getInstance().getResources().getString(R.string.default_country_code);
    private static final String DEFAULT_COUNTRY_PHONE_PATTERN = ApplicationBase.getInstance().getResources().getString(R.string.default_country_phone_pattern);
    /**
     * The full mask is "+", the country code, then the pattern. For example, with code "1" and
     * pattern "(___)___-____" it is "+1(___)___-____".
     */
    private static final String FORMAT = "+" + DEFAULT_CC + DEFAULT_COUNTRY_PHONE_PATTERN;

    private static int sPhoneWithoutCcLength = 0;

    // Number of digit placeholders ('_') in the local phone pattern
    static {
        for (int i = 0; i < DEFAULT_COUNTRY_PHONE_PATTERN.length(); i++) {
            if (DEFAULT_COUNTRY_PHONE_PATTERN.charAt(i) == '_') {
                sPhoneWithoutCcLength++;
            }
        }
    }

    /**
     * Walks FORMAT and puts the next input character in place of each '_' until the input runs
     * out, leaving the rest as '_'. With the mask above, "555" gives "+1(555)___-____". Input
     * longer than the number of placeholders is cut off, and empty input returns the bare mask.
     */
    private static String fillFormatWithPhone(String phoneBody) {
        if (TextUtils.isEmpty(phoneBody)) {
            return FORMAT;
        }
        int curNumberAt = 0;
        int numbersLength = phoneBody.length();
        int formatLength = FORMAT.length();
        StringBuilder sb = new StringBuilder(formatLength);

        for (int i = 0; i < formatLength; i++) {
            char curr = FORMAT.charAt(i);
            if (curr == '_' && curNumberAt < numbersLength) {
                curr = phoneBody.charAt(curNumberAt++);
            }
            sb.append(curr);
        }
        return sb.toString();
    }

    /**
     * Keeps only the last sPhoneWithoutCcLength characters, which drops a leading country code.
     * With 10 placeholders, "15551234567" becomes "5551234567" and fills the mask completely.
     */
    public static String phoneToEdit(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return FORMAT;
        }

        if (phone.length() > sPhoneWithoutCcLength) {
            phone = phone.substring(phone.length() - sPhoneWithoutCcLength);
        }

        return fillFormatWithPhone(phone);
    }

    /**
     * The last stored login wins over the SIM line number, which may be null; a null or empty
     * result gives the bare mask.
     */
    private String getDefaultPhone() {
        String phone = getLastLogin();
        if (TextUtils.isEmpty(phone)) {
            phone = getPhoneNumber();
        }
        return phone;
    }

    private String getLastLogin() {
        return PreferenceUtil.getString("userName");
    }

    private String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getLine1Number() : null;
    }

    /**
     * Turns masked text back into digits. It starts after "+" and the country code, keeps only
     * digits and stops at the first '_'. For "+1(555)12_-____", it returns "55512", or "155512"
     * with withCC. The input must start with "+" plus the country code, or the code's characters
     * are skipped as if they were.
     */
    private static String editToPhone(String phone, boolean withCC) {
        StringBuilder sb = new StringBuilder();
        if (withCC) {
            sb.append(DEFAULT_CC);
        }
        char curr = ' ';
        for (int i = DEFAULT_CC.length() + 1; i < phone.length() && curr != '_'; i++) {
            curr = phone.charAt(i);
            if (curr >= '0' && curr <= '9') {
                sb.append(curr);
            }
        }
        return sb.toString();
    }

    private final class PhoneWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String curPhone = mLogin.getText().toString();
            // When a digit is typed into the mask, the text is one character longer than FORMAT.
            // Cutting the tail drops one trailing placeholder, so "+1(5555)___-____" keeps the new
            // digit and editToPhone reads 5555.
            if (curPhone.length() > FORMAT.length()) {
                curPhone = curPhone.substring(0, FORMAT.length());
            }
            String resPhone = phoneToEdit(editToPhone(curPhone, false));

            // The listener is removed while the text is rewritten, so its own setText does not
            // call it again.
            mLogin.removeTextChangedListener(this);

            mLogin.setText(resPhone);

            // The cursor goes to the first empty placeholder, or to the end when the number is
            // complete.
            int selectedPos = resPhone.indexOf('_');

            if (selectedPos == -1) {
                selectedPos = resPhone.length();
            }

            // If a ')' or '-' sits just before the cursor, the cursor moves in front of it.
            // Backspace then deletes a digit, not a separator that re-formatting would restore
            // straight away.
            if (resPhone.charAt(selectedPos - 1) == '-' || resPhone.charAt(selectedPos - 1) == ')') {
                selectedPos--;
            }

            mLogin.setSelection(selectedPos);

            mLogin.addTextChangedListener(this);
        }

        /**
         * Refreshes the positive button and the SMS link the same way UserInfoWatcher does, since
         * this watcher takes its place on the login field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(isAllFieldsCorrect());
            mLink.setEnabled(mLink.isShown() && mLogin.getText().toString().indexOf('_') == -1);
        }
    }

}
