package com.evnora.swirl.lib.wine.search;

import android.content.Context;

/**
 * Singleton implementation of {@code WineListAdapter}, used for passing
 * wine list data between activities
 */
public class ActiveWineList extends WineListAdapter
{
	private static ActiveWineList instance = null;

	/**
	 * Replaces any earlier instance, so callers still holding the previous list keep a separate
	 * one.
	 */
	public static ActiveWineList createInstance(Context ctx)
	{
		instance = new ActiveWineList(ctx);
		return instance;
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static ActiveWineList getInstance()
	{
		return instance;
	}
	
	private ActiveWineList(Context ctx)
	{
		super(ctx);
	}
}
