/*
 * Lets the user post a message to their Facebook feed through a dialog, with no layout of its own.
 * onResume schedules publishStory, which opens a read session if the active one is unopened,
 * requests the publish permission if it is missing, or otherwise builds and shows the share
 * dialog. When the permission arrives, onSessionStateChange sees the pending flag and calls
 * publishStory again. Pressing share posts the message, the chosen privacy value and an optional
 * link in the background.
 */
package com.talnemex.sociallib.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.talnemex.sociallib.R;
import com.talnemex.utils.LogTv;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ShareActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    private static final String TAG = ShareActivity.class.getName();
    /**
     * Permissions the session must hold before the dialog is shown; isSubsetOf checks them against
     * the session's granted list.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Bundle keys under which onSaveInstanceState stores the two flags and onCreate reads them
     * back.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final String DIALOG_DISPLAYED = "dialogDisplayed";
    /**
     * Indexed directly by the privacy spinner's selected position, so the spinner's items must
     * follow this order and number no more than three.
     */
    private static final String[] PRIVACY_PARAMETERS = {
            "{'value':'EVERYONE'}", "{'value':'ALL_FRIENDS'}", "{'value':'SELF'}"
    };
    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Set when publish permission is requested and cleared once the updated token arrives, so only
     * that state change republishes.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * True once the share dialog has been built for showing; onResume checks it together with
     * mDialog to decide whether to schedule publishStory.
     */
    private boolean dialogDisplayed = false;
    private EditText messageEditText = null;
    private AlertDialog mDialog = null;
    private Handler mHandler;
    private Spinner privacySpinner = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing results to the helper lets the SDK finish login and permission requests started
        // here; a share dialog result, success or error, ends the activity.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                finish();
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Keeping the pending flag lets a recreated activity still republish when the requested
        // permission's token update arrives.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        outState.putBoolean(DIALOG_DISPLAYED, dialogDisplayed);
    }

    /**
     * Returns false at the first element of subset missing from superset and true otherwise,
     * including for an empty subset; for example ["publish_actions"] against ["public_profile"]
     * gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        LogTv.i(TAG, "Session " + state.toString());
        // OPENED_TOKEN_UPDATED follows a granted permission request; the flag is cleared first so
        // a later token update does not publish again.
        if (pendingPublishReauthorization &&
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            publishStory();
        } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
            if (exception != null) {
                LogTv.e(TAG, exception.getMessage());
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogDisplayed = false;
        if (savedInstanceState != null) {
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
            dialogDisplayed = savedInstanceState.getBoolean(DIALOG_DISPLAYED, false);
        }
        mHandler = new Handler();
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    /**
     * Schedules publishStory 200 ms later on the main thread; the dialog appears only if that call
     * finds the session open with publish permission.
     */
    private void showDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                publishStory();
            }
        }, 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    public void publishStory() {
        try {
            Session session = Session.getActiveSession();

            // An active session that is neither opened nor closed is opened for reading, with its
            // state changes going to statusCallback.
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            } else {
                // Passing false reopens only from a cached token without showing login UI, and can
                // return null, which skips the rest.
                session = Session.openActiveSession(this, false, statusCallback);
                if (session != null && session.isOpened()) {
                    List<String> permissions = session.getPermissions();
                    // Without publish_actions, a permission request is started, and the pending
                    // flag makes onSessionStateChange call back here when the token updates.
                    if (!isSubsetOf(PERMISSIONS, permissions)) {
                        pendingPublishReauthorization = true;
                        Session.NewPermissionsRequest newPermissionsRequest = new Session
                                .NewPermissionsRequest(this, PERMISSIONS);
                        newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                        session.requestNewPublishPermissions(newPermissionsRequest);
                    } else {
                        dialogDisplayed = true;
                        // Any earlier dialog is dismissed first so two are not shown at once.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        createShareDialog(this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.show();
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception on this path is printed and ends the activity.
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Builds the dialog with this activity handling both buttons and cancellation, prefills the
     * message from the launching intent's EXTRA_TEXT, stores it in mDialog and returns it.
     */
    private AlertDialog createShareDialog(Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(R.string.share, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setOnCancelListener(this);

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.share_message_facebook, null);

        messageEditText = (EditText) view.findViewById(R.id.message);
        messageEditText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        privacySpinner = (Spinner) view.findViewById(R.id.privacy_spinner);
        privacySpinner.setSelection(0);
        builder.setView(view);
        builder.setCancelable(true);

        mDialog = builder.create();

        return mDialog;
    }

    private String getShareLink() {
        // An empty resource string makes onClick leave the link parameter out.
        final String link = getString(R.string.share_link);

        return link;
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        // dialogDisplayed stops a second dialog from being queued each time the activity resumes;
        // a dialog dismissed on stop is shown again.
        if (!dialogDisplayed || mDialog == null) {
            showDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        uiHelper.onStop();

        // Clearing mDialog makes the next onResume pass its null check and schedule publishStory,
        // which rebuilds the dialog.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Share with non-empty text posts it; share with empty text sends nothing and leaves the
        // activity open; the other button finishes.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final String text = messageEditText.getText().toString();

            if (!TextUtils.isEmpty(text)) {
                final Session session = Session.getActiveSession();
                final Bundle postParams = new Bundle();

                postParams.putString("message", text);
                postParams.putString("privacy", PRIVACY_PARAMETERS[privacySpinner.getSelectedItemPosition()]);

                final String link = getShareLink();
                if (!TextUtils.isEmpty(link)) {
                    postParams.putString("link", link);
                }

                // Runs when the request completes; an SDK error is shown as a toast, and the
                // activity finishes in every case.
                final Request.Callback callback = new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (response == null) {
                            finish();
                            return;
                        }
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Toast.makeText(ShareActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                };

                // A POST to the feed of the session's user, run off the main thread by
                // RequestAsyncTask.
                Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Passes every session state change to onSessionStateChange; one instance serves both the
     * helper and the session opens.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }
}
