/*
 * Acts on a market channel delivered in an intent. A channel with a buy URL has that URL sent.
 * Otherwise the channel is looked up in the cached account's channel map and saved as the current
 * channel preference if found, and the main activity launch is broadcast.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.utils.PreferenceUtil;

/**
 * <p/>
 * HandleMarketChannelBuy.java
 * Handles selected market channels: sends the buy url if there is one,
 * otherwise stores the channel as current and launches the main activity.
 */
public class HandleMarketChannelBuy extends BaseSendUrlReciever {
    public static final String KEY_CHANNEL = "channel";

    private static final String KEY_CHANNELS_HASH_MAP = "chHash";
    private static final String PREF_KEY_CURRENT_CHANNEL = "PrefCurrentChId";
    private final AccountCacher mAccount;

    public HandleMarketChannelBuy(Context ctx, AccountCacher account) {
        super(ctx);
        mAccount = account;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MarketChannel channel = intent.getParcelableExtra(KEY_CHANNEL);
        if (channel != null) {
            handleChannel(channel);
        }
    }

    private void handleChannel(MarketChannel channel) {
        final String keyUrl = channel.getBuyUrl();
        if (!TextUtils.isEmpty(keyUrl)) {
            sendUrl(keyUrl);
        } else {
            // When the channel is not in the account map, the preference is set to an empty string
            // rather than keeping the previous channel.
            final int index = getChannelIndex(channel.mId, mAccount.getCachedAccount());
            if (index < 0) {
                PreferenceUtil.setString(
                        PREF_KEY_CURRENT_CHANNEL, "");
            } else {
                PreferenceUtil.setString(
                        PREF_KEY_CURRENT_CHANNEL, channel.mId);
            }
            // The launch is broadcast whether or not the channel was found.
            mLocalBroadcast.sendBroadcast(new Intent(".activity_main_launch"));
        }
    }

    /**
     * Looks the id up in the account's "chHash" bundle, which maps channel ids to ints; the result
     * is -1 when there is no account, no map, or no entry.
     */
    private int getChannelIndex(final String id, final Bundle account) {
        int index = -1;
        if (account != null) {
            final Bundle map = account.getBundle(KEY_CHANNELS_HASH_MAP);
            if (map != null) {
                index = map.getInt(id, -1);
            }
        }
        return index;
    }
}
