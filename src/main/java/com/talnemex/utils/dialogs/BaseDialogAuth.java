/*
 * Abstract base for dialog fragments that request pages by sending local broadcasts with the
 * ".page_send_url" action through the application's LocalBroadcastManager. Subclasses share
 * mHandler for posting work. isShowingOn lets callers find out whether a fragment tagged
 * "authdialog" is already present before they show another one.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;

public abstract class BaseDialogAuth extends DialogFragment {
    /**
     * Created when the fragment is constructed, so it posts to the Looper of the constructing
     * thread.
     */
    protected Handler mHandler=new Handler();
    protected String mBaseUrl;
    protected String mUrl;
    protected String mReason;
    private OnDialogCloseListener mCloseListener;

    public interface OnDialogCloseListener {
        public void onDialogClose(DialogFragment dialog);
    }
    
    public void setOnDialogCloseListener(OnDialogCloseListener listener){
        mCloseListener = listener;
    }
    
    /**
     * The broadcast goes out 100 ms later, not at once, so work posted to mHandler without a delay
     * (such as the device deletion in DialogDevices) is broadcast first. "getPar" is always 2, and
     * "postPar" is added as 1 only when authorize is true.
     */
    protected void sendUrl(final String url, final boolean authorize){
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                Intent intent = new Intent(".page_send_url");
                intent.putExtra("url", url);
                intent.putExtra("getPar", 2);
                if (authorize){
                    intent.putExtra("postPar", 1);
                }
                ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            }
        },100);
    }
    public static boolean isShowingOn(Activity activity) {
        boolean showing = false;
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            Fragment authDialog = fm.findFragmentByTag("authdialog");
            showing = authDialog!=null
                    && authDialog instanceof DialogFragment
                    && authDialog.isVisible();
            LogTv.d("BaseDialogAuth","** showing is "+showing);
            showing = authDialog!=null
                    && authDialog instanceof DialogFragment;
        }
        return showing;
    }
}
