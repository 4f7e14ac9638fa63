/*
 * Shows a fixed message from a string resource with two buttons under the lite app title. Close
 * simply finishes the activity. Uninstall launches an ACTION_DELETE intent for the package named
 * in onClick, which hands control to the system's uninstall prompt.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdatedAppAvailDialogView extends Activity implements
		View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updated_app_avail_dialog_view);
		super.setTitle(R.string.app_name_lite);
		Intent i = getIntent();
		// The extras are only logged and drive nothing else on this screen.
		Bundle bunData = i.getExtras();
		Log.d("MS", "UpdatedAppAvailDialogView :: onCreate :: bunData "
				+ bunData);
		TextView v = (TextView) findViewById(R.id.updated_app_avail_dia);
		Button closeBtn = (Button) findViewById(R.id.btn_light_app_close);
		Button uninstallBtn = (Button) findViewById(R.id.btn_light_app_uninstall);
		String txt = getString(R.string.updated_app_avail_dia_txt);
		v.setText(txt);
		closeBtn.setText(R.string.btn_light_app_close_txt);
		uninstallBtn.setText(R.string.btn_light_app_uninstall_txt);
		// Listeners go on the same views fetched above as closeBtn and uninstallBtn; onClick tells
		// them apart by id.
		findViewById(R.id.btn_light_app_close).setOnClickListener(this);
		findViewById(R.id.btn_light_app_uninstall).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Log.d("MS", "UpdatedAppAvailDialogView :: onClick() " + v);
		switch (v.getId()) {
		case R.id.btn_light_app_close:
			finish();
			break;
		case R.id.btn_light_app_uninstall:
			// finish is not called here, so this screen stays on the back stack behind the
			// uninstall prompt.
			Intent intent = new Intent(Intent.ACTION_DELETE);
			String packageName = "com.webascender.callerid";
			// A null fragment yields the URI "package:" followed by the package name, which is the
			// form ACTION_DELETE expects.
			Uri data = Uri.fromParts("package", packageName, null);
			intent.setData(data);
			startActivity(intent);
			break;
		}
	}
}
