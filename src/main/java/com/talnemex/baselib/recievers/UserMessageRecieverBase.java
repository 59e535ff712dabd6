/*
 * Shows a broadcast's message as a dialog over the last started activity instead of a toast. On
 * the main looper it fetches that activity, and only a FragmentActivity gets a
 * CustomMessageFragment; for any other activity nothing is shown. The fragment renders the text as
 * HTML in a WebView from the custom_message layout, using the theme's primary text colour.
 */
package com.talnemex.baselib.recievers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.utils.Util;

import java.io.UnsupportedEncodingException;

public class UserMessageRecieverBase extends MessageRecieverBase {
	private LastActivityFoundCallback mLastActivityCallback;
	
	public UserMessageRecieverBase(Context ctx, LastActivityFoundCallback last) {
		super(ctx);
		mLastActivityCallback = last;
	}    

    @Override
	public void onReceive(Context context, Intent intent) {
		final String message = getMessage(intent);
		if (!TextUtils.isEmpty(message)) {
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					// The activity is looked up when the runnable runs, not when the broadcast
					// arrived.
					final Activity activity = mLastActivityCallback.getLastStartedActivity();
					if (activity instanceof FragmentActivity) {
						final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
						CustomMessageFragment.newInstance(message).show(fm, "tag_custom_message_dialog");
					}
				}
			});							
		}
	}    

    public static class CustomMessageFragment extends DialogFragment {
    	
    	public static CustomMessageFragment newInstance(String message) {
			return newInstance(message, null);
		}

		public static CustomMessageFragment newInstance(String message, Bundle extras) {
    		final Bundle args = new Bundle();
    		// Keeping the message in the arguments lets the fragment rebuild its dialog after
    		// recreation.
    		args.putString(Intent.EXTRA_TEXT, message);
    		
    		final CustomMessageFragment frag = new CustomMessageFragment();
    		frag.setArguments(args);
    		
    		return frag;
		}
    	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	final String custom_message = getArguments().getString(Intent.EXTRA_TEXT);
	    	
	        final AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
	        
	    	final View view_main = getActivity().getLayoutInflater().inflate(R.layout.custom_message, null);
	    	final WebView webview = (WebView) view_main.findViewById(android.R.id.message);
			final TypedValue value = new TypedValue(); 
	        int[] textSizeAttr = new int[] { android.R.attr.textColorPrimaryNoDisable }; 
	    	// Resolves textColorPrimaryNoDisable. If it does not resolve, getColor returns the
	    	// fallback -1, which is opaque white.
	    	TypedArray a = getActivity().obtainStyledAttributes( value.data, textSizeAttr );
	    	final int text_color = a.getColor( 0, -1 );
	    	// The TypedArray must be recycled after use.
	    	a.recycle();
	        
			try {
				Util.setHtmlAsText(custom_message, webview, text_color, -1);
			} catch (UnsupportedEncodingException e) {
			}
	    	
	    	// Non-cancelable, so back and outside taps do nothing. The OK button, with no
	    	// listener, is the only way to dismiss it, and the null title means no title area is
	    	// shown.
	    	builder.setCancelable(false)
		        .setNeutralButton(android.R.string.ok, null)
		        .setTitle(null)
		        .setView(view_main);
	    	
	        return builder.create();
		}
    }
}
