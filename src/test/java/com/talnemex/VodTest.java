/*
 * Each test starts from a new main screen built in setUp, with the back-end started and media
 * players recorded; tearDown calls Screens.forgetApp. Tests choose an account item with open. They
 * then read the main container's fragment through page and grid, and the details fragment through
 * its frVOD_Detail tag. texts and find walk a fragment's views. Playback tests play a video, watch
 * past the house ad, close the player as the back key does, then play again and time how fast it
 * gets back to where it stopped.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingVideo;
import com.talnemex.tv.market.ui.vod.MarketPageVodCategoriesGalleries;
import com.talnemex.tv.market.ui.vod.MarketPageVodsGrid;
import com.talnemex.ui.SpbGallery;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Video on demand from the main screen against the stand-in back-end's catalogue: a VOD category's
 * galleries, a VOD channel's grid, a video's details, a locked video, play and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    /**
     * Players recorded from setUp on. Every playback check of a test reads this list.
     */
    private List<ShadowMediaPlayer> mPlayers;
    /**
     * Replaced after recreate, because the old instance is destroyed. Every helper reads the
     * fragment manager through it.
     */
    private TvMainActivity2D mMain;

    @Before
    public void setUp() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        mPlayers = Screens.recordMediaPlayers();
        mMain = Screens.mainScreen();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Screens.forgetApp();
    }

    @Test
    public void vodCategoryShowsItsCategoriesWithTheirVideosAndPlaysOneThatResumes() throws Exception {
        // Taken before anything is opened and read again inside a later wait, so the stats request
        // sent on close can be found.
        final List<String> requests = Screens.requests();
        // a category of categories that hold videos: a gallery of each one's videos under its name
        open("films");
        // The order matters: each gallery's name comes before its videos' titles, and texts has
        // already dropped the empty strings.
        assertTrue(Screens.waitFor(() -> texts(page()).equals(List.of("Drama", "The Long Road", "Harbour Lights", "Comedy", "Two Left Feet"))));
        assertTrue(page() instanceof MarketPageVodCategoriesGalleries);

        // a video of a gallery plays under its own name, its statistics name it, and it resumes
        final ActivityController<TvPlayerActivity> player = playFromComedy();
        assertEquals("/media/film3/1500.m3u8", Screens.played(mPlayers, 1));
        assertEquals("Two Left Feet", player.get().getSupportActionBar().getTitle());
        // The position is read before closing, and the second play must reach it.
        final int stopped = watchPastTheAd(player.get());
        close(player);
        // After the close, a stats request naming ch=film3 is expected among the requests.
        assertTrue(Screens.waitFor(() -> requests.stream().anyMatch(url -> url.startsWith("http://localhost:8190/notify/stats?ch=film3&"))));
        assertResumes(playFromComedy(), "/media/film3/1500.m3u8", stopped);
    }

    @Test
    public void videoOfAVodChannelOpensItsDetailsPlaysAndResumesWhereItStopped() throws Exception {
        // a VOD channel's videos, with their durations, in a grid
        open("lectures");
        // Durations show as mm:ss. For the first video, 05:00 is the 300000 ms used for its
        // progress below.
        assertTrue(Screens.waitFor(() -> page() instanceof MarketPageVodsGrid
                && texts(page()).containsAll(List.of("Stars and Tides", "05:00", "Paper Empires", "50:00"))));
        // Clicking the cell's vod_detail view opens the details, not the player.
        grid().getChildAt(0).findViewById(R.id.vod_detail).performClick();
        assertTrue(Screens.waitFor(() -> detail() != null && detail().getView() != null));
        assertTrue(texts(detail()).containsAll(List.of("Stars and Tides", "How the moon moves the sea.", "Watch")));

        detail().getView().findViewById(R.id.market_buy_button).performClick();
        final ActivityController<TvPlayerActivity> player = Screens.player(mMain);
        assertEquals("/media/talk1/800.m3u8", Screens.played(mPlayers, 1));
        // Starting playback closes the details fragment.
        assertNull(detail());
        final int stopped = watchPastTheAd(player.get());
        close(player);

        // back on the channel, the video shows how much of it was watched, and plays on from there
        open("music");
        // Another item is chosen first, so lectures builds its grid anew and shows the saved
        // progress.
        assertTrue(Screens.waitFor(() -> !(page() instanceof MarketPageVodsGrid)));
        open("lectures");
        assertTrue(Screens.waitFor(() -> page() instanceof MarketPageVodsGrid && grid().getChildCount() > 0));
        final ProgressBar watched = (ProgressBar) grid().getChildAt(0).findViewById(R.id.logo_progress);
        assertEquals(View.VISIBLE, watched.getVisibility());
        // Progress is a percentage of the 300000 ms video, computed in long with integer division:
        // stopped at 9000 ms gives 9000 * 100 / 300000 = 3.
        assertEquals(stopped * 100L / 300000, watched.getProgress());
        // Clicking the cell itself, not its vod_detail view, plays the video directly.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertResumes(Screens.player(mMain), "/media/talk1/800.m3u8", stopped);
    }

    /** Taps the video of the films' Comedy gallery, once the galleries show, and builds the player. */
    private ActivityController<TvPlayerActivity> playFromComedy() throws InterruptedException {
        // Cleared on every retry, because the condition rebuilds the list from the current views.
        final List<View> galleries = new ArrayList<>();
        assertTrue(Screens.waitFor(() -> {
            galleries.clear();
            find(page().getView(), SpbGallery.class, galleries);
            // The Comedy gallery is the second of the two, and its first cell must be laid out
            // before it can be clicked.
            return galleries.size() == 2 && ((AdapterView<?>) galleries.get(1)).getChildCount() > 0;
        }));
        final AdapterView<?> comedy = (AdapterView<?>) galleries.get(1);
        comedy.performItemClick(comedy.getChildAt(0), 0, 0);
        return Screens.player(mMain);
    }

    /**
     * Waits while the house video ad plays in the stream's first seconds (its address names the
     * ad), and a while after it; the position reached.
     */
    private static int watchPastTheAd(TvPlayerActivity watching) throws InterruptedException {
        assertTrue(Screens.waitFor(() -> Screens.loadingScreen(watching) instanceof FullScreenLoadingVideo));
        // At least 8000 ms is required, so that half of the stop position leaves at least 4000 ms
        // as the bound in assertResumes.
        assertTrue(Screens.waitFor(() -> Screens.loadingScreen(watching) == null && watching.getCurrentPosition() >= 8000));
        return watching.getCurrentPosition();
    }

    /** The second play of a video gets to where the first stopped in less than half the time that playing from the start takes. */
    private void assertResumes(ActivityController<TvPlayerActivity> again, String media, int stopped) throws InterruptedException {
        final TvPlayerActivity resumed = again.get();
        // The second recorded player must be given the same media path.
        assertEquals(media, Screens.played(mPlayers, 2));
        // Uptime is read just before waiting, so the elapsed time covers only the wait for the
        // position.
        final long from = SystemClock.uptimeMillis();
        assertTrue(Screens.waitFor(() -> resumed.getCurrentPosition() >= stopped));
        // With stopped at 9000 ms, the wait must take under 4500 ms, while playing from the start
        // would need about 9000.
        assertTrue(SystemClock.uptimeMillis() - from < stopped / 2);
        close(again);
    }

    @Test
    public void turningTheScreenWithAVideosDetailsOpenShowsTheChannelsPageAgain() throws Exception {
        open("lectures");
        assertTrue(Screens.waitFor(() -> page() instanceof MarketPageVodsGrid && grid().getChildCount() > 0));
        grid().getChildAt(0).findViewById(R.id.vod_detail).performClick();
        assertTrue(Screens.waitFor(() -> detail() != null && detail().getView() != null));

        // the turned screen reopens the channel's page, which closes the details
        mMain.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The new activity is taken from the resumed stage. mMain must point at it, or page and
        // detail would read the destroyed instance's fragments.
        mMain = (TvMainActivity2D) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(Screens.waitFor(() -> detail() == null && page() instanceof MarketPageVodsGrid && page().isVisible()));
    }

    @Test
    public void lockedVideoAsksForItsSubscriptionInsteadOfDetails() throws Exception {
        final List<String> requests = Screens.requests();
        open("lectures");
        // Exactly two cells, and the second one is locked.
        assertTrue(Screens.waitFor(() -> page() instanceof MarketPageVodsGrid && grid().getChildCount() == 2));
        final View locked = grid().getChildAt(1);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon).getVisibility());
        // An unlocked cell keeps its lock icon INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, grid().getChildAt(0).findViewById(R.id.lock_icon).getVisibility());

        locked.findViewById(R.id.vod_detail).performClick();
        // Tapping a locked video's details fetches its subscription page instead of opening the
        // details.
        assertTrue(Screens.waitFor(() -> requests.contains("http://localhost:8190/subscription/premium.xml")));
        assertNull(detail());
    }

    @Test
    public void contentOfVideosOpensAsAGridOfVideos() throws Exception {
        // A content address sent through urlSend opens the same grid page type that a VOD channel
        // uses.
        mMain.urlSend("http://localhost:8190/content/drama.xml");
        assertTrue(Screens.waitFor(() -> page() instanceof MarketPageVodsGrid
                && texts(page()).containsAll(List.of("The Long Road", "Harbour Lights"))));
    }

    /** Chooses an item of the account's list on the main screen. */
    private void open(String id) {
        final AdapterView<?> channels = (AdapterView<?>) mMain.findViewById(R.id.channelsList);
        // the list has a market item before the account's items
        channels.setSelection(ItemsUtils.searchItemById(ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items"), id) + 1);
    }

    private Fragment page() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    private AdapterView<?> grid() {
        // Works only while the page's root view is the grid itself; on other pages the cast
        // throws.
        return (AdapterView<?>) page().getView();
    }

    private Fragment detail() {
        return mMain.getSupportFragmentManager().findFragmentByTag("frVOD_Detail");
    }

    private static List<String> texts(Fragment fragment) {
        final List<String> texts = new ArrayList<>();
        // A fragment without a view yet yields an empty list, so the waits that use it keep
        // polling.
        if (fragment.getView() != null) {
            Screens.collectTexts(fragment.getView(), texts);
        }
        // Empty strings are dropped, so the equals and containsAll checks see only visible words.
        texts.removeIf(String::isEmpty);
        return texts;
    }

    private static void find(View view, Class<?> type, List<View> found) {
        // The search stops at a match: a matching view's children are not searched.
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Closes the player as the back key does. */
    private static void close(ActivityController<TvPlayerActivity> player) {
        // The key handler runs first, then the controller drives the activity through pause and
        // stop to destroyed.
        player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.pause().stop().destroy();
    }
}
