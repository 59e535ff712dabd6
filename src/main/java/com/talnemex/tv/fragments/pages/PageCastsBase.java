/*
 * Base for channel pages that show a list of casts fed by local broadcasts. requestCasts records
 * the tag and sends the request. The receiver registered in onCreate drops every answer whose tag
 * differs, so only the latest request is applied. Answers that arrive before the views exist are
 * queued in mUiTasks and replayed in onViewCreated. setCasts fills mCastsAdapter, which a subclass
 * must have created, and calls the abstract switch and onCastsSet hooks.
 */
package com.talnemex.tv.fragments.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.talnemex.app.recievers.CastsProviderService;
import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.MarketChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Page showing the casts of a channel. Casts are asked for with the local ".requests_casts"
 * broadcast, which CastsProviderService answers with ".casts"; the answer carrying the tag of the
 * last request fills mCastsAdapter and switches the page to the casts (or to the description when
 * there are none).
 */
public abstract class PageCastsBase extends BaseLibUiFragment {

    protected MarketChannel mCurrentChannel;
    protected CastsListAdapter mCastsAdapter;

    /**
     * Tag of the latest request; it stays null until the first request, so every answer before
     * that is ignored.
     */
    private String mCastsTag;
    /**
     * UI updates waiting for the view; they are run and emptied in onViewCreated.
     */
    private final List<Runnable> mUiTasks = new ArrayList<Runnable>();

    private final BroadcastReceiver mCastsReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String tag = intent.getStringExtra(CastsProviderService.INTENT_KEY_TAG);
            // Answers for older requests, such as a day the user has already left, are ignored
            // here.
            if (mCastsTag == null || !mCastsTag.equals(tag)) {
                return;
            }
            final List<Cast> casts = intent.getParcelableArrayListExtra(CastsProviderService.KEY_CASTS);
            final int currentCast = intent.getIntExtra(CastsProviderService.KEY_SELECTED_CAST_INDEX, -1);
            final float progress = intent.getFloatExtra(CastsProviderService.KEY_PROGRESS_FLOAT, -1f);
            scheduleUpdateUiTask(new Runnable() {
                @Override
                public void run() {
                    setCasts(casts, currentCast, progress);
                }
            });
        }
    };

    protected abstract void switchToCasts();

    protected abstract void switchToDescription();

    public abstract boolean hasCasts();

    /**
     * Called after the adapter got new casts.
     *
     * @param currentCast index of the cast on now, or -1
     * @param seconds seconds left until the current cast ends, or -1 without a current cast
     */
    protected abstract void onCastsSet(List<Cast> casts, int currentCast, int seconds);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than with the view, so an answer may arrive while there is
        // no view; scheduleUpdateUiTask covers that case.
        registerLocalReciever(new IntentFilter(CastsProviderService.ACTION_SEND_CASTS), mCastsReciever);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The queue is copied and cleared before running, so a task that schedules another does
        // not change the list being iterated.
        final List<Runnable> tasks = new ArrayList<Runnable>(mUiTasks);
        mUiTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Runs the task now when the views exist, otherwise once they are created.
     */
    protected void scheduleUpdateUiTask(Runnable task) {
        if (isViewCreated()) {
            task.run();
        } else {
            mUiTasks.add(task);
        }
    }

    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Asks for the casts of the channel between from and to; the answer is cached by
     * CastsProviderService under tag until expires.
     */
    protected void requestCasts(String chId, long from, long to, long expires, String tag) {
        mCastsTag = tag;
        final Intent intent = new Intent(CastsProviderService.ACTION_REQUEST_CASTS);
        intent.putExtra(CastsProviderService.INTENT_KEY_CHANNEL_ID, chId);
        intent.putExtra(CastsProviderService.INTENT_KEY_TIME_FROM, from);
        intent.putExtra(CastsProviderService.INTENT_KEY_TIME_TO, to);
        intent.putExtra(CastsProviderService.INTENT_KEY_EXPIRES, expires);
        intent.putExtra(CastsProviderService.INTENT_KEY_TAG, tag);
        sendLocalBroadcast(intent);
    }

    private void setCasts(List<Cast> casts, int currentCast, float progress) {
        // Without an adapter the answer is dropped, not queued.
        if (mCastsAdapter == null) {
            return;
        }
        // An empty or missing list clears the adapter and shows the description, and onCastsSet is
        // not called.
        if (casts == null || casts.isEmpty()) {
            mCastsAdapter.setData(null);
            mCastsAdapter.notifyDataSetChanged();
            switchToDescription();
            return;
        }
        // The float progress becomes a whole percent, for example 0.375 gives 37; a negative value
        // means unknown and becomes -1.
        mCastsAdapter.setData(casts, currentCast, progress < 0 ? -1 : (int) (progress * 100));
        mCastsAdapter.notifyDataSetChanged();
        switchToCasts();
        int seconds = -1;
        // Seconds left is the cast's end minus now: an end of 1,000,090,000 ms with now at
        // 1,000,000,000 gives 90. An index outside the list keeps -1.
        if (currentCast >= 0 && currentCast < casts.size()) {
            seconds = (int) ((casts.get(currentCast).mEnd - getCurrentTime()) / 1000);
        }
        onCastsSet(casts, currentCast, seconds);
    }
}
