/*
 * A plain SimpleCursorAdapter: the caller's layout, cursor and column-to-view mapping decide what
 * each contact row shows.
 */
package com.wp.callerid;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The contact list's adapter: each contact's name and number.
 */
public class ContactListAdapter extends SimpleCursorAdapter {
	public ContactListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
