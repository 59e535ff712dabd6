/*
 * Shows a message as HTML inside a WebView in an alert dialog, with an optional title. newInstance
 * packs the message and title into the fragment arguments, and onCreateDialog reads them back,
 * colours the text from the theme, and then lets onBuildDialog add buttons before the dialog is
 * created. By default the dialog cannot be cancelled and has one OK button that only closes it.
 */
package com.talnemex.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import com.talnemex.baselib.R;
import com.talnemex.utils.Util;

import java.io.UnsupportedEncodingException;

public class WebViewMessageDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	public static final String MESSAGE = "message";
	public static final String TITLE = "title";

	public static WebViewMessageDialog newInstance(String message, String title)
	{
		Bundle args = new Bundle();
		// When the title is null its key is left out, so getString later returns null and the
		// dialog has no title.
		if (title != null)
			args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		WebViewMessageDialog fragment = new WebViewMessageDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		String mess = args.getString(MESSAGE);
		// An empty or missing message falls back to Intent.EXTRA_TEXT in the same arguments.
		if (TextUtils.isEmpty(mess))
			mess = args.getString(Intent.EXTRA_TEXT);

		String title = getArguments().getString(TITLE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final View viewMain = getActivity().getLayoutInflater().inflate(R.layout.custom_message, null);

		WebView webview = (WebView) viewMain.findViewById(android.R.id.message);

		TypedValue typedValue = new TypedValue();
		int[] textSizeAttr = new int[]
		{ android.R.attr.textColorPrimaryNoDisable };
		int indexOfAttrTextSize = 0;
		// Reads the theme's textColorPrimaryNoDisable and uses white when it cannot be resolved;
		// the TypedArray is recycled right after the read.
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, textSizeAttr);
		int textColor = a.getColor(indexOfAttrTextSize, Color.WHITE);
		a.recycle();

		try
		{
			// An UnsupportedEncodingException is caught and ignored, so the dialog is still built.
			Util.setHtmlAsText(mess, webview, textColor, Color.WHITE);
		}
		catch (UnsupportedEncodingException e)
		{
		}

		builder.setView(viewMain).setTitle(title);

		// Runs after the view and title are set, so subclasses can change buttons or cancelability
		// before create.
		onBuildDialog(builder);

		AlertDialog dlg = builder.create();

		return dlg;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
	}

	public void onBuildDialog(AlertDialog.Builder builder)
	{
		// The fragment flag stops back-press dismissal, and the builder flag matches it; the OK
		// button's null listener means a tap only dismisses.
		setCancelable(false);
		builder.setCancelable(false).setNeutralButton(android.R.string.ok, null);
	}
}
