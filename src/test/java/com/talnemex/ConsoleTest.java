/*
 * Drives the console by broadcasting ".console_commands" with the command text, then idling the
 * main looper so the receiver runs before any check. The console's answer is read back as the
 * latest toast. The tests cover the protocol order, the host, the player type, logging and the
 * debug overlay, the ad server, and the log that is sent after an account fails to load.
 * Screens.forgetApp runs after each test.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.talnemex.app.Application;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvApplication;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.HUDDebug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Console commands, typed into the search box after '#': the hls commands order the stream
 * protocols; others set the account's host, logging, the player type, the debug overlay and the
 * ad server that replaces the account's ads path; and the main screen sends the log when the
 * message of an account that failed to load is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @After
    public void tearDown() {
        Screens.forgetApp();
    }

    private static void command(String command) {
        final Intent intent = new Intent(".console_commands");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(TvApplication.getTvInstance()).sendBroadcast(intent);
        // Idling runs the receiver at once, so the command's effect and its toast are in place
        // when this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the console answered last: its message shows as a toast too. */
    private static String answer() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void hlsCommandsOrderTheStreamProtocols() {
        final TvApplication app = TvApplication.getTvInstance();
        // By default rtsp comes first. hls-enable moves http_live to the front, hls-disable drops
        // it, and hls-default restores all three in order.
        assertEquals(Arrays.asList("rtsp", "http_live", "http"), Arrays.asList(app.getPreferedProtocols()));

        command("#hls-enable");
        assertEquals("http_live", app.getPreferedProtocols()[0]);

        command("#hls-disable");
        assertFalse(Arrays.asList(app.getPreferedProtocols()).contains("http_live"));

        command("#hls-default");
        assertEquals(Arrays.asList("rtsp", "http_live", "http"), Arrays.asList(app.getPreferedProtocols()));
    }

    @Test
    public void hostPlayerTypeDebugOverlayAndLogCommands() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        Screens.accountWith(main, "none");
        command("#dev-host-show");
        // Loading the account with "none" makes the host the account URL with that query, which
        // dev-host-show reports.
        assertEquals("Host: http://localhost:8190/account.xml?with=none", answer());
        final List<String> requests = Screens.requests();
        command("#dev-host-default");
        // Asking for the account again shows which host is in use; after dev-host-default it is
        // the account_xml_url resource.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(".request_account"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.contains(main.getString(R.string.account_xml_url)));

        command("#1#setp");
        // A command's argument goes between the '#' signs before its name, as with the 1 given to
        // setp here.
        assertEquals(PlayerUtils.PLAYER_TYPE_NATIVE, PlayerUtils.getPlayerType());

        // the overlay service, as the system creates it for the app's binding
        final HUDDebug hud = Robolectric.setupService(HUDDebug.class);
        // Binding to HUDDebug now returns this service's binder, so the overlay #dbg brings up is
        // the one read below.
        shadowOf(ApplicationBase.getInstance()).setComponentNameAndServiceForBindServiceForIntent(new Intent(main, HUDDebug.class),
                new ComponentName(main, HUDDebug.class), hud.onBind(null));
        command("#dbg");
        assertTrue(LogTv.isLogEnabled());
        // The overlay view is a private field of the service, read by reflection.
        final View overlay = ReflectionHelpers.getField(hud, "mHUDView");
        final Intent search = new Intent("android.intent.action.SEARCH");
        search.putExtra("query", "news");
        // The search broadcast makes the app log its query, and with logging on that line should
        // appear on the overlay.
        LocalBroadcastManager.getInstance(main).sendBroadcast(search);
        final List<String> lines = new ArrayList<>();
        assertTrue("log line shown", Screens.waitFor(() -> {
            // Cleared on each poll, so texts gathered earlier do not pile up.
            lines.clear();
            Screens.collectTexts(overlay, lines);
            return lines.toString().contains("Search query: news");
        }));

        command("#log-disable");
        assertFalse(LogTv.isLogEnabled());
    }

    @Test
    public void adServerCommandsReplaceTheAccountsAdsPath() throws Exception {
        Screens.mainScreen();
        // The URL is stored as soon as the command runs, while the account reload it causes is
        // awaited below.
        command("#http://localhost:8190/ads-test.xml#ad-server-set");
        assertEquals("http://localhost:8190/ads-test.xml", Application.getInstance().getAdsServer());
        // the account loads again, with the ad server in place of its ads path
        assertTrue(Screens.waitFor(() -> "http://localhost:8190/ads-test.xml".equals(ApplicationInit.getAccount().getString("ads_path"))));
        command("#ad-server-show");
        assertEquals("Ad server: http://localhost:8190/ads-test.xml", answer());

        command("#ad-server-reset");
        // Reset brings back the ads path that the account itself names.
        assertTrue(Screens.waitFor(() -> "http://localhost:8190/ads.xml".equals(ApplicationInit.getAccount().getString("ads_path"))));

        command("#adv-debug");
        assertTrue(Application.getInstance().isAdvDubugEnabled());
    }

    @Test
    public void closingTheMessageOfAnAccountThatFailedSendsTheLog() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        // The host is set before the main screen exists, so the screen's first account load asks
        // for missing.xml and fails, which shows the message.
        command("#http://localhost:8190/missing.xml#dev-host-set");
        final List<Intent> sent = new ArrayList<>();
        // Registered before the activity starts, so the log broadcast cannot be missed.
        ApplicationBase.getInstance().getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(".handle_send_log"));
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        assertTrue("message shown", Screens.waitFor(() -> Screens.dialog(main) != null));
        ((AlertDialog) Screens.dialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("log sent", Screens.waitFor(() -> !sent.isEmpty()));
    }
}
