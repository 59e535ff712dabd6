/*
 * Keeps a list of local broadcast receivers whose registration follows the fragment's resumed
 * state. All of them are registered in onResume and unregistered in onPause, and one added while
 * resumed is registered at once. Receivers are identified only by the receiver object, so removal
 * needs just the receiver. send posts a bundle as a local broadcast on the same send-URL action
 * that BaseBehaveFragment uses.
 */
package com.talnemex.baselib.fragment;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBroadcastFragment extends BaseFragment {

    private final List<BroadcastAction> mActions = new ArrayList<BroadcastAction>();

    public BaseBroadcastFragment() {
    }

    @Override
    public void onPause() {
        for (BroadcastAction act : mActions) {
            mLocalBroadcast.unregisterReceiver(act.mReciever);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BroadcastAction act : mActions) {
            mLocalBroadcast.registerReceiver(act.mReciever, act.mFilter);
        }
    }

    protected void send(Bundle bundle) {
        if (bundle != null) {
            // The bundle's entries are copied into the intent's extras, so receivers read them as
            // top-level extras; a null bundle sends nothing.
            final Intent intent = new Intent(".page_send_url");
            intent.putExtras(bundle);
            mLocalBroadcast.sendBroadcast(intent);
        }
    }

    protected void unregisterLocalReciever(BroadcastReceiver reciever) {
        if (reciever != null) {
            // A probe with a null filter is enough because equals and hashCode look only at the
            // receiver. ArrayList.remove drops only the first match if the receiver was added
            // twice.
            final BroadcastAction act = new BroadcastAction(null, reciever);
            mActions.remove(act);
            if (mLocalBroadcast != null) {
                mLocalBroadcast.unregisterReceiver(reciever);
            }
        }
    }

    protected void registerLocalReciever(IntentFilter action, BroadcastReceiver reciever) {
        final BroadcastAction act = new BroadcastAction(action, reciever);
        mActions.add(act);
        // When not resumed, the receiver waits in the list for the next onResume.
        if (isResumed()) {
            mLocalBroadcast.registerReceiver(act.mReciever, act.mFilter);
        }
    }

    private static class BroadcastAction {

        public final IntentFilter mFilter;
        public final BroadcastReceiver mReciever;

        public BroadcastAction(IntentFilter action, BroadcastReceiver reciever) {
            mFilter = action;
            mReciever = reciever;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mReciever == null ? 0 : mReciever.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof BroadcastAction))
                return false;
            BroadcastAction other = (BroadcastAction) obj;
            if (mReciever == null) {
                if (other.mReciever != null)
                    return false;
            } else if (!mReciever.equals(other.mReciever))
                return false;
            return true;
        }
    }
}
