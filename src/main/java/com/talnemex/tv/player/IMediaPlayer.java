package com.talnemex.tv.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

public interface IMediaPlayer 
{
	/** MSEC. The start_to_pause interval */
	static final int START_TO_PAUSE_TIMEOUT = 200;
	/**
	 * Marks that no seek position is pending.
	 */
	static final int UNDEFINED = -1;
	
	
	/**
	 * Additional experimental mathod, which allows to say player where to start 
	 * @param path
	 * @param msec
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 */
	public void setDataSourceSeek(String path, int msec)  throws IllegalStateException,  IOException, IllegalArgumentException, SecurityException;
	
	public void prepare() throws IllegalStateException, IOException;
	public void prepareAsync() throws IllegalStateException, IOException;
	public void start() throws IllegalStateException;
    public void stop() throws IllegalStateException;
    public void pause() throws IllegalStateException;
    public void seekTo(int msec) throws IllegalStateException;
    
    /**
     * Method, which returns the list of player's internal tracks
     * @return List of tracks
     * @throws IllegalStateException
     */
    public PlayerTrackInfo[] getTracks() throws IllegalStateException;
    
    /**
     * Method, which selects one of track for playing.
     * @param index
     * @throws IllegalStateException
     */
    public void selectPlayerTrack(int index) throws IllegalStateException;
    public boolean 	isPlaying();
    public int 		getDuration();
    public int 		getCurrentPosition();
    public int 		getPlayerType();
    
    /**
     * Enable player's statistip printing to log
     * @param enable Flag shows - have to log statistick or not
     */
    public void 	setStatistic(boolean enable);
    
    /**
     * Get player's statistic
     * @return
     */
    public String[] getStatistic();
    
    /**
     * Set player's view 
     * @param surfaceView - view, where the video is draw by player
     * @return return true if internal draw supported by player
     */
    public boolean  setSurfaceView(SurfaceView surfaceView);
    
    /**
     * Getting player's use ID (string wersion)
     * @param context - context
     * @return player's ID
     */
    public String   getID(Context context) throws IllegalStateException, SecurityException;
	
	
	public void     setVideoScalingMode(int mode);
	public void     setAudioStreamType(int streamtype);
	public void     setScreenOnWhilePlaying(boolean screenOn);
	public void		setDisplay(SurfaceHolder sh);
	public void 	setSurface(Surface surface);
	public void		setDataSource(String path)  throws IllegalStateException,  IOException, IllegalArgumentException, SecurityException;
	public void		setDataSource(FileDescriptor fd)  throws IllegalStateException,  IOException, IllegalArgumentException, SecurityException;
	public void 	setVolume(float leftVolume, float rightVolume);
	public void 	setLooping(boolean looping);
	public void 	release();
    public void 	reset();
    
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    public void setOnPreparedListener(OnPreparedListener listener);
    public void setOnCompletionListener(OnCompletionListener listener);
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    public void setOnErrorListener(OnErrorListener listener);
    public void setOnInfoListener(OnInfoListener listener);
    
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the MediaPlayer that is ready for playback
         */
        void onPrepared(IMediaPlayer mp);
    }
    
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(IMediaPlayer mp);
    }
    
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream received through
         * progressive HTTP download. The received buffering percentage
         * indicates how much of the content has been buffered or played.
         * For example a buffering update of 80 percent when half the content
         * has already been played indicates that the next 30 percent of the
         * content to play has been buffered.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the percentage (0-100) of the content
         *                that has been buffered or played thus far
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
    
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the MediaPlayer that issued the seek operation
         */
        public void onSeekComplete(IMediaPlayer mp);
    }
    
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp      the MediaPlayer the error pertains to
         * @param what    the type of error that has occurred
         * @param extra   an extra code, specific to the error.
         * @return 		  true if the method handled the error, false if it didn't.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
    
    public interface OnInfoListener
    {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp      the MediaPlayer the info pertains to.
         * @param what    the type of info or warning.
         * @param extra   an extra code, specific to the info. Typically
         *                implementation dependant.
         * @return        true if the method handled the info, false if it didn't.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    //Media info constants
    public static final int MEDIA_INFO_EXTRA_DEVICE_PROVISION_PROGRESS 	= 0x1;
    /**
     * These negative codes do not overlap the positive info codes used by the Android platform
     * player.
     */
    public static final int MEDIA_INFO_DEVICE_PROVISION = -3001;
    public static final int MEDIA_INFO_DEVICE_ROOTED = -3002;
    public static final int MEDIA_INFO_DEVICE_NOT_VERIFYED = -3003;
    public static final int MEDIA_INFO_DEVICE_DECODER_LAGGING = -3004;
    
    public static final int MEDIA_INFO_STREAM_BANDWIDTH = -3005;
    public static final int MEDIA_INFO_PLAYER_BUFFER_SIZE = -3006;
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    
    /**
     * Streaming protocol of a stream the player can play.
     */
    public enum StreamType
    {
        STREAM_TYPE_HLS,
        STREAM_TYPE_MPEG_DASH
    }

    /**
     * Content protection of a stream the player can play.
     */
    public enum DRMType
    {
        DRM_TYPE_NONE,
        DRM_TYPE_VMX
    }

    /**
     * One protocol and protection pair that a player supports.
     */
    public class Stream
    {
        public final StreamType mType;
        public final DRMType mDRM;

        public Stream(StreamType type, DRMType drm)
        {
            mType = type;
            mDRM = drm;
        }
    }
}
