/*
 * A SimpleCursorAdapter that installs CallLogViewBinder in its constructor, so every call-list
 * row's columns are bound through it.
 */
package com.wp.callerid;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The call list's adapter: binds the stored calls through CallLogViewBinder.
 */
public class CallLogAdapter extends SimpleCursorAdapter {
	public CallLogAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		setViewBinder(new CallLogViewBinder());
	}
}
