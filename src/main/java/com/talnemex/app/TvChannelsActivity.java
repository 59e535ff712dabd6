/*
 * Hosts the channel manager fragment and a headless changes handler, found again by tag on each
 * call rather than kept in fields. Back and Up both go through onBackPressed. There the fragment
 * commits its edits, and the screen closes at once only when the handler reports no changes. A
 * saved order reaches the handler through onChannelsOrderSave, and the handler's account events
 * hand the list back through onChannelsListUpdate.
 */
package com.talnemex.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.talnemex.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.tv.fragments.behave.AccountEventsHandler;
import com.talnemex.tv.fragments.behave.ManageChannelsEventsHandler;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.AccountChannelsManagerFragment;

import java.util.List;

/**
 * "My channels": the user reorders and removes channels; leaving the screen asks whether to save
 * the new order on the server.
 */
public class TvChannelsActivity extends BaseSupportActivity implements
        AccountEventsHandler.OnAccountEventsListener,
        AccountChannelsManagerFragment.OnSetChannelsOrderListener {

    private static final String FR_TAG_CHANNELS = "channelsManager";
    private static final String FR_TAG_HANDLER = "manageHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_channels);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void addUiFragments(FragmentManager frMan) {
        frMan.beginTransaction()
                .add(android.R.id.content, AccountChannelsManagerFragment.newInstance(), FR_TAG_CHANNELS)
                .commit();
    }

    @Override
    protected void addNoUiFragments(FragmentManager frMan) {
        // Added with no container id, so this fragment has no view.
        frMan.beginTransaction().add(new ManageChannelsEventsHandler(), FR_TAG_HANDLER).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back, so the arrow in the action bar also goes through the
        // change check; true marks the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * Back applies the edits; when they changed the list, the save question comes first and the
     * handler closes the screen after it.
     */
    @Override
    public void onBackPressed() {
        // Either lookup can return null, for example before the add transactions have run, so each
        // use is guarded.
        final AccountChannelsManagerFragment channels = findFragmentByTag(FR_TAG_CHANNELS, AccountChannelsManagerFragment.class);
        final ManageChannelsEventsHandler handler = findFragmentByTag(FR_TAG_HANDLER, ManageChannelsEventsHandler.class);
        if (channels != null) {
            // The fragment commits first, so its edits are applied before the handler is asked
            // whether anything changed.
            channels.commit();
        }
        // With changes the screen stays open and the handler closes it after the save question.
        // Without a handler Back goes ahead, so the screen can always be left.
        if (handler == null || !handler.hasChanges()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onChannelsListUpdate(List<ItemUi> items) {
        final AccountChannelsManagerFragment channels = findFragmentByTag(FR_TAG_CHANNELS, AccountChannelsManagerFragment.class);
        if (channels != null) {
            // The update is dropped when no fragment is found under the tag.
            channels.setData(items);
        }
    }

    @Override
    public void onChannelsOrderSave(List<String> channels) {
        final ManageChannelsEventsHandler handler = findFragmentByTag(FR_TAG_HANDLER, ManageChannelsEventsHandler.class);
        if (handler != null) {
            // The order is set before the save is requested, so the save covers the new order.
            handler.reorderChannels(channels);
            handler.requestSaveChanges(null);
        }
    }

    /**
     * Edits are only collected here; they are applied on leaving.
     */
    @Override
    public void onChannelOrderChange() {
    }

    @Override
    public void onChannelsDelete(int numberOfDeleted) {
    }

    /*
     * The channel manager opens no pages: the account handler here only delivers the list.
     */
    @Override
    public void onChannelOpen(Bundle bundle) {
    }

    @Override
    public void onGridPageOpen(Bundle bundle) {
    }

    @Override
    public void onVodCategoriesOpen(Bundle bundle) {
    }

    @Override
    public void onVodChannelOpen(Bundle bundle) {
    }

    @Override
    public void onCastDescriptionOpen(Bundle bundle) {
    }

    @Override
    public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent) {
    }

    @Override
    public void showProgressPage() {
    }
}
