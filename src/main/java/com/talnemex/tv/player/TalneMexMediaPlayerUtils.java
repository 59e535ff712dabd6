/*
 * Turns player error and info codes into either an Intent for an action the caller passes in or a
 * log entry. Both intent builders return null when the action is empty, the context is null or the
 * what code is not one they handle.
 */
package com.talnemex.tv.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

public class TalneMexMediaPlayerUtils {
    private static final String TAG = "MediaPlayerInfo";

    public static Intent makeErrorIntent(int what, int extra, String ACTION_DRM, Context context) {
        Intent intent = null;

        if (!TextUtils.isEmpty(ACTION_DRM) && context != null)
            switch (what) {
                case -2003:
                case -2002:
                case -2001: {
                    // high 16 bits of extra hold the DRM status, low 16 bits the error code
                    final int status = extra >> 16;
                    // For extra 0x00030005 the status is 3 and the suffix is " (3.5)". A negative
                    // extra gives a negative status, because the shift keeps the sign.
                    final String addi =
                            " (" + String.valueOf(status) + "." + String.valueOf(extra & 65535) + ")";
                    intent = new Intent(ACTION_DRM);
                    // For what -2001 to -2003 an intent is always made, but it gets extras only
                    // for statuses 1, 2, 10 and 3 to 6. Any other status gives an intent with no
                    // extras.
                    switch (status) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Only this branch sets the id extra.
                            intent.putExtra("id", String.valueOf(-2002));
                            intent.putExtra("title", context.getString(R.string.drm_title));
                            intent.putExtra("message", context.getString(R.string.drm_root_detected_message)
                                    + addi);
                            break;
                        case 1:
                        case 2:
                        case 10:
                            intent.putExtra("title", context.getString(R.string.please_wait));
                            intent.putExtra("message", context.getString(R.string.preparing_data_authorization) + addi);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

        return intent;
    }
    
    public static Intent makeErrorOfflineIntent(int what, int extra, String ACTION_DRM_OFFLINE, Context context) {
        Intent intent = null;

        if (!TextUtils.isEmpty(ACTION_DRM_OFFLINE) && context != null)
            switch (what) {
                // Unlike makeErrorIntent, -2003 is not handled here and yields null.
                case -2002:
                case -2001:
                    intent = new Intent(ACTION_DRM_OFFLINE);
                    // Uses the same status.code suffix as makeErrorIntent, but the message text
                    // does not depend on the status.
                    final String addi = " (" + String.valueOf(extra >> 16) + "." + String.valueOf(extra & 65535) + ")";
                    intent.putExtra("title", context.getString(R.string.drm_title));
                    intent.putExtra("message", context.getString(R.string.drm_offline_error) + addi);
                    break;
                default:
                    break;
            }

        return intent;
    }

    /**
     * Only what -1301 is acted on, by force-logging an exception, and extra is unused.
     */
    public static void makeInfo(int what, int extra) {
        switch (what) {
            case -1301:
                LogTv.forceError(TAG, new Exception("Media player not supported"));
                break;
            default:
                break;
        }
    }
}
