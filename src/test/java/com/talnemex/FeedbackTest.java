/*
 * Drives feedback end to end. It sets email and gender in the settings screen opened from the
 * drawer, clicks the general group's last preference, and checks that a web view activity loads a
 * form URL carrying a report hash. The test then posts the form itself and tells the web view
 * client that the page finished. It then fetches the log upload back from the local back-end,
 * using the hash taken from the form URL as the key.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.webkit.WebView;

import com.talnemex.baselib.activity.WebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Feedback from the settings opens the server's form in the app's web view; once the form is
 * sent, the app uploads its log under the report's hash, with the email and gender of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void sentFeedbackUploadsTheLog() throws Exception {
        final PreferenceActivity settings = (PreferenceActivity) Screens.drawer(Screens.mainScreen(), "Settings");
        ((EditTextPreference) settings.findPreference("email")).setText("viewer@example.com");
        ((ListPreference) settings.findPreference("gender")).setValue("female");
        final PreferenceGroup general = (PreferenceGroup) settings.findPreference("settingsGeneral");
        // The feedback entry is taken to be the last preference of the general group, so a
        // preference added after it would make this click open something else.
        general.getPreference(general.getPreferenceCount() - 1).performClick(settings.getPreferenceScreen());

        final Activity web = Screens.next(settings);
        assertEquals(WebViewActivity.class, web.getClass());
        final WebView view = (WebView) web.findViewById(R.id.webview);
        // Group 1 captures the hash of word characters and dashes, while group() later gives the
        // whole matched URL that the form is posted to.
        final Matcher form = Pattern.compile("http://localhost:8190/feedback/reports/android/lang/\\w+/hash/([\\w-]+)/.*")
                .matcher(shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getLastLoadedUrl(), form.matches());

        // the user sends the form; the web view lands on the page that names the ticket
        final HttpURLConnection send = (HttpURLConnection) new URL(form.group()).openConnection();
        send.setDoOutput(true);
        send.getOutputStream().write("text=It+stops".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send.getResponseCode());
        // The shadow web view loads no real page, so onPageFinished is called by hand with the
        // posted URL to let the app react as if the form had been sent.
        shadowOf(view).getWebViewClient().onPageFinished(view, send.getURL().toString());

        final String[] upload = new String[1];
        // The one-element array lets the lambda keep the last body fetched, and the poll ends at
        // the first non-null one.
        assertTrue("log uploaded", Screens.waitFor(() -> (upload[0] = Screens.get("http://localhost:8190/logs/submit?hash=" + form.group(1))) != null));
        assertTrue(upload[0], upload[0].contains("email=viewer%40example.com&gender=female"));
        assertTrue(upload[0], upload[0].endsWith("fields: dev_data user_log_file"));
    }
}
