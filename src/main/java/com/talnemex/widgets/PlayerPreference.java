/*
 * Plain holder pairing a minimum and a maximum icon id.
 */
package com.talnemex.widgets;

public class PlayerPreference {
	
	public int minIconId;
	public int maxIconId;
	
	public PlayerPreference(int minIconId, int maxIconId) {
		this.minIconId = minIconId;
		this.maxIconId = maxIconId;
	}
}
