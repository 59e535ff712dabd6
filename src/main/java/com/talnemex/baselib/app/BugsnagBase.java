/*
 * Builds one Bugsnag client per instance and registers a hook that runs before each report is
 * sent. The hook applies the shared release stage and adds the stored IMSI, device details, player
 * type and a top-brand flag. The notify methods add optional details and the caller's stack frame
 * to the metadata tab. They then report either a new exception carrying a message, at INFO
 * severity, or a given throwable with a mapped severity. The stage set by the enable methods is
 * static, so it applies to the hook of every instance.
 */
package com.talnemex.baselib.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Client;
import com.bugsnag.android.MetaData;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.util.Locale;

/**
 * Wraps a Bugsnag client and attaches TALNEMEX tab data to every report through a BeforeNotify hook.
 */
public class BugsnagBase
{
	/**
	 * Local severity levels that notify maps onto Bugsnag's; ERROR and a null argument both give
	 * ERROR.
	 */
	public static enum Severity {

		ERROR, WARNING, INFO;
	}

	private static final String BUGSNAG_TAB            = "TALNEMEX";

	private static final String BUGSNAG_STAGE_TESTING     = "testing";
	private static final String BUGSNAG_STAGE_DEVELOPMENT = "development";

	private static final String BUGSNAG_DETAILS        = "details";
	private static final String BUGSNAG_RAISED_FROM    = "raised_from";

	private Client mBugsnagClient    = null;
	private String mIMSI             = null;
	/**
	 * Static, so the last enable call wins for every instance; while null, the hook leaves the
	 * client's release stage unchanged.
	 */
	private static String mStage     = null;

	public BugsnagBase(Context context) { makeClient(context, null, true); }

	public BugsnagBase(Context context, String apiKey) { makeClient(context, apiKey, true); }

	public BugsnagBase(Context context, String apiKey, boolean catch_exceptions) { makeClient(context, apiKey, catch_exceptions); }

	public void setIMSI(String imsi)
	{
		// Null or empty input keeps any IMSI set earlier.
		if (!TextUtils.isEmpty(imsi))
			mIMSI = new String(imsi);
	}

	public void notify(String exception, Object details)
	{
		MetaData metaData = new MetaData();
		if (details != null)
			metaData.addToTab(BUGSNAG_TAB, BUGSNAG_DETAILS, details);
		// The message becomes the reported exception, so its stack trace starts in this method;
		// severity here is always INFO.
		Exception ex = new Exception(exception);
		bugsnagAddRaisedFrom(ex, metaData);

		mBugsnagClient.notify(ex, com.bugsnag.android.Severity.INFO, metaData);
	}

	public void notify(Throwable throwable, Object details, Severity severity)
	{
		// A null throwable is dropped without any report.
		if (throwable != null)
		{
			MetaData metaData = new MetaData();
			if (details != null)
				metaData.addToTab(BUGSNAG_TAB, BUGSNAG_DETAILS, details);
			// Built only to capture the current call stack for raised_from; the given throwable is
			// what gets reported.
			Exception ex = new Exception();
			bugsnagAddRaisedFrom(ex, metaData);
			// Starts at ERROR, so Severity.ERROR and null both end up here.
			com.bugsnag.android.Severity robustSeverity = com.bugsnag.android.Severity.ERROR;

			if (severity == Severity.INFO)
				robustSeverity = com.bugsnag.android.Severity.INFO;
			else if (severity == Severity.WARNING)
				robustSeverity = com.bugsnag.android.Severity.WARNING;
			mBugsnagClient.notify(throwable, robustSeverity, metaData);
		}
	}

	public void bugsnagNotify(Throwable throwable, Object details)
	{
		notify(throwable, details, Severity.WARNING);
	}

	public void enableTestingStage()     {mStage = BUGSNAG_STAGE_TESTING;}

	public void enableDevelopmentStage() {mStage = BUGSNAG_STAGE_DEVELOPMENT;}

	// Private
	private void bugsnagAddRaisedFrom(Exception ex, MetaData metaData)
	{
		// ste[0] is the notify method that built ex, so index 3 lies three calls above it: through
		// bugsnagNotify the frames run notify, bugsnagNotify, its caller, then that caller's
		// caller. Stacks shorter than four frames add nothing.
		StackTraceElement[] ste = ex.getStackTrace();
		if (ste != null && ste.length > 3) {
			StackTraceElement st = ste[3];
			metaData.addToTab(BUGSNAG_TAB, BUGSNAG_RAISED_FROM, st.toString());
		}
	}

	private BeforeNotify mBugsnagBeforeNotify = new BeforeNotify() {
		@Override
		@SuppressLint("NewApi")
		public boolean run(com.bugsnag.android.Error error)
		{
			// Any failure while gathering data is swallowed and true is still returned, so the
			// report goes out with whatever was added before the failure.
			try
			{
				if (!TextUtils.isEmpty(mStage))
				{
					// The stage is applied at report time, so an enable call made after
					// construction still takes effect.
					mBugsnagClient.setReleaseStage(mStage);
				}

				if (!TextUtils.isEmpty(mIMSI))
				{
					error.addToTab(BUGSNAG_TAB, "imsi", mIMSI);
				}

				StringBuilder sb = LogTv.createLogHeader(new StringBuilder(), ApplicationBase.getInstance(), false);
				error.addToTab(BUGSNAG_TAB, "device_info", sb.toString());
				if (Build.VERSION.SDK_INT >= 8)
				{
					error.addToTab(BUGSNAG_TAB, "device_hardware", Build.HARDWARE);
				}
				error.addToTab(BUGSNAG_TAB, "fingerprint", Build.FINGERPRINT);
				error.addToTab(BUGSNAG_TAB, "player_type", PlayerUtils.getPlayerType());

				// marks devices whose brand is in the list below
				String topManufacturer = "";
				String manufacturer = android.os.Build.MANUFACTURER;
				String brand = android.os.Build.BRAND;

				// Locale.US keeps the lowercasing independent of the device locale.
				manufacturer = manufacturer.toLowerCase(Locale.US);
				brand = brand.toLowerCase(Locale.US);

				// Generic brand values fall back to the manufacturer string.
				if (TextUtils.equals(brand, "unknown") || TextUtils.equals(brand, "device")) {
					brand = manufacturer;
				}

				// Substring match against a fixed list of brands: a listed name anywhere in the
				// string counts, and no match leaves top_brand as an empty string rather than a
				// "no".
				if (brand.contains("samsung") || brand.contains("lenovo") || brand.contains("sony") ||
						brand.contains("asus") || brand.contains("lg") || brand.contains("huawei") ||
						brand.contains("htc") || brand.contains( "nokia" ) || brand.contains( "alcatel" ) ||
						brand.contains( "megafon" ) || brand.contains( "google" ) || brand.contains("acer"))
				{
					topManufacturer = "yes";
				}

				error.addToTab(BUGSNAG_TAB, "top_brand", topManufacturer);

			} catch (Throwable ex) {}

			return true;
		}
	};

	private void makeClient(Context context, String apiKey, boolean catch_exceptions)
	{
		// Without an API key the library's shared client is initialised from the context and
		// catch_exceptions is ignored; otherwise a separate client is built. mBugsnagBeforeNotify
		// is already set here because field initialisers run before the constructor body.
		if (TextUtils.isEmpty(apiKey))
		{
			Bugsnag.init(context);
			mBugsnagClient = Bugsnag.getClient();
		}
		else
			mBugsnagClient = new Client(context, apiKey, catch_exceptions);
		mBugsnagClient.beforeNotify(mBugsnagBeforeNotify);
	}
}
