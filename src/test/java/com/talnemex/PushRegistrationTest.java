/*
 * With PlayServicesDevice as the application, the app is started through the EULA to the main
 * screen. The test waits until a registration id is stored under regId. It then queries the
 * back-end with the app's own HTTP client, whose session cookie ties the answer to this session,
 * until the push endpoint's answer holds that id.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a device with Play services the main screen registers the app for push messages, and the
 * account hands the registration id to its push server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayServicesDevice.class)
public class PushRegistrationTest {

    @Test
    public void registrationIdReachesThePushServer() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        Screens.start(new Intent(Intent.ACTION_MAIN));
        // The empty default means the wait ends only once a non-empty id has been stored.
        assertTrue(Screens.waitFor(() -> !TextUtils.isEmpty(PreferenceUtil.getString("regId", ""))));
        final String regId = PreferenceUtil.getString("regId", "");
        // the server answers the id that it keeps for this session
        assertTrue(Screens.waitFor(() -> Screens.getAsApp("http://localhost:8190/notify/push").contains("registration_id=\"" + regId + "\"")));
    }
}
