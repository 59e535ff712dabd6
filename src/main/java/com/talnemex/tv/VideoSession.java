/*
 * Times one playback of a Stream. open starts the clock and assigns a persisted session number,
 * play marks the wait so far as buffering, and close turns the rest into the watched duration and
 * adds it to the application's statistics. getStatsUrl and sendAnalytic report these values. open
 * must come first, since both reporters and the protocol check read the stream.
 */
package com.talnemex.tv;

import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.Stream;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.PreferenceUtil;

import java.util.Locale;

public class VideoSession {
   private static final String PREF_DEVICE = "device";
   private static final String PREF_IMSI = "imsi";
   private static final String PREF_GENDER = "gender";
   private static final String PREF_BIRTHDAY = "birthday";
   private static final String PREF_SESSION_ID = "sessionId";
   private final static String  EMPTY_STRING       = new String();

   /**
    * getStatsUrl's values must keep this order and this count of 22; for example, $OID takes
    * mImsi.
    */
   private static final String[] STATS_TEMPLATE_FIELDS = {
      "$CHANNEL", "$VOD_CLIP", "$START", "$DURATION", "$BUFFERING", "$BANDWIDTH",
      "$FORMAT", "$SF", "$CONNECTION", "$GENDER", "$BIRTHDAY", "$SESSION",
      "$UNIQUEPLAYID", "$OID", "$TRAFFIC", "$IS_TRIAL", "$DEVICE", "$LANGUAGE",
      "$VERSION", "$BUILD", "$OS", "$DID"};

   private final String mDeviceId, mStorefront, mConnectionType, mGender, mBirthday;
   private final String mDevice, mImsi, mVersionName, mVersionCode, mApi;

   private String mChannelId;
   private int mSessionId;
   private long mTimeStart, mDuration, mBufferingTime;
   private Stream mStream;
   private String mStatisticsTemplate;
   private boolean mIsOpen;

   public VideoSession(String statisticsTemplate, String deviceId, String storefront,
         String connectionType, String versionName, int versionCode, int apiLevel) {

      this.mStatisticsTemplate = statisticsTemplate;

      mDeviceId = deviceId;
      mStorefront = storefront;
      mConnectionType = connectionType;

      // Profile and device fields are read once from preferences, defaulting to empty strings.
      mGender = PreferenceUtil.getString(PREF_GENDER, EMPTY_STRING);
      mBirthday = PreferenceUtil.getString(PREF_BIRTHDAY, EMPTY_STRING);
      mDevice = PreferenceUtil.getString(PREF_DEVICE, EMPTY_STRING);
      mImsi = PreferenceUtil.getString(PREF_IMSI, EMPTY_STRING);
      mVersionName = versionName;
      mVersionCode = String.valueOf(versionCode);
      mApi = "AndroidAPI" + String.valueOf(apiLevel);

      mIsOpen = false;
   }

   public void setTemplate(String statisticsTemplate) {
      mStatisticsTemplate = statisticsTemplate;
   }

   public void setChannelId(String id) {
      mChannelId = id;
   }

   public String getStatsUrl() {
      if (mStatisticsTemplate == null)
         return null;

      final String vodClip = EMPTY_STRING;
      final String Buffering = Long.toString(mBufferingTime);
      final String Duration = Long.toString(mDuration);
      final String Format = mStream.mProtocol;
      final String Traffic = EMPTY_STRING;
      final String IsTrial = Boolean.toString(false);
      final String id = DeviceIdUtils.getUniqPlayId();

      final String[] values = {
         mChannelId, vodClip, formatTimeStart(), Duration, Buffering,
         Integer.toString(mStream.mBitrate), Format, mStorefront, mConnectionType,
         mGender, mBirthday, Integer.toString(mSessionId), id, mImsi,
         Traffic, IsTrial, mDevice, Locale.getDefault().getLanguage(),
         mVersionName, mVersionCode, mApi, mDeviceId };
      // TextUtils.replace swaps each placeholder for the value at the same index.
      return TextUtils.replace(mStatisticsTemplate, STATS_TEMPLATE_FIELDS, values).toString();
   }

   public boolean isOpen() {
      return mIsOpen;
   }

    private String formatTimeStart()
    {
        Time tm = new Time();
        tm.set(mTimeStart);
        // gmtoff is in seconds; for example, 10800 gives 180 minutes and the suffix %2B03:00, a
        // percent-encoded plus sign, while -18000 gives -05:00.
        int offset = Math.abs( (int) tm.gmtoff) / 60;

        return String.format(Locale.US, "%s%s%02d:%02d",
                tm.format("%Y-%m-%dT%H:%M:%S"),
                tm.gmtoff < 0? "-" : "%2B",
                offset / 60,
                offset % 60);
    }

    public void open(Stream stream) {
        if (stream != null) {
            // The stored counter rises on each open with a stream; for example, 41 stored becomes
            // session 42, which is saved. A null stream leaves the session untouched.
            mSessionId = PreferenceUtil.getInt(PREF_SESSION_ID, 0) + 1;
            PreferenceUtil.setInt(PREF_SESSION_ID, mSessionId);
            mTimeStart = System.currentTimeMillis();
            mDuration = 0;
            mBufferingTime = 0;
            mStream = stream;
            // Clearing the id means setChannelId takes effect only if it is called after open.
            mChannelId = EMPTY_STRING;
            mIsOpen = true;
        }
   }

    public void play() {
        // Buffering is the time from open to this call; for example, open at 0 ms and play at 1500
        // ms gives 1500.
        mBufferingTime = System.currentTimeMillis() - mTimeStart;
        if (mStream != null)
            mIsOpen = true;
    }

    public void close() {
        // Continuing that example, close at 61500 ms gives 60000; without play, the duration keeps
        // 0 from open.
        if (mBufferingTime > 0)
            mDuration = System.currentTimeMillis() - mTimeStart - mBufferingTime;
        mIsOpen = false;
        Application.getInstance().addToStatistics(mDuration, isHttpProtocol());
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isHttpProtocol() {
        // Any protocol containing "http", including "https", counts as HTTP; all others are
        // labelled RTSP.
        return mStream.mProtocol.contains("http");
    }

    public void sendAnalytic() {
        // A zero duration, as when play never ran, is reported as a failure.
        if (mDuration > 0)
            Analytics.sendTiming("Playback", mDuration, isHttpProtocol() ? "Http" : "Rtsp", mChannelId);
        else
            Analytics.sendTiming("Playback", 0, isHttpProtocol() ? "Fail http" : "Fail rtsp", mChannelId);
    }
}
