/*
 * Holds what the tests share: starting the local back-end process on port 8190, walking from a
 * launch intent through the EULA and registration to the main screen, and turning each activity
 * that a screen starts into a built Robolectric activity. waitFor paces everything: it advances
 * the main looper and sleeps in turns, so that background threads and posted UI work both make
 * progress. Media players are captured through a create listener and given media info that decode
 * derives from the real bytes the back-end serves, so durations and live behaviour follow the
 * served files. The other helpers read dialogs, menus, texts and the requests that the server
 * received.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.EulaActivity;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.dialogs.DialogActions;
import com.talnemex.tv.fragments.dialogs.DialogChangeQuality;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingNoBanner;
import com.talnemex.utils.TvDefaultLocalBroadcastManager;
import com.talnemex.utils.dialogs.DialogUserAuth;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the stand-in back-end, the next screen an activity starts, waiting while the
 * app's background requests run, and screenshots.
 */
final class Screens {
    /**
     * The back-end process that this JVM started. It is null when none was started or when another
     * process already serves the port; a shutdown hook destroys it when the JVM exits.
     */
    private static Process sBackend;

    private Screens() {
    }

    /**
     * Starts stubs/server unless one already answers on its port, and sets the clock that
     * Robolectric gives Android's own classes to the real time, as the back-end's pages use it.
     */
    static synchronized void startBackend() throws Exception {
        // Runs on every call, even when the server is already up, so each test begins with the
        // Android clock at real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A server that is already listening is reused, whatever process runs it.
        if (sBackend != null || isListening()) {
            return;
        }
        // The java launcher runs the server's source file directly, and inheritIO puts the
        // server's output in the test log.
        sBackend = new ProcessBuilder("java", "stubs/server/StubServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(sBackend::destroy));
        // Polls up to 200 times, 100 ms apart, about 20 s in all. If the server still does not
        // listen, the method returns anyway and the first request fails instead.
        for (int i = 0; i < 200 && !isListening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        // A connection that opens counts as listening, and try-with-resources closes it at once.
        try (Socket ignored = new Socket("localhost", 8190)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops the receivers and the account that the app keeps in statics, which outlive a test in
     * its class's JVM, so that the next test starts as a new process does.
     */
    static void forgetApp() {
        // Clearing the singletons makes the next getInstance create a new manager with no
        // receivers registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TvDefaultLocalBroadcastManager.class, "mInstance", null);
        ApplicationInit.setAccount(null);
    }

    /** Builds and shows the activity that the given one started last. */
    static Activity next(Activity from) throws ClassNotFoundException {
        return nextController(from).get();
    }

    /** Builds and shows the activity that the given one started last, with its lifecycle's controller. */
    static ActivityController<? extends Activity> nextController(Activity from) throws ClassNotFoundException {
        // The looper is drained first, so a start that the previous screen posted is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the intent's component, so the started intent has to name an
        // explicit component.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Starts the app, its EULA accepted, with the given launch intent and goes on as a new user
     * does (skipping registration) to the main screen, each screen pausing and stopping as on a
     * device when the next one comes up.
     */
    static ActivityController<? extends Activity> start(Intent launch) throws ClassNotFoundException {
        // The first showNext builds the registration screen that the EULA screen starts; its skip
        // button then starts the main screen.
        final ActivityController<? extends Activity> registration = showNext(Robolectric.buildActivity(EulaActivity.class, launch).setup());
        registration.get().findViewById(R.id.registration_button_skip).performClick();
        return showNext(registration);
    }

    private static ActivityController<? extends Activity> showNext(ActivityController<? extends Activity> from) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        // The previous screen is paused and stopped before the next one is built, in the order
        // that a device uses.
        from.pause().stop();
        return nextController(from.get());
    }

    /** Runs the main looper while the app's requests go on in the background, until done. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus a 50 ms sleep, about 10 s of real time.
        // The condition is checked right after each idle, so a true answer returns without the
        // sleep; a timeout returns false and leaves the failure to the caller.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }


    /** A channel of the account, to be browsed or played. */
    static ItemBrowsable channel(String id) {
        // The account keeps its channels as a parcelable list under items. The result is cast, so
        // an id that names an item that is not browsable throws ClassCastException.
        final List<ItemUi> items = ApplicationInit.getAccount().getParcelableArrayList("items");
        return (ItemBrowsable) ItemsUtils.getItemById(items, id);
    }

    /**
     * The player that an activity starts once a streams page arrives, with its video surface
     * created as the window does on a device. The first play of a run asks for the video quality:
     * the high one is chosen, as the player filters choose it.
     */
    static ActivityController<TvPlayerActivity> player(Activity from) throws InterruptedException {
        // The result of this wait is ignored, because either the player's start or the prompt may
        // come first.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || qualityPrompt(from) != null);
        if (qualityPrompt(from) != null) {
            // Entry 1 is the high quality; answering the prompt lets the activity go on to start
            // the player.
            shadowOf(qualityPrompt(from).getListView()).performItemClick(1);
        }
        if (!waitFor(() -> shadowOf(from).peekNextStartedActivity() != null)) {
            throw new AssertionError("player started");
        }
        final ActivityController<TvPlayerActivity> player = Robolectric.buildActivity(TvPlayerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.get().findViewById(R.id.fullscreen_main_video)).getFakeSurfaceHolder();
        // A copy is iterated so that a callback that changes the holder's list during
        // surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // Robolectric's fake holder does not report creation by itself, so each callback is
            // told, as the window would tell it.
            callback.surfaceCreated(holder);
        }
        return player;
    }

    /** The quality prompt shown on the activity, or null. */
    static AlertDialog qualityPrompt(Activity activity) {
        // Message dialogs share the frDialog tag, so the type check tells the prompt apart from
        // them; a fragment that is no longer added counts as not shown.
        final Fragment prompt = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("frDialog");
        return prompt instanceof DialogChangeQuality && prompt.isAdded() ? (AlertDialog) ((DialogChangeQuality) prompt).getDialog() : null;
    }

    /** Records the media players that the app creates from now on, each decoding its media as a device does. */
    static List<ShadowMediaPlayer> recordMediaPlayers() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The provider and the listener are both static settings of ShadowMediaPlayer, so a later
        // call replaces the list that an earlier one returned.
        ShadowMediaPlayer.setMediaInfoProvider(Screens::decode);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The path of the media that the n-th recorded media player plays, once it has started. */
    static String played(List<ShadowMediaPlayer> players, int n) throws InterruptedException {
        // The wait requires exactly n players, so an extra player created meanwhile fails the
        // check just as a missing one does.
        if (!waitFor(() -> players.size() == n && players.get(n - 1).getState() == ShadowMediaPlayer.State.STARTED)) {
            throw new AssertionError("media player " + n + " of " + players.size() + " started");
        }
        // Only the path is returned; the host and the query are dropped.
        return Uri.parse(url(players.get(n - 1).getDataSource())).getPath();
    }

    static String url(DataSource source) {
        try {
            // DataSource keeps its address in a private field, so the address is read by
            // reflection.
            final Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What Android's media player finds at an address: an HLS playlist ending in EXT-X-ENDLIST is
     * a video of its segments' length, whose picture size is told as it starts; an MP4 is as long
     * as its movie header says; other media play
     * live, with no duration and no end. The first frame shows right after the start.
     */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        final byte[] bytes;
        try {
            bytes = read(new URL(url(source)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // ISO-8859-1 maps each byte to one char, so indexes into the string are byte offsets into
        // the same array.
        final String media = new String(bytes, StandardCharsets.ISO_8859_1);
        final int movieHeader = media.indexOf("mvhd");
        // The box type comes after a 4-byte size, so a real movie header cannot start at index 0;
        // a missing one gives -1.
        if (movieHeader > 0) {
            // the header's time scale (units a second) and duration follow its version and two dates
            final ByteBuffer header = ByteBuffer.wrap(bytes);
            final ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(
                    (int) (1000L * header.getInt(movieHeader + 20) / header.getInt(movieHeader + 16)), 100);
            // The first frame is reported 1 ms after the start.
            clip.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return clip;
        }
        // Only a playlist marked as ended gets a finite duration; one without the tag falls
        // through to the live case.
        if (media.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            for (String line : media.split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    // The seconds sit between the colon and the first comma. For example, segments
                    // of 10.0, 10.0 and 4.5 give 24.5 s, which becomes 24500 ms below.
                    seconds += Double.parseDouble(line.substring(8, line.indexOf(',')));
                }
            }
            final ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 100);
            // a player released before its start tells no one
            video.scheduleEventAtOffset(1, (player, shadow) -> {
                // The listener is read from MediaPlayer's private field because the scheduled
                // event receives only the player and its shadow.
                final MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
                if (listener != null) {
                    listener.onVideoSizeChanged(player, 1280, 720);
                }
            });
            video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return video;
        }
        final ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(0, 100);
        // Removes the events that the constructor scheduled, so nothing ends playback at offset 0.
        live.events.clear();
        live.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The last event is placed at the greatest offset, about 24.8 days of play, far beyond any
        // test's run.
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        return live;
    }

    /** The main screen of a user past the EULA, once the back-end's account has filled its channels. */
    static TvMainActivity2D mainScreen() throws Exception {
        // If the back-end is already running, this only resets the Android clock.
        startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        // A non-empty adapter shows that the account has loaded and filled the channels.
        if (!waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0)) {
            throw new AssertionError("account loaded");
        }
        return main;
    }

    /** The addresses of the pages the app asks for from now on. */
    static List<String> requests() {
        final List<String> urls = new ArrayList<>();
        // Registered on the application's manager, so it catches requests from every screen. It is
        // never unregistered and keeps collecting until forgetApp drops that manager.
        LocalBroadcastManager.getInstance(ApplicationBase.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry is the url extra of a page request, the same extra that playVideo
                // sends.
                urls.add(intent.getStringExtra("url"));
            }
        }, new IntentFilter(".page_send_url"));
        return urls;
    }

    /** Points the account request at the server's events of that name, as the console command does, and reloads it. */
    static void accountWith(TvMainActivity2D main, String events) throws Exception {
        final LocalBroadcastManager local = LocalBroadcastManager.getInstance(main);
        final Intent command = new Intent(".console_commands");
        // The events value goes into the query unescaped, so it has to be URL-safe as given.
        command.putExtra("command", "#http://localhost:8190/account.xml?with=" + events + "#dev-host-set");
        local.sendBroadcast(command);
        // the console answers with its own message first
        waitFor(() -> dialog(main) != null);
        ((AlertDialog) dialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained so that the console finishes handling the confirmation before the
        // account is requested again.
        shadowOf(Looper.getMainLooper()).idle();
        // The reload goes through the same local broadcast that the app uses to request its
        // account.
        local.sendBroadcast(new Intent(".request_account"));
    }

    /** The message dialog on the main screen, if one shows. */
    static DialogActions dialog(TvMainActivity2D main) {
        final Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("frDialog");
        // The quality prompt uses the same tag and is told apart by its type; a fragment that is
        // no longer added counts as not shown.
        return dialog instanceof DialogActions && dialog.isAdded() ? (DialogActions) dialog : null;
    }

    /** What the back-end answers at the address, or null unless it answers 200. */
    static String get(String url) {
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 gives null, and so does any I/O failure; the body is
            // decoded as UTF-8.
            return conn.getResponseCode() == 200 ? new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** What the back-end answers the app's own HTTP client, which sends the app's session cookie, at the address. */
    static String getAsApp(String url) {
        try {
            // The app's client sends the session cookie it holds, so the server answers for this
            // app session. Any failure returns the exception's text instead of throwing, and a
            // waiting contains check simply does not match it.
            return EntityUtils.toString(ApplicationBase.getInstance().getHttpClient().execute(new HttpGet(url)).getEntity());
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** What the back-end kept of the app session's sign-ins and beacons, one request each (path?parameters, decoded). */
    static List<String> receivedByServer() {
        // The whole answer is URL-decoded once and then split into lines; an error text from
        // getAsApp becomes a list of one element.
        return List.of(URLDecoder.decode(getAsApp("http://localhost:8190/received.txt"), StandardCharsets.UTF_8).split("\n"));
    }

    /** Chooses an entry of the main screen's drawer and builds the screen it opens. */
    static Activity drawer(TvMainActivity2D main, String entry) throws ClassNotFoundException {
        ((View) findText(main.findViewById(R.id.main_activity_switcher), entry).getParent()).performClick();
        // The click goes to the text's parent, the drawer row; next drains the looper and builds
        // whatever the click started.
        return next(main);
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text matches by its characters
        // alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth-first with children in order; the first match wins, and null means no
        // match in this subtree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The body at an address. An http request keeps its sending half open while the answer comes,
     * as a media player's does; an answer that does not come within 20 s fails the test.
     */
    private static byte[] read(URL address) throws IOException {
        // Addresses that are not http are read through the URL's own stream.
        if (!"http".equals(address.getProtocol())) {
            try (InputStream in = address.openStream()) {
                return in.readAllBytes();
            }
        }
        // The request is sent as HTTP/1.0, so the server closes the connection after its answer,
        // and readAllBytes ends at that close.
        try (Socket socket = new Socket(address.getHost(), address.getPort())) {
            // Each blocking read waits at most 20 s and then throws SocketTimeoutException, an
            // IOException that decode turns into an AssertionError.
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(("GET " + address.getFile() + " HTTP/1.0\r\nHost: " + address.getAuthority() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            final byte[] response = socket.getInputStream().readAllBytes();
            // The body starts 4 bytes after the first blank line: headers ending at index 96 put
            // the body at index 100.
            final int body = new String(response, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
            return Arrays.copyOfRange(response, body, response.length);
        }
    }

    /** The loading screen, with its ad, that the player shows, or null. */
    static Fragment loadingScreen(TvPlayerActivity player) {
        // Null once the player has removed the loading fragment.
        return player.getSupportFragmentManager().findFragmentByTag(FullScreenLoadingNoBanner.FR_TAG_LOADING);
    }

    /** The ad beacons and VAST events that the back-end received from the app's session. */
    static String adEvents() {
        // The received requests are joined back with newlines, so a test can search them as one
        // text.
        return String.join("\n", receivedByServer());
    }

    /**
     * Adds each TextView's text and does not look inside it; other containers are walked
     * depth-first, so the list follows layout order.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The main screen of a user past the EULA, once the first channel's programme is shown. */
    static TvMainActivity2D mainScreenWithProgramme() throws Exception {
        final TvMainActivity2D main = mainScreen();
        final ListView casts = (ListView) main.findViewById(R.id.preview_cast_list);
        // Waits for the first channel's programme rows, which come after the channel rows that
        // mainScreen waits for.
        if (!waitFor(() -> casts.getAdapter() != null && casts.getCount() > 0)) {
            throw new AssertionError("programme loaded");
        }
        return main;
    }

    /** Opens the full-day guide from the channel page's programme and moves it to the next day. */
    static ListView openNextDayInFullDayGuide(TvMainActivity2D main) throws InterruptedException {
        final ListView casts = (ListView) main.findViewById(R.id.preview_cast_list);
        // Clicking row 0 of the channel page's programme list opens the full-day guide, and the
        // guide's next-day button shows that it is open.
        casts.performItemClick(casts, 0, 0);
        if (!waitFor(() -> main.findViewById(R.id.nextDay) != null)) {
            throw new AssertionError("full-day guide opened");
        }
        final View nextDay = main.findViewById(R.id.nextDay);
        // The guide's list is found from two levels above the button because the main screen holds
        // another list with the same id, and a lookup from the activity would return the first
        // one.
        final ListView guide = (ListView) ((View) nextDay.getParent().getParent()).findViewById(R.id.preview_cast_list);
        // the day's casts are cleared at once, so the guide fills with the next day's
        nextDay.performClick();
        // The list was cleared at the click, so a positive count means the next day's rows have
        // arrived.
        if (!waitFor(() -> guide.getCount() > 0)) {
            throw new AssertionError("next day loaded");
        }
        return guide;
    }

    /** Whether the view shows the back-end's live preview of a channel, its 320 x 180 still. */
    static boolean showsStill(View view) {
        // Only a BitmapDrawable has pixels to measure; any other drawable is not a still.
        if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        final Bitmap still = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // The size alone identifies the still: any bitmap of another size is not one.
        return still.getWidth() == 320 && still.getHeight() == 180;
    }

    /**
     * Draws the activity's whole decor view into an ARGB bitmap of its laid-out size and writes it
     * to the file as a PNG. The view must already be measured, because a zero width or height
     * makes createBitmap throw.
     */
    static void shot(Activity activity, String file) throws IOException {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The item with the given id of the options menu that the activity makes, or null. */
    static MenuItem menuItem(Activity activity, int id) {
        // A new RoboMenu is filled by the activity's own onCreateOptionsMenu, so this reads the
        // menu as the activity would build it now, separate from the menu that Robolectric keeps
        // for the activity.
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** The sign-in or devices dialog shown on the activity, or null. */
    static Fragment authDialog(FragmentActivity activity) {
        // The sign-in dialog and the devices dialog share this tag, so callers check the type of
        // what they get.
        return activity.getSupportFragmentManager().findFragmentByTag("authdialog");
    }

    /** Chooses the menu's sign-in or sign-out and waits for the sign-in dialog that the back-end's answer brings. */
    static DialogUserAuth askSignIn(FragmentActivity main, int itemId) throws InterruptedException {
        main.onOptionsItemSelected(menuItem(main, itemId));
        // The wait's result is ignored; if no sign-in dialog appears, the cast returns whatever
        // fragment holds the tag, or null.
        waitFor(() -> authDialog(main) instanceof DialogUserAuth);
        return (DialogUserAuth) authDialog(main);
    }

    /** Types a login and password into the sign-in dialog and signs in. */
    static void submit(DialogFragment signIn, String login, String password) {
        // the dialog takes the button's clicks 100 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) signIn.getDialog().findViewById(R.id.login)).setText(login);
        ((EditText) signIn.getDialog().findViewById(R.id.pass)).setText(password);
        ((AlertDialog) signIn.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
