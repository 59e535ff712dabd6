package com.talnemex.app.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.utils.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SpbAboutDialog {
    private static final String OLD_YEAR = "2008-2012";

    public static Dialog makeDialog(Context ctx) {
        final ContextThemeWrapper ctw = new ContextThemeWrapper(ctx, R.style.SpbDialog);
        final CharSequence apacheLicense = IOHelper.readFile(ctx, R.raw.apache_license_2_0);
        final CharSequence notice = IOHelper.readFile(ctx, R.raw.notice);

        // The licence text and the notice text fill the two format arguments of
        // license_and_notice.
        final String legalInfo = ctx.getResources().getString(R.string.license_and_notice, apacheLicense, notice);
        final AlertDialog apl = new AlertDialog.Builder(ctw)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.legal)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(legalInfo)
                .create();

        final LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.about, null);
        final TextView copyright = (TextView) view.findViewById(R.id.copyright);
        final Calendar gc = new GregorianCalendar();
        // The range always starts at 2008; its end comes from the device clock in the default time
        // zone.
        final String cpYear = "2008-" + gc.get(GregorianCalendar.YEAR);
        copyright.setText(ctx.getString(R.string.copyright).replace(OLD_YEAR, cpYear));
        final AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setView(view)
                .setNegativeButton(R.string.legal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The legal dialog is already built, so the button only has to show it.
                        apl.show();
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();

        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            TextView tv = (TextView) view.findViewById(R.id.build);
            // Combines the version name from Util with the package's versionCode.
            tv.setText(ctx.getString(R.string.version, Util.getVersionName(ctx), pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the build view keeps its layout text and the dialog is still
            // returned.
            e.printStackTrace();
        }
        return dialog;
    }
}
