/*
 * Gives fragments two shared behaviours: turning a URL and request flags into a local broadcast
 * for any receiver of the send-URL action, and showing a short user message. The message path
 * prefers a listener taken from the host activity in onAttach, then falls back to a Toast, and
 * finally to a log line. Every sendUrl overload funnels into the seven-argument version. That
 * version uses the local broadcast manager the superclass sets in onAttach, so it must only be
 * called once the fragment is attached.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.utils.LogTv;

public class BaseBehaveFragment extends BaseFragment {

    private static final String TAG = "BaseBehaveFragment";

    /**
     * Action of the broadcast intent; BaseBroadcastFragment.send uses the same string, so a
     * receiver for this action gets requests from both.
     */
    private static final String INTENT_FILTER_SEND_URL = ".page_send_url";

    private static final String INTENT_KEY_PARAMS_GET = "getPar";
    private static final String INTENT_KEY_PARAMS_POST = "postPar";
    private static final String INTENT_KEY_REQUEST_EXTRAS = "reqExtras";
    private static final String KEY_URL = "url";
    private static final String KEY_FORCE_CACHE = "firstCache";
    private static final String INTENT_KEY_SEND_ONLY = "sendOnly";
    private static final String KEY_FORCE_REDOWNLOAD = "forceDwnl";
    
    private OnShowMessageListener mShowMessage;
    
    public BaseBehaveFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity doesn't implement the listener, the cast fails and only a warning is
            // logged. mShowMessage then keeps its previous value, so showMessage falls back to a
            // Toast while it is null.
            mShowMessage = (OnShowMessageListener) activity;
        } catch (ClassCastException e) {
            LogTv.w(TAG, activity.toString() + " must implement OnShowMessageListener");
        }
    }
    
    public void sendUrl(String url) {
        // Defaults used by the short overloads: no forced redownload, no first-cache, paramsGet 2,
        // paramsPost 0 and a normal, not send-only, request.
        sendUrl(url, false, false, 2, 0);
    }

    public void sendUrl(String url, Bundle extras) {
        sendUrl(url, false, false, 2, 0, false, extras);
    }

    public void sendUrl(String url, boolean forceRedownload, boolean firstCache) {
        sendUrl(url, forceRedownload, firstCache, 2, 0,
                false, null);
    }
    
    /**
     * Same request but flagged send-only; the caller picks paramsGet and paramsPost stays 0.
     */
    public void sendUrlWithoutRes(String url, int paramsGet) {
        sendUrl(url, false, false, paramsGet, 0, true, null);
    }

    public void sendUrlWithoutRes(String url, int paramsGet, Bundle extras) {
        sendUrl(url, false, false, paramsGet, 0, true, extras);
    }

    public void sendUrl(String url, boolean forceRedownload, boolean firstCache, int paramsGet, int paramsPost) {
        sendUrl(url, forceRedownload, firstCache, paramsGet, paramsPost, false, null);
    }

    public void sendUrl(String url, boolean forceRedownload, boolean firstCache, int paramsGet, int paramsPost,
            boolean onlySend, Bundle extras) {
        LogTv.d(getClass().getName(), "sending url: " + url);

        // A null or empty URL sends nothing, though it was still logged above.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(INTENT_FILTER_SEND_URL);
            intent.putExtra(KEY_URL, url);
            intent.putExtra(KEY_FORCE_CACHE, firstCache);
            intent.putExtra(INTENT_KEY_SEND_ONLY, onlySend);
            intent.putExtra(KEY_FORCE_REDOWNLOAD, forceRedownload);
            intent.putExtra(INTENT_KEY_PARAMS_GET, paramsGet);
            intent.putExtra(INTENT_KEY_PARAMS_POST, paramsPost);
            // The extras key is left out entirely when no bundle is given, so a receiver finds it
            // absent rather than holding null.
            if (extras != null) {
                intent.putExtra(INTENT_KEY_REQUEST_EXTRAS, extras);
            }
            sendLocalBroadcast(intent);
        }
    }

    public void showMessage(String message) {
        // Null or empty messages are dropped without any output, not even a log line.
        if (!TextUtils.isEmpty(message)) {
            if(mShowMessage != null) {
                mShowMessage.showMessage(message);
            }
            else {
                Activity activity = getActivity();
                if(activity != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    LogTv.e(TAG, "No activity for show message.  "+message);
                }
            }
        }
    }
    
    public void showMessage(int id) {
        Activity activity = getActivity();
        if (activity == null) {
            LogTv.e(TAG, "No activity for show message. id - " + id);
            return;
        }
        try {            
            // A missing resource id is caught below and only logged; a found string then goes
            // through the same listener, Toast or log chain.
            String message = getActivity().getResources().getString(id);
            showMessage(message);
        } catch (Resources.NotFoundException e) {
            LogTv.e(TAG, e.getMessage());
        }
    }
    
    public interface OnShowMessageListener {
        public void showMessage(String message);
    }
}
