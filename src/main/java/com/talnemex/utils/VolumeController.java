/*
 * Maps the music stream's volume onto a fixed scale of VOL_STEPS steps of VOL_FACTOR each (0 to
 * 8800), whatever the device's stream maximum is, so ChangeLevel, SetLevel and GetLevel all work
 * on that scale. Clicking the icon toggles mute, keeping the pre-mute volume in m_oldValue, and
 * UpdateCurrentLevel keeps the icon's image level in step with the muted state.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

public class VolumeController extends AbstractController implements View.OnClickListener{
    // volume
    private AudioManager m_audioManager;
    private ImageView m_volumeIcon;
    /**
     * Device-specific maximum index of STREAM_MUSIC, read once in the constructor and used as the
     * divisor or multiplier in every scale conversion.
     */
    private final int MAX_VOL;
    private final int VOL_STEPS = 10;
    /**
     * 8800 / 10 = 880, so the scale runs 0, 880, … 8800.
     */
    private final int VOL_FACTOR = 8800 / VOL_STEPS;
    /**
     * Stream index saved by Mute before muting; it is 0 until the first mute, so unmuting before
     * that leaves the volume at 0.
     */
    private int m_oldValue;
    //====================================================================================================
    public VolumeController(Activity owner, ImageView volumeStatus, AbstractController.Hideable hideWorker, ImageView points){
        super(volumeStatus,hideWorker);
        m_volumeIcon=points;
        m_volumeIcon.setOnClickListener(this);
        m_audioManager = (AudioManager)owner.getSystemService(Context.AUDIO_SERVICE);
        MAX_VOL = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Must stay after the fields above are set, because the overriding UpdateCurrentLevel
        // reads m_audioManager and m_volumeIcon.
        UpdateCurrentLevel(false);
    }
    //====================================================================================================
    @Override
    public void ChangeLevel(boolean isUp){
        int vol = GetLevel();
        // Moves one 880 step from the rounded current level and clamps the result to 0..8800
        // before converting it back to a stream index.
        SetLevel((isUp ? Math.min(vol+VOL_FACTOR,VOL_FACTOR*VOL_STEPS) : Math.max(vol-VOL_FACTOR,0)),VOL_FACTOR*VOL_STEPS);
    }
    //====================================================================================================
    @Override
    public void SetLevel(int level, int maxLevel){
        // Adding half of maxLevel before the integer division rounds to the nearest index: with
        // MAX_VOL 15 and level 4400 of 8800, 15*4400+4400 = 70400, and 70400/8800 = 8 (7.5 rounded
        // up).
        int roundedLevel=MAX_VOL * level + (maxLevel>>1); //round before dividing
        m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, roundedLevel/maxLevel, 0);
    }
    //====================================================================================================
    @Override
    public int GetLevel(){
        int currLevel = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int roundedLevel=VOL_FACTOR*VOL_STEPS * currLevel + (MAX_VOL>>1);
        //round in decimal
        roundedLevel = ( roundedLevel / MAX_VOL+(VOL_FACTOR>>1) ) / VOL_FACTOR * VOL_FACTOR;
        return roundedLevel;
    }
    //====================================================================================================
    @Override
    protected void UpdateCurrentLevel(boolean showMessage) {
        super.UpdateCurrentLevel(showMessage);
        // Image level 1 marks a muted stream (index 0), and level 0 marks any audible volume.
        m_volumeIcon.setImageLevel(((m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) ? 1 : 0);
    }
    //====================================================================================================
    public void Mute(){
        // At index 0 this restores the saved index, otherwise it saves the current index and sets
        // 0, so repeated clicks alternate between muted and the old volume.
        if(m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)==0)
            m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_oldValue, 0);
        else{
            m_oldValue=m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        UpdateCurrentLevel(true);
    }
    //====================================================================================================
    @Override
    public void onClick(View v) {
        Mute();
    }
}
