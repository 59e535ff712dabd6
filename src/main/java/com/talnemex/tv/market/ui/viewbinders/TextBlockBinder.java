/*
 * Binds a block with a header and body text. The block is bound only when the content is
 * non-empty, and an empty header is hidden while the content still shows.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnemex.R;

public class TextBlockBinder extends BaseBinder {

	private final String mHeader;
	private final String mContent;

	public TextBlockBinder(int parentLayoutId, String header, String content) {
		super(parentLayoutId, R.layout.market_details_textblock);
		mHeader = header;
		// A null content becomes "", so the isEmpty check in bindView skips the block and setText
		// never receives null.
		if (content == null) {
			mContent = "";
		} else {
			mContent = content;
		}
	}

	@Override
	public void bindView(View parent, LayoutInflater inflater) {
		if (!TextUtils.isEmpty(mContent)) {
			super.bindView(parent, inflater);
		}
	}

	@Override
	public void bindData(View v, LayoutInflater inflater) {
		final TextView header = (TextView) v
				.findViewById(R.id.market_details_textblock_header);
		if (TextUtils.isEmpty(mHeader)) {
			header.setVisibility(View.GONE);
		} else {
			header.setText(mHeader);
		}
		final TextView content = (TextView) v
				.findViewById(R.id.market_details_textblock_content);
		content.setText(mContent);
	}

}
