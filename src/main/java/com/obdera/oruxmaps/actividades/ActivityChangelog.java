/*
 * Shows a dialog-style screen with a welcome text, a notice and every changelog entry from
 * resources, closed with a button.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class ActivityChangelog extends MiSherlockFragmentActivity {

	private void onCloseClicked(View v){
		finish();
	}
	
	@Override
	public void onCreate( Bundle b ) {
		super.onCreate(null, Aplicacion.instance.settings.theme);
		setContentView(R.layout.dialog_activity_changelog);
		removeActionBar();	
		((Button)findViewById(R.id.button2)).setOnClickListener(this::onCloseClicked);
		StringBuilder sb = new StringBuilder();
		sb.append(this.getString(R.string.bienvenido2));
		// The notice has its double line breaks collapsed into spaces, and the literal product
		// name is replaced by the app_name string.
		sb.append(getString(R.string.warn_4).replace("\n\n"," ").replace("OruxMaps", this.getString(R.string.app_name)));
		sb.append("\n\n");
		String []changelog = getResources().getStringArray(R.array.entries_changelog);
		for(String line: changelog) sb.append(line);
		String changelogT =sb.toString();
		((TextView)findViewById(R.id.msg2)).setText(changelogT);		
	}

}
