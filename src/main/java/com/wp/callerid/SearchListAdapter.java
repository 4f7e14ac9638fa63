/*
 * Maps each search result, a map of named values, onto the given row layout, with
 * SearchListViewBinder installed to bind the views.
 */
package com.wp.callerid;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The search results' adapter: binds each listing through SearchListViewBinder.
 */
public class SearchListAdapter extends SimpleAdapter {
	public SearchListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new SearchListViewBinder());
	}
}
