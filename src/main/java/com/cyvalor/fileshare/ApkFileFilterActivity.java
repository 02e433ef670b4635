/*
 * Lists the folders that AppStore holds and lets the user add or remove them. Each change opens
 * AppStore, writes, closes it, and then calls loadApps. loadApps rereads every row, so the list
 * always shows what the store holds. The adapter's rows and the apps list are filled in the same
 * order, so a tapped row's position picks the matching AppRecord.
 */
package com.cyvalor.fileshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the folders, relative to the external storage root, that the application files search
 * skips (AppStore). The add action stores a typed folder, and tapping a folder offers to remove it.
 */
public class ApkFileFilterActivity extends AppCompatActivity {
	/**
	 * Replaced as a whole on each loadApps. Its order matches the adapter's rows, so a row
	 * position indexes it directly.
	 */
	private List<AppRecord> apps;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = (ListView) getLayoutInflater().inflate(R.layout.details_list, null);
		setContentView(listView);
		getSupportActionBar().setTitle(R.string.apk_file_filter);

		// Starts empty; loadApps fills it with the names only, while the ids stay in apps.
		adapter = new ArrayAdapter<String>(this, R.layout.details);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 2 is the third name added by loadApps, so apps.get(2) is that folder's
				// record and carries the id to delete.
				showRemoveDialog(apps.get(position));
			}
		});
		loadApps();
	}

	/**
	 * Opens a fresh AppStore for one read and closes it, then rebuilds the adapter from the
	 * result, so the list shows the stored rows after any add or delete.
	 */
	private void loadApps() {
		AppStore store = new AppStore(this);
		store.open();
		apps = store.listApps();
		store.close();

		// Without clearing, each reload would append every name again beneath the old ones.
		adapter.clear();
		for (AppRecord app : apps) {
			adapter.add(app.name);
		}
	}

	private void showAddDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add));
		View formLayout = getLayoutInflater().inflate(R.layout.alert_dialog_text_entry, null);
		builder.setView(formLayout);
		final EditText input = (EditText) formLayout.findViewById(R.id.et_input);
		((TextView) formLayout.findViewById(R.id.tv_hint)).setText(getString(R.string.enter_folder_name));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name adds nothing.
				String name = input.getText().toString().trim();
				// trim() makes a blank entry such as "   " empty too, so it is skipped.
				if (name.length() > 0) {
					AppStore store = new AppStore(ApkFileFilterActivity.this);
					store.open();
					store.insertApp(name);
					store.close();
					// Rereads the store so the new folder shows as a row.
					loadApps();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showRemoveDialog(final AppRecord app) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete));
		builder.setMessage(app.name);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppStore store = new AppStore(ApkFileFilterActivity.this);
				store.open();
				// Deletes by the record's id, not its name.
				store.deleteApp(app.id);
				store.close();
				loadApps();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Reuses the favorite folder menu and gives its add item the plain add title.
		getMenuInflater().inflate(R.menu.operation_favorite_folder, menu);
		menu.findItem(R.id.action_add).setTitle(R.string.add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Any other item, such as the home button, falls through to the default handling.
		if (item.getItemId() == R.id.action_add) {
			showAddDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
