/*
 * Starts the app from a push that names the kids channel and accepts its dialog. It then waits
 * until the main screen, after a pause and resume, shows that channel's name as its title.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.talnemex.app.TvMainActivity2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A push whose action is a channel of the account plays that channel; the main screen then has it
 * selected.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    @Test
    public void pushWithChannelSelectsTheChannel() throws Exception {
        final ActivityController<? extends Activity> main = PushTest.startFromPush("channel_id", "kids");
        PushTest.pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the channel opens; back on the main screen it is the selected one
        main.pause().resume();
        assertTrue(Screens.waitFor(() -> "Kids Planet".equals(((TvMainActivity2D) main.get()).getSupportActionBar().getTitle())));
    }
}
