/*
 * Turns each action element under the base path into an Action and passes it to the listener. The
 * type attribute is matched case-insensitively and picks both the integer code and the attributes
 * the Action is built from. A content_path attribute replaces that code with 4 or 5 and adds the
 * href resolved against the base URL. After the listener call, a non-empty message attribute is
 * sent as an ordered broadcast. The handler only acts at element start and registers nothing for
 * the element's end or text.
 */
package com.talnemex.tv.parsers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.app.TvApplication;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;

public class ItemParserAction extends ItemParserBase {

    /**
     * Called synchronously from the SAX start handler, once per action element whose type is
     * recognised.
     */
    public static interface OnNewActionListener {
        void onNewAction(Action act);
    }

    private static final String TAG="ItemParserAction";

    private static final String PLAY_CHANNEL = "play_channel";
    private static final String PLAY_VIDEO = "play_video";

    /**
     * Both change_channel and change_focus map to ACTION_TYPE_CHANGE_CHANNEL.
     */
    private static final String CHANGE_CHANNEL = "change_channel";
    private static final String FOCUS_CHANGE = "change_focus";

    private static final String TYPE = "type";
    private static final String CONTENT_PATH = "content_path";

    private static final String CATEGORY_ID = "category_id";
    private static final String VIDEO_ID = "video_id";
    private static final String VALUE = "value";
    private static final String MESSAGE = "message";

    /**
     * Matched against the parser path only after mBaseXml is prefixed in registerParser.
     */
    private static final String ACTION = XmlConst.makeFullName("action");

    private final OnNewActionListener mListener;

    /**
     * Used both as the broadcast's intent action and as the intentFilter value inside its bundle.
     */
    private static final String INTENT_ACTION_MESSAGE = ".page_message";

    protected static final String INTENT_KEY_URL = "url";
    protected static final String INTENT_KEY_BUNDLE = "bundle";
    protected static final String BUNDLE_KEY_INTENT_FILTER = "intentFilter";

    /**
     * Codes used when no content_path is given; any other type becomes -1, and no Action is
     * produced for it.
     */
    public static final int ACTION_TYPE_PLAY_CHANNEL = 0;
    public static final int ACTION_TYPE_CHANGE_CHANNEL = 1;
    public static final int ACTION_TYPE_PLAY_VIDEO = 2;

    public ItemParserAction(URL aBase, String aBaseXml, OnNewActionListener listener) {
        super(aBase, aBaseXml);
        mListener = listener;
    }

    @Override
    public void registerParser(SAXPageParser base) {
        base.addXmlHandler(mBaseXml + ACTION, new SAXParserSpb.XMLStartHandler() {
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {

                int typeVal;
                // Lowercasing makes the match case-insensitive, so "Play_Video" yields
                // ACTION_TYPE_PLAY_VIDEO.
                String type = attr.getValue(TYPE).toLowerCase();
                if (PLAY_CHANNEL.equals(type)) {
                    typeVal = ACTION_TYPE_PLAY_CHANNEL;
                } else if (PLAY_VIDEO.equals(type)) {
                    typeVal = ACTION_TYPE_PLAY_VIDEO;
                } else if (CHANGE_CHANNEL.equals(type) || FOCUS_CHANGE.equals(type)) {
                    typeVal = ACTION_TYPE_CHANGE_CHANNEL;
                } else {
                    typeVal = -1;
                }

                String message = attr.getValue(MESSAGE);
                String contentPath = attr.getValue(CONTENT_PATH);
                // Resolved for every element but read only in the content_path branches.
                String href = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));

                Action act = null;

                switch(typeVal) {
                    case ACTION_TYPE_CHANGE_CHANNEL:
                        // Without content_path the Action holds the value attribute and no href,
                        // so type="change_focus" value="7" gives Action(1, "7", null, 0); with
                        // content_path the code becomes 4 and it holds the path and href.
                        if (TextUtils.isEmpty(contentPath)) {
                            act = new Action(typeVal, attr.getValue(VALUE), null, 0);
                        } else {
                            act = new Action(4, contentPath, href, 0);
                        }
                        break;
                    case ACTION_TYPE_PLAY_CHANNEL:
                        // Same choice as for change_channel, but the content_path branch uses code
                        // 5.
                        if (TextUtils.isEmpty(contentPath)) {
                            act = new Action(typeVal, attr.getValue(VALUE), null, 0);
                        } else {
                            act = new Action(5, contentPath, href, 0);
                        }
                        break;
                    case ACTION_TYPE_PLAY_VIDEO:
                        if (TextUtils.isEmpty(contentPath)) {
                            // The two string slots hold category_id and video_id instead of value
                            // and href.
                            act = new Action(typeVal, attr.getValue(CATEGORY_ID),
                                    attr.getValue(VIDEO_ID), 0);
                        } else {
                            // play_video with a content_path gets the same code 5 as play_channel.
                            act = new Action(5, contentPath, href, 0);
                        }
                        break;
                    default:
                        act = null;
                }

                // An unrecognised type skips both the listener and the message broadcast, even
                // when a message is present.
                if (null != act) {
                    mListener.onNewAction(act);
                    // The message goes out after the listener has handled the action.
                    if (!TextUtils.isEmpty(message))
                        sendIntentGlobal(createSendMessageIntent(message));
                }
                return null;
            }
        });
    }

    // -------------------------  Sending Actions -----------------------

    private void sendIntentGlobal (Intent intent) {
        // Every intent sent through here carries an "intentTag" extra with the value "cached".
        intent.putExtra("intentTag", "cached");
        // Sent as an ordered broadcast from the application instance with no receiver permission.
        TvApplication.getTvInstance().sendOrderedBroadcast(intent, null);
    }

    /**
     * The message is not a direct extra: it sits in a Bundle stored under the "bundle" key, next
     * to the filter string.
     */
    protected Intent createSendMessageIntent(String message) {
        Bundle data = new Bundle();
        data.putString(MESSAGE, message);
        data.putString(BUNDLE_KEY_INTENT_FILTER, INTENT_ACTION_MESSAGE);
        Intent intent = new Intent(INTENT_ACTION_MESSAGE);
        intent.putExtra(INTENT_KEY_BUNDLE, data);
        return intent;
    }

}
