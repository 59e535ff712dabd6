/*
 * Sends casts requests for the "kids" channel through the local broadcast manager and watches two
 * broadcasts: the URLs sent for kids, and the answers tagged "rule". The first request must reach
 * the server with its from and to in UTC. The second, made before expiry, must be answered with no
 * new URL. The third, made after the clock passes the expiry, must fetch again. mLocal is shared
 * with requestKidsCasts.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.recievers.CastsProviderService;
import com.talnemex.tv.market.items.Cast;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The programme guide's provider: it asks the back-end with the account's template in UTC, and
 * answers from its cache until the casts expire.
 */
@RunWith(RobolectricTestRunner.class)
public class CastsCacheTest {
    /**
     * Set when the test starts with the programme screen up, and used by requestKidsCasts to send
     * each request.
     */
    private LocalBroadcastManager mLocal;

    @Test
    public void castsAreAskedForInUtcAndCachedUntilTheyExpire() throws Exception {
        mLocal = LocalBroadcastManager.getInstance(Screens.mainScreenWithProgramme());
        // a zone far from UTC, so that local times in the request would show
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        final List<String> urls = new ArrayList<>();
        final List<Intent> answers = new ArrayList<>();
        mLocal.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only URLs for kids are kept, so guide requests for other channels cannot change
                // the counts.
                if (intent.getStringExtra("url").contains("ch=kids")) {
                    urls.add(intent.getStringExtra("url"));
                }
            }
        }, new IntentFilter(".page_send_url"));
        mLocal.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The answer carries back the request's tag, so only replies to this test's
                // requests are counted.
                if ("rule".equals(intent.getStringExtra(CastsProviderService.INTENT_KEY_TAG))) {
                    answers.add(intent);
                }
            }
        }, new IntentFilter(CastsProviderService.ACTION_SEND_CASTS));
        // Midnight at the start of the next UTC day, so the whole six-hour window lies ahead.
        final Instant from = Instant.now().truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS);

        // One minute from now: the first answer may be cached until this moment.
        final long expires = System.currentTimeMillis() + 60 * 1000;
        requestKidsCasts(from, expires);
        assertTrue(Screens.waitFor(() -> answers.size() == 1));
        final DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
        // With from at midnight UTC, the URL must end in from=...T00:00:00.000Z and
        // to=...T06:00:00.000Z; in Tokyo time the same instants would read 09:00 and 15:00.
        assertTrue(urls.get(0), urls.get(0).endsWith("ch=kids&from=" + utc.format(from) + "&to=" + utc.format(from.plus(6, ChronoUnit.HOURS))));
        assertEquals("Cartoon Time", ((Cast) answers.get(0).getParcelableArrayListExtra(CastsProviderService.KEY_CASTS).get(0)).mName);

        // asked again before the expiry, the casts come from the cache; after it, from the server
        requestKidsCasts(from, expires + 24 * 3600 * 1000L);
        assertTrue(Screens.waitFor(() -> answers.size() == 2));
        // Still one URL, so the second answer came from the cache.
        assertEquals(1, urls.size());
        // the provider's clock (Robolectric's, in whole seconds) past the expiry
        SystemClock.setCurrentTimeMillis(expires + 1000);
        requestKidsCasts(from, expires + 24 * 3600 * 1000L);
        assertTrue(Screens.waitFor(() -> answers.size() == 3));
        // A second URL shows the cache kept the first expiry: the clock is one second past it, yet
        // a day short of the later expiry sent with the second request, which did not extend the
        // cached casts.
        assertEquals(2, urls.size());
    }

    /**
     * Asks the provider for kids casts over six hours from the given start, with the time the
     * provider may cache them until and the "rule" tag that comes back in its answer.
     */
    private void requestKidsCasts(Instant from, long expires) {
        final Intent request = new Intent(CastsProviderService.ACTION_REQUEST_CASTS);
        request.putExtra(CastsProviderService.INTENT_KEY_CHANNEL_ID, "kids");
        request.putExtra(CastsProviderService.INTENT_KEY_TIME_FROM, from.toEpochMilli());
        request.putExtra(CastsProviderService.INTENT_KEY_TIME_TO, from.plus(6, ChronoUnit.HOURS).toEpochMilli());
        request.putExtra(CastsProviderService.INTENT_KEY_EXPIRES, expires);
        request.putExtra(CastsProviderService.INTENT_KEY_TAG, "rule");
        mLocal.sendBroadcast(request);
    }
}
