/*
 * Keeps a per-receiver queue of ordered-broadcast results. Each scheduling call stores the result
 * on the real receiver and appends it to the queue. Each delivery puts the oldest queued result
 * back on the receiver before the base shadow's onReceive runs. Results of non-ordered broadcasts
 * are set on the receiver but never queued.
 */
package com.talnemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric hands a receiver the result of an ordered broadcast when it schedules the receiver's
 * turn, not when the turn runs: two ordered broadcasts scheduled for one receiver before its first
 * turn runs (as when the market's tab pages arrive together) share the second's result, and the
 * second turn fails on it. This shadow gives each turn the result scheduled for it, in order.
 */
@Implements(BroadcastReceiver.class)
public class ShadowOrderedBroadcasts extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver mReceiver;
    /**
     * Results scheduled but not yet delivered, oldest first. There is one queue per shadow, and so
     * one per receiver instance.
     */
    private final Deque<BroadcastReceiver.PendingResult> mScheduled = new ArrayDeque<>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        // The real field is still written, so code that reads the pending result between
        // scheduling and delivery sees the latest one.
        ReflectionHelpers.setField(mReceiver, "mPendingResult", result);
        if (result != null && mReceiver.isOrderedBroadcast()) {
            mScheduled.add(result);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        if (mReceiver.isOrderedBroadcast() && !mScheduled.isEmpty()) {
            // Restores the result queued for this turn. With A then B scheduled, the first
            // delivery sets A back over B and the second gets B. An empty queue leaves the field
            // untouched.
            ReflectionHelpers.setField(mReceiver, "mPendingResult", mScheduled.poll());
        }
        super.onReceive(context, intent, abort);
    }
}
