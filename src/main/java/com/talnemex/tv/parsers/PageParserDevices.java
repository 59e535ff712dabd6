/*
 * Reads a devices response and broadcasts the device list locally instead of sending a page. The
 * "devices" handler opens two parallel lists. Each "device" element appends its id and a display
 * name at the same index. Closing "devices" broadcasts both lists with mMessage and the response
 * url. A device element needs an enclosing devices element to have created the lists first.
 */
package com.talnemex.tv.parsers;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//********************************************************************************************
public class PageParserDevices extends PageParserBase{

    //=============================================================================================
    public static final String  KEY_MESSAGE         = "message";
    /**
     * KEY_DEVICES and KEY_DEVICES_ID name the two list extras; the receiver pairs them by index.
     */
    public static final String  KEY_DEVICES_ID      = "device_id";
    public static final String  KEY_DEVICES         = "devices";
    /**
     * This value is shared with PageParserAuthenticate and PageParserForbidden, while the
     * broadcast below uses its own action.
     */
    public static final String  INTENT_FILTER       = ".user_auth_result";
    private static final String DEVICES             = "devices";
    private static final String DEVICE              = "device";
    private static final String PLATFORM            = "platform";
    private static final String STATUS              = "status";
    private static final String DEVICE_ID           = "device_id";
    private static final String MODEL               = "model";
    private static final String MESSAGE             = "message";
    private static final String OK                  = "ok";
    private ArrayList<String>    mDevices;
    private ArrayList<String>    mDeviceIds;
    private String               mMessage;
    private boolean              mStatusOk;
    public PageParserDevices(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(SAXPageParser base) {
        // Only mBaseUrl is stored and super is not called, so mUrl stays unset here.
        mBaseUrl=base.getUrl();
        base.addXmlHandler(DEVICES, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // Fresh lists for each devices element mean a second devices block does not
                // include the first block's entries.
                mDevices=new ArrayList<String>();
                mDeviceIds=new ArrayList<String>();
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {
                Intent intent = new Intent(".user_devices");
                intent.putExtra(KEY_MESSAGE, mMessage);
                // The URL object itself is put as the "url" extra (a Serializable), not its string
                // form.
                intent.putExtra("url",       mBaseUrl);
                intent.putStringArrayListExtra(KEY_DEVICES    , mDevices);
                intent.putStringArrayListExtra(KEY_DEVICES_ID , mDeviceIds);
                ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            }
        });

        base.addXmlHandler(DEVICE, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                String model    = attr.getValue(MODEL);
                String deviceId = attr.getValue(DEVICE_ID);
                // Devices without a device_id are skipped entirely. A missing or empty model falls
                // back to the id: device_id="A1" with no model adds "A1" to both lists, which
                // keeps them aligned.
                if(!TextUtils.isEmpty(deviceId)) {
                    if( TextUtils.isEmpty(model) ){
                        model= deviceId;
                    }
                    mDeviceIds.add(deviceId);
                    mDevices.add( model   );
                }
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {}
        });
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    //=============================================================================================
}
