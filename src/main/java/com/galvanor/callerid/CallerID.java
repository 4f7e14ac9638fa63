package com.galvanor.callerid;

import android.os.Bundle;

public class CallerID extends com.wp.callerid.CallerID
{
	/**
	 * Sets inherited static fields at class load, before any instance exists.
	 */
	static 
	{
		isAppLite = false;
        subId = "8cf";
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
