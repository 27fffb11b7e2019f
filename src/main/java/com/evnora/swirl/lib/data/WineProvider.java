/*
 * Contract for wine storage whose query and read methods take a WineListAdapter and return one.
 * LocalDataSource relies on wineQuery filling the adapter it passes in.
 */
package com.evnora.swirl.lib.data;

import android.os.Handler;

import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

public interface WineProvider {
	WineListAdapter wineQuery(WineListAdapter ladapt, String... pQueries);
	boolean wineExists(String pWineID);
	WineListAdapter wineRead(WineListAdapter ladapt, String... pWineIDs);
	void wineUpdate(WineInfo pWine);
	void wineCreate(WineInfo pWine);
	void wineDelete(String pWineID);
	void setHandler(Handler pHandler);
	WineListAdapter update(WineListAdapter pWinelistAdapter);
}
