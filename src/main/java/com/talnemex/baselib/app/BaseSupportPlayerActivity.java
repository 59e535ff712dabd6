/*
 * Plays one video stream full screen on a SurfaceView and keeps the player, the surface and the
 * on-screen mode in step. OnMarketPlay creates the single player, and the stream starts at once if
 * the surface exists or later in surfaceCreated if not; player callbacks then drive preparation,
 * buffering, retries after errors and resizing through the nested ScaleController. mCurrentMode
 * holds the UI state this class sets (0 advertisement with muted audio, 2 fullscreen, 3 action bar
 * with controls, 4 channel list), and key, menu and visibility handlers switch between these
 * states. A bound HUD service can take over the video surface in showHUD and give it back in
 * onResume, and the player is then rebuilt from mLastPlayedUrl. Playback positions pass through
 * overridable storage hooks, which store and restore nothing in this class.
 */
package com.talnemex.baselib.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.fragments.PlayerPreferenceFragment;
import com.talnemex.tv.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv.fragments.VodControls;
import com.talnemex.tv.player.HUD;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.states.IPlayerActivityStates;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.tv.states.MediaPlayerEventsLogger;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.widgets.HUDBase;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BaseSupportPlayerActivity extends BaseSupportActivity implements SurfaceHolder.Callback,
        TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        TvSystemUiVisibilityController.OnVolumeChangeListener, IMediaPlayer.OnVideoSizeChangedListener,
        VodControls.OnVodControlsListener, IPlayerActivityStates,
        TvSystemUiVisibilityController.OnBrightnessChangeListener {

    private static final String TAG = "BasePlayerActivity";
    /**
     * Delay before the system bars are hidden again after they reappear while navigation is still
     * showing.
     */
    private static final long DEFAULT_SECOND_HIDE_INTERVAL_MS = 1000;

    /**
     * Stored in this activity's private preferences; brightness is written only when this key
     * already exists, so nothing here creates it.
     */
    private static final String KEY_BRIGHTNESS_PREFERENCE = "key_brightness_preference_v2";
    /**
     * What codes for m_mainHandler; MSG_SEEK and MSG_CHECK reach the handler but do nothing there.
     */
    private static final int MSG_SEEK = 2;
    private static final int MSG_CHECK = 3;
    private static final int MSG_CONNECTION = 4;
    private static final int MSG_FINISH = 5;

    protected static final int MEDIA_INFO_VIDEO_RENDERING_START_v17 = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    protected static final String FR_TAG_VOD_CONTROLS = "vodContr";
    protected static final String FR_TAG_CONTROLS_EMPTY = "contrEmpty";
    public static final String KEY_CHANNEL_PLAYED = "chPl";
    /**
     * The system brightness setting is read on a 0..255 scale and divided by this to get the
     * window's 0..1 fraction.
     */
    private static final float MAX_SYSTEM_BRIGHTNESS = 255;
    /**
     * changeBrightness clamps window brightness to the range BRIGHTNESS_MIN..BRIGHTNESS_MAX.
     */
    private static final float BRIGHTNESS_MIN = 0.01f;
    private static final float BRIGHTNESS_MAX = 1f;

    private static final long MAX_STOP_PLAYER_TIMEOUT = 200;
    private static final boolean delayedPlayerDestroy = false;

    /**
     * onError restarts the stream while the incremented error count stays below this, so the first
     * two errors since OnMarketPlay retry and the third calls OnMarketFailure.
     */
    private static final int ERRORS_MAX = 3;
    protected static final int RESUME_TIMEOUT = 250;
    /**
     * Sentinel for "no mode yet" in mCurrentMode and "no message" in the broadcast receiver.
     */
    private static final int UNDEFINED = -1;
    protected ScaleController m_scaleController;
    protected int m_advertState;
    private PlayerPreferenceFragment mPreferenceView;
    protected int mPreviewWidth;
    /**
     * Starts as UNDEFINED, which setModeActionBar accepts because it is not 0, 1, 3 or 4.
     */
    protected int mCurrentMode = UNDEFINED;


    /**
     * Resets, then releases, the player it was given. Each step has its own try so that release
     * still runs if reset throws, and the reference is cleared so a second run does nothing.
     */
    protected class DelayedPlayerDestoyer implements Runnable {
        private IMediaPlayer mPlayerToDestory;

        public DelayedPlayerDestoyer(IMediaPlayer player) {
            mPlayerToDestory = player;
        }

        @Override
        public final void run() {
            LogTv.d(TAG, ">> DelayedPlayerDestoyer.run " + mPlayerToDestory);
            if (mPlayerToDestory != null) {
                try {
                    mPlayerToDestory.reset();
                } catch (Throwable e) {
                }
                try {
                    mPlayerToDestory.release();
                } catch (Throwable e) {
                }
                mPlayerToDestory = null;
            }
            LogTv.d(TAG, "<< DelayedPlayerDestoyer.run ");
        }
    }

    /**
     * Sizes the video view from the stream's size, the largest display size seen so far and a
     * scale percentage kept in preferences.
     */
    protected class ScaleController implements IMediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
        private static final String PREF_SCALE = "Scale";
        private static final int DEFAULT_SCALE = 100;
        private static final float SCALE_PRECISION = 0.01f;
        /**
         * The initializer calls findViewById when the controller is built, so the controller must
         * be created after setContentView, as onCreate does.
         */
        public final SurfaceView m_videoView = (SurfaceView) findViewById(R.id.fullscreen_main_video);
        /**
         * m_scale is a percentage of the fitted size; 0 means the view is stretched to the whole
         * display.
         */
        public int m_videoWidth, m_videoHeight, m_scale;
        /**
         * These only ever grow: ResizeVideoView keeps the largest long and short side it has seen.
         */
        public int m_displayWidth = 0, m_displayHeight = 0;

        public ScaleController() {
        }

        /**
         * Clearing the video size makes the view fill the display until the new stream reports its
         * size, and the scale is reloaded from preferences.
         */
        public final void OnSelectChannel() {
            m_videoWidth = m_videoHeight = 0;
            m_scale = PreferenceUtil.getInt(PREF_SCALE, DEFAULT_SCALE);
        }

        @Override
        public final void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            LogTv.d(TAG, "onVideoSizeChanged(", width, ",", height);
            m_videoWidth = width;
            m_videoHeight = height;
            ResizeVideoView();
        }

        @Override
        public final void onClick(View view) {
            // SetScale(0) works as a toggle, so a click switches between fitted and stretched.
            SetScale(0);
        }

        public final void SetScale(int scale) {
            // The argument is used only when the current scale is positive; otherwise
            // DEFAULT_SCALE is taken. With an argument of 0 this toggles: from 100 it goes to 0
            // (stretch), and from 0 back to 100.
            m_scale = m_scale <= 0 ? DEFAULT_SCALE : scale;
            ResizeVideoView();
            // The new value is persisted, so OnSelectChannel and RestoreScale bring it back later.
            PreferenceUtil.setInt(PREF_SCALE, m_scale > 0 ? m_scale : 0);
        }

        /**
         * Switches to stretched without persisting, so RestoreScale can return to the saved scale.
         */
        public final void SetScale0() {
            if (m_scale != 0) {
                m_scale = 0;
                ResizeVideoView();
            }
        }

        public final void RestoreScale() {
            int scalePref = PreferenceUtil.getInt(PREF_SCALE, DEFAULT_SCALE);
            if (m_scale != scalePref) {
                m_scale = scalePref;
                ResizeVideoView();
            }
        }

        /**
         * Reports false only when both aspect ratios are real numbers and differ by at most 1% of
         * the display's. Float division by zero does not throw: 0/0 gives NaN, which keeps the
         * result true. For example, 1920x1080 on a 1280x720 display gives a difference of 0, so
         * scaling is pointless and the menu item is removed.
         */
        public final boolean isScalable() {
            boolean result = true;
            try {
                float stream = (float) m_videoWidth / m_videoHeight;
                float display = (float) m_displayWidth / m_displayHeight;
                if (!Float.isNaN(stream) && !Float.isNaN(display)) {
                    float eps = display * SCALE_PRECISION;
                    float diff = Math.abs(stream - display);
                    result = diff > eps;
                }
            } catch (Throwable t) {
            }
            return result;
        }

        public final void ResizeVideoView() {
            // A size saved in preferences wins; the window manager is asked only when either saved
            // dimension is zero.
            Point windowSize = Util.getDisplaySizeFromPreferences();
            if (windowSize.x == 0 || windowSize.y == 0) {
                windowSize = Util.getDisplaySize(getWindowManager());
            }
            LogTv.d(this, "resize video view. display size - ", windowSize);

            // The longer side is treated as the width, so the layout is landscape whatever
            // orientation is reported.
            int width = Math.max(windowSize.x, windowSize.y);
            int height = Math.min(windowSize.x, windowSize.y);
            if (m_displayHeight < height) {
                m_displayHeight = height;
            }
            if (m_displayWidth < width) {
                m_displayWidth = width;
            }

            // The video is fitted inside the display with its aspect ratio kept, and then
            // multiplied by m_scale/100. Example: display 1280x720 with video 640x480 gives
            // 1280*480 > 640*720, so height limits: width = 720*640*100/(480*100) = 960 and height
            // = 720 at a scale of 100.
            if (m_scale > 0 && m_videoHeight > 0 && m_videoWidth > 0) {
                if (m_displayWidth * m_videoHeight > m_videoWidth * m_displayHeight) {
                    width = m_displayHeight * m_videoWidth * m_scale / (m_videoHeight * 100);
                    height = m_displayHeight * m_scale / 100;
                } else {
                    width = m_displayWidth * m_scale / 100;
                    height = m_displayWidth * m_videoHeight * m_scale / (m_videoWidth * 100);
                }
            } else {
                // With scale 0 or an unknown video size the view covers the whole display, and the
                // picture may be stretched.
                width = m_displayWidth;
                height = m_displayHeight;
            }

            // The cast requires the video view's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_videoView.getLayoutParams();
            // Layout params are applied only on a real change, so repeated size callbacks don't
            // trigger layout passes.
            if (layoutParams.width != width || layoutParams.height != height) {
                layoutParams.width = width;
                layoutParams.height = height;
                LogTv.d(this, "set layout params w = ", width, ". height = ", height);
                m_videoView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * At most one player exists: OnMarketPlay refuses to create another while this is non-null,
     * and ReleasePlayer or recreateSurfaceHolder clears it.
     */
    protected TalneMexMediaPlayer m_player;
    protected SurfaceView m_surfaceView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; OnMarketPlay checks it to decide
     * whether to start now or defer.
     */
    protected boolean m_surfaceReady = false;
    protected boolean m_bufferingComplete = false;
    protected boolean m_playerPrepared = false;
    protected int m_errorsCount = 0;
    /**
     * -1 means no known position; savePlaybackPosition resets it to -1 after storing.
     */
    protected int m_playbackPosition = -1;
    protected int m_vodDuration = -1;
    protected String m_lastSourceId = null;
    /**
     * URL held back by OnMarketPlay until surfaceCreated can attach the surface and start it.
     */
    protected String m_delayedUrl;
    protected AudioManager mAudioManager;
    protected boolean mIsRtsp = false;
    protected boolean mIsMuted = false;
    protected boolean mIsLocalFile = false;
    protected boolean mIsComplete = false;
    /**
     * Set by the first buffering update and cleared when a new stream starts.
     */
    protected boolean mIsBufferingSended;
    /**
     * Set by showHUD so the next surfaceCreated rebuilds the player from mLastPlayedUrl; cleared
     * when it is used and in onResume.
     */
    protected boolean mForceCreate = false;
    protected HUD mHud;



    @Override
    protected void addUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
    }

    /**
     * Source used to rebuild the player after a HUD handoff or server death; onError clears it for
     * other errors so no rebuild follows.
     */
    private String mLastPlayedUrl;
    /**
     * MEDIA_ERROR_SERVER_DIED here makes createPlayerIfNessesary rebuild the player; onPrepared
     * resets it.
     */
    private int mLastError = MediaPlayer.MEDIA_ERROR_UNKNOWN;

    protected Bundle mLoadingData;

    protected final IntentFilter m_intentFilter = new IntentFilter();
    protected final ScheduledExecutorService m_executor = Executors.newSingleThreadScheduledExecutor();
    protected final ExecutorService m_releaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Turns screen-off and connectivity broadcasts into handler messages, so the reaction runs in
     * m_mainHandler.
     */
    protected final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int msg = UNDEFINED;
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                msg = MSG_FINISH;
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                msg = MSG_CONNECTION;
            }
            if (msg != UNDEFINED) {
                m_mainHandler.sendEmptyMessage(msg);
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the creating thread's looper, which here is the
     * thread building the activity.
     */
    protected final Handler m_mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SEEK:
                break;
            case MSG_CHECK:

                break;
            case MSG_CONNECTION:
                // Finishes only when network info exists and reports neither connected nor
                // connecting; null info leaves the activity running.
                NetworkInfo ni = ApplicationBase.GetConnectedNetworkInfo();
                if (ni != null && !ni.isConnectedOrConnecting()) {
                    finish();
                }
                break;
            case MSG_FINISH:
                finish();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_lastSourceId = null;

        mPreviewWidth = (int) getResources().getDimension(R.dimen.preview_width);

        // Without sensor-landscape support the orientation is fixed to plain landscape.
        if (!ApiHelper.HAS_SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        m_intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        m_intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(m_receiver, m_intentFilter);
        setContentView(R.layout.activity_player);
        setOnSystemUiVisibilityChangeListener();
        showSystemUi(false);

        // Must follow setContentView because the controller looks up the video view when it is
        // built.
        m_scaleController = new ScaleController();
        m_surfaceView = m_scaleController.m_videoView;
        SurfaceHolder mSurfaceHolder = m_surfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The activity's surface callbacks drive player setup, so the player waits for
        // surfaceCreated.
        mSurfaceHolder.addCallback(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The int literal selects the private int overload; a zero difference re-applies the
        // current volume, at least 0, and shows no indicator.
        onVolumeChange(0, false);
        View content = findViewById(R.id.content);
        Util.setFitsSystemWindows(content, false);
        mPreferenceView = findFragmentById(R.id.preference_view, PlayerPreferenceFragment.class);

        Intent hudIntent = new Intent(this, HUD.class);
        hudIntent.putExtra("parent_activity", getIntent());
        // mHud stays null until the service connects, so every use of it checks for null first.
        bindService(hudIntent, mHudConnection, Context.BIND_AUTO_CREATE);
    }

    protected void showHUD() {
        // Needs both a bound HUD and a URL to resume; otherwise nothing happens.
        if (mHud != null && !TextUtils.isEmpty(mLastPlayedUrl)) {
            LogTv.d(TAG, "showHUD");
            try {
                mHud.openView();
                // The player is released and mForceCreate set so that, when the HUD's surface is
                // created, createPlayerIfNessesary rebuilds the player on it from mLastPlayedUrl.
                ReleasePlayer(true);
                mForceCreate = true;
                switchSurfaceView(mHud.getSurfaceView());

                // Launching the home screen moves this activity to the background while the HUD
                // keeps showing video.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            } catch (Throwable t) {
                LogTv.e(this, t);
                // Any failure drops the HUD so later calls skip it.
                mHud = null;
            }
        }
    }

    protected void setContainerFragment(BaseFragment control, String tag) {
        setContainerFragment(control, tag, R.id.fullscreen_main_container);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setOnSystemUiVisibilityChangeListener() {
        // Installed only where the hide-navigation flag exists.
        if (ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            View player = findViewById(R.id.fullscreen_main_video);
            player.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                private int mLastVisibility = 0;
                private final Handler mHandler = new Handler();
                private final Runnable mHideRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Removing itself first keeps a single pending re-hide.
                        mHandler.removeCallbacks(this);
                        showSystemUi(false);
                    }
                };

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A new change cancels any pending re-hide before deciding again.
                    mHandler.removeCallbacks(mHideRunnable);
                    int shownNav = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    // Only the three hide flags are compared, so other flag changes don't count.
                    visibility = visibility & shownNav;
                    LogTv.d(TAG, "onSystemVisChange. old/new. " + mLastVisibility + "/" + visibility);
                    // A smaller masked value than before means bars came back. For example, going
                    // from all three flags set to navigation shown lowers the value, and
                    // action-bar mode opens with the controls.
                    if(mLastVisibility > visibility) {
                        setModeActionBar(null);
                    } else {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // Otherwise, if navigation is still visible, the bars are hidden again
                            // after DEFAULT_SECOND_HIDE_INTERVAL_MS.
                            mHandler.postDelayed(mHideRunnable, DEFAULT_SECOND_HIDE_INTERVAL_MS);
                        }
                    }
                    mLastVisibility = visibility;
                }
            });
        }
    }

    @Override
    public void finish() {
        LogTv.d(this, "finish called");
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_scale);
        if (item != null) {
            // The icon shows the current scale state; the item is removed when the stream already
            // matches the display's aspect ratio.
            if (m_scaleController.isScalable()) {
                item.setIcon(m_scaleController.m_scale > 0 ? R.drawable.ic_vidcontrol_fullscreen_off : R.drawable.ic_vidcontrol_fullscreen_on);
            } else {
                menu.removeItem(R.id.menu_scale);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.menu_scale) {
            // Ignored before fullscreen or another higher mode has been entered; SetScale(0)
            // toggles between fitted and stretched.
            if (mCurrentMode >= 2) {
                m_scaleController.SetScale(0);
                supportInvalidateOptionsMenu();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        // Volume key releases are not passed to super; volume is changed in onKeyDown.
        switch (keyEvent.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
        default: {
            result = super.onKeyUp(keyCode, keyEvent);
        }
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        LogTv.d(this, "onKeyDown ", keyCode, " : ", keyEvent);
        boolean result = false;
        switch (keyEvent.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // show channels list
            if (mCurrentMode == 2) {
                showChannels();
                result = true;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // show controls
            if (mCurrentMode == 2) {
                setModeActionBar(null);
                result = true;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // With a hardware navigation bar, Back leaves modes above 2 for fullscreen; in every
            // other case it closes the activity.
            if (ApiHelper.HAS_HARDWARE_NAVIGATION_BAR && mCurrentMode > 2) {
                setModeFullscreen(null);
                result = true;
            } else {
                finish();
                result = true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            // The int literal selects the int overload, so each press moves the stream volume by
            // one step and shows the indicator.
            onVolumeChange(1, true);
            result = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            onVolumeChange(-1, true);
            result = true;
            break;
        default:
            break;
        }
        return result;
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The position is read while the player is still prepared, as ReleasePlayer does, so that
        // the one saved is where playback stopped.
        if (m_playerPrepared && isVodPlaying()) {
            getVodDurationAndPosition();
        }
        // Stores the position and then clears the position fields, so a later start reloads them
        // from storage.
        savePlaybackPosition();
        if (getPreferences(Context.MODE_PRIVATE).contains(KEY_BRIGHTNESS_PREFERENCE)) {
            // changeBrightness(0) reads the current brightness without changing it; it is
            // persisted only when the key already exists.
            saveBrightnesPreference(changeBrightness(0));
        }

        // The activity pauses in fullscreen mode with no control fragment attached.
        setModeFullscreen(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the video surface back from the HUD. mForceCreate is cleared first, so the next
        // surfaceCreated rebuilds the player only after a server-died error.
        if (mHud != null) {
            try {
                mForceCreate = false;
                mHud.closeView();
                switchSurfaceView(m_scaleController.m_videoView);
            } catch (Throwable t) {
                LogTv.e(this, t);
                mHud = null;
            }
        }
        // Reapplies the saved window brightness, if one was stored.
        loadBrightnessPreference();
    }

    protected void switchSurfaceView(final SurfaceView surfaceView) {
        // The callback moves from the old view to the new one, so only the active view's surface
        // events reach this activity.
        if(m_surfaceView != null) {
            m_surfaceView.setVisibility(View.INVISIBLE);
            m_surfaceView.getHolder().removeCallback(this);
        }
        m_surfaceView = surfaceView;
        m_surfaceView.getHolder().addCallback(BaseSupportPlayerActivity.this);
        // Making the SurfaceView visible lets its surface be created, which leads to
        // surfaceCreated here.
        m_surfaceView.setVisibility(View.VISIBLE);
        System.gc();
    }

    protected void onStop() {
        // Removes the control fragment and resets the mode to fullscreen before the activity
        // stops.
        clearControlsBeforeClose();
        super.onStop();
    }

    public void onDestroy() {
        unregisterReceiver(m_receiver);
        // The final release skips recreateSurfaceHolder because the activity is going away.
        ReleasePlayer(true);
        // Unbinds only when the connection produced a HUD; mHud is cleared so later code skips it.
        if (mHud != null) {
            unbindService(mHudConnection);
            mHud = null;
        }
        super.onDestroy();
    }

    @Override
    public void showChannels() {
    }

    protected Boolean startStream(final String url) {
        // Must come first so that m_playbackPosition holds the stored position used as the seek
        // target below.
        loadPlaybackPosition();
        LogTv.d(TAG, "startStream '", url, "'", " m_playbackPosition=", m_playbackPosition);
        try {
            // An empty URL skips setting a source and only calls prepareAsync again; onError uses
            // startStream(null) this way to retry the current source.
            if (!TextUtils.isEmpty(url)) {
                mIsBufferingSended = false;
                mIsComplete = false;
                String scheme = Util.getUriScheme(url);
                // A file URL is set without a seek position; other schemes pass the stored
                // position, where -1 means none.
                if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file")) {
                    mIsRtsp = false;
                    mIsLocalFile = true;
                    m_player.setDataSource(url);
                } else {
                    mIsRtsp = !TextUtils.isEmpty(scheme) && scheme.compareToIgnoreCase("rtsp") == 0;
                    mIsLocalFile = false;
                    m_player.setDataSourceSeek(url, m_playbackPosition);
                }
                loadSubtitles(url);
            }
            m_player.prepareAsync();
        } catch (Throwable e) {
            LogTv.e(TAG, "URL : " + url + ". Error: " + e);
            // A local file that fails to load is deleted from storage, and false is returned so
            // the caller calls OnMarketFailure.
            if (mIsLocalFile && !TextUtils.isEmpty(url)) {
                new File(url).delete();
            }
            return false;
        }
        return true;
    }

    protected void loadSubtitles(String url) {

    }

    public void playback(String href) {
        OnMarketPlay(href);
    }

    public void OnMarketPlay(final String url) {
        // Kept even when the start is deferred, so the player can be rebuilt later from it.
        mLastPlayedUrl = url;
        if (TextUtils.isEmpty(url)) {
            // An empty URL ends the activity through OnMarketFailure.
            OnMarketFailure(null, null);
        } else {
            try {
                // A second call while a player exists is logged and ignored; ReleasePlayer must
                // run first.
                if (m_player != null) {
                    throw new Exception("Second player creation is not allowed!");
                }
                m_player = createMediaPlayer();

                if (m_surfaceReady) {
                    m_player.setSurfaceView(m_surfaceView);
                    m_player.setScreenOnWhilePlaying(true);
                }

                m_player.setLooping(false);

                // The error count and readiness flags start fresh for each new stream.
                m_errorsCount = 0;

                m_playerPrepared = false;
                m_bufferingComplete = false;

                if (m_surfaceReady) {
                    if (!startStream(url)) {
                        OnMarketFailure(null, null);
                        return;
                    }
                } else {
                    // Without a surface the URL waits in m_delayedUrl for surfaceCreated.
                    m_delayedUrl = url;
                }

                // Resets the video size so the view fills the display until the new stream reports
                // its size.
                m_scaleController.OnSelectChannel();
                // Audio stays off while the advertisement mode is active.
                if (mCurrentMode == 0) {
                    mute();
                }
            } catch (Exception e) {
                LogTv.e(this, e);
            }
        }
    }

    public void OnMarketMessage(final String title, final String message, final String buttons) {
        // This and the other OnMarket callbacks below end the activity.
        finish();
    }

    public void OnMarketGotAccountXml() {
        finish();
    }

    public void OnMarketCompletePurchase(final boolean bResult) {
        finish();
    }

    public void OnMarketFailure(final String url, final String message) {
        LogTv.e(this, "On market failure. url - ", url, ". Message - ", message);
        finish();
    }

    // Interface SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        LogTv.d(TAG, "surfaceCreated");
        try {
            // Set first so that code run from here sees the surface as ready.
            m_surfaceReady = true;

            // If createPlayerIfNessesary rebuilt the player, it has already attached the surface
            // and started preparing; otherwise an existing player gets the new surface and starts
            // any deferred URL.
            if (!createPlayerIfNessesary() && m_player != null) {
                m_player.setSurfaceView(m_surfaceView);
                m_player.setScreenOnWhilePlaying(true);

                if (m_delayedUrl != null) {
                    if (!startStream(m_delayedUrl)) {
                        OnMarketFailure(null, null);
                    }
                    // Cleared even when the start failed, so the URL is not retried on a later
                    // surface.
                    m_delayedUrl = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure while setting up on the new surface ends the activity.
            finish();
        }
    }

    // Interface SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogTv.d(TAG, "surfaceDestroyed");
        // The player cannot outlive its surface, so it is released here; the cleared flag makes
        // the next OnMarketPlay defer its start.
        ReleasePlayer(true);
        m_surfaceReady = false;
    }

    // Interface SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogTv.d(TAG, "surfaceChanged (", width, ",", height, ") ", format);
    }

    // Interface IMediaPlayer.OnPreparedListener
    public void onPrepared(IMediaPlayer mediaPlayer) {
        m_playerPrepared = true;
        // Clearing the last error stops a later surfaceCreated from rebuilding this player as if
        // the server had died.
        mLastError = MediaPlayer.MEDIA_ERROR_UNKNOWN;

        if (m_vodDuration <= 0) {
            // The duration is cached once; 0 or less means live content, where isVodPlaying is
            // false.
            m_vodDuration = getVodDuration();
        }
        // Playback starts as soon as the player is prepared.
        m_player.resumeAsync();
        if (mHud != null) {
            mHud.onPrepared(mediaPlayer);
        }
    }

    private boolean createPlayerIfNessesary() {
        boolean result = false;
        // Rebuilds only when no player exists, a URL is known, and either the last error was
        // server death or a HUD handoff forced it.
        if(m_player == null && !TextUtils.isEmpty(mLastPlayedUrl) && (mLastError == MediaPlayer.MEDIA_ERROR_SERVER_DIED || mForceCreate)){
            mForceCreate = false;
            // m_player must be assigned before loadPlaybackPosition, which fills the position only
            // when a player exists. Example: after a native player dies at 90000 ms, onError
            // stores that position and the rebuilt player seeks back to it.
            m_player = createMediaPlayer();
            m_player.setSurfaceView(m_surfaceView);
            m_player.setScreenOnWhilePlaying(true);
            m_player.setLooping(false);
            try {
                loadPlaybackPosition();
                LogTv.i(TAG, "url=" + mLastPlayedUrl + " m_playbackPosition=" + m_playbackPosition);
                m_player.setDataSourceSeek(mLastPlayedUrl, m_playbackPosition);
                m_player.prepareAsync();
                result = true;
            } catch (Throwable e) {
                LogTv.e(this, e);
            }
        }
        return result;
    }

    public void ReleasePlayer(boolean finaly) {
        LogTv.d(this, ">> ReleasePlayer ", m_player, " is finalize: ", finaly);
        if (m_player != null) {
            // The position is read before teardown while the player is still prepared, so that it
            // can be saved afterwards.
            if (isVodPlaying() && m_playerPrepared) {
                getVodDurationAndPosition();
            }
            LogTv.d(TAG, "RP: m_player.setDataSource");
            // Each teardown step has its own try so a throwing step doesn't skip the rest; the
            // player is always dropped at the end.
            try {
                m_player.setDataSource("");
            } catch (Throwable t) {
            }
            LogTv.d(TAG, "RP: m_player.stop()");
            try {
                if (m_player.isPlaying()) {
                    m_player.stop();
                }
            } catch (Throwable e) {
            }
            try {
                m_player.reset();
            } catch (Throwable e) {
            }
            try {
                m_player.release();
            } catch (Throwable e) {
            }
            m_player = null;

            // A non-final release re-registers the surface callbacks so the surface comes back and
            // surfaceCreated runs again.
            if (!finaly) {
                recreateSurfaceHolder();
            }
        }
        LogTv.d(this, "<< ReleasePlayer");
    }

    // Interface IMediaPlayer.OnCompletionListener
    public void onCompletion(IMediaPlayer mediaPlayer) {
        // Marks the stream finished, then stores the position and clears the position fields.
        mIsComplete = true;
        savePlaybackPosition();
    }

    @Override
    public void onSeekComplete(IMediaPlayer mediaPlayer) {
        // Only VOD controls react to a finished seek; nothing happens when they are not shown.
        VodControls control = findFragmentByTag(FR_TAG_VOD_CONTROLS, VodControls.class);
        if (control != null) {
            control.onSeekComplete();
        }
    }

    // Interface IMediaPlayer.OnBufferingUpdateListener
    public void onBufferingUpdate(IMediaPlayer mediaPlayer, int percent) {
        mIsBufferingSended = true;
        // Before preparation any positive percentage marks buffering complete; after it,
        // completion is marked once the player reports it is playing. The flag never goes back to
        // false here.
        if (m_playerPrepared) {
            boolean isPlaying = IsPlaying();
            if (!m_bufferingComplete && isPlaying) {
                m_bufferingComplete = true;
            }
        } else {
            m_bufferingComplete |= percent > 0;
        }
        if (mHud != null) {
            mHud.onBufferingUpdate(mediaPlayer, percent);
        }
    }

    @Override
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        // Recorded first; createPlayerIfNessesary and onPrepared read it.
        mLastError = what;
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            LogTv.e(TAG, "Media player was died in playback position=" + extra + " (msec) " + m_player + " m_errorsCount: " + m_errorsCount);
            // A native player's death stores the reported position from extra, releases the player
            // and recreates the surface so that surfaceCreated rebuilds the player at that
            // position. Other players fall through to the default branch.
            if (m_player != null && PlayerUtils.isNative(m_player)) {
                m_playbackPosition = extra;
                savePlaybackPosition();
                ReleasePlayer(true);
                recreateSurfaceHolder();
                break;
            }
        default:
            // Clearing the URL keeps a later surfaceCreated from rebuilding this source.
            mLastPlayedUrl = null;
            // Counting from 0: errors one and two stop the player and re-prepare the current
            // source with startStream(null); the third, or an error with no player, ends the
            // activity.
            if (++m_errorsCount < ERRORS_MAX && m_player != null) {
                try {
                    if (m_player.isPlaying()) {
                        m_player.stop();
                    }
                } catch (Throwable e) {
                }
                if (!startStream(null)) {
                    OnMarketFailure(null, null);
                }
            } else {
                OnMarketFailure(null, null);
            }
            break;
        // These negative codes are only logged; playback is not retried.
        case -3004:
            LogTv.e(TAG, "Your device has decoding problems!");
            break;
        case -3001:
            LogTv.e(TAG, "Your device isn't successful provisioned!");
            break;
        case -3002:
            LogTv.e(TAG, "This stream couldn't be played on rooted device!");
            break;
        }
        // Always returns true, so every error is reported as handled here.
        return true;
    }

    // Interface IMediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
        // The scale controller resizes the view first; the HUD then gets the same size.
        m_scaleController.onVideoSizeChanged(mp, width, height);
        if (mHud != null) {
            mHud.onVideoSizeChanged(mp, width, height);
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (mHud != null) {
            mHud.onInfo(mp, what, extra);
        }
        // Returns false for every info event, after passing it to the HUD.
        return false;
    }

    public boolean onVolumeChange(float difference, boolean showControls) {
        // Turns a fraction of the maximum volume into whole steps, rounding half away from zero.
        // Example: a maximum of 15 and 0.1 gives (int)(1.5 + 0.5) = 2, and -0.1 gives (int)(-1.5 -
        // 0.5) = -2.
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int dif;
        if (difference < 0) {
            dif = (int) (max * difference - 0.5f);
        } else {
            dif = (int) (max * difference + 0.5f);
        }
        return onVolumeChange(dif, showControls);
    }

    private boolean onVolumeChange(int difference, boolean showControls) {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (difference != 0) {
            currentVolume += difference;
        }
        // The new volume is clamped at 0 before it is set; flags 0 shows no system volume UI.
        if (currentVolume < 0) {
            currentVolume = 0;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        if (showControls) {
            // 1 - volume indicator
            showPreferenceUi(1, (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
        }
        // True means the event changed the volume, which a zero difference does not.
        return difference == 0 ? false : true;
    }

    @Override
    public boolean onBrightnessChange(float difference) {
        // Applies and returns the clamped brightness, stores it if a stored value already exists,
        // and shows the indicator.
        float brightness = changeBrightness(difference);
        saveBrightnesPreference(brightness);
        // 0 - brightness indicator
        showPreferenceUi(0, brightness);
        return difference != 0;
    }

    private ServiceConnection mHudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The binder is cast to the HUD's local binder; on failure mHud stays null and HUD
                // features are skipped.
                mHud = (HUD) ((HUDBase.LocalBinder) service).getService();
            } catch (Throwable t) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private void saveBrightnesPreference(float brightness) {
        SharedPreferences parentActivityPref = getPreferences(Context.MODE_PRIVATE);
        if (parentActivityPref.contains(KEY_BRIGHTNESS_PREFERENCE)) {
            // Only an existing stored value is updated, and commit writes it before returning.
            parentActivityPref.edit().putFloat(KEY_BRIGHTNESS_PREFERENCE, brightness).commit();
        }
    }

    private void loadBrightnessPreference() {
        SharedPreferences parentActivityPref = getPreferences(Context.MODE_PRIVATE);
        if (parentActivityPref.contains(KEY_BRIGHTNESS_PREFERENCE)) {
            WindowManager.LayoutParams b = getWindow().getAttributes();
            // The key was checked above, so the 0.5 default is never used here.
            b.screenBrightness = parentActivityPref.getFloat(KEY_BRIGHTNESS_PREFERENCE, 0.5f);
            getWindow().setAttributes(b);
        }
    }

    private float changeBrightness(float difference) {
        WindowManager.LayoutParams b = getWindow().getAttributes();
        float brightness = b.screenBrightness;
        // A negative window value means the window follows the system, so the system setting is
        // read and scaled to 0..1. Example: a setting of 128 with difference 0.1 gives 128/255 =
        // about 0.502, then about 0.602.
        if (brightness < 0) {
            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightness = brightness / MAX_SYSTEM_BRIGHTNESS;
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing the negative value stays, and the clamp below lifts it
                // to BRIGHTNESS_MIN.
                LogTv.e(this, e);
            }
        }
        float current = brightness;
        brightness += difference;
        if (brightness > BRIGHTNESS_MAX) {
            brightness = BRIGHTNESS_MAX;
        }
        if (brightness < BRIGHTNESS_MIN) {
            brightness = BRIGHTNESS_MIN;
        }
        // Window attributes are written only when the clamped value differs from the one read.
        if (current != brightness) {
            b.screenBrightness = brightness;
            getWindow().setAttributes(b);
        }
        return brightness;
    }

    private void showPreferenceUi(int type, float value) {
        if (mPreferenceView != null) {
            mPreferenceView.show(type, value);
        }
    }


    @Override
    public void onTvSystemUiVisibilityChange(int newVisibility) {
        // Ignored once the activity is stopped; a nonzero visibility asks for fullscreen, and the
        // mode changes only when it differs from the current state.
        if (!isActivityStopped()) {
            boolean[] visibility = new boolean[1];
            boolean isFullscreen = isFullscreen();
            visibility[0] = newVisibility != 0;
            LogTv.d(TAG, "onVisChange. old/new - ", isFullscreen, "/", visibility[0]);
            if (isFullscreen != visibility[0]) {
                if (visibility[0]) {
                    setModeFullscreen(null);
                } else {
                    setModeActionBar(null);
                }
            }
        }

    }

    @Override
    public void onSeekTo(int position) {
        // Seeking, pausing and resuming do nothing when no player exists.
        if (m_player != null) {
            m_player.seekToAsync(position);
        }
    }

    @Override
    public void onVodPause() {
        if (m_player != null) {
            m_player.pauseAsync();
        }
    }

    @Override
    public void onVodPlay() {
        if (m_player != null) {
            m_player.resumeAsync();
        }
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        try {
            // Returns 0 when there is no player, since the null dereference is caught, and also
            // when the player throws.
            position = m_player.getCurrentPosition();
        } catch (Throwable t) {
        }
        return position;
    }

    @Override
    public int getVodDuration() {
        int duration = 0;
        try {
            // Returns 0 when there is no player or the player throws; isVodPlaying treats 0 as
            // live content.
            duration = m_player.getDuration();
        } catch (Throwable t) {
        }
        return duration;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public boolean isFullscreen() {
        boolean result = false;
        // True only in mode 1 or 2 with the window fullscreen flag set and the action bar hidden.
        if (mCurrentMode == 2 || mCurrentMode == 1) {
            int flags = getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                result = !getSupportActionBar().isShowing();
            }
        }
        return result;
    }

    protected void setFullscreen(boolean setFullscreen) {
        boolean isFullscreen = isFullscreen();
        LogTv.d(this, "set fullscreen - ", setFullscreen, ". isFullscreen - ", isFullscreen);
        // Acts only on a real change; entering sets the window flag and hides the action bar, and
        // leaving clears the flag and shows the bar.
        if (setFullscreen != isFullscreen) {
            if (setFullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                HideStatusBar();
            } else {
                ShowStatusBar();
            }
            tabletStatusBar(setFullscreen);
        }
    }

    @Override
    public void setModeFullscreen(Bundle data) {
        LogTv.d(this, "set mode fullscreen. Current ", mCurrentMode, " m_advertState ", m_advertState);
        // Leaving the advertisement restores sound and, where the action bar is transparent,
        // clears the ad background.
        unmute();
        if (isActionBarTransparent() && mCurrentMode == 0) {
            fillBackground(false);
        }
        // Removes any control fragment from the container.
        setContainerFragment(null, null);
        setFullscreen(true);
        // The view is resized only when fullscreen is entered from another mode.
        if (mCurrentMode != 2) {
            m_scaleController.ResizeVideoView();
        }
        mCurrentMode = 2;
    }

    @Override
    public void setModeActionBar(Bundle data) {
        LogTv.d(this, "set mode actionBar. Current - ", mCurrentMode);
        // Acts only from mode 2 or UNDEFINED; calls in modes 0, 1, 3 or 4 are ignored.
        if (mCurrentMode != 0 && mCurrentMode != 1 && mCurrentMode != 3 && mCurrentMode != 4) {
            supportInvalidateOptionsMenu();
            setFullscreen(false);
            mCurrentMode = 3;
            // Streams with a positive duration get seekable VOD controls, and other streams get an
            // empty hidable control.
            if (m_player != null && isVodPlaying()) {
                setContainerFragment(VodControls.newInstance(m_player), FR_TAG_VOD_CONTROLS);
            } else {
                setContainerFragment(BaseHidablePlayerControl.newInstance(), FR_TAG_CONTROLS_EMPTY);
            }
        }
    }

    @Override
    public void setModeChannelsList(Bundle data) {
        LogTv.d(this, "set mode channels list. Current - ", mCurrentMode);
        // The channel list mode plays with sound.
        mCurrentMode = 4;
        unmute();
    }

    @Override
    public void setModeAdvertisement(Bundle data) {
        LogTv.d(this, "set mode advertisement. Current - ", mCurrentMode);
        // The ad background is filled, fullscreen is left and audio is muted while mode 0 is
        // active.
        if (isActionBarTransparent()) {
            fillBackground(true);
        }
        if (isFullscreen()) {
            setFullscreen(false);
        }
        mCurrentMode = 0;
        mute();
    }

    @Override
    public void play(Bundle data) {
        LogTv.d(this, "Playback. Current state - ", mCurrentMode);
        if (data != null) {
            // Reads the "url" extra; a missing value becomes null, and OnMarketPlay then ends the
            // activity.
            String source = data.getString("url");
            playback(source);
        }
    }

    protected void clearControlsBeforeClose() {
        setContainerFragment(null, null);
        // The mode is set to fullscreen so the next setModeActionBar call is accepted.
        mCurrentMode = 2;
    }

    public void unmute() {
        // mIsMuted keeps repeated calls from touching the player; nothing happens without a
        // player.
        if (m_player != null && mIsMuted) {
            m_player.setVolume(1, 1);
            mIsMuted = false;
        }
    }

    public void mute() {
        if (m_player != null && !mIsMuted) {
            m_player.setVolume(0, 0);
            mIsMuted = true;
        }
    }

    protected TalneMexMediaPlayer createMediaPlayer() {
        // The application supplies the player; listeners are attached before it is returned.
        TalneMexMediaPlayer player = ApplicationBase.getInstance().createMediaPlayer();
        onMediaPlayerCreated(player);
        return player;
    }

    protected void onMediaPlayerCreated(TalneMexMediaPlayer player) {
        // Sends every player callback to this activity, and the overridden ones pass on to the
        // scale controller and the HUD.
        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        ITalneMexMediaPlayerStatistics stat = ApplicationBase.getInstance().getStatisticManager();
        if (stat != null) {
            // Statistics and event logging are attached only when a statistics manager exists or
            // logging is enabled.
            player.setMediaPlayerStatisticsListener(stat);
        }

        if (LogTv.isLogEnabled()) {
            player.addMediaPlayerEventsListener(new MediaPlayerEventsLogger());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void showSystemUi(boolean show) {
        try {
            // Applies only with the layout-stable API and no hardware navigation bar. Layout flags
            // are always set and the hide flags are added when show is false; exceptions are
            // ignored.
            if (ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE && !ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
                LogTv.d(TAG, "showSystemUi - " + show);
                int properties = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                if (!show) {
                    properties |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                findViewById(android.R.id.content).setSystemUiVisibility(properties);
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void tabletStatusBar(boolean setFullscreen) {
        // Only the low-profile flag is toggled, and it is written only when it changes.
        if (ApiHelper.HAS_SET_SYSTEM_UI_VISIBILITY && !ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
            View view = findViewById(android.R.id.content);
            int m_systemUiVisibility = view.getSystemUiVisibility();
            int systemUiVisibility = setFullscreen ? m_systemUiVisibility | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    : m_systemUiVisibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (systemUiVisibility != m_systemUiVisibility) {
                view.setSystemUiVisibility(systemUiVisibility);
            }
        }
    }

    protected void HideStatusBar() {
        getSupportActionBar().hide();
    }

    protected void ShowStatusBar() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().show();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void recreateSurfaceHolder() {
        // Only drops the reference; callers release the player first when one exists.
        m_player = null;
        SurfaceHolder mSurfaceHolder = m_surfaceView.getHolder();
        // Hiding the view and re-adding the callback makes the surface come back and calls
        // surfaceCreated again, where createPlayerIfNessesary can rebuild the player.
        m_surfaceView.setVisibility(View.INVISIBLE);
        mSurfaceHolder.removeCallback(this);
        mSurfaceHolder.addCallback(this);
        m_surfaceView.setVisibility(View.VISIBLE);
        System.gc();
    }

    protected void getVodDurationAndPosition() {
        // Skipped while an advert plays; the position is read only once a positive duration is
        // known, and errors are logged and ignored.
        if (!isVideoAdvPlaying()) {
            try {
                if (m_vodDuration <= 0) {
                    m_vodDuration = m_player.getDuration();
                }
                if (m_vodDuration > 0) {
                    m_playbackPosition = getCurrentPosition();
                }
                LogTv.d(TAG, "getVodDuration - ", m_vodDuration, " .Vod position - ", m_playbackPosition);
            } catch (Throwable t) {
                LogTv.e(TAG, "getVodDurationAndPosition ", t.getMessage());
            }
        }
    }

    protected boolean isVideoAdvPlaying() {
        // Hook for subclasses; false here, so position handling always runs.
        return false;
    }

    protected boolean isVodPlaying() {
        boolean result = false;
        try {
            // A positive duration marks on-demand content; with no player the exception is logged
            // and false is returned.
            result = m_player.getDuration() > 0;
        } catch (Throwable t) {
            LogTv.e(this, t);
        }
        return result;
    }

    protected boolean IsPlaying() {
        boolean isPlaying = false;
        if (m_player != null) {
            try {
                isPlaying = m_player.isPlaying();
            } catch (Throwable t) {
                LogTv.e(this, t);
            }
        }
        return isPlaying;
    }

    protected boolean isActionBarTransparent() {
        // Background filling depends only on the API level being Ice Cream Sandwich or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    protected void fillBackground(boolean fill) {
        if (fill) {
            ApiUtils
                    .setBackground(findViewById(R.id.fullscreen_main_video), getResources().getDrawable(R.color.advertisement_background));
        } else {
            ApiUtils.setBackground(findViewById(R.id.fullscreen_main_video), null);
        }
    }


    protected void saveCurrentPlaybackPosition() {
        // Stores only a non-negative position with a positive duration under a non-empty source
        // id; with the default getSourceId nothing is stored.
        if (!isVideoAdvPlaying() && m_playbackPosition >= 0 && m_vodDuration > 0) {
            String sourceID = getSourceId();
            if (sourceID != null && !TextUtils.isEmpty(sourceID)) {
                putPlaybackToStorage(sourceID, m_playbackPosition, m_vodDuration);
            }
        }
    }

    protected void savePlaybackPosition() {
        saveCurrentPlaybackPosition();
        LogTv.i(this, "savePlaybackPosition playback= " + m_playbackPosition + " duration= " + m_vodDuration);
        // The fields are cleared whether or not anything was stored.
        m_lastSourceId = null;
        m_playbackPosition = -1;
        m_vodDuration = -1;
    }

    protected void loadPlaybackPosition() {
        if (!isVideoAdvPlaying()) {
            String sourceID = getSourceId();
            // Changes the position only when a player exists; a null source id sets it to -1.
            if (m_player != null) {
                int position = -1;
                if (sourceID != null) {
                    m_lastSourceId = sourceID;
                    position = getPlaybackFromStorage(sourceID);

                }
                m_playbackPosition = position;
            }
        }
    }

    /**
     * Default storage hooks: nothing is stored, no source id is known and every lookup returns -1.
     */
    protected void putPlaybackToStorage(String sourceId, int position, int duration) {
    }

    protected String getSourceId() {
        return null;
    }

    protected int getPlaybackFromStorage(String sourceId) {
        return -1;
    }
}
