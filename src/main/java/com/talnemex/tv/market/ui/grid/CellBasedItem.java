/*
 * Lets grid items report and receive their size in cells.
 */
package com.talnemex.tv.market.ui.grid;

public interface CellBasedItem {
	public int getCellHeight();
	public int getCellWidth();
	public void setCellSize(int nCellWidth, int nCellHeight);
}
