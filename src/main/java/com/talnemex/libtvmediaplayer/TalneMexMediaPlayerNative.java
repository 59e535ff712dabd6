/*
 * Plays media through either a native player (the inner MediaPlayerNativeImpl around
 * MediaPlayerNative) or an AndroidMediaPlayer. createNewPlayer picks one from the global player
 * type in PlayerUtils and from the kind of data source. Native errors and info events come back
 * through the inner adapter to onError and onInfo. Those two methods record decoder successes and
 * failure counts in preferences, keyed by decoder type and Build.FINGERPRINT. From these records
 * onError picks a new player type, stores it for good or only temporarily, reports through
 * LibraryInit.bugsnagNotify and rebuilds the player. The data source, seek position, language and
 * source id are kept in fields until setDataSource applies and clears them.
 */
package com.talnemex.libtvmediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velsarix.IMediaPlayerNativeAudio;
import com.velsarix.MediaPlayerNative;
import com.velsarix.MediaPlayerNativeCommon;
import com.velsarix.MediaPlayerNativeException;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.tv.player.AndroidMediaPlayer;
import com.talnemex.tv.player.DelayedActionController;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.IMediaPlayerSettings;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TalneMexMediaPlayerNative extends TalneMexMediaPlayer {

  /**
   * Matched exactly by isStorageSource; such a source is created with the DRM player type rather
   * than the general one.
   */
  public static final String STORAGE_CONTENT = "http://uri.storage";

  public static final String STORAGE_TARGET_DIRECTORY = "storage";

  /**
   * Extra value of info event -1300 that means a video decoder was selected; AUDIO_DECODER_SUCCESS
   * plays the same role for audio, and onInfo treats any other extra as a secure decoder success.
   */
  private static final int VIDEO_DECODER_SUCCESS = 0;

  private static final int AUDIO_DECODER_SUCCESS = 2;

  /**
   * These key bases become full preference names through makeDecoderPreferenceName, so every
   * record is kept per decoder type and per device build; KEY_DECODER_SUCCESS is also read as a
   * plain string key in the old format.
   */
  private static final String KEY_DECODER_SUCCESS = "key_decoder_success";

  private static final String KEY_DECODER_FAILED = "key_decoder_failed";

  private static final String KEY_AUDIO_DECODER_SUCCESS = "key_audio_decoder_success";

  private static final String KEY_AUDIO_DECODER_FAILED = "key_audio_decoder_failed";

  /**
   * Holds a count rather than a flag: onInfo increments it on every secure decoder success.
   */
  private static final String KEY_SECURE_DECODER_SUCCESS =
      "key_secure_decoder_success_v2";

  /**
   * Decoder type names that go into preference keys; "android" is used when the native common is
   * neither OMX nor VLC.
   */
  private static final String VALUE_DECODER_AND = "android";

  private static final String VALUE_DECODER_VLC = "vlc";

  private static final String VALUE_DECODER_OMX = "omx";

  /**
   * In onError, a VLC or OMX decoder that has never succeeded keeps a native type while the
   * failure counter is at most 3; a decoder that has succeeded falls back to type 0 for
   * unprotected content once the counter reaches 3.
   */
  private static final int MAX_DECODER_FAILED = 3;

  /**
   * Cached by getContentAuthoritySystemId after the first successful lookup.
   */
  private String mCASId;

  /**
   * Pending language and source id from setDataSourceAndSelect, handed to the native player and
   * then cleared by setDataSource.
   */
  private String mLanguage;

  private String mSourceId;

  /**
   * Set by setPreviewMode and cleared by the inner player's release and reset; while set, a codec
   * failure 201 is passed on as -476 without changing the player type.
   */
  private boolean mIsPreview = false;

  public TalneMexMediaPlayerNative() {

    // Replaces the inherited protocol list with exactly two entries: HLS with VMX DRM, and DASH
    // without DRM.
    mSupportedProtocols.clear();
    mSupportedProtocols.add(
        new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_HLS, IMediaPlayer.DRMType.DRM_TYPE_VMX));
    mSupportedProtocols.add(
        new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_MPEG_DASH, IMediaPlayer.DRMType.DRM_TYPE_NONE));

    // Migrates the old success record: the old string key holds
    // "value_decoder_<type>_<fingerprint>" for the current decoder, and it becomes the new
    // per-decoder boolean. The old key is then removed, so the migration runs only once.
    if(hasSuccessDecoderOld())
    {
      saveSuccessDecoder();
      PreferenceUtil.removeKey(KEY_DECODER_SUCCESS);
    }
  }

  /**
   * Builds a standalone MediaPlayerNative whose common interface is bound to the given wrapper.
   */
  public static MediaPlayerNative create(TalneMexMediaPlayerNative impl) {
    MediaPlayerNative player = new MediaPlayerNative();
    player.getCommon().setInterface(new TalneMexMediaPlayerNativeInterface(impl));
    return player;
  }

  /**
   * Only takes effect while the current player is native. The listener is added to the QOS object
   * of the interface installed on that player, and any exception, such as a cast failure when
   * another interface type is installed, is swallowed.
   */
  @Override
  public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener) {
    if (listener != null) {
      MediaPlayerNativeImpl mp = castPlayer();
      if (mp != null) {
        MediaPlayerNativeCommon common = mp.getCommon();
        if (common != null) {
          try {
            TalneMexMediaPlayerNativeInterface in = (TalneMexMediaPlayerNativeInterface)common.getInterface();
            if(in != null && in.mQOS != null)
              in.mQOS.addListener(listener);
          } catch (Exception e) {
            //ignore
          }
        }
      }
    }
  }

  @Override
  public boolean onError(IMediaPlayer mp, int what, int extra)
  {
    LogTv.e(this, "onError, what: ", what, " extra: ", extra);
    boolean res = false;

    // Android player errors get the base handling only; none of the decoder bookkeeping below
    // applies.
    if(!isNativeSupported()) {
      res = super.onError(mp, what, extra);
    } else if (what == 201 && isPreview()) {
      res = super.onError(mp, -476, extra);
      res = true;
    } else {
      Throwable exeption = null;
      boolean decoderSuccess = hasSuccessDecoder();
      int codecFailedCounter = 0;
      boolean isAudioCodec = false;

      if(what == 201) {
        // extra values of -1000 or below mark an audio codec failure, which is then judged against
        // the audio success flag and counted on the audio failure counter.
        isAudioCodec = extra <= -1000;

        if(isAudioCodec) decoderSuccess = hasSuccessAudioDecoder();
        codecFailedCounter = incrementCodecFailedCounter(isAudioCodec);
        exeption = MediaPlayerNativeException.failure(extra, decoderSuccess);
      } else if (what == -2002 || what == -2003) {
        exeption = MediaPlayerNativeException.drm(extra);
      } else if (what == -2001) {
        // The status sits in the upper 16 bits of extra, so extra 0x000A0003 gives 10; only that
        // status counts as a DRM failure, and for a DASH source it also turns DASH Widevine
        // support off.
        int status = (extra >> 16);
        if(status == 10) {
          exeption = MediaPlayerNativeException.drm(extra);
          if(isDASHSource(mDataSource))
            PlayerUtils.setPlayertDashWidevineSupported(false);
        }
      }
      // Starts as the current type, so errors that are not classified, and DRM errors, leave the
      // stored type as it is.
      int playerType = getPlayerType();
      boolean  temporary = false;
      // If Exeption not null we think that we have to switch player type
      if(exeption != null)
      {
        StringBuilder msg = getNotifyMsg();
        if(what == 201) {
          boolean isOMXSuccess = hasSuccessDecoder(VALUE_DECODER_OMX);
          boolean isVLCSuccess = hasSuccessDecoder(VALUE_DECODER_VLC);
          boolean isSecureSuccess = getSuccessSecureDecoder() > 0;
          boolean isVLCAudioSuccess = hasSuccessAudioDecoder();

          if(msg.length() == 0) msg.append(" ");

          msg.append("\n-----------------------");

          if(isOMXSuccess)
            msg.append("\n OMX Success");

          if(isVLCSuccess)
            msg.append("\n VLC Success");

          if(isSecureSuccess)
            msg.append("\n Secure decoder Success");

          if(isVLCAudioSuccess)
            msg.append("\n MediaCodec Audio Success");

          if(PreferenceUtil.getBool(ApplicationBase.getInstance().getString(R.string.switch_live_preview), false))
            msg.append("\n Live preview enabled");

          msg.append("\n codec failed counter: ").append(codecFailedCounter);

          // The decoder has never succeeded. Audio failures go to type 2. Video failures fall back
          // to type 0 unless a native choice is still allowed: on VLC, type 1 stays if OMX once
          // succeeded or the counter is at most 3, so the fourth failure with no OMX success gives
          // 0. On OMX, type 3 is used if the audio MediaCodec succeeded, else type 2 if VLC
          // succeeded or the counter is at most 3 on API 16 or higher.
          if(!decoderSuccess) {
            if(isAudioCodec)
              playerType = 2;
            else {
              playerType = 0;
              if (MediaPlayerNativeCommon.isVLC()) {
                if ((isOMXSuccess) || (codecFailedCounter <= MAX_DECODER_FAILED))
                  playerType = 1;
              } else if (MediaPlayerNativeCommon.isOMX()) {
                if(isVLCAudioSuccess)
                  playerType = 3;
                else if (((isVLCSuccess) || (codecFailedCounter <= MAX_DECODER_FAILED))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                  playerType = 2;
              }
            }
          } else {
            // The decoder has worked on this build before, so the failure is treated as passing
            // and the type is changed only temporarily; isProtected depends on the DRM type last
            // reported by QOS.
            temporary = true;
            MediaPlayerNativeImpl player = castPlayer();
            // Fall back to the default player after repeated failures on unprotected content.
            if(codecFailedCounter >= MAX_DECODER_FAILED && player != null && !player.isProtected())
              playerType = 0;
            msg.append("\n temporary switch to: ").append(playerType);
          }

          msg.append("\n new player type: ").append(playerType);
        }

        // Notify BugsnagBase about that reason.
        final String errorLog = msg.toString();
        LibraryInit.bugsnagNotify(exeption, errorLog, BugsnagBase.Severity.INFO);

        // A second report marks a fallback to the Android player when the current decoder is not
        // already the Android one.
        if(playerType == 0 && !MediaPlayerNativeCommon.isAND()) {
          LibraryInit.bugsnagNotify(MediaPlayerNativeException.switchToAndroidPlayer(), errorLog, BugsnagBase.Severity.INFO);
        }
      }

      // A temporary type is stored with PlayerUtils.setTemporaryPlayerType, leaving the persistent
      // choice from setPlayerType intact.
      if (temporary)
        setTemporaryPlayerType(playerType);
      else
        setPlayerType(playerType);

      res = super.onError(mp, what, extra);
      // These failures rebuild the player so the new player type takes effect; the event is then
      // reported handled once the player is rebuilt.
      if(what == -476 || what == 201) {
        try {
          recreateMediaPlayer();
          res = true;
        } catch (IOException e) {
          // If the rebuild fails, the result of the base handling is returned.
          LogTv.e(this, e);
        }
      }
    }

    return res;
  }

  @Override
  public boolean onInfo(IMediaPlayer mp, int what, int extra) {
    boolean res = true;
    // Returns true for event -1300 without calling the base class; every other event goes to the
    // base class.
    if(!isNativeSupported()) {
      res = super.onInfo(mp, what, extra);
    } else if(what == -1300) {
      Throwable exception = null;
      // Successful decoder selected
      if(extra == VIDEO_DECODER_SUCCESS) {
        resetCodecFailedCounter(false);
        if(!hasSuccessDecoder()) {
          saveSuccessDecoder();
          exception = MediaPlayerNativeException.success();
        }
      } else if(extra == AUDIO_DECODER_SUCCESS) {
        resetCodecFailedCounter(true);
        if(!hasSuccessAudioDecoder()) {
          saveSuccessAudioDecoder();
          exception = MediaPlayerNativeException.successAudio();
        }
      } else {
        // The secure counter rises on every event. The first success is reported, and the second
        // stores the current player type as the DRM player type used for DASH and storage sources.
        int count = getSuccessSecureDecoder();
        if(count <= 0)
        {
          setSuccessSecureDecoder(1);
          exception = MediaPlayerNativeException.successSecureDecoder();
        }
        else
        {
          count++;
          setSuccessSecureDecoder(count);
          if(count == 2) {
            PlayerUtils.setDRMPlayerType(getPlayerType());
          }
        }
      }

      StringBuilder msg = getNotifyMsg();

      // exception is non-null only when a success was recorded for the first time.
      LibraryInit.bugsnagNotify(exception, msg.toString(), BugsnagBase.Severity.INFO);
    } else
      res = super.onInfo(mp, what, extra);

    return res;
  }

  @Override
  protected IMediaPlayer createNewPlayer(String dataSource) throws IOException, IllegalStateException
  {
    IMediaPlayer new_player = null;

    // A null source is rejected before any player is built.
    if(dataSource == null)
      throw new IllegalStateException();

    int playerType = PlayerUtils.getPlayerType();

    // DASH and storage sources use the DRM player type, which onInfo sets after the second secure
    // decoder success.
    if(isDASHSource(dataSource) || isStorageSource(dataSource))
      playerType = PlayerUtils.getDRMPlayerType();

    LogTv.i(this, "createNewPlayer, type: ", playerType, " dataSource: ", String.valueOf(dataSource));

    // A native player is built only when the type is above 0 and the source is HLS, Smooth
    // Streaming, a file, DASH or storage; every other case gets an AndroidMediaPlayer.
    if(playerType > 0 && isSupportedSource(dataSource)) {
      new_player = new MediaPlayerNativeImpl(this);
      // The error listener is attached here only for the native player, which routes its errors
      // back into onError; the info listener below is set on both kinds.
      new_player.setOnErrorListener(this);
    } else
      new_player = new AndroidMediaPlayer();

    LogTv.i(this, "Player created - ", new_player);

    preparePlayer(new_player);
    new_player.setOnInfoListener(this);

    return new_player;
  }

  @Override
  protected void setDataSource() throws IOException
  {
    // The video size controller is created once with (0, 2, SECONDS); later calls only drop its
    // pending tasks.
    if(mVideoSizeChanged == null) {
      mVideoSizeChanged = new DelayedActionController(0, 2, TimeUnit.SECONDS);
    } else {
      mVideoSizeChanged.clearTasks();
    }

    mListeners.onSetDataSource(mDataSource, mSeekTo);
    if(mDataSource != null && mPlayerImpl != null)
    {
      String scheme = Util.getUriScheme(mDataSource);
      URI uri;

      // The scheme test is case-sensitive, so only "file" sources are opened as a descriptor;
      // everything else takes the path branch.
      if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file")) {
        try {
          uri = new URI(mDataSource);
        } catch (URISyntaxException e) {
          throw new IOException();
        }

        RandomAccessFile fd = null;
        try {
          // Opens the file read-only and passes its descriptor. The RandomAccessFile is closed in
          // finally once the descriptor has been handed over.
          fd = new RandomAccessFile(uri.getPath(), "r");
          mPlayerImpl.setDataSource(fd.getFD());
        } catch (Throwable e) {
          // The file can't be played, so drop it
          if (fd != null) {
            FileUtil.closeSilent(fd);
            fd = null;
          }
          // Failing files are deleted before the IOException is thrown, so they are not tried
          // again.
          new File(uri).delete();
          throw new IOException();
        } finally {
          if (fd != null)
            FileUtil.closeSilent(fd);
        }
      } else {
        MediaPlayerNativeImpl mp = castPlayer();
        // The native player gets the seek, language and source id together. Other players only get
        // the seek, called before the source is set.
        if(mp != null)
          mp.setDataSourceAndSelect(mDataSource, mSeekTo, mLanguage, mSourceId);
        else {
          mPlayerImpl.seekTo(mSeekTo);
          mPlayerImpl.setDataSource(mDataSource);
        }

        // Pending values are reset: -1 is the seek that setDataSource(String) also passes when
        // none is given.
        mSeekTo = -1;
        mLanguage = null;
        mSourceId = null;
      }
    }
  }

  @Override
  public void setDataSourceAndSelect(String path, int seekToMsec, String language, String sourceId)
      throws IllegalStateException, IOException,
      IllegalArgumentException, SecurityException
  {
    // Stores all four values; if no player exists yet they stay pending until setDataSource runs.
    mDataSource = path;
    mSeekTo = seekToMsec;
    mLanguage = language;
    mSourceId = sourceId;

    if(mPlayerImpl != null)
      setDataSource();
  }

  @Override
  public PlayerTrackInfo[] getTracks() throws IllegalStateException
  {
    // Throws without a player; returns an empty array, never null, for the Android player or when
    // the native side reports no tracks.
    if(mPlayerImpl == null)
      throw new IllegalStateException();

    PlayerTrackInfo[] tr = null;
    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null) {
      MediaPlayerNative.TrackInfo[] trackInfos = mp.getNativeTracks();
      if(trackInfos != null) {
        tr = toPlayerTracks(trackInfos, true);
      }
    }

    return tr != null ? tr : new PlayerTrackInfo[0];
  }

  @Override
  public void selectPlayerBandwidth(int bandwidth) throws IllegalStateException
  {
    // With an Android player the request is dropped silently; only the native player supports
    // bandwidth selection, and the same holds for language, surface changes and surface size
    // below.
    if(mPlayerImpl == null)
      throw new IllegalStateException();

    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null)
      mp.setBandwidth(bandwidth);
  }

  @Override
  public void selectLanguage(String lang) throws IllegalStateException
  {
    if(mPlayerImpl == null)
      throw new IllegalStateException();

    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null)
      mp.setLanguage(lang);
  }

  @Override
  public void onSurfaceChanged() throws IllegalStateException
  {
    if(mPlayerImpl == null)
      throw new IllegalStateException();

    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null)
      mp.onSurfaceChanged();
  }

  @Override
  public void setSurfaceSize(int width, int height) throws IllegalStateException
  {
    if(mPlayerImpl == null)
      throw new IllegalStateException();

    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null)
      mp.setSurfaceSize(width, height);
  }

  @Override
  public void setPreviewMode() throws IllegalStateException
  {
    // Only the inner player's release or reset clears this flag again.
    mIsPreview = true;
  }

  public boolean isPreview() {
    return mIsPreview;
  }

  public void setOnSubtitleListener(OnSubtitleListener listener) {
    // The listener is stored on the current native instance only, so a player built later by
    // createNewPlayer starts without it.
    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null)
      mp.setOnSubtitleListener(listener);
  }

  public interface OnSubtitleListener {
    void onSubtitle(String text);
  }

  @Override
  public String getContentAuthoritySystemId()
  {
    // Looked up only while the global player type is native; otherwise the last cached value,
    // possibly null, is returned.
    if(isNativeSelected())
    {
      if(mCASId != null)
        return mCASId;

      try {
        // A separate MediaPlayerNative is created only for this query and released in finally.
        MediaPlayerNative player = new MediaPlayerNative();
        Context ctx = ApplicationBase.getInstance();

        try {
          mCASId = player.getContentAuthoritySystemId(ctx);
        } finally {
          player.release();
        }
      }
      catch (IllegalStateException ie) {
        //ignore
      }
      catch (SecurityException e) {
        // A SecurityException clears the cache; other exceptions keep whatever was cached.
        mCASId = null;
      }
      catch (Exception e) {
        // The native call may throw undeclared exceptions
      }
    }

    return mCASId;
  }

  @Override
  public void changeAudioPostprocess(Runnable runnable)
  {
    MediaPlayerNativeImpl mp = castPlayer();
    // Both post-process calls do nothing, or return null, for the Android player.
    if(mp != null) mp.setAudioPostprocess(runnable);
  }

  @Override
  public IMediaPlayerSettings.Info getAudioPostprocessInfo()
  {
    MediaPlayerNativeImpl mp = castPlayer();
    return mp != null ? mp.getAudioPostprocessInfo() : null;
  }

  /**
   * Type 1 entries become video tracks and type 2 entries audio tracks; null entries and other
   * types are skipped.
   */
  public static PlayerTrackInfo[] toPlayerTracks(final MediaPlayerNative.TrackInfo[] info, final boolean needAuto) {
    ArrayList<PlayerTrackInfo> list = new ArrayList<>();

    int audioTracks = 0;
    for (MediaPlayerNative.TrackInfo ti : info) {
      if (ti != null) {
        final int trackType = ti.getTrackType();
        PlayerTrackInfo i = null;
        final boolean playback = ti.isPlayback();
        if (trackType == 1) {
          // With needAuto, a video entry is kept only while the entry count minus the audio tracks
          // counted so far is above 2, so order matters. For [audio, video, video] the videos see
          // 3 - 1 = 2 and are dropped.
          if (!needAuto || (info.length - audioTracks) > 2) {
            final String bandwidth = ti.getBandwidth();
            final String size = ti.getResolution();
            final String sizeMb = ti.getSize();
            final String formatName = ti.getName();
            String res;

            // Auto or sizeless tracks use the format name, else "auto", else "audio". A "1280x720"
            // resolution becomes "720p", and a size without "x" gives a null label.
            boolean isAuto = !TextUtils.isEmpty(bandwidth) && TextUtils.equals(bandwidth, "auto");
            if (isAuto || TextUtils.isEmpty(size)) {
              if (!TextUtils.isEmpty(formatName))
                res = formatName;
              else if (isAuto)
                res = "auto";
              else
                res = "audio";
            } else {
              final String[] size_parts = size.split("x");
              if (size_parts.length > 1)
                res = size_parts[1] + "p";
              else
                res = null;
            }

            i = new PlayerTrackInfo(
                trackType, playback,
                ti.getBitrate(),
                res,
                sizeMb, bandwidth
            );
          }
        } else if (trackType == 2) {
          i = new PlayerTrackInfo(
              trackType, playback,
              ti.getBitrate(), ti.getLanguage(), null, null
          );
          audioTracks ++;
        }

        if (i != null)
          list.add(i);
      }
    }

    PlayerTrackInfo[] ar_res = new PlayerTrackInfo[0];
    return list.toArray(ar_res);
  }

  private void setPlayerType (int type) {
    // Stores the type persistently through PlayerUtils; setTemporaryPlayerType below stores it as
    // a temporary override.
    if(type == 0)
      PlayerUtils.setPlayerType(0);
    else
      PlayerUtils.setPlayerType(type);
  }

  private void setTemporaryPlayerType (int type) {
    if(type == 0)
      PlayerUtils.setTemporaryPlayerType(0);
    else
      PlayerUtils.setTemporaryPlayerType(type);
  }

  /**
   * Looks up the current decoder's success flag. On VLC, a recorded secure decoder success also
   * counts as success.
   */
  private boolean hasSuccessDecoder() {
    boolean res = PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS), false);
    if(MediaPlayerNativeCommon.isVLC() && !res)
      res = getSuccessSecureDecoder() > 0;

    return res;
  }

  private boolean hasSuccessDecoder(String decoderType) {
    return PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS, decoderType), false);
  }

  /**
   * The old format stored one string under KEY_DECODER_SUCCESS naming the decoder type and build
   * fingerprint.
   */
  private boolean hasSuccessDecoderOld() {
    String decoderType = VALUE_DECODER_AND;

    if(MediaPlayerNativeCommon.isOMX())
      decoderType = VALUE_DECODER_OMX;
    else if(MediaPlayerNativeCommon.isVLC())
      decoderType = VALUE_DECODER_VLC;

    String name = "value_decoder_" + decoderType + "_" + Build.FINGERPRINT;

    return TextUtils.equals(name, PreferenceUtil.getString(KEY_DECODER_SUCCESS, null));
  }

  private void saveSuccessDecoder() {
    PreferenceUtil.putBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS), true);
  }

  private boolean hasSuccessAudioDecoder() {
    return PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS), false);
  }

  private void saveSuccessAudioDecoder() {
    PreferenceUtil.putBool(makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS), true);
  }

  private int getSuccessSecureDecoder() {
    return PreferenceUtil.getInt(makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS), 0);
  }

  private void setSuccessSecureDecoder(int count) {
    PreferenceUtil.setInt(makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS), count);
  }

  /**
   * The count persists across sessions and is kept per decoder and per build; onError compares it
   * with MAX_DECODER_FAILED.
   */
  private int incrementCodecFailedCounter(boolean isAudio) {
    final String name = makeDecoderPreferenceName(isAudio ? KEY_AUDIO_DECODER_FAILED : KEY_DECODER_FAILED);
    int count = PreferenceUtil.getInt(name, 0);
    count++;
    PreferenceUtil.setInt(name, count);
    return count;
  }

  /**
   * Returns the count as it was before the reset.
   */
  private int resetCodecFailedCounter(boolean isAudio) {
    final String name = makeDecoderPreferenceName(isAudio ? KEY_AUDIO_DECODER_FAILED : KEY_DECODER_FAILED);
    int count = PreferenceUtil.getInt(name, 0);
    PreferenceUtil.setInt(name, 0);
    return count;
  }

  private String makeDecoderPreferenceName(String base, String decoderType) {
    // Gives names like "key_decoder_failed_vlc_<fingerprint>", so a system update starts every
    // record afresh.
    return base + "_" + decoderType + "_" + Build.FINGERPRINT;
  }

  private String makeDecoderPreferenceName(String base) {
    String decoderType = VALUE_DECODER_AND;

    // OMX is checked before VLC; if the common reports neither, "android" is used.
    if(MediaPlayerNativeCommon.isOMX())
      decoderType = VALUE_DECODER_OMX;
    else if(MediaPlayerNativeCommon.isVLC())
      decoderType = VALUE_DECODER_VLC;

    return makeDecoderPreferenceName(base, decoderType);
  }

  private boolean isNativeSelected() {
    // Reflects the globally chosen type, not the kind of player currently built.
    return PlayerUtils.getPlayerType() > 0;
  }

  private MediaPlayerNativeImpl castPlayer() {
    // Null when there is no player or the current one is an AndroidMediaPlayer; every native-only
    // call goes through this check.
    return (mPlayerImpl != null) && isNativeSupported() ? (MediaPlayerNativeImpl)mPlayerImpl : null;
  }

  private boolean isNativeSupported() {
    return mPlayerImpl instanceof MediaPlayerNativeImpl;
  }

  private boolean isSupportedSource(String uri) {
    return isHLSSource(uri) || isSmoothStreamingSource(uri) ||
        isFileSource(uri) || isDASHSource(uri) || isStorageSource(uri);
  }

  private boolean isStorageSource(String uri) {
    return !TextUtils.isEmpty(uri) && uri.equals(STORAGE_CONTENT);
  }

  private boolean isDASHSource(String uri) {
    // Checks the lower-cased path from getSourcePath, so a query such as "?token=1" or an
    // upper-case ".MPD" still matches; isHLSSource below works the same way.
    return getSourcePath(uri).endsWith(".mpd");
  }

  private boolean isHLSSource(String uri) {
    return getSourcePath(uri).endsWith(".m3u8");
  }

  // Smooth Streaming manifests are addressed as ".../name.ism/Manifest" or by the .ism itself.
  private boolean isSmoothStreamingSource(String uri) {
    final String path = getSourcePath(uri);
    return path.endsWith("/manifest") || path.endsWith(".ism") || path.endsWith(".isml");
  }

  private boolean isFileSource(String uri) {
    if(TextUtils.isEmpty(uri))
      return false;
    final String scheme = Util.getUriScheme(uri);
    // Without a scheme, only absolute paths starting with "/" count as files; a scheme is compared
    // to "file" ignoring case.
    return TextUtils.isEmpty(scheme) ? uri.startsWith("/") : scheme.equalsIgnoreCase("file");
  }

  /**
   * Lower-case path of the source without query and fragment, or "" when there is none.
   */
  private static String getSourcePath(String uri) {
    final String path = TextUtils.isEmpty(uri) ? null : Uri.parse(uri).getPath();
    return path != null ? path.toLowerCase(Locale.US) : "";
  }

  private StringBuilder getNotifyMsg() {
    // Empty for the Android player; otherwise it starts with the native common's own notify text.
    StringBuilder msg = new StringBuilder();

    MediaPlayerNativeImpl mp = castPlayer();
    if(mp != null) {
      MediaPlayerNativeCommon common = mp.getCommon();
      if(common != null) {
        msg.append(common.getNotifyMsg());
      }
    }

    return msg;
  }

  /**
   * Adapts one MediaPlayerNative to IMediaPlayer. Each call is forwarded only while mPlayer is
   * non-null, so after release calls do nothing and queries return false, 0, -1 or empty values.
   * Native callbacks are relayed to the listeners it holds, with the outer wrapper as the source.
   */
  public class MediaPlayerNativeImpl implements IMediaPlayer,
      MediaPlayerNative.OnErrorListener, MediaPlayerNative.OnInfoListener,
      MediaPlayerNative.OnBufferingUpdateListener,
      MediaPlayerNative.OnSeekCompleteListener,
      MediaPlayerNative.OnCompletionListener, MediaPlayerNative.OnPreparedListener,
      MediaPlayerNative.OnVideoSizeChangedListener, IMediaPlayerNativeAudio.OnAudioListener,
      PlayerQOS.IMediaPlayerQOSListener, MediaPlayerNative.OnSubtitleListener {

    private MediaPlayerNative mPlayer;

    /**
     * The outer wrapper, passed as the source of every relayed callback. Inside this class it
     * hides the outer field of the same name.
     */
    private IMediaPlayer mPlayerImpl;

    private IMediaPlayer.OnErrorListener mErrorListener;

    private IMediaPlayer.OnInfoListener  mInfoListener;

    private IMediaPlayer.OnPreparedListener mPreparedListener;

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;

    private IMediaPlayer.OnCompletionListener     mCompletionListener;

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;

    private IMediaPlayer.OnSeekCompleteListener   mSeekCompleteListener;

    /**
     * One-shot callback run and cleared by onAudioProcessingChanged.
     */
    private Runnable mAudioPostProcess = null;

    /**
     * Filled by onAudioInfo and marked by getAudioPostprocessInfo.
     */
    private IMediaPlayerSettings.Info mAudioInfo = new Info();

    private OnSubtitleListener mOnSubtitleListener;

    /**
     * DRM type from the last QOS notification; 0 means unprotected for isProtected, which onError
     * uses in its fallback rule.
     */
    private int mDRMType = 0;

    MediaPlayerNativeImpl(TalneMexMediaPlayerNative playerImpl) {
      super();

      MediaPlayerNative player = new MediaPlayerNative();

      MediaPlayerNativeCommon common = player.getCommon();

      mPlayer = player;
      mPlayerImpl = playerImpl;
      // A new interface bound to the outer wrapper is installed, with this adapter as a QOS
      // listener, so onNotify keeps mDRMType current.
      TalneMexMediaPlayerNativeInterface in = new TalneMexMediaPlayerNativeInterface(playerImpl);
      if(in != null && in.mQOS != null)
        in.mQOS.addListener(this);

      player.getCommon().setInterface(in);

      IMediaPlayerNativeAudio audio = common.getAudio();
      if(audio != null) {
        audio.setListener(this);
        // Requests the current post-process state; the answer comes back through onAudioInfo.
        getAudioPostprocess();
      }

      mPlayer.setOnSubtitleListener(this);
    }

    public MediaPlayerNativeCommon getCommon() {
      return mPlayer != null ? mPlayer.getCommon() : null;
    }

    public boolean isProtected() {
      return mDRMType != 0;
    }

    public void setOnSubtitleListener(OnSubtitleListener listener) {
      mOnSubtitleListener = listener;
    }

    public void setAudioPostprocess(Runnable runnable)
    {
      if(mPlayer != null) {
        MediaPlayerNativeCommon common = mPlayer.getCommon();
        IMediaPlayerNativeAudio audio = common.getAudio();
        if(audio != null) {
            // The runnable is kept only when audio output exists, and the change is requested
            // right after it is stored.
            mAudioPostProcess = runnable;
            audio.changeAudioPostprocess();
        }
      }
    }

    public void getAudioPostprocess() {
        if(mPlayer != null) {
            MediaPlayerNativeCommon common = mPlayer.getCommon();
            IMediaPlayerNativeAudio audio = common.getAudio();
            if(audio != null)
                audio.getAudioPostprocess();
        }
    }

    public final IMediaPlayerSettings.Info getAudioPostprocessInfo()
    {
      MediaPlayerNativeCommon common = getCommon();
      if (common != null) {
        IMediaPlayerNativeAudio audio = common.getAudio();
        // Returns null when there is no audio processing. A playback track with codecs "dtse" or
        // "dtsh" sets mHasPostprocess, and nothing here sets it back to false.
        if (audio != null && audio.hasProcessing()) {
          MediaPlayerNative.TrackInfo[] tr = getNativeTracks();
          for(MediaPlayerNative.TrackInfo track : tr) {
            if (track.isPlayback()) {
              final String codecs = track.getCodecs();
              if(!TextUtils.isEmpty(codecs) &&
                  (TextUtils.equals(codecs, "dtse") || TextUtils.equals(codecs, "dtsh"))) {
                mAudioInfo.mHasPostprocess = true;
                break;
              }
            }
          }
          return mAudioInfo;
        }
      }

      return null;
    }

    public void onSurfaceChanged() {
      if(mPlayer != null)
        mPlayer.onSurfaceChanged();
    }

    public void setSurfaceSize(int width, int height) {
      if(mPlayer != null)
        mPlayer.setSurfaceSize(width, height);
    }

    public void setLanguage(String lang) {
      if(mPlayer != null)
        mPlayer.setLanguage(lang);
    }

    public void setBandwidth(int bandwidth) {
      if(mPlayer != null) {
        mPlayer.setBandwidth(bandwidth);
      }
    }

    public void setDataSourceAndSelect(String source, int seekTo,
        String language, String sourceId) throws IllegalArgumentException,
        SecurityException, IllegalStateException, IOException {
      if (mPlayer != null) {
        Context ctx = ApplicationBase.getInstance();
        Context appCtx = ctx.getApplicationContext();

        // The source is set only if the native player accepts the application context; otherwise
        // the call does nothing and throws nothing.
        if(mPlayer.setContext(appCtx)) {
          mPlayer.setDataSourceAndSelect(source, seekTo, language, sourceId);
        }
      }
    }

    public MediaPlayerNative.TrackInfo[] getNativeTracks() {
      return mPlayer != null ? mPlayer.getTracks() : new MediaPlayerNative.TrackInfo[0];
    }

    @Override
    public PlayerTrackInfo[] getTracks() throws IllegalStateException {
      return toPlayerTracks(getNativeTracks(), true);
    }

    /**
     * Selects a track of getTracks(): a video track by its bandwidth, an audio track by its
     * language.
     */
    @Override
    public void selectPlayerTrack(int index) throws IllegalStateException {
      PlayerTrackInfo[] tracks = getTracks();
      // Indexes into the same filtered list that getTracks returns; an index out of range is
      // ignored.
      if(index < 0 || index >= tracks.length)
        return;
      PlayerTrackInfo track = tracks[index];
      if(track.getTrackType() == PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO)
        setBandwidth(PlayerUtils.getBandwidthInt(track.getBandwidth()));
      else if(track.getTrackType() == PlayerTrackInfo.MEDIA_TRACK_TYPE_AUDIO)
        setLanguage(track.getLanguage());
    }

    @Override
    public void setDataSourceSeek(String path, int msec) throws IllegalStateException,
        IOException, IllegalArgumentException, SecurityException {
      // Empty strings stand for no language and no source id.
      setDataSourceAndSelect(path, msec, "", "");
    }

    @Override
    public String getID(Context context) throws IllegalStateException, SecurityException {
      return mPlayer != null ? mPlayer.getContentAuthoritySystemId(context) : null;
    }

    @Override
    public void release() {
      // Clears the outer preview flag as well. The audio listener is detached before the native
      // player is released, and mPlayer becomes null so later calls do nothing.
      mIsPreview = false;
      mPreparedListener = null;
      mBufferingUpdateListener = null;
      mCompletionListener = null;
      mSeekCompleteListener = null;
      mErrorListener = null;
      mInfoListener = null;
      mVideoSizeChangedListener = null;

      if(getCommon() != null) {
        IMediaPlayerNativeAudio audio = getCommon().getAudio();
        if(audio != null)
            audio.setListener(null);
      }

      if(mPlayer != null) {
        mPlayer.release();
        mPlayer = null;
      }
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
      if(mPlayer != null)
        mPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException, IOException {
      if(mPlayer != null)
        mPlayer.prepareAsync();
    }

    @Override
    public void pause() throws IllegalStateException {
      if(mPlayer != null)
        mPlayer.pause();
    }

    @Override
    public void start() throws IllegalStateException {
      if(mPlayer != null)
        mPlayer.start();
    }

    @Override
    public boolean isPlaying() {
      return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override
    public void reset() {
      // Resetting also ends preview mode on the outer wrapper.
      mIsPreview = false;
      if(mPlayer != null)
        mPlayer.reset();
    }

    @Override
    public void stop() throws IllegalStateException {
      if(mPlayer != null)
        mPlayer.stop();
    }

    @Override
    public void setVolume(float left, float right) {
      if(mPlayer != null)
        mPlayer.setVolume(left, right);
    }

    @Override
    public void seekTo(int pos) throws IllegalStateException {
      if(mPlayer != null)
        mPlayer.seekTo(pos);
    }

    @Override
    public void setDataSource(String path) throws IllegalStateException,
        IOException, IllegalArgumentException, SecurityException {
      setDataSourceAndSelect(path, -1, "", "");
    }

    @Override
    public void setDataSource(FileDescriptor fd)
        throws IllegalStateException, IOException,
        IllegalArgumentException, SecurityException {
      if(mPlayer != null)
        mPlayer.setDataSource(fd);
    }

    @Override
    public void setSurface(Surface surface) {
      if(mPlayer != null)
        mPlayer.setSurface(surface);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
      if(mPlayer != null)
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
      if(mPlayer != null)
        mPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setVideoScalingMode(int mode) {
      if(mPlayer != null)
        mPlayer.setVideoScalingMode(mode);
    }

    @Override
    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
      mVideoSizeChangedListener = listener;
      if(mPlayer != null)
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
      mPreparedListener = listener;
      if(mPlayer != null)
        mPlayer.setOnPreparedListener(this);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
      mCompletionListener = listener;
      if(mPlayer != null)
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
      mSeekCompleteListener = listener;
      if(mPlayer != null)
        mPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
      mBufferingUpdateListener = listener;
      if(mPlayer != null)
        mPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
      mErrorListener = listener;
      if(mPlayer != null)
        mPlayer.setOnErrorListener(this);
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
      mInfoListener = listener;
      if(mPlayer != null)
        mPlayer.setOnInfoListener(this);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
      if(mPlayer != null)
        mPlayer.setDisplay(sh);
    }

    @Override
    public void setLooping(boolean looping) {
      if(mPlayer != null)
        mPlayer.setLooping(looping);
    }

    @Override
    public boolean setSurfaceView(SurfaceView surfaceView){
      return (mPlayer != null) ? mPlayer.setSurfaceView(surfaceView) : false;
    }

    @Override
    public int getPlayerType() {
      return mPlayer != null ? mPlayer.getPlayerType() : 0;
    }

    @Override
    public void setStatistic(boolean enable) {
      if(mPlayer != null)
        mPlayer.setStatistic(enable);
    }

    @Override
    public String[] getStatistic() {
      // Pulls the statistics lines from the native common; returns an empty array after release.
      return mPlayer != null ? mPlayer.getCommon().getStatistic().pull() : new String[0];
    }

    @Override
    public int getCurrentPosition() {
      // -1 after release, for both position and duration.
      return mPlayer != null ? mPlayer.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
      return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayerNative mp, int width, int height) {
      if(mVideoSizeChangedListener != null)
        mVideoSizeChangedListener.onVideoSizeChanged(mPlayerImpl, width, height);
    }

    @Override
    public void onPrepared(MediaPlayerNative mp) {
      if(mPreparedListener != null)
        mPreparedListener.onPrepared(mPlayerImpl);
    }

    @Override
    public void onCompletion(MediaPlayerNative mp) {
      if(mCompletionListener != null)
        mCompletionListener.onCompletion(mPlayerImpl);
    }

    @Override
    public void onSeekComplete(MediaPlayerNative mp) {
      if(mSeekCompleteListener != null)
        mSeekCompleteListener.onSeekComplete(mPlayerImpl);
    }

    @Override
    public void onBufferingUpdate(MediaPlayerNative mp, int percent) {
      if(mBufferingUpdateListener != null)
        mBufferingUpdateListener.onBufferingUpdate(mPlayerImpl, percent);
    }

    @Override
    public boolean onInfo(MediaPlayerNative mp, int what, int extra) {
      // Returns false when no listener is registered; the outer wrapper's onInfo is set by
      // createNewPlayer.
      return mInfoListener != null ? mInfoListener.onInfo(mPlayerImpl, what, extra) : false;
    }

    @Override
    public boolean onError(MediaPlayerNative mp, int what, int extra) {
      // Native errors reach the outer onError from here, which may then rebuild this player.
      return mErrorListener != null ? mErrorListener.onError(mPlayerImpl, what, extra) : false;
    }

    @Override
    public void onAudioInfo(IMediaPlayerNativeAudio.Info info)
    {
      if(info != null && mAudioInfo != null) {
        // Copies the reported audio state into the info returned by getAudioPostprocessInfo.
        mAudioInfo.mEnablePostprocess = info.mEnableProcessing;
        mAudioInfo.mHasOutput = info.mHasOutput;
        mAudioInfo.mName = info.mName;
      }
    }

    @Override
    public void onAudioProcessingChanged()
    {
      if(mAudioPostProcess != null) {
        mAudioPostProcess.run();
        mAudioPostProcess = null;
      }
    }

    @Override
    public void onNotify(PlayerQOS qos)
    {
      // A null report leaves the DRM type unchanged.
      if(qos != null)
        mDRMType = qos.mDRMType;
    }

    @Override
    public void onSubtitle(String text)
    {
      if(mOnSubtitleListener != null)
        mOnSubtitleListener.onSubtitle(text);
    }
  }
}
