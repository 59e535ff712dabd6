package com.talnemex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnemex.baselib.R;

/**
 * Base class for adapter in for analog ExpandableListView
 * Used in VirtualLinearLayout, where each row should be erxpandable
 * Each row contains title and expandable contents
 * Contents loaded as reusable views 
 *
 * RowHolder - derived class of ExpandableRowHolderBase
 * ItemHolder - derived class of RowItemHolderBase
 */
public abstract class ExpandableRowsAdapterBase<	RowHolder extends ExpandableRowsAdapterBase.ExpandableRowHolderBase, 
												ItemHolder extends ExpandableRowsAdapterBase.RowItemHolderBase >
				extends BaseAdapter implements VirtualLinearLayout.VirtualLayoutEvents {
	/**
	 * Shared by both getView overloads to inflate row views and item views.
	 */
	protected LayoutInflater mInflater;
	
	/**
	 * Initialize data, get LayoutInflater
	 * @param ctx
	 */
	public ExpandableRowsAdapterBase(Context ctx) {
		mInflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	/**
	 * Standard holder reuse: a new view gets its holder stored under R.id.adapter_view_holder; a
	 * recycled view must already carry a holder of type RowHolder, or the cast fails.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder h = null;
		
		if (convertView == null) {
			h = initHolder(mInflater, position, parent);
			
			convertView = h.getConvertView();
			convertView.setTag(R.id.adapter_view_holder, h);
		} else {
			h = (RowHolder)convertView.getTag(R.id.adapter_view_holder);
		}
		
		h.setData(position);
		
		return convertView;
	}
	
	/**
	 * Create holder for current adapter
	 * Method should create holder class with internal data inflated for new view 
	 * @param inflater
	 * @return
	 */
	protected abstract RowHolder initHolder(LayoutInflater inflater, int position, ViewGroup root);
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Item views for the VirtualLinearLayout use the same tag key; a recycled view must come from
	 * initItemHolder, not from initHolder.
	 */
	@Override
	public View getView(VirtualLinearLayout parent, View convertView, int index) {
		ItemHolder h = null;
		if (convertView == null) {
			h = initItemHolder(mInflater, index, parent);
			convertView = h.getConvertView();
			convertView.setTag(R.id.adapter_view_holder, h);
		} else {
			h = (ItemHolder)convertView.getTag(R.id.adapter_view_holder);
		}
		
		// The second setData argument is the position of the row whose container asks.
		h.setData(index, ((ExpandableRowHolderBase) parent.getTag(R.id.adapter_view_holder)).position);
		return convertView;
	}
	
	/**
	 * Create holder for current adapter
	 * Method should create holder class with internal data inflated for new view 
	 * @param inflater
	 * @return holder for current item
	 */
	protected abstract ItemHolder initItemHolder(LayoutInflater inflater, int index, VirtualLinearLayout root);
	
	/**
	 * Base class for holder of item, representing row's data. 
	 * Each expandable item in adapter contain single ExpandableRowHolderBase 
	 *
	 */
	public static abstract class ExpandableRowHolderBase {
		protected final VirtualLinearLayout container;
		protected final View convertView;
		
		public ExpandableRowHolderBase(VirtualLinearLayout container, View convertView) {
			this.container = container;
			this.convertView = convertView;
			// Lets the container's item views find the row they belong to.
			container.setTag(R.id.adapter_view_holder, this);
		}
		
		public View getConvertView() {
			return convertView;
		}
		
		public VirtualLinearLayout getConatainer() {
			return container;
		}
		
		private int position;
		
		public void setData(int position) {
			this.position = position;
		}
	};
	
	/**
	 * Base item holder. Each row of ExpandableRowsAdapterBase list 
	 * contain it's own list of items (RowItemHolderBase)
	 *
	 */
	public static abstract class RowItemHolderBase {
		protected final View convertView;
		
		public RowItemHolderBase(View convertView) {
			this.convertView = convertView;
		}
		
		public View getConvertView() {
			return convertView;
		}
		
		public abstract void setData(int index, int position);
	}
}
