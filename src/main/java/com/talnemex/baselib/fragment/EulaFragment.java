/*
 * Shows the license text from a raw resource in a WebView, with accept and decline buttons.
 * Accepting records acceptance on the application object and, when the host is an
 * EulaActivityBase, asks it to move to its next mode. Any other click exits the application. The
 * text is rendered in the theme's primary text color on the main background color.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnemex.app.EulaActivityBase;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.Util;

import java.io.InputStream;

public class EulaFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_name);
        View view = inflater.inflate(R.layout.activity_eula, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        setEulaMessage(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // button1 is accept; every other click, button2 included, exits.
        if (v.getId() == android.R.id.button1) {
            ApplicationBase.getInstance().setEulaAccepted();
            Activity activity = getActivity();
            // When the host is not an EulaActivityBase, acceptance is stored but the screen does
            // not advance.
            if (activity != null && activity instanceof EulaActivityBase)
                ((EulaActivityBase)activity).moveToNextMode();
        } else {
            ApplicationBase.getInstance().exit();
        }
    }
    
    protected void setEulaMessage(View mainView) {
        InputStream stream = getResources().openRawResource(R.raw.eula);
        try {
            // The buffer is sized from available() and filled by a single read.
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            WebView textView = (WebView) mainView.findViewById(android.R.id.message);

            TypedValue typedValue = new TypedValue();

            int[] attribute = new int[] { android.R.attr.textColorPrimaryNoDisable };
            int indexOfAttrTextSize = 0;
            TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attribute);

            // Index 0 is the only requested attribute; white is used when the theme does not
            // resolve it.
            int colorPrimary = a.getColor(indexOfAttrTextSize, Color.WHITE);
            a.recycle();
            Util.setHtmlAsText(bytes, textView, colorPrimary, getResources().getColor(R.color.main_background_color));
        } catch (Throwable e) {
            // Nothing to do
        }
        // Placed after the try so the stream is closed on both the success and the failure path.
        FileUtil.closeSilent(stream);
    }
}
