/*
 * Hides a row view when its bound value is null and shows it otherwise. It returns false so
 * SimpleAdapter still applies its default binding.
 */
package com.wp.callerid;

import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

public class SearchListViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data,
			String textRepresentation) {
		Log.d("", "data :: "+data);
		Log.d("", "view.getId() :: "+view.getId());
		if(data==null){
			view.setVisibility(View.GONE);
		}else{
			view.setVisibility(View.VISIBLE);
		}
		
		return false;
	}

}
