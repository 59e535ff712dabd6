/*
 * Feeds a bandwidth info fragment with data from a player. The constructor registers this object
 * for player events and QOS updates, onAttachMediaPlayer finds or adds the fragment under a fixed
 * tag in the given container, and later video size, track and QOS callbacks are pushed into it.
 * Nothing is registered unless PlayerUtils.isNative accepts the player. With a resource id of 0 no
 * fragment is ever made, so every update is dropped.
 */
package com.talnemex.tv.player;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.fragments.PlayerBandwidthInfoFragment;
import com.talnemex.tv.states.IMediaPlayerEventsListener;

public class PlayerBandwidthCollector implements IMediaPlayerEventsListener, PlayerQOS.IMediaPlayerQOSListener {

    /**
     * One tag is shared by all instances, so a second collector in the same activity reuses the
     * fragment already found under it rather than adding another.
     */
    private final static String FR_TAG = "fr_tag_player_bandwidth_";

    private int mResourceId = 0;
    private TalneMexMediaPlayer mPlayer = null;
    private PlayerBandwidthInfoFragment mFragment;
    private final BaseSupportActivity mTargetActivity;

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mFragment != null) {
            mFragment.setResolutuion(width, height);
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onSetDataSource(String url, int position) {

    }

    @Override
    public void onPrepareAsync() {

    }

    @Override
    public void onPrepareSync() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Hands a null fragment to setContainerFragment for the same tag and container, while
     * mFragment itself keeps its old reference.
     */
    @Override
    public void onRelease() {
        if (mTargetActivity != null && mResourceId != 0) {
            mTargetActivity.setContainerFragment((BaseFragment) null, FR_TAG, mResourceId);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onInfo(int what, int extra) {

    }

    @Override
    public void onError(int what, int extra) {

    }

    /**
     * Pushes the track list only once onAttachMediaPlayer has set mFragment.
     */
    @Override
    public void onPrepared() {
        if (mPlayer != null && mFragment != null)
            mFragment.setPlayerInfo(mPlayer.getTracks());
    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer mediaPlayer) {
        if (mTargetActivity != null && mResourceId != 0) {
            mFragment = mTargetActivity.findFragmentByTag(FR_TAG, PlayerBandwidthInfoFragment.class);

            if (mFragment == null) {
                mFragment = new PlayerBandwidthInfoFragment();
                mTargetActivity.setContainerFragment(mFragment, FR_TAG, mResourceId);
            }
        }
    }

    public PlayerBandwidthCollector(final BaseSupportActivity targetActivity, final int resourceId, TalneMexMediaPlayer player) {
        mTargetActivity = targetActivity;
        mResourceId = resourceId;
        setPlayer(player);
    }

    /**
     * At construction mFragment is still null, so tracks first reach the fragment through
     * onPrepared.
     */
    private void setPlayer(TalneMexMediaPlayer player) {
        mPlayer = player;
        if (mPlayer != null && PlayerUtils.isNative(mPlayer)) {
            mPlayer.addMediaPlayerEventsListener(this);
            mPlayer.setOnQOSListener(this);
            if (mPlayer != null && mFragment != null)
                mFragment.setPlayerInfo(mPlayer.getTracks());
        }
    }

    @Override
    public void onNotify(PlayerQOS qos) {
        if (mFragment != null) {
            mFragment.setQOS(qos);
        }
    }

}
