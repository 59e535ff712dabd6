package com.talnemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.dialogs.DialogActions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helpers: the stand-in back-end, the next screen an activity starts, waiting while the
 * app's background requests run, and screenshots.
 */
final class Screens {
    private static Process sBackend;

    private Screens() {
    }

    /**
     * Starts stubs/server unless one already answers on its port, and sets the clock that
     * Robolectric gives Android's own classes to the real time, as the back-end's pages use it.
     */
    static synchronized void startBackend() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        if (sBackend != null || isListening()) {
            return;
        }
        sBackend = new ProcessBuilder("java", "stubs/server/StubServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(sBackend::destroy));
        for (int i = 0; i < 200 && !isListening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        try (Socket ignored = new Socket("localhost", 8190)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Builds and shows the activity that the given one started last. */
    static Activity next(Activity from) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(from).getNextStartedActivity();
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper while the app's requests go on in the background, until done. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The main screen of a user past the EULA, once the back-end's account has filled its channels. */
    static TvMainActivity2D mainScreen() throws Exception {
        startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0);
        return main;
    }

    /** The addresses of the pages the app asks for from now on. */
    static List<String> requests() {
        final List<String> urls = new ArrayList<>();
        LocalBroadcastManager.getInstance(ApplicationBase.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                urls.add(intent.getStringExtra("url"));
            }
        }, new IntentFilter(".page_send_url"));
        return urls;
    }

    /** Points the account request at the server's events of that name, as the console command does, and reloads it. */
    static void accountWith(TvMainActivity2D main, String events) throws Exception {
        final LocalBroadcastManager local = LocalBroadcastManager.getInstance(main);
        final Intent command = new Intent(".console_commands");
        command.putExtra("command", "#http://localhost:8190/account.xml?with=" + events + "#dev-host-set");
        local.sendBroadcast(command);
        // the console answers with its own message first
        waitFor(() -> dialog(main) != null);
        ((AlertDialog) dialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        local.sendBroadcast(new Intent(".request_account"));
    }

    /** The message dialog on the main screen, if one shows. */
    static DialogActions dialog(TvMainActivity2D main) {
        final Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("frDialog");
        return dialog instanceof DialogActions && dialog.isAdded() ? (DialogActions) dialog : null;
    }

    /** What the back-end answers at the address, or null unless it answers 200. */
    static String get(String url) {
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            return conn.getResponseCode() == 200 ? new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Chooses an entry of the main screen's drawer and builds the screen it opens. */
    static Activity drawer(TvMainActivity2D main, String entry) throws ClassNotFoundException {
        ((View) findText(main.findViewById(R.id.main_activity_switcher), entry).getParent()).performClick();
        return next(main);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void shot(Activity activity, String file) throws IOException {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
