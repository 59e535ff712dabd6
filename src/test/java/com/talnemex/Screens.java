package com.talnemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.app.EulaActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * Starts the app, its EULA accepted, with the given launch intent and goes on as a new user
     * does (skipping registration) to the main screen, each screen pausing and stopping as on a
     * device when the next one comes up.
     */
    static ActivityController<? extends Activity> start(Intent launch) throws ClassNotFoundException {
        final ActivityController<? extends Activity> registration = showNext(Robolectric.buildActivity(EulaActivity.class, launch).setup());
        registration.get().findViewById(R.id.registration_button_skip).performClick();
        return showNext(registration);
    }

    private static ActivityController<? extends Activity> showNext(ActivityController<? extends Activity> from) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause().stop();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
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
