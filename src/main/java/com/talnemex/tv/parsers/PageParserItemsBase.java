/*
 * Collects parsed items into a list for one page while keeping a running estimate of their parcel
 * size, then hands the list to the listener inside a Bundle. Subclasses register themselves as the
 * handler of a page's root element, so startElement resets the list and the estimate. Their item
 * callbacks call addItem, and they finish with sendPage.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.SAXParserSpb;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class PageParserItemsBase extends PageParserBase implements SAXParserSpb.XMLHandler {
    
    public static final String KEY_ITEMS = "items";
    
    protected ArrayList<ItemBase> mItems;
    private int mParcelSize;

    public PageParserItemsBase(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }
    
    protected void setParcelSize(int size) {
        mParcelSize = size;
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // Each new root element starts with an empty list and a zero estimate, so items from a
        // previous page never carry over.
        mParcelSize = 0;
        mItems = new ArrayList<ItemBase>(16);
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
    
    }
    
    // Items are dropped once the estimated parcel size reaches the limit
    protected boolean addItem(ItemBase item) {
        // Each accepted item adds its own size plus 100. With the estimate at 255500, an item of
        // size 500 raises it to 256100. That item is rejected, but its size stays in the estimate,
        // so every later call returns false at this first check.
        if (mParcelSize > 256000){
            return false;
        }
        mParcelSize += item.getParcelSize() + 100;
        if (mParcelSize < 256000) {
            if (mItems == null) {
                mItems = new ArrayList<ItemBase>();
            }
            mItems.add(item);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void sendPage(Bundle page) {
        if (page == null) {
            page = new Bundle();
        }
        LogTv.d(this, "Calculated parcelable size: ", mParcelSize, ". Items count-", mItems == null?"null":mItems.size());
        page.putParcelableArrayList(KEY_ITEMS, mItems);
        // Clearing the field leaves the Bundle as the only holder of the list; the estimate itself
        // is only reset by the next startElement.
        mItems = null;
        super.sendPage(page);
    }
}
