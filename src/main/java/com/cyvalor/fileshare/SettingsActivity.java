/*
 * Settings screen with a hidden-files toggle stored in the "show_hidden_file" boolean preference
 * and a row that opens ApkFileFilterActivity. Each tap on the toggle row saves the new value at
 * once and updates the activity result.
 */
package com.cyvalor.fileshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

public class SettingsActivity extends AppCompatActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getSupportActionBar().setTitle(R.string.settings);
		final CheckBox showHiddenFileCB = (CheckBox) findViewById(R.id.cb_show_hide_file);
		// Value at open time; each tap compares the new state against it.
		final boolean showHidden = FileUtils2.getBooleanPref(this, "show_hidden_file");
		showHiddenFileCB.setChecked(showHidden);

		findViewById(R.id.rl_show_hide_file).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHiddenFileCB.setChecked(!showHiddenFileCB.isChecked());
				FileUtils2.putBooleanPref(SettingsActivity.this, "show_hidden_file",
						showHiddenFileCB.isChecked());
				// The result reports whether the setting differs from when the screen opened, so
				// toggling twice gives RESULT_CANCELED.
				if (showHidden != showHiddenFileCB.isChecked()) {
					setResult(RESULT_OK, null);
				} else {
					setResult(RESULT_CANCELED, null);
				}
			}
		});

		findViewById(R.id.rl_apk_file_filter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, ApkFileFilterActivity.class);
				startActivity(intent);
			}
		});
	}
}
