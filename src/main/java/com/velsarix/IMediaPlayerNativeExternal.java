/*
 * Declares what the native player asks of its host, such as display size and storages, plus
 * callbacks that receive log lines and statistics.
 */
package com.velsarix;

import android.graphics.Point;

public interface IMediaPlayerNativeExternal {

	public Point displaySize();
	public boolean isPreview();
	public int getPlayerType();
	public boolean isLogEnable();
	public Object[] storages();
	public void OnLog(int priority, String tag, String message);
	public void OnStatistic(final MediaPlayerNativeStatistic.QOSStatistic statistic);

}
