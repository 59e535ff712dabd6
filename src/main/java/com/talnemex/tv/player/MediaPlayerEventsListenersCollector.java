/*
 * Fans player lifecycle events out to any number of listeners. It is itself an
 * IMediaPlayerEventsListener, and it passes each callback it receives, with the same arguments, to
 * every registered listener in registration order. Each dispatch first takes a snapshot of the
 * list under the object lock through collectListeners, then calls the listeners outside the lock.
 * This lets a listener register another one during a callback, but the new one only sees later
 * events. The last attached player is kept so that a listener added later is attached to it at
 * once.
 */
package com.talnemex.tv.player;

import com.talnemex.tv.states.IMediaPlayerEventsListener;

import java.util.ArrayList;

public final class MediaPlayerEventsListenersCollector implements IMediaPlayerEventsListener {

    /**
     * Listeners in registration order, guarded by this object's lock. Duplicates are kept, so a
     * listener added twice receives every event twice.
     */
    private final ArrayList<IMediaPlayerEventsListener> mListeners = new ArrayList<IMediaPlayerEventsListener>(4);

    private IMediaPlayer mPlayer;

    /**
     * This player is the one handed to listeners registered before any onAttachMediaPlayer call.
     */
    public MediaPlayerEventsListenersCollector(TalneMexMediaPlayer player) {
        mPlayer = player;
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer player) {
        // Stored before dispatch so that listeners added from now on are attached to the new
        // player instead of the old one.
        mPlayer = player;
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            // A listener that throws ends the loop, and the listeners after it miss this event;
            // the same holds in every dispatch method below.
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onAttachMediaPlayer(player);
        }
    }

    /**
     * Null is ignored. The listener is attached to the current player before it joins the list, so
     * no lifecycle event can reach it ahead of its attach call.
     */
    public void addListener(final IMediaPlayerEventsListener listener) {
        if (listener != null) {
            if (mPlayer != null)
                listener.onAttachMediaPlayer(mPlayer);

            // The attach call above runs outside the lock, so concurrent dispatchers are blocked
            // only for the list update.
            synchronized (this) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void onReset() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onReset();
        }
    }

    @Override
    public void onSetDataSource(String dataSourceUrl, int resumeFromSeconds) {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onSetDataSource(dataSourceUrl, resumeFromSeconds);
        }
    }

    @Override
    public void onPrepareAsync() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onPrepareAsync();
        }
    }

    @Override
    public void onPrepareSync() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onPrepareSync();
        }
    }

    @Override
    public void onStart() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onStart();
        }
    }

    @Override
    public void onStop() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onStop();
        }
    }

    @Override
    public void onPause() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onPause();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onCompletion();
        }
    }

    @Override
    public void onError(int what, int extra) {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onError(what, extra);
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onInfo(what, extra);
        }
    }

    @Override
    public void onPrepared() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onPrepared();
        }
    }

    @Override
    public void onSeekComplete() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onSeekComplete();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onRelease() {
        IMediaPlayerEventsListener[] listeners = collectListeners();
        if (listeners != null) {
            for (int i = 0, l = listeners.length; i < l; i++)
                listeners[i].onRelease();
        }
    }

    /**
     * Copies the list under the lock, so dispatch iterates over a fixed array while other threads
     * add listeners. With two listeners it returns a new two-element array. It returns null, not
     * an empty array, when nothing is registered, which is why every caller checks for null.
     */
    private final synchronized IMediaPlayerEventsListener[] collectListeners() {
        IMediaPlayerEventsListener[] callbacks = null;
        if (mListeners.size() > 0)
            callbacks = mListeners.toArray(new IMediaPlayerEventsListener[mListeners.size()]);
        return callbacks;
    }
}
