package com.talnemex.tv.market.items;

import com.talnemex.baselib.parcelables.BaseItem;
import com.talnemex.tv.market.items.interfaces.ItemBase;

/**
 * Base class for child item. It saves a link to parent item.
 * 
 * 
 */
public abstract class BaseItemChild extends BaseItem implements ItemBase {
	
	/**
	 * Set through setParent; it is null until that call and is never checked here.
	 */
	protected ItemBase mParent;
	/**
	 * Set a parent. 
	 * 
	 * @param parent  - parent item which will be associated with child.
	 */
	@Override
	public void setParent(final ItemBase parent) {
		this.mParent = parent;
	}

	/**
	 * Get a parent. 
	 * 
	 * @return  - parent item
	 */
	@Override
	public ItemBase getParent() {
		return this.mParent;
	}

}
