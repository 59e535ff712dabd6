/*
 * Non-cancelable dialog that lists device names as single-choice rows with a Remove button.
 * Tapping a row stores its position. Remove broadcasts a request for "/devices/<id>" resolved
 * against mBaseUrl, then, through sendUrl, asks for the account XML URL. The names, ids, base URL,
 * message and selection come in through setArguments and saved state via initFields, and
 * onSaveInstanceState writes them back under the same keys.
 */
package com.talnemex.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;

public class DialogDevices extends BaseDialogAuth implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Hides the inherited String mBaseUrl; every use in this class refers to this URL.
     */
    private URL mBaseUrl;
    private int mSelectedPosition;
    /**
     * Display names, parallel to mDeviceIds: a list position indexes both, so the two lists must
     * have the same order and length.
     */
    private ArrayList<String> mDevices;
    private String mMessage;
    private ListView mDeviceList;
    private ArrayList<String> mDeviceIds;
    /**
     * Resolved from the application's string resources when the fragment is constructed.
     */
    private final String mParentUrl = ApplicationBase.getInstance().getString(R.string.account_xml_url);

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Fills the fields at once from the arguments, which use the same keys as the saved state.
        initFields(args); 
    }
    
    /**
     * Sends the request directly, with getPar 0, postPar 0 and reqMethod 1, unlike sendUrl, which
     * adds a 100 ms delay.
     */
    private void deleteDevice(String id){
        Intent intent = new Intent(".page_send_url");
        intent.putExtra("url", Util.ConvertUrl(mBaseUrl, "/devices/" + id));
        intent.putExtra("getPar", 0);
        intent.putExtra("postPar", 0);
        intent.putExtra("reqMethod", 1);
        ApplicationBase.getInstance().getLocalBroadcastManager()
                .sendBroadcast(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.devices_dialog, null);
        mDeviceList = (ListView)v.findViewById(R.id.deviceList);
        // The adapter is only attached when ids exist, but it shows mDevices, so a null mDevices
        // alongside non-null ids leaves an empty list.
        if (mDeviceIds!=null){
            mDeviceList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, mDevices));
        }
        mDeviceList.setOnItemClickListener(this);
        // Position 0 is already at the top, so only later rows need scrolling into view.
        if (mSelectedPosition>0){
            mDeviceList.setSelection(mSelectedPosition);
        }
        builder.setCancelable(false)
               .setTitle(getActivity().getResources().getString(R.string.devices_limit_exceeded))
               .setNeutralButton(R.string.remove, this)
               .setView(v);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // mSelectedPosition stays -1 until a row is tapped, so Remove does nothing with no
        // selection. The delete is posted to run next, and the account reload follows after
        // sendUrl's 100 ms delay.
        if (mSelectedPosition>=0){
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    deleteDevice(mDeviceIds.get(mSelectedPosition));
                }
            });
            sendUrl(mParentUrl.toString(), false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any tapped row enables Remove, since list positions are never negative.
        mSelectedPosition = position;
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled((mSelectedPosition>=0));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", this.mMessage);
        outState.putStringArrayList("devices", this.mDevices);
        outState.putSerializable("url", this.mBaseUrl);
        outState.putStringArrayList("device_id", this.mDeviceIds);
        // These keys must match those read in initFields.
        outState.putInt("id", this.mSelectedPosition);

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the selection, even one carried in the arguments' "id", so only a saved state
        // brings one back.
        mSelectedPosition=-1;
        initFields(savedInstanceState); 
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog()!=null){
            // Runs after the dialog has been shown, when getButton can return the button. It keeps
            // Remove disabled until a row is picked, including after recreation.
            getDialog().setCancelable(false);
            ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled((mSelectedPosition>=0));
        }
    }
    
    private void initFields(Bundle savedInstanceState){
        // A null bundle leaves every field as it was; a missing "id" gives -1.
        if (savedInstanceState!=null){
            this.mMessage = savedInstanceState.getString("message");
            this.mDevices = savedInstanceState.getStringArrayList("devices");
            this.mBaseUrl = (URL) savedInstanceState.get("url");
            this.mDeviceIds = savedInstanceState.getStringArrayList("device_id");
            this.mSelectedPosition = savedInstanceState.getInt("id",-1);
        }
    }
}
