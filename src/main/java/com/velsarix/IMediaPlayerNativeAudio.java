/*
 * Declares an audio component that reports whether processing exists, reads or toggles
 * post-processing, and notifies a listener with an Info snapshot.
 */
package com.velsarix;

public interface IMediaPlayerNativeAudio {

	static final String AUDIO_CODEC_DTSE = "dtse";
	static final String AUDIO_CODEC_DTSH = "dtsh";

	public static class Info {
		/**
		 * Starts as an empty string rather than null.
		 */
		public String mName = "";
		public boolean mEnableProcessing;
		public boolean mHasOutput;
	}

	public boolean hasProcessing();
	public void getAudioPostprocess();
	public void changeAudioPostprocess();
	public void setListener(OnAudioListener listener);

	static interface OnAudioListener {
		public void onAudioProcessingChanged();
		public void onAudioInfo(Info info);
	}
}
