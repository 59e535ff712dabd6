/*
 * Logs player events and state transitions for debugging. It extends the state machine adapter
 * with a private listener that logs each transition and the time since the previous one. The
 * overridden callbacks format buffering, info, error, size and seek events into padded log lines.
 * The player stored by onAttachMediaPlayer is read on seek completion and on prepared, so attach
 * must come first. onPrepared and onError call super, and onSetDataSource does so only for a
 * non-empty path, so the transition log stays in step with the events.
 */
package com.talnemex.tv.states;

import android.text.TextUtils;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.LogTv;

public class MediaPlayerEventsLogger 
	extends MediaPlayerStateMachineAdapter {
	
	/*
	 * Private class' constants
	 */
	private final static String ZERO = String.valueOf( 0 );
	/**
	 * Padding widths: decimal text is padded with spaces to 5 characters, and hex text is padded
	 * with leading zeros to 4 digits.
	 */
	private static final int NUMBER_OF_CHARS_DEC = 5;
	private static final int NUMBER_OF_CHARS_IN_HEX = 4;
	
	/*
	 * Global constants
	 */
	public static final String TAG = "MediaPlayerLogger";
	
	/*
	 * Local global application variables
	 */
	private IMediaPlayer mPlayer;
	
	/**
	 * The base class gets its own logging listener, so every dispatched transition is written to
	 * the log.
	 */
	public MediaPlayerEventsLogger(){
		super( new MediaPlayerStateLogger() );
	}

	@Override
	public void onAttachMediaPlayer( final IMediaPlayer player ) {
		super.onAttachMediaPlayer( player );
		
		mPlayer = player;
	}
	
	@Override
	public void onSeekComplete() {
		// mPlayer is read without a null check, so a player must have been attached before this
		// event arrives.
		LogTv.d(TAG, "on seek complete. pos - ", mPlayer.getCurrentPosition());
	}

	@Override
	public void onPrepared() {
		super.onPrepared();
		
		showPlayerType( mPlayer );
	}
	
	@Override
	public void onBufferingUpdate( final int percent ) {
		String per = null;
		// Right-aligns the percent in three columns: 5 becomes two spaces then 5, 42 becomes one
		// space then 42, and 100 or more is left unpadded.
		if( percent < 10 ){
			per = "  " + String.valueOf( percent );
		} else if( percent < 100 ){
			per = " " + String.valueOf( percent );
		} else {
			per = String.valueOf( percent );
		}
		
		LogTv.d(TAG, "on buffering complete( -", per, "%");
	}

	@Override
	public void onInfo( final int what, final int extra ) {
		LogTv.d(TAG, "on info. " 
				+ " what(", getInfoWhatString( what ), ";", getUserFriendlyNumber( what ), "). " 
				+ "extra(", getUserFriendlyNumber( extra ), ")");
	}

	@Override
	public void onError( final int what, final int extra ) {
		LogTv.d(TAG, "on error. " 
				+ "what(", getErrorWhatString( what ), ";", getUserFriendlyNumber( what ), "). " 
				+ "extra(", getUserFriendlyNumber( extra ), ")");
		
		// The event is logged before super dispatches ERROR, so the event line comes before the
		// state-change line.
		super.onError( what, extra );
	}
	
	@Override
	public void onVideoSizeChanged( int width, int height ) {
		LogTv.d(TAG, "on video size changed. ", width, " X ", height );
	}
	
	@Override
	public void onSetDataSource( String path, int seekTo ) {
		LogTv.d(TAG, "on set data source(seek to ", seekTo ,") path - ", path);
		
		// An empty or null path is logged but not passed on, so no INITIALIZED transition is
		// dispatched for it.
		if( !TextUtils.isEmpty( path ) ){
			super.onSetDataSource(path, seekTo);
		}
	}
	
	/**
	 * Adds prefixes and returns understable for user number in output.
	 * prefix DEC - dec value, suffix HEX - hex value.
	 * 
	 * @param code dec
	 * @return combined string(decimal and hex) of param
	 */
	private static String getUserFriendlyNumber( final int code ){
		
		// Example: 701 gives two spaces plus 701, then hex 2BD zero-padded, producing "  701 -
		// 0x02BD". Values wider than the pad are appended without padding or truncation. For
		// example, -1004 prints as FFFFFC14 because Integer.toHexString prints the
		// two's-complement bits.
		final StringBuilder sb = new StringBuilder();
		
		String decString = String.valueOf( code );
		for( int countDec = 0, differenceDec = NUMBER_OF_CHARS_DEC - decString.length();
				countDec < differenceDec; countDec++ ){
			sb.append( " " );
		}
		sb.append( decString );
		sb.append( " - 0x" );
		
		String hexString = Integer.toHexString( code );
		for( int countDec = 0, differenceDec = NUMBER_OF_CHARS_IN_HEX - hexString.length();
				countDec < differenceDec; countDec++ ){
			sb.append( ZERO );
		}
		sb.append( hexString.toUpperCase() );
		
		return sb.toString();
	}
	
	private static String getInfoWhatString( final int code ){
		String name = null;
		
		// Maps info codes to labels, most padded to the same width so the log columns line up. An
		// unlisted code gets a blank label, and its numeric form is still logged beside it.
		switch( code ){
		
			case 702:
			name = "BUFFERING_END      ";			
			break;
		
			case 701:
			name = "BUFFERING_START    ";
			break;
			
			case 3:
			name = "V_RENDERING_START  ";
			break;	
			
			case 700:
			name = "V_TRACK_LAGGING    ";
			break;
			
			case 800:
			name = "BAD_INTERLEAVING   ";
			break;
			
			case 802:
			name = "METADATA_UPDATE    ";
			break;
			
			case 703:
			name = "NETWORK_BANDWIDTH  ";
			break;
			
			case 801:
			name = "NOT_SEEKABLE       ";
			break;
			
			case 1:
			name = "UNKNOWN            ";
			break;
			
			case -3005:
			name = "STREAM_BANDWIDTH   ";
			break;	
			
			case -3006:
			name = "BUFFER_SIZE   ";
			break;	
			
			case -3003:
			name = "DEVICE_NOT_VERIFIED";
			break;
			
			case -3004:
			name = "DEVICE_DECODER_LAGGING";
			break;
			
			case -3001:
			name = "DEVICE_PROVISION   ";
			break;
			
			default:
			name = "                   ";
			break;
		}
		
		return name;
	}
	
	private static String getErrorWhatString( final int code ){
		String name = null;
		
		// Error codes use the same scheme, with labels padded to 13 characters and a blank label
		// for unlisted codes.
		switch( code ){
		
			case -1010:
			name = "UNSUPPORTED  ";	
			break;
		
			case 100:
			name = "SERVER_DIED  ";
			break;
			
			case 1:
			name = "UNKNOWN      ";
			break;
			
			case -1004:
			name = "ERROR_IO     ";
			break;
			
			case -1007:
			name = "MALFORMED    ";
			break;
			
			case -110:
			name = "TIMED_OUT    ";
			break;
			
			case -3002:
			name = "DEV_ROOTED   ";
			break;
			
			case -3001:
			name = "DEV_PROVISION";
			break;
			
			case -3004:
			name = "DEV_DEC_LAGG ";
			break;
			
			default:
			name = "             ";
			break;
		}
		
		return name;
	}
	
	private static final void showPlayerType(final IMediaPlayer player) {
        LogTv.d(TAG, "Player type: ", player.getPlayerType());
    }
	
	/**
	 * Keeps the time of the last transition and the latest state. toString reports that state,
	 * which shows the unknown label until the first transition because the constructor sets -1.
	 */
	private static final class MediaPlayerStateLogger implements IMediaPlayerStateChangeListener {

		private long mLastStateChangeTime;
		
		private int mStateCode;
		
		public MediaPlayerStateLogger() {
			mLastStateChangeTime = System.currentTimeMillis();
			mStateCode = -1;
		}

		@Override
		public void onMediaPlayerStateChanged( final int oldState, final int newState ) {
			mStateCode = newState;
			
			final long current = System.currentTimeMillis();
			// The first interval is measured from construction, and later ones from the previous
			// transition.
			final long diffMs = current - mLastStateChangeTime;
			mLastStateChangeTime = current; 
			
			LogTv.d("MediaPlayerLoggerState", "on state changed: from ", 
					getCodeString( oldState ), " to ", getCodeString( newState ), 
					". (ms)", diffMs );
		}
		
		@Override
		public String toString(){
			return "State - " + getCodeString( mStateCode );
		}
		
		private static final String getCodeString( final int code ){
			String name = null;
			
			// Labels are padded so they line up in the log. Any code outside the listed states,
			// including the initial -1, falls to the default label.
			switch( code ){
			
				case IMediaPlayerStateChangeListener.IDLE:
				name = "Idle       ";
				break;
				
				case IMediaPlayerStateChangeListener.ERROR:
				name = "Error      ";
				break;
				
				case IMediaPlayerStateChangeListener.INITIALIZED:
				name = "Initialized";
				break;
				
				case IMediaPlayerStateChangeListener.PREPARED:
				name = "Prepared   ";
				break;
				
				case IMediaPlayerStateChangeListener.PREPARING:
				name = "Preparing  ";
				break;
				
				case IMediaPlayerStateChangeListener.PAUSED:
				name = "Paused     ";
				break;
				
				case IMediaPlayerStateChangeListener.END:
				name = "End        ";
				break;
				
				case IMediaPlayerStateChangeListener.PLAYBACK_COMPLETED:
				name = "Playback completed";
				break;
				
				case IMediaPlayerStateChangeListener.STARTED:
				name = "Started    ";
				break;
				
				case IMediaPlayerStateChangeListener.STOPPED:
				name = "Stopped    ";
				break;
			
				default:
				name = "Uknown     ";
				break;
			}
			
			return name;
		}
	}
}
