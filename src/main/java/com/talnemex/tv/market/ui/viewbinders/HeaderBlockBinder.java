/*
 * Binder that inflates the details header block into its parent and sets the header text.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnemex.R;

public class HeaderBlockBinder extends BaseBinder {

	private final String mHeader;

	public HeaderBlockBinder(int parentLayoutId, String header) {
		super(parentLayoutId, R.layout.market_details_block_header);
		mHeader = header;

	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		TextView tv = (TextView) v.findViewById(R.id.market_details_block_header_text);
		tv.setText(mHeader);
	}

}
