/*
 * Keeps listeners as weak references grouped by hashCode in a SparseArray, so registering a
 * listener does not keep it from being garbage collected. addListener appends to the bucket for
 * the listener's hash, and removeListener removes the first equal entry in that bucket.
 * handleListeners passes the given value to the subclass's handleListener for each still-reachable
 * listener. Cleared references are dropped whenever a bucket is walked, and handleListeners also
 * drops empty buckets.
 */
package com.talnemex.utils;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class allows to handle listeners as WeakReferences.
 * It removes all listeners which has been garbage collected
 */
public abstract class ReferenceListeners<T, V> {
    private final SparseArray<LinkedList<WeakReference<T>>> mStateListeners = new SparseArray<LinkedList<WeakReference<T>>>();

    public void addListener(final T listener) {
        if (listener == null) {
            return;
        }
        // Adding the same listener twice stores two references, so it is notified twice and needs
        // two removeListener calls.
        final int hash = listener.hashCode();
        LinkedList<WeakReference<T>> list = mStateListeners.get(hash);
        if (list == null) {
            list = new LinkedList<WeakReference<T>>();
            mStateListeners.append(hash, list);
        }
        list.add(new WeakReference<T>(listener));
    }

    public void removeListener(final T listener) {
        if (listener == null) {
            return;
        }
        final int hash = listener.hashCode();
        final LinkedList<WeakReference<T>> list = mStateListeners.get(hash);
        if (list != null) {
            final Iterator<WeakReference<T>> i = list.iterator();
            while (i.hasNext()) {
                final WeakReference<T> ref = i.next();
                final T candidate = ref.get();
                // Cleared references met before the match are pruned; the walk stops at the first
                // match, so later entries stay.
                if (candidate == null) {
                    // remove garbage references
                    i.remove();
                } else if (listener.equals(ref.get())) {
                    i.remove();
                    return;
                }
            }
        }
    }

    public void handleListeners(final V object) {
        for (int i = 0, l = mStateListeners.size(); i < l; i++) {
            final LinkedList<WeakReference<T>> list = mStateListeners.valueAt(i);
            if (list == null || list.isEmpty()) {
                // Emptied buckets, such as one whose last entry removeListener took, are removed
                // here, and l shrinks with the array.
                mStateListeners.removeAt(i);
                --l;
                // the next entry has shifted to index i
                i--;
                continue;
            }
            final Iterator<WeakReference<T>> iterator = list.iterator();
            while (iterator.hasNext()) {
                final WeakReference<T> ref = iterator.next();
                final T listener = ref.get();
                if (listener == null) {
                    // remove garbage references
                    iterator.remove();
                    continue;
                }
                handleListener(listener, object);
            }
        }
    }

    protected abstract void handleListener(T listener, V object);
}
