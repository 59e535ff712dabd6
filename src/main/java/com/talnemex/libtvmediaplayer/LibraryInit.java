/*
 * Sets up the media player library when a broadcast arrives. On API 14 and above it selects the
 * native player class and, if the bugsnag_enabled resource is true, creates the Bugsnag reporter
 * that bugsnagNotify then uses. If any of that throws, the plain TalneMexMediaPlayer class is
 * chosen instead. On every API level it then makes sure the private "files" directory exists;
 * clearFilesDir empties that same directory.
 */
package com.talnemex.libtvmediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.LogTv;

import java.io.File;

public class LibraryInit extends BroadcastReceiver
{
	private final static String TAG = "TvMediaPlayer";
	private static BugsnagBase mBugsnag =  null;
	private static boolean mBugsnagOnceNotyfyed = false;
	private static final String BUGSNAG_PLAYER_PROJECT_KEY = "YOUR_BUGSNAG_API_KEY";
	private static final String FILES  = "files";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogTv.d(TAG, ">>onReceive");
		if(Build.VERSION.SDK_INT >= 14)
		{
			try
			{
				ApplicationBase application = ApplicationBase.getInstance();

				application.setMediaPlayerClass(TalneMexMediaPlayerNative.class);

				if(application.getResources().getBoolean(R.bool.bugsnag_enabled))
				{
					mBugsnag =  new BugsnagBase(application, BUGSNAG_PLAYER_PROJECT_KEY, false);
				}
			}
			catch(Throwable err)
			{
				LogTv.e(this, err);
				ApplicationBase.getInstance().setMediaPlayerClass(TalneMexMediaPlayer.class);
			}
		}
		
		createPlayerFolder();
		LogTv.d(TAG, "<<onReceive");
	}

	/**
	 * Static so other libraries can report errors here; calls made before a reporter exists, or
	 * while Bugsnag is disabled, are silently dropped.
	 */
	public static void bugsnagNotify(Throwable exception, String userMsg,
			BugsnagBase.Severity severity) {

		if (mBugsnag != null)
			mBugsnag.notify(exception, userMsg, severity);
	}

	public static void clearFilesDir()
	{
		File dir = ApplicationBase.getInstance().getDir(FILES, Context.MODE_PRIVATE);
		if (dir.exists())
		{
			// Only plain files are deleted; subdirectories and their contents are left in place.
			for (File file : dir.listFiles())
			{
				if (file.isFile())
					file.delete();
			}
		}
	}

	private void createPlayerFolder()
	{
		File dir = ApplicationBase.getInstance().getDir(FILES, Context.MODE_PRIVATE);
		if (!dir.exists())
			dir.mkdirs();
		LogTv.d(this, "Player internal folder is " + dir.getAbsolutePath());
	}
}
