package com.talnemex.baselib.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PreferenceAbout extends DialogPreference {

	private static final String TAG = "PreferenceAbout";
	private static final String DIALOG_SHOWN = "DIALOG_SHOWN";
	private static final String OLD_YEAR = "2008-2012";

	private Dialog dialog;

	public PreferenceAbout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PreferenceAbout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Closes the stream if there is one and ignores any IOException, so it can run in a finally
	 * block.
	 */
	public static void closeSilent(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException ioe) {

		}
	}

	/**
	 * Reads a raw resource line by line and ends every line with '\n', so a file without a final
	 * newline gains one; an IOException returns an empty string and drops anything already read.
	 */
	public static CharSequence readFile(final Context context, int id) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context
					.getResources().openRawResource(id)));
			final StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			return builder;
		} catch (final IOException x) {
			return "";
		} finally {
			closeSilent(reader);
		}
	}

	private static Dialog makeDialog(final Context context) {
		// Both dialogs take the SpbDialog theme through this wrapper.
		ContextThemeWrapper cont = new ContextThemeWrapper(context, R.style.SpbDialog);
        final CharSequence apacheLicense = readFile(context, R.raw.apache_license_2_0);
        final CharSequence notice = readFile(context, R.raw.notice);
        // The license and notice texts fill the two placeholders of the license_and_notice string.
        final String str = context.getResources().getString(R.string.license_and_notice, apacheLicense, notice);
        final AlertDialog licenseDialog = new AlertDialog.Builder(cont).setIcon(
                android.R.drawable.ic_dialog_info).setTitle(R.string.legal).setPositiveButton(
                android.R.string.ok, null).setMessage(str).create();

        LayoutInflater inflater = (LayoutInflater)cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.about, null);

        TextView copyright = (TextView)view.findViewById(R.id.copyright);
        Calendar calendar = new GregorianCalendar();
        String cpYear = "2008-" + calendar.get(Calendar.YEAR);
        copyright.setText(context.getString(R.string.copyright).replace(OLD_YEAR, cpYear));

        final Dialog dialog = new AlertDialog.Builder(cont)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setView(view)
                .setNegativeButton(R.string.legal, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        licenseDialog.show();
                    }
                })
				.setPositiveButton(android.R.string.ok, null)
				.create();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			TextView tv = (TextView)view.findViewById(R.id.build);
			// If the lookup fails, the build field keeps its layout text and the error is logged.
			tv.setText(context.getString(R.string.version, Util.getVersionName(context), pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
			LogTv.e(TAG, e);
        }
        return dialog;
	}

	protected void initialize() {
		// Built at construction, so the file reads and layout inflation happen when the preference
		// is created, not on click.
		dialog = makeDialog(getContext());
	}

	@Override
	protected void showDialog(Bundle state) {
		// Shows the prebuilt dialog; the state argument is unused.
		dialog.show();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(state instanceof Bundle) {
			final boolean isDialogShown = ((Bundle)state).getBoolean(DIALOG_SHOWN, false);
			if(isDialogShown) {
				dialog.show();
			}
		}
		// Passing null makes the required super call without letting the base class read this
		// custom Bundle as its own saved state.
		super.onRestoreInstanceState(null);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The base call is made, but its result is dropped in favour of the one-flag Bundle.
		super.onSaveInstanceState();
		final Bundle bundle = new Bundle(1);
		final boolean isDialogShown = dialog.isShowing();
		bundle.putBoolean(DIALOG_SHOWN, isDialogShown);
		if(isDialogShown) {
			// A showing dialog is dismissed here and reopened from the flag in
			// onRestoreInstanceState.
			dialog.dismiss();
		}
		return bundle;
	}

}
