/*
 * Declares three app status codes and a callback that receives an AppUpdate.
 */
package com.wp.callerid;

public interface IAppUpdateListener {
	
	static final int FULL_IMPL = 0;
	static final int LIMITED_TIME = 1;
	static final int EXPIRED = 2;
	
	public void onUpdate(AppUpdate appUpdate);
}
