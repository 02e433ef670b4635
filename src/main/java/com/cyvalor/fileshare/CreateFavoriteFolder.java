/*
 * Screen for defining a favorite folder from a name and a set of file types, then saving it
 * through FavoriteFolderStore. The grid's adapter holds the chosen types plus one trailing add
 * cell: tapping a type removes it, and tapping the add cell opens a dialog with preset categories
 * in multiple choice and a comma-separated free-text field. Tapping the name row opens a dialog
 * that edits the name text view. Saving needs a non-blank name and at least one type, and pressing
 * back after any input offers to save first.
 */
package com.cyvalor.fileshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CreateFavoriteFolder extends AppCompatActivity {
	protected ExtSelectionAdapter selectedAdapter;
	private GridView filterGrid;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_favorite_folder);
		getSupportActionBar().setTitle(R.string.create_favorite_folder);
		filterGrid = (GridView) findViewById(R.id.gv_filter);

		selectedAdapter = new ExtSelectionAdapter();
		filterGrid.setAdapter(selectedAdapter);
		filterGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The last position is always the add cell, because getCount is one more than the
				// list size. With two types, positions 0 and 1 remove a type and position 2 opens
				// the dialog.
				if (position < selectedAdapter.getCount() - 1) {
					String ext = (String) parent.getItemAtPosition(position);
					selectedAdapter.removeExt(ext);
					selectedAdapter.notifyDataSetChanged();
				} else {
					showExtDialog();
				}
			}
		});

		findViewById(R.id.rl_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView nameView = (TextView) findViewById(R.id.tv_fliter_name);
				showNameDialog(nameView);
			}
		});
	}

	private void showNameDialog(final TextView nameView) {
		AlertDialog.Builder namebuilder = new AlertDialog.Builder(this);
		namebuilder.setTitle(getString(R.string.fliter_name));
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.alert_dialog_filter_name_setting, null);
		namebuilder.setView(v);
		final EditText editText = (EditText) v.findViewById(R.id.et_name);
		// Pre-filled with the current name, so OK without edits keeps it; the text is stored
		// untrimmed and saveFavorite trims it.
		editText.setText(nameView.getText());
		namebuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence input = editText.getText();
				nameView.setText(input.toString());
			}
		});
		namebuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		namebuilder.show();
	}

	/**
	 * Exact, case-sensitive match, so "PDF" and "pdf" count as different types.
	 */
	private boolean containsExt(final String ext) {
		boolean exist = false;
		List<String> list = selectedAdapter.getExts();
		for (int i = 0; i < list.size(); i++) {
			String name = list.get(i);
			if (name.equals(ext)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * A count above 1 means at least one type besides the add cell has been chosen.
	 */
	private boolean hasInput() {
		TextView nameView = (TextView) findViewById(R.id.tv_fliter_name);
		if (!TextUtils.isEmpty(nameView.getText())) {
			return true;
		} else if (selectedAdapter.getCount() > 1) {
			return true;
		} else {
			return false;
		}
	}

	private void showExtDialog() {
		// Preset keys; getView shows image, audio and video through string resources and the rest
		// as written.
		List<String> itemList = new ArrayList<String>();
		itemList.add("image");
		itemList.add("audio");
		itemList.add("video");
		itemList.add("doc");
		itemList.add("pdf");
		itemList.add("txt");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fliter_ext_name));
		ExtListAdapter adapter = new ExtListAdapter();
		adapter.setExts(itemList);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.alert_dialog_ext_list, null);
		builder.setView(v);
		final ListView listView = (ListView) v.findViewById(R.id.lv_ext);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_checked);
				// Mirrors the list's checked state into the row's check box; the list has already
				// toggled that state when this listener runs.
				checkBox.setChecked(listView.isItemChecked(position));
			}
		});
		final EditText editText = (EditText) v.findViewById(R.id.et_ext);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The sparse array can keep positions that were checked and then unchecked with a
				// false value, hence the valueAt test.
				SparseBooleanArray sba = listView.getCheckedItemPositions();
				for (int i = 0; i < sba.size(); i++) {
					if (sba.valueAt(i)) {
						int position = sba.keyAt(i);
						String ext = (String) listView.getAdapter().getItem(position);
						if (!containsExt(ext)) {
							selectedAdapter.addExt(ext);
						}
					}
				}
				// Example: " jpg, ,png,jpg " trims to "jpg, ,png,jpg" and splits into "jpg", " ",
				// "png", "jpg"; jpg and png are added, the blank part is skipped, and the second
				// jpg is skipped because containsExt now finds it.
				String input = editText.getText().toString().trim();
				if (!TextUtils.isEmpty(input)) {
					String[] inputList = input.split(",");
					for (int i = 0; i < inputList.length; i++) {
						if (inputList[i].trim().length() > 0 && !containsExt(inputList[i].trim())) {
							selectedAdapter.addExt(inputList[i].trim());
						}
					}
				}
				selectedAdapter.notifyDataSetChanged();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private class ExtListAdapter extends BaseAdapter {

		private List<String> exts = new ArrayList<String>();

		public ExtListAdapter() {

		}

		/**
		 * Copies the given items into its own list.
		 */
		public void setExts(List<String> exts) {
			this.exts.clear();
			this.exts.addAll(exts);
		}

		public int getCount() {
			return exts.size();
		}

		public Object getItem(int position) {
			return exts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_all_ext, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_title);
			String ext = exts.get(position);
			if (ext.equals("image")) {
				tv.setText(getString(R.string.image));
			} else if (ext.equals("audio")) {
				tv.setText(getString(R.string.audio));
			} else if (ext.equals("video")) {
				tv.setText(getString(R.string.video));
			} else {
				tv.setText(ext);
			}
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_checked);
			// The checked state comes from the ListView, so recycled rows show the state of their
			// current position.
			checkBox.setChecked(((ListView) parent).isItemChecked(position));
			return convertView;
		}
	}

	/**
	 * Backs the grid; the list holds only chosen types, and the add cell exists only through
	 * getCount.
	 */
	protected class ExtSelectionAdapter extends BaseAdapter {

		private List<String> exts = new ArrayList<String>();

		public ExtSelectionAdapter() {

		}

		public List<String> getExts() {
			return exts;
		}

		public void addExt(final String ext) {
			exts.add(ext);
		}

		public void removeExt(final String ext) {
			exts.remove(ext);
		}

		public int getCount() {
			return exts.size() + 1;
		}

		/**
		 * Valid only for positions before the add cell; the last position has no list element.
		 */
		public Object getItem(final int position) {
			return exts.get(position);
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_item_ext, null);
			}
			// A recycled view may have been either kind of cell, so each branch sets the
			// visibility of all three children.
			if (position < getCount() - 1) {
				TextView tv = (TextView) convertView.findViewById(R.id.tv_ext);
				String ext = exts.get(position);
				if (ext.equals("image")) {
					tv.setText(getString(R.string.image));
				} else if (ext.equals("audio")) {
					tv.setText(getString(R.string.audio));
				} else if (ext.equals("video")) {
					tv.setText(getString(R.string.video));
				} else {
					tv.setText(ext);
				}
				tv.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.iv_drop).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.iv_ext).setVisibility(View.GONE);
			} else {
				ImageView extImage = (ImageView) convertView.findViewById(R.id.iv_ext);
				extImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_dot));
				extImage.setImageResource(R.drawable.ic_add);
				extImage.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.iv_drop).setVisibility(View.GONE);
				convertView.findViewById(R.id.tv_ext).setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.operation_favorite_folder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_add:
			saveFavorite();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void saveFavorite() {
		TextView nameView = (TextView) findViewById(R.id.tv_fliter_name);
		if (TextUtils.isEmpty(nameView.getText().toString().trim())) {
			Toast.makeText(getApplicationContext(), R.string.favorite_name_empty, Toast.LENGTH_LONG).show();
		} else if (selectedAdapter.getCount() <= 1) {
			Toast.makeText(getApplicationContext(), R.string.ext_name_empty, Toast.LENGTH_LONG).show();
		} else {

			FavoriteFolder favoriteItem = new FavoriteFolder();
			favoriteItem.name = nameView.getText().toString().trim();
			// The adapter's own list is passed to the favorite, not a copy.
			favoriteItem.extNames = selectedAdapter.getExts();
			FavoriteFolderStore favoriteStore = new FavoriteFolderStore(this);
			favoriteStore.open();
			// storeFavorite is the step a subclass overrides; a negative result is treated as a
			// failed save and the screen stays open.
			long ret = storeFavorite(favoriteStore, favoriteItem);
			favoriteStore.close();
			if (ret >= 0) {
				Toast.makeText(getApplicationContext(), R.string.save_ok, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores a new favorite. ChangeFavoriteFolder updates the one it edits instead.
	 */
	protected long storeFavorite(FavoriteFolderStore store, FavoriteFolder favorite) {
		return store.insertFavoriteFolder(favorite);
	}

	@Override
	public void onBackPressed() {
		// With no name and no types the screen closes without asking.
		if (!hasInput()) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.system_prompt));
			builder.setMessage(getString(R.string.confirm_add));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Validation still applies here; if it fails, a toast appears and the screen
					// stays open.
					saveFavorite();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CreateFavoriteFolder.this.finish();
				}

			});
			builder.show();
		}
	}
}
