/*
 * Runs a file browser screen over external storage that lists one folder at a time and opens,
 * shares, copies, moves, zips, renames and deletes the checked entries. At the storage root it
 * also puts virtual rows above the real files: favorite folders, a row to create one, all
 * application files, contacts and a recommended app. Clicks start LoadFilesTask, ContentSearchTask
 * or ContactQueryTask, and the public synchronized show methods refill the shared fileItems list
 * or the contact adapter. currentFolder, navigationStack and the restoreIndex/restoreOffset pair
 * are shared by every navigation path. updateBackStack must run each time currentFolder changes,
 * or back navigation and scroll restore lose their place.
 */
package com.cyvalor.fileshare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	private static String TAG = FileListActivity.class.getSimpleName();

	// current directory
	private FileItem currentFolder;

	// folder and query waiting for the contacts permission
	private FileItem pendingFolder;
	/**
	 * Kept only while the READ_CONTACTS request is pending; onRequestPermissionsResult uses them
	 * when the permission is granted and leaves them as they are otherwise.
	 */
	private String pendingQuery;

	// list view
	private ListView fileListView;
	/**
	 * Adapter over fileItems; the show methods set its filter and current item before they notify
	 * it.
	 */
	private FileListAdapter fileAdapter;

	/**
	 * Backing list given to fileAdapter in onCreate; the show methods clear and refill this same
	 * object in place and then notify the adapter, so it is never replaced.
	 */
	private List<FileItem> fileItems;
	/**
	 * Shown instead of fileListView while the contacts row is open; showFolder and
	 * showSearchResults hide it again.
	 */
	private ListView contactListView;
	private ContactAdapter contactAdapter;

	// show current path
	private TextView pathText;

	// whether the action mode was started on a favorite folder
	private boolean selectingFavorites;

	// file selection action mode
	private ActionMode  fileActionMode;
	/**
	 * Non-null exactly while fileActionMode is open; onDestroyActionMode and onBackPressed clear
	 * both together.
	 */
	private FileActionCallback fileActionCallback;

	// contact selection action mode
	private ActionMode  contactActionMode;
	/**
	 * Paired with contactActionMode the same way fileActionCallback is paired with fileActionMode.
	 */
	private ContactActionCallback contactActionCallback;

	// NFC Beam Adapter
	private NfcAdapter nfcAdapter;

	// Share menu
	private ShareActionProvider shareProvider;

	// Search file or folder
	private SearchView searchView;
	/**
	 * At most one search runs at a time: startContentSearch cancels the old task before it
	 * replaces it, and openFolder cancels it before it loads a folder.
	 */
	private ContentSearchTask searchTask;

	// media receiver
	private BroadcastReceiver mediaReceiver;

	// name of the item to scroll to after the list is reloaded
	private String selectName;

	// folder navigation back stack
	private ArrayList<NavEntry> navigationStack = new ArrayList<NavEntry>();

	// to detect press the back many time
	private int backPressCount;

	// use to restore the list view state
	private int restoreIndex = -1;
	/**
	 * With restoreIndex, -1 means no scroll position is pending; updateBackStack sets both when it
	 * returns to a saved entry, and showFolder and showSearchResults consume them and reset them
	 * to -1.
	 */
	private int restoreOffset = -1;

	/**
	 * Runs the contextual action bar for checked rows of fileListView, keeping the menu it
	 * inflated so updateMenuForSelection can show, hide and retitle actions as the checks change.
	 */
	private class FileActionCallback implements ActionMode.Callback {

		private Menu menu;

		private ArrayList<Uri> toUris(List<FileItem> files) {
			ArrayList<Uri> uris = new ArrayList<Uri>();

			for (int i = 0; i < files.size(); i++) {
				final File file = files.get(i).getFile();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri uri = FileProvider.getUriForFile(FileListActivity.this,
							FileListActivity.this.getPackageName().concat(".fileprovider"), file);

					uris.add(uri);
				} else {
					uris.add(Uri.fromFile(file));
				}
			}

			return uris;
		}

		/**
		 * Recomputes the action menu from the list's current check state and returns how many rows
		 * are checked, which callers put in the mode title. A checked favorite folder stops the
		 * scan early and returns the count reached so far.
		 */
		public int updateMenuForSelection(ActionMode mode) {
			int selectItemCount = 0;

			// check which one is selected
			final SparseBooleanArray checked = fileListView.getCheckedItemPositions();

			// list to store selected items
			List<FileItem> selectedItems = new ArrayList<FileItem>();

			// only file item can be sharable
			List<FileItem> sharedFiles = new ArrayList<FileItem>();
			List<Uri> sharedUris = new ArrayList<Uri>();

			// getCheckedItemPositions can keep positions that were unchecked with a false value,
			// so only true entries are counted.
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) == true) {
					selectItemCount++;

					int position = checked.keyAt(i);
					FileItem item = (FileItem)fileAdapter.getItem(position);

					// favorite folder
					if (item.getType() == 4) {
						// A favorite folder can only be edited or deleted, so nearly every action
						// is hidden and rename is retitled to open the favorite editor; the method
						// returns at once, leaving share and Beam intents unchanged.
						menu.findItem(R.id.action_share).setVisible(false);
						menu.findItem(R.id.action_copy).setVisible(false);
						menu.findItem(R.id.action_cut).setVisible(false);
						menu.findItem(R.id.action_select_all).setVisible(false);
						menu.findItem(R.id.action_details).setVisible(false);
						menu.findItem(R.id.action_zip).setVisible(false);
						menu.findItem(R.id.action_rename).setVisible(true);
						menu.findItem(R.id.action_rename).setTitle(R.string.modify_favorite_folder);
						menu.findItem(R.id.action_help).setVisible(false);
						menu.findItem(R.id.action_bump).setVisible(false);

						return selectItemCount;
					} else {
						selectedItems.add(item);
					}

					final File file = item.getFile();
					// Only regular files can be shared; folders still count as selected, for
					// rename and zip.
					if (file.isFile()) {
						sharedFiles.add(item);

						if (file.length() > 0) {
							sharedUris.add(Uri.fromFile(file));
						}
					}
				}
			}

			if (sharedFiles.size() == 1) {
				Intent intent = new Intent();
				final File file = sharedFiles.get(0).getFile();
				final String ext = FileUtils2.getExtension(file.getName());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				intent.setAction(Intent.ACTION_SEND);

				if (ext != null && ext.equals("apk")) {
					mimeType = "*/*";
				}

				if (mimeType == null) {
					mimeType = "*/*";
				}

				intent.setType(mimeType);
				Uri uri;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(FileListActivity.this,
							FileListActivity.this.getPackageName().concat(".fileprovider"), sharedFiles.get(0).getFile());
				} else {
					uri = Uri.fromFile(sharedFiles.get(0).getFile());
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				shareProvider.setShareIntent(intent);
				menu.findItem(R.id.action_share).setVisible(true);
			} else if (sharedFiles.size() > 1) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("*/*");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toUris(sharedFiles));
				shareProvider.setShareIntent(intent);
				menu.findItem(R.id.action_share).setVisible(true);
			} else {
				menu.findItem(R.id.action_share).setVisible(false);
			}

			// update NFC push uris
			if (nfcAdapter != null && sharedUris.size() > 0) {
				// Beam is offered only when the device has an adapter and at least one non-empty
				// file is checked; from API 24 the URI array comes from toUris over every
				// shareable file, and before that from sharedUris.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					List<Uri> uris = toUris(sharedFiles);
					Uri beamUris[] = new Uri[uris.size()];

					for (int i = 0; i < uris.size(); i++) {
						beamUris[i] = uris.get(i);
					}

					nfcAdapter.setBeamPushUris(beamUris, FileListActivity.this);
				} else {
					Uri uris[] = new Uri[sharedUris.size()];
					for (int i = 0; i < sharedUris.size(); i++) {
						uris[i] = sharedUris.get(i);
					}
					nfcAdapter.setBeamPushUris(uris, FileListActivity.this);
				}

				menu.findItem(R.id.action_bump).setVisible(true);
			} else {
				menu.findItem(R.id.action_bump).setVisible(false);
			}

			// update the title
			menu.findItem(R.id.action_zip).setTitle(R.string.zip);

			// Rename needs exactly one target; a single non-directory whose extension is "zip"
			// (case ignored) turns the zip action into unzip, e.g. "Backup.ZIP".
			if (selectedItems.size() == 1) {
				menu.findItem(R.id.action_rename).setVisible(true);

				FileItem item = selectedItems.get(0);
				File file = item.getFile();
				if (file.isDirectory() == false && FileUtils2.getExtension(file.getName()).equalsIgnoreCase("zip")) {
					menu.findItem(R.id.action_zip).setTitle(R.string.unzip);
				}
			} else {
				menu.findItem(R.id.action_rename).setVisible(false);
			}

			return selectItemCount;
		}

		/**
		 * Gathers the checked items once, then runs the chosen action. Copy, move, zip, delete and
		 * rename end the mode, while select all, details, Beam and help leave the checks in place.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			SparseBooleanArray checked = fileListView.getCheckedItemPositions();
			int size = checked.size();
			List<FileItem> items = new ArrayList<FileItem>();

			// items is built in position order before the switch, so every case sees the selection
			// as it stood at the click.
			for (int i = 0; i < size; i++) {
				if (checked.valueAt(i) == true) {
					int pos = checked.keyAt(i);
					items.add((FileItem)fileAdapter.getItem(pos));
				}
			}

			switch (item.getItemId()) {
			case R.id.action_select_all: {
				// select all
				for (int i = 0; i < fileAdapter.getCount(); i++) {
					// At the storage root only physical rows (type 0) are checked, so the virtual
					// rows above the files stay out of the selection; below the root every row is
					// checked.
					if (FileUtils2.isSdcardRoot(currentFolder.getFile())) {
						FileItem aItem = (FileItem)fileAdapter.getItem(i);
						// only physical files and folders
						if (aItem.getType() == 0) {
							fileListView.setItemChecked(i, true);
						}
					} else {
						fileListView.setItemChecked(i, true);
					}
				}

				final int selectItems = updateMenuForSelection(mode);
				mode.setTitle(getString(R.string.item_selected, selectItems));

				break;
			}
			// FileListDialog gets the items and a mode number; this case and the next differ only
			// in that number, which the comments mark as copy and move.
			case R.id.action_copy:
				// copy to
				FileListDialog dlg = new FileListDialog(FileListActivity.this, items, 2);
				dlg.showFolderPicker();

				mode.finish();
				break;
			case R.id.action_cut:
				// move to
				dlg = new FileListDialog(FileListActivity.this, items, 1);
				dlg.showFolderPicker();

				mode.finish();
				break;
			case R.id.action_confirm_delete: {
				// a single favorite folder
				if (items.size() == 1 && items.get(0).getType() == 4) {
					// A lone favorite folder is removed from FavoriteFolderStore by its id only,
					// with no files touched, and the folder is reopened to rebuild the virtual
					// rows; any other selection goes to FileDeleteTask.
					FavoriteFolderStore store = new FavoriteFolderStore(FileListActivity.this);
					store.open();
					store.deleteFavoriteFolder(items.get(0).favoriteId);
					store.close();

					// reload
					openFolder(currentFolder);
				} else {
					// delete
					new FileDeleteTask(FileListActivity.this).execute(items);
				}

				mode.finish();
				break;
			}
			// Mirrors updateMenuForSelection: only a single non-directory .zip is unzipped;
			// anything else, a single zip folder included, is zipped into a folder picked in the
			// dialog.
			case R.id.action_zip: {
				File file;
				boolean isUnzip = false;

				if (items.size() == 1) {
					file = items.get(0).getFile();
					if (file.isDirectory() == false && FileUtils2.getExtension(file.getName()).equalsIgnoreCase("zip")) {
						isUnzip = true;
					}
				}

				if (isUnzip) {
					// unzip to
					dlg = new FileListDialog(FileListActivity.this, null, 4);
					dlg.setZipName(items.get(0).getFile().getAbsolutePath());
					dlg.setCurrentDir(currentFolder.getFile());
					dlg.showFolderPicker();
				} else {
					// zip to
					dlg = new FileListDialog(FileListActivity.this, items, 3);
					dlg.setCurrentDir(currentFolder.getFile());
					dlg.showFolderPicker();
				}

				mode.finish();
				break;
			}
			case R.id.action_rename:

				final FileItem selectedItem = items.get(0);

				// favorite folder
				if (selectedItem.getType() == 4) {
					// The favorite editor gets the id, label and extension list; request code 2
					// makes onActivityResult refresh the list when it returns RESULT_OK.
					Intent intent = new Intent(FileListActivity.this, ChangeFavoriteFolder.class);
					intent.putExtra("id", items.get(0).favoriteId);
					intent.putExtra("name", items.get(0).getLabel());

					intent.putStringArrayListExtra("ext_name", (ArrayList<String>)items.get(0).getExtNames());

					startActivityForResult(intent, 2);
				} else {
					showRenameDialog(items.get(0).getFile());
				}
				mode.finish();
				break;
			// Details leaves the mode open so the user can keep working with the same selection.
			case R.id.action_details: {
				showDetails(items);
				break;
			}
			case R.id.action_bump: {
				showBumpDialog();
				break;
			}
			case R.id.action_help:
				showHelpDialog();
				break;
			}

			return true;
		}

		/**
		 * Inflates the operation menu and wires the share provider; choosing a share target
		 * finishes the mode, which unchecks every row through onDestroyActionMode.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.operation, menu);

			MenuItem shareItem = menu.findItem(R.id.action_share);

			shareProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
			shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					mode.finish();
					return false;
				}
			});

			// Kept so updateMenuForSelection can change items after creation; onPrepareActionMode
			// only returns true and changes nothing.
			this.menu = menu;

			return true;
		}

		/**
		 * Unchecks every row and clears both fields, so the next long click builds a fresh
		 * callback and mode.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// deselect all items
			SparseBooleanArray checked = fileListView.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) == true) {
					int pos = checked.keyAt(i);
					fileListView.setItemChecked(pos, false);
				}
			}

			// Clearing the fields here covers every way the mode ends: finish calls, the close
			// button and share targets.
			fileActionMode = null;
			fileActionCallback = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	};

	/**
	 * Contextual actions for the contact list: select all, sending over Beam or sending by
	 * Bluetooth, the last two by exporting the checked contacts through VCardExportTask.
	 */
	private class ContactActionCallback implements ActionMode.Callback {

		private Menu menu;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Checks every contact and uses the adapter count as the title, e.g. 12 contacts gives
			// "12 selected" through the item_selected string.
			case R.id.action_select_all:
				for (int i = 0; i < contactAdapter.getCount(); i++) {
					contactListView.setItemChecked(i, true);
				}

				mode.setTitle(getString(R.string.item_selected, contactAdapter.getCount()));
				break;
			// The ids are collected in position order; the Beam case and the Bluetooth case below
			// differ only in the last VCardExportTask argument.
			case R.id.action_bump: {
				List<Long> contactIds = new ArrayList<Long>();

				SparseBooleanArray checkedItems = contactListView.getCheckedItemPositions();

				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						int index = checkedItems.keyAt(i);
						final Contact contact = (Contact)contactAdapter.getItem(index);
						contactIds.add(contact.getId());
					}
				}

				VCardExportTask task = new VCardExportTask(FileListActivity.this, contactIds.size(), false);
				task.execute(contactIds);

				mode.finish();
				break;
			}
			case R.id.action_bluetooth: {
				List<Long> contactIds = new ArrayList<Long>();

				SparseBooleanArray checkedItems = contactListView.getCheckedItemPositions();

				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						int index = checkedItems.keyAt(i);
						final Contact contact = (Contact)contactAdapter.getItem(index);
						contactIds.add(contact.getId());
					}
				}

				VCardExportTask task = new VCardExportTask(FileListActivity.this, contactIds.size(), true);
				task.execute(contactIds);

				mode.finish();
				break;
			}
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.operation_contact, menu);

			this.menu = menu;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// uncheck all items
			SparseBooleanArray checked = contactListView.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) == true) {
					int pos = checked.keyAt(i);
					contactListView.setItemChecked(pos, false);
				}
			}

			contactActionMode = null;
			contactActionCallback = null;
		}

		/**
		 * Beam is offered only when onCreate obtained an NFC adapter, which it does from API 16
		 * (Jelly Bean).
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			if (nfcAdapter != null) {
				menu.findItem(R.id.action_bump).setVisible(true);
			} else {
				menu.findItem(R.id.action_bump).setVisible(false);
			}

			return true;
		}
	};

	// count checked items, getCheckedItemCount needs API 11
	private int countChecked(ListView listView) {
		int count = 0;
		// getCheckedItemCount exists from API 11; older devices count by testing each position
		// from last to first, e.g. 3 of 40 rows checked gives 3.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			count = listView.getCheckedItemCount();
		} else {
			for (int i = listView.getCount() - 1; i >= 0; --i) {
				if (listView.isItemChecked(i)) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Restores the folder from the "current-dir" path written by onSaveInstanceState; with no
	 * saved state, or no saved path, it starts at the storage root.
	 */
	private void initCurrentFolder(Bundle savedInstanceState) {
		currentFolder = new FileItem();

		if (savedInstanceState != null) {
			if (savedInstanceState.getSerializable("current-dir") != null) {
				currentFolder.setFile(new File(savedInstanceState.getSerializable("current-dir").toString()));
			} else {
				currentFolder.setFile(FileUtils2.getSdcardDir());
			}
		} else {
			currentFolder.setFile(FileUtils2.getSdcardDir());
		}
	}

	/**
	 * Show the contacts, asking for the contacts permission first when needed
	 */
	private void openContacts(FileItem newFolder, String query, boolean refreshTitle) {
		// From API 23 (M) the contacts need a runtime grant; without it the folder and query are
		// parked and the request with code 1 is sent, and currentFolder stays unchanged until
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				pendingFolder = newFolder;
				pendingQuery = query;
				requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 1);
			} else {
				currentFolder = newFolder;
				updateBackStack(newFolder);

				new ContactQueryTask(this).execute(query);
			}
		} else {
			currentFolder = newFolder;
			updateBackStack(newFolder);

			new ContactQueryTask(this).execute(query);
		}
	}

	/**
	 * Open physical file, like word document, pdf, picture
	 *
	 * @param file open this file
	 */
	private void openFile(File file) {
		// Directories are ignored; .zip files open the unzip picker on the current folder, and
		// every other file goes to an external activity chosen by intent.
		if (file.isDirectory() == false) {
			final String fileExt = FileUtils2.getExtension(file.getName());
			if (fileExt.equalsIgnoreCase("zip")) {
				// unzip to
				FileListDialog dlg = new FileListDialog(this, null, 4);
				dlg.setZipName(file.getAbsolutePath());
				dlg.setCurrentDir(currentFolder.getFile());
				dlg.showFolderPicker();
			} else {
				Intent intent = new Intent();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// From API 24, APKs go to the package installer and other files to
					// ACTION_VIEW, both with FileProvider content URIs and the read grant flag.
					if (fileExt.equalsIgnoreCase("apk")) {
						intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						Uri uri = FileProvider.getUriForFile(this, getPackageName().concat(".fileprovider"), file);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
						if (mimeType == null) {
							mimeType = "*/*";
						}
						Uri uri = FileProvider.getUriForFile(this, getPackageName().concat(".fileprovider"), file);
						intent.setDataAndType(uri, mimeType);
					}
				} else {
					intent.setAction(Intent.ACTION_VIEW);
					Uri docUri = Uri.fromFile(file);

					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
					if (mimeType == null) {
						mimeType = "*/*";
					}

					intent.setDataAndType(docUri, mimeType);
				}

				// No matching app gives a not-found toast and a SecurityException gives a
				// not-allowed toast, so neither failure ends the activity.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, getString(R.string.not_found_activity), Toast.LENGTH_LONG).show();
				} catch (SecurityException e) {
					Toast.makeText(this, getString(R.string.not_allow_start_activity), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// add favorite folders in the sdcard root
	private void addFavoriteItems(File dir, LinkedList<FileItem> items) {
		// Only at the storage root: reads every saved favorite from FavoriteFolderStore and adds
		// one type 4 row each, pointing at the root with the favorite's id, label and extensions.
		if (FileUtils2.isSdcardRoot(dir)) {
			FavoriteFolderStore store = new FavoriteFolderStore(this);

			store.open();
			List<FavoriteFolder> favorites = store.getFavoriteFolders();
			store.close();

			for (int i = 0; i < favorites.size(); i++) {
				FileItem item = new FileItem();
				item.favoriteId = favorites.get(i).id;
				item.setLabel(favorites.get(i).name);
				item.setFile(dir);
				// favorite folder
				item.setType(4);
				item.setExtNames(favorites.get(i).extNames);

				// addFirst reverses the order: favorites A, B, C come out as C, B, A, ahead of the
				// files already in the list.
				items.addFirst(item);
			}
		}
	}

	// add the application files item in the sdcard root
	private void addAppFileItem(File dir, LinkedList<FileItem> items) {
		if (FileUtils2.isSdcardRoot(dir)) {
			FileItem favorite = new FileItem();
			favorite.setLabel(getString(R.string.favorite_folder_app_file));
			favorite.setFile(dir);
			// all application files
			favorite.setType(1);

			List<String> extNames = new ArrayList<String>();
			// The leading dot is part of the extension as passed on to ContentSearchTask.
			extNames.add(".apk");

			favorite.setExtNames(extNames);

			items.addFirst(favorite);
		}
	}

	// add the contact item in the sdcard root
	private void addContactFavoriteItem(File dir, LinkedList<FileItem> items) {
		// The contacts row is added only from API 8 (Froyo) and only at the storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (FileUtils2.isSdcardRoot(dir)) {
				FileItem favorite = new FileItem();
				favorite.setLabel(getString(R.string.favorite_folder_contact));
				favorite.setFile(dir);
				// contacts
				favorite.setType(3);

				items.addFirst(favorite);
			}
		}
	}

	private void addCreateFavoriteItem(File dir, LinkedList<FileItem> items) {
		if (FileUtils2.isSdcardRoot(dir)) {
			FileItem favorite = new FileItem();
			favorite.setLabel(getString(R.string.create_favorite_folder));
			favorite.setFile(dir);
			// create favorite folder
			favorite.setType(5);

			items.addFirst(favorite);
		}
	}

	// add recommend dual app when it is not installed
	private void addRecommendedAppItem(File dir, LinkedList<FileItem> items) {
		// The recommended-app row appears only while getInstalledAppInfo finds no such package
		// installed; once it is installed the row is gone on the next reload.
		if (FileUtils2.isSdcardRoot(dir)) {
			FileUtils2.AppInfo info = FileUtils2.getInstalledAppInfo(this, "com.buding.dualapp");
			if (info == null) {
				FileItem favorite = new FileItem();
				favorite.setLabel(getString(R.string.favorite_folder_recommend_app));
				favorite.setFile(dir);
				// recommended app
				favorite.setType(2);

				items.addFirst(favorite);
			}
		}
	}

	/**
	 * Cuts the back stack at the first entry whose folder is no longer a directory, as when it was
	 * deleted or its storage was removed, so back never lands on a missing folder; the loop stops
	 * after the first cut.
	 */
	private void pruneBackStack() {
		if (navigationStack.size() == 0) {
			return;
		}

		for (int i = 0; i < navigationStack.size(); i++) {
			// a deleted folder goes with every entry after it, as those lie inside it
			if (navigationStack.get(i).dir.getFile().isDirectory() == false) {
				navigationStack.subList(i, navigationStack.size()).clear();
				break;
			}
		}
	}

	/**
	 * Update the back stack to manage folder navigation
	 *
	 * @param newFolder new folder
	 */
	private void updateBackStack(FileItem newFolder) {
		// Each entry pairs a folder with the scroll position the list had when that folder was
		// entered, and the top entry matches the folder now shown. Entering a new folder pushes,
		// returning to the entry below the top pops and restores, and reopening the top only
		// restores.
		pruneBackStack();

		// update back stack
		if (navigationStack.size() == 0) {
			// use the first and the last visible position in the list view
			View first = fileListView.getChildAt(0);
			// The first child's top edge is the pixel offset of the first visible row, e.g. -30
			// when it is scrolled 30 px up; with no children it is 0.
			int offset = (first == null) ? 0 : first.getTop();
			int index = fileListView.getFirstVisiblePosition();

			NavEntry ne = new NavEntry(currentFolder, index, offset);
			navigationStack.add(ne);
		} else {
			// Virtual rows point at the storage root, so opening one from the root matches the top
			// entry and adds nothing to the stack.
			final String backPath = navigationStack.get(navigationStack.size() - 1).dir.getFile().getAbsolutePath();
			final String newPath =  newFolder.getFile().getAbsolutePath();

			if (newPath.equals(backPath) == false) {
				// create a new item if new folder is not back folder
				if (navigationStack.size() > 1) {
					// try locate item
					String locatedPath = navigationStack.get(navigationStack.size() - 2).dir.getFile().getAbsolutePath();

					// Returning to the folder just below the top, as navigateUp does: the top
					// entry is popped and its saved position restored, e.g. [root, A, B] opening A
					// leaves [root, A].
					if (newPath.equals(locatedPath)) {
						NavEntry ne = navigationStack.remove(navigationStack.size() - 1);

						restoreIndex = ne.index;
						restoreOffset = ne.offset;
					} else {
						// use the first and the last visible position in the list view
						View first = fileListView.getChildAt(0);
						int offset = (first == null) ? 0 : first.getTop();
						int index = fileListView.getFirstVisiblePosition();

						NavEntry ne = new NavEntry(currentFolder, index, offset);
						navigationStack.add(ne);
					}
				} else {
					// use the first and the last visible position in the list view
					View first = fileListView.getChildAt(0);
					int offset = (first == null) ? 0 : first.getTop();
					int index = fileListView.getFirstVisiblePosition();

					NavEntry ne = new NavEntry(currentFolder, index, offset);
					navigationStack.add(ne);
				}
			} else {
				// do not create a new item if user click the back folder
				// use the item to restore the view state
				NavEntry ne = navigationStack.get(navigationStack.size() - 1);

				// Reopening the folder on top, as on refresh, keeps the stack unchanged and reuses
				// that entry's saved position.
				restoreIndex = ne.index;
				restoreOffset = ne.offset;
			}
		}
	}

	/**
	 * Opens the entry below the top of the pruned stack; the pop and scroll restore happen in
	 * updateBackStack when showFolder runs, and with one entry or none the current folder is
	 * reloaded.
	 */
	private void navigateUp() {
		pruneBackStack();

		if (navigationStack.size() > 1) {
			// go to the parent folder
			openFolder(navigationStack.get(navigationStack.size() - 2).dir);
		} else {
			// reopen the current folder
			openFolder(currentFolder);
		}
	}

	/**
	 * Error dialog with the warning layout and a single OK button that only dismisses it.
	 */
	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_alert_holo_dark);
		builder.setTitle(getString(R.string.error));

		LayoutInflater inflater = LayoutInflater.from(this);
		View messageLayout = inflater.inflate(R.layout.alert_dialog_warning_info, null);
		TextView txt = (TextView)messageLayout.findViewById(R.id.tv_message);
		txt.setText(message);

		builder.setView(messageLayout);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Show create folder dialog
	 */
	private void showCreateFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add));

		LayoutInflater inflater = LayoutInflater.from(this);
		View formLayout = inflater.inflate(R.layout.alert_dialog_text_entry, null);
		builder.setView(formLayout);
		final EditText input = (EditText)formLayout.findViewById(R.id.et_input);

		TextView tv = (TextView)formLayout.findViewById(R.id.tv_hint);
		tv.setText(getString(R.string.enter_folder_name));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence newDirName = input.getText();

				// An empty name does nothing and the dialog just closes.
				if (newDirName.length() > 0) {
					File file = new File(currentFolder.getFile().getAbsolutePath() + File.separator + newDirName);
					// mkdirs also creates any missing parent folders, so a name with a separator
					// such as "a/b" creates both levels; false means nothing new was made,
					// including when the folder already exists.
					if (file.mkdirs()) {
						Toast.makeText(FileListActivity.this, getString(R.string.newfolder_toast, newDirName), Toast.LENGTH_LONG).show();

						// selectName makes the next showFolder or showSearchResults scroll to the
						// row whose label matches the new folder.
						selectName = newDirName.toString();
						refreshList();
					} else {
						showMessage(getString(R.string.newfolder_failed, newDirName));
					}
				}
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

	/**
	 * Prefills the current name fully selected, so typing replaces it; on success it reloads and
	 * scrolls to the renamed entry.
	 */
	private void showRenameDialog(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.rename));

		LayoutInflater inflater = LayoutInflater.from(this);

		View formLayout = inflater.inflate(R.layout.alert_dialog_text_entry, null);
		builder.setView(formLayout);
		final EditText input = (EditText)formLayout.findViewById(R.id.et_input);

		input.setText(file.getName());
		input.setSelection(0, file.getName().length());

		TextView tv = (TextView)formLayout.findViewById(R.id.tv_hint);
		tv.setText(getString(R.string.enter_new_name));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence newName = input.getText();

				if (newName.length() > 0) {
					File dir = file.getParentFile();

					// Read before the rename, because afterwards the old path no longer exists and
					// isDirectory on it would be false.
					boolean isDir = file.isDirectory();

					// The new file keeps the same parent folder; file still holds the old path
					// afterwards, so file.getName() in the toast and failure message is the old
					// name.
					if (file.renameTo(new File(dir, newName.toString()))) {
						Toast.makeText(FileListActivity.this, getString(R.string.rename_toast, file.getName(), newName),
								Toast.LENGTH_LONG).show();

						selectName = newName.toString();
						refreshList();

						// Passes the old file, the directory flag captured earlier and the new
						// name on to FileUtils2 after the list reload has started.
						FileUtils2.renameFile(FileListActivity.this, file, isDir, newName.toString());
					} else {
						showMessage(getString(R.string.rename_failed, file.getName()));
					}
				}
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

	private void showDetails(List<FileItem> items) {
		FileDetailsAdapter detailsAdapter = new FileDetailsAdapter(this, items);

		LayoutInflater inflater = LayoutInflater.from(this);
		ListView listView = (ListView) inflater.inflate(R.layout.details_list, null, false);
		listView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
		// 8 dp of divider converted to pixels with the screen density, e.g. density 2.0 gives 16
		// px.
		listView.setDividerHeight((int)(8*getResources().getDisplayMetrics().density));
		listView.setAdapter(detailsAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(listView).setTitle(R.string.details).setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Open item
	 * @param item the item
	 */
	private void openItem(FileItem item) {
		// Virtual rows point at a directory, so this routes directories to openFolder and anything
		// else to openFile.
		File selected = item.getFile();

		if (selected.isDirectory()) {
			openFolder(item);
		} else {
			openFile(selected);
		}
	}

	/**
	 * Switch to a folder, a running search is canceled.
	 */
	public void openFolder(FileItem newFolder) {
		// Non-directories are ignored, so an unmounted or deleted folder leaves the screen as it
		// is.
		File file = newFolder.getFile();
		if (file.isDirectory()) {
			// A running search is canceled so its results cannot replace the folder being loaded.
			if (searchTask != null) {
				searchTask.cancel();
				searchTask = null;
			}

			LoadFilesTask task = new LoadFilesTask(this);
			task.execute(newFolder);
		}
	}

	/**
	 * Start to search files in background task, do not do this in UI thread.
	 * <p>
	 * A running search task is canceled first.
	 */
	private void startContentSearch(FileItem rootDir, final String searchText, final List<String> extNames) {
		if (rootDir.getFile().isDirectory()) {
			// The old task is canceled, then replaced at once by the new one, so only the latest
			// query is tracked.
			if (searchTask != null) {
				searchTask.cancel();
			}

			searchTask = new ContentSearchTask(this, rootDir, searchText, extNames);
			searchTask.execute(rootDir);
		}
	}

	/**
	 * Update file list with search results and hide the contact list
	 *
	 * @param newFolder, the new folder
	 * @param searchText, the search text
	 * @param files, search result
	 */
	public synchronized void showSearchResults(FileItem newFolder, String searchText, List<FileItem> files) {
		// Makes the searched folder current and records it on the back stack, then fills the list
		// with the results and no virtual rows; the search text goes to the adapter as its filter.
		currentFolder = newFolder;
		updateBackStack(newFolder);
		fileItems.clear();

		// all application files
		if (currentFolder.getType() == 1) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(getString(R.string.favorite_folder_app_file));
			}
		} else if (currentFolder.getType() == 4) {
			// favorite folder
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(newFolder.getLabel());
			}
		}

		TextView emptyTextView = (TextView)findViewById(R.id.empty);

		// set the search filter
		fileAdapter.setFilter(searchText);
		// Results always show in the file list, so the contact list is hidden in case contacts
		// were shown before.
		contactListView.setVisibility(View.GONE);

		// notice the adapter current updated folder
		fileAdapter.setCurrentItem(currentFolder);

		if (files.size() == 0) {
			fileListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(R.string.search_no_result);

			fileAdapter.clearThumbnails();
			fileAdapter.notifyDataSetChanged();
		} else {
			emptyTextView.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);

			// put result item into the adapter
			fileItems.addAll(files);

			fileAdapter.clearThumbnails();
			fileAdapter.notifyDataSetChanged();

			// Only selectName is applied here; restoreIndex is reset below without being used.
			if (selectName != null) {
				for (int i = 0; i < fileItems.size(); i++) {
					FileItem item = fileItems.get(i);
					if (selectName.equals(item.getLabel())) {
						fileListView.setSelectionFromTop(i, restoreOffset);
						break;
					}
				}
			}
		}

		selectName = null;
		restoreIndex = -1;
		restoreOffset = -1;
	}

	/**
	 * Shows a loaded folder: ends any search progress, records the back stack entry, adds the
	 * root's virtual rows, restores or resets the scroll, then sets the title.
	 */
	public synchronized void showFolder(FileItem newFolder, LinkedList<FileItem> files) {
		// Passing true hides the progress panel and enables the list again.
		setSearchProgress(true, null);

		// Resets the shared counter on ContentSearchTask each time a plain folder is shown.
		ContentSearchTask.searchCount = 0;

		currentFolder = newFolder;
		updateBackStack(newFolder);

		fileItems.clear();

		pathText.setVisibility(View.VISIBLE);
		pathText.setText(FileUtils2.replaceSdcardPath(currentFolder.getFile().getAbsolutePath()));

		// select empty text view
		TextView emptyTextView = (TextView)findViewById(R.id.empty);

		// turn off search filter
		fileAdapter.setFilter(null);
		contactListView.setVisibility(View.GONE);

		// notice the adapter current updated folder
		fileAdapter.setCurrentItem(currentFolder);

		if (files.size() == 0) {
			fileListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(R.string.empty_folder);

			fileAdapter.clearThumbnails();
			fileAdapter.notifyDataSetChanged();
		} else {
			emptyTextView.setVisibility(View.GONE);
			fileListView.setVisibility(View.VISIBLE);

			// Virtual rows are added only when the folder holds at least one entry, so an empty
			// root shows just the empty message. Each helper adds to the front, giving:
			// recommended app, contacts, application files, create favorite, favorites, then
			// files.
			addFavoriteItems(currentFolder.getFile(), files);
			addCreateFavoriteItem(currentFolder.getFile(), files);
			addAppFileItem(currentFolder.getFile(), files);
			addContactFavoriteItem(currentFolder.getFile(), files);
			addRecommendedAppItem(currentFolder.getFile(), files);

			// put result item into the adapter
			fileItems.addAll(files);

			fileAdapter.clearThumbnails();
			fileAdapter.notifyDataSetChanged();

			// restore the scroll position saved in the back stack
			if (restoreIndex != -1) {
				// A saved index past the end, after entries were deleted, is clamped to the last
				// row, e.g. index 12 with 5 rows becomes 4.
				if (restoreIndex >= fileItems.size()) {
					restoreIndex = fileItems.size() - 1;
				}

				fileListView.setSelectionFromTop(restoreIndex, restoreOffset);
			} else {
				fileListView.setSelectionFromTop(0, 0);
			}

			// Runs after the restore, so a named entry from create or rename wins over the saved
			// position.
			if (selectName != null) {
				for (int i = 0; i < fileItems.size(); i++) {
					FileItem item = fileItems.get(i);

					if (selectName.equals(item.getLabel())) {
						fileListView.setSelectionFromTop(i, restoreOffset);
						break;
					}
				}
			}
		}

		// All three are one-shot: cleared whether or not they were used, so a later load starts at
		// the top.
		selectName = null;
		restoreIndex = -1;
		restoreOffset = -1;

		// set the title of the action bar
		if (getSupportActionBar() != null) {
			// The root shows the app name; other folders show their last path segment.
			String folderName = currentFolder.getFile().getName();
			if (FileUtils2.isSdcardRoot(currentFolder.getFile())) {
				folderName = getString(R.string.app_name);
			}
			getSupportActionBar().setTitle(folderName);
		}
	}

	/**
	 * Show contacts in the list
	 *
	 * @param query the query
	 * @param contactList, contact list
	 */
	public synchronized void showContacts(String query, LinkedList<Contact> contactList) {
		// Hides the file list and path bar; with no contacts the empty message is shown instead of
		// an empty list.
		fileAdapter.clearThumbnails();
		fileListView.setVisibility(View.GONE);
		pathText.setVisibility(View.GONE);

		TextView emptyText = (TextView)findViewById(R.id.empty);

		if (contactList.size() > 0) {
			emptyText.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);

			contactAdapter.setFilter(query);
			contactAdapter.setContacts(contactList);
			contactAdapter.notifyDataSetChanged();
		} else {
			contactListView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);

			emptyText.setText(R.string.empty_contact);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.contact));
		}
	}

	/**
	 * Share a vCard file with a chooser or with Android Beam
	 */
	public void shareFile(boolean shareLocally, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (shareLocally) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/x-vcard");

				Uri uri = FileProvider.getUriForFile(this, getPackageName().concat(".fileprovider"), file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(Intent.createChooser(intent, getText(R.string.share)));
			} else if (nfcAdapter != null) {
				// Beam needs the adapter; with none, and shareLocally false, nothing happens in
				// either branch.
				Uri uri = FileProvider.getUriForFile(this, getPackageName().concat(".fileprovider"), file);
				nfcAdapter.setBeamPushUris(new Uri[] {uri}, this);
				showBumpDialog();
			}
		} else {
			if (shareLocally) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/x-vcard");

				Uri uri = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(Intent.createChooser(intent, getText(R.string.share)));
			} else if (nfcAdapter != null) {
				Uri uri = Uri.fromFile(file);
				nfcAdapter.setBeamPushUris(new Uri[] { uri }, this);
				showBumpDialog();
			}
		}
	}

	// show that search is in progress
	public void setSearchProgress(boolean done, String searchText) {
		// The list is disabled while a search runs (done false) and the progress panel shows the
		// search text.
		fileListView.setEnabled(done);
		if (!done) {
			findViewById(R.id.progress_dialog).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_search)).setText(getString(R.string.searching_content, searchText));
		} else {
			findViewById(R.id.progress_dialog).setVisibility(View.GONE);
		}
	}

	/**
	 * Whether a physical folder is shown and no search is open
	 */
	public boolean isShowingFolder() {
		// True only for a physical folder (type 0) with the search view collapsed or not yet
		// created.
		if ((searchView != null && !searchView.isIconified()) ||
			currentFolder.getType() != 0) {

			return false;
		}

		return true;
	}

	public File getCurrentDir() {
		return currentFolder.getFile();
	}

	public void refreshList() {
		// When a search is open or a virtual folder is current, the query in the search view is
		// run again; otherwise the current folder is reloaded from disk.
		if ((searchView != null && !searchView.isIconified()) ||
			currentFolder.getType() != 0) {

			CharSequence query = searchView.getQuery();
			String text = (query == null) ? null : query.toString();
			onQueryTextChange(text);
		} else {
			openFolder(currentFolder);
		}
	}

	@Override
	public void onActivityResult(int receivedRequestCode, int resultCode, Intent data) {
		// Request 1234 is the voice search started from the menu; request 1 returns from settings
		// and request 2 from the favorite folder editors.
		if (receivedRequestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> queryResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (searchView != null && queryResults != null && queryResults.size() > 0 &&
				queryResults.get(0) != null && queryResults.get(0).length() > 0) {
				// Spaces are removed before the query is submitted, e.g. "my photos" becomes
				// "myphotos"; the second argument submits it as well as setting it.
				searchView.setQuery(queryResults.get(0).replaceAll(" ", ""), true);
			} else {
				Toast.makeText(this, R.string.speech_no_match_result, Toast.LENGTH_SHORT).show();
			}
		} else if (receivedRequestCode == 1 && resultCode == RESULT_OK) {
			refreshList(); // refresh the list to show changes
		} else if (receivedRequestCode == 2 && resultCode == RESULT_OK) {
			refreshList();
		}

		super.onActivityResult(receivedRequestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back undoes the innermost state first: a file action mode, then a contact action mode,
		// then an open search, then a virtual folder, and only then folder navigation.
		if (fileActionMode != null) {
			SparseBooleanArray checkedItems = fileListView.getCheckedItemPositions();

			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i) == true) {
					final int position = checkedItems.keyAt(i);
					fileListView.setItemChecked(position, false);
				}
			}

			fileActionMode.finish();
			fileActionMode = null;
			fileActionCallback = null;
		} else if (contactActionMode != null) {
			SparseBooleanArray checkedItems = contactListView.getCheckedItemPositions();

			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i) == true) {
					final int position = checkedItems.keyAt(i);
					contactListView.setItemChecked(position, false);
				}
			}

			contactActionMode.finish();
			contactActionMode = null;
			contactActionCallback = null;
		} else if (searchView != null && !searchView.isIconified()) {
			// Collapsing the search view ends the search without changing folders.
			searchView.setIconifiedByDefault(true);
			searchView.setIconified(true);
			searchView.clearFocus();
		} else if (currentFolder.getType() != 0 && navigationStack.size() > 0) {
			// navigate up virtual folder
			openFolder(navigationStack.get(0).dir);
		} else {
			// For a virtual folder with saved entries, the bottom entry of the stack is opened.
			// Otherwise, outside the root or with more than one entry left, back goes up a folder;
			// at the root one press shows a toast and the next press empties the stack and
			// finishes.
			pruneBackStack();

			if (FileUtils2.isSdcardRoot(currentFolder.getFile()) == false ||
				navigationStack.size() > 1) {
				backPressCount = 0;
				navigateUp();
			} else {
				// Reset by navigating and by onTouchEvent, so only two presses at the root with no
				// navigation or unhandled touch between them finish the activity.
				backPressCount++;

				if (backPressCount <= 1) {
					Toast.makeText(this, R.string.back_toast, Toast.LENGTH_SHORT).show();
				} else {
					navigationStack.clear();
					finish();
				}
			}
		}
	}

	@Override
	public boolean onClose() {
		// Returning false lets SearchView run its own close behavior.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		initCurrentFolder(savedInstanceState);

		fileItems = new ArrayList<FileItem>();

		fileListView = (ListView)findViewById(R.id.file_list);
		// Multiple choice mode lets the action modes keep checks; the list toggles a row's check
		// before onItemClick runs, which the click listener undoes outside action mode.
		fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		fileListView.setItemsCanFocus(false);

		// The above layout contains a list id "file_list"
		fileAdapter = new FileListAdapter(this, fileItems);
		fileListView.setAdapter(fileAdapter);

		// Clicks either edit the selection of a running action mode or open the row according to
		// its type.
		fileListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				if (fileActionMode != null) {
					FileItem item = (FileItem)fileListView.getAdapter().getItem(position);
					// In a mode started on a favorite, every click unchecks the clicked row, so
					// the favorite stays the only possible selection and a click on it unchecks it
					// and ends the mode.
					if (selectingFavorites) {
						fileListView.setItemChecked(position, false);
					} else if (item.getType() != 0) {
						// only physical files and folders can be selected
						fileListView.setItemChecked(position, false);
						return;
					}

					final int selectItems = fileActionCallback.updateMenuForSelection(fileActionMode);
					if (selectItems > 0) {
						fileActionMode.setTitle(getString(R.string.item_selected, selectItems));
					} else if (fileActionMode != null) {
						fileActionMode.finish();
						fileActionMode = null;
					}
				} else {
					// Undoes the check the click just toggled, because outside action mode a click
					// means open.
					fileListView.setItemChecked(position, false);
					FileItem item = (FileItem)fileListView.getAdapter().getItem(position);

					if (item.getType() == 2) {
						try {
							// Opens the recommended app in the store app, falling back to an https
							// page when no activity handles the market: link.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.buding.dualapp"))); // dual app
						} catch (android.content.ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.buding.dualapp")));
						}
					} else if (item.getType() == 3) {
						// open contact list in the folder
						openContacts(item, null, true);
					} else if (item.getType() == 6) {
					} else if (item.getType() == 1) {
						// all application files
						startContentSearch(item, null, item.getExtNames());
					} else if (item.getType() == 4) {
						// favorite folder
						startContentSearch(item, null, item.getExtNames());
					} else if (item.getType() == 5) {
						// Request code 2 makes onActivityResult refresh the root so the new
						// favorite appears.
						Intent addContentIntent = new Intent(FileListActivity.this, CreateFavoriteFolder.class);
						startActivityForResult(addContentIntent, 2);
					} else {
						// Type 6 rows do nothing; type 0 rows and any unlisted type go to
						// openItem.
						openItem(item);
					}
				}
			}
		});

		// A long click on a physical row or a favorite folder starts the file action mode with
		// that row checked; returning true keeps the click listener from also running.
		fileListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				FileItem item = (FileItem)fileListView.getAdapter().getItem(position);

				if (item.getType() == 0 && fileActionMode == null) {
					fileActionCallback = new FileActionCallback();
					fileActionMode = startSupportActionMode(fileActionCallback);
					fileListView.setItemChecked(position, true);

					final int selectItems = fileActionCallback.updateMenuForSelection(fileActionMode);
					fileActionMode.setTitle(getString(R.string.item_selected, selectItems));
					handled = true;

					// Set after the mode starts; onItemClick reads it only for clicks that follow.
					selectingFavorites = false;
				} else if (item.getType() == 4 && fileActionMode == null) {
					fileActionCallback = new FileActionCallback();
					fileActionMode = startSupportActionMode(fileActionCallback);
					fileListView.setItemChecked(position, true);

					final int selectItems = fileActionCallback.updateMenuForSelection(fileActionMode);
					fileActionMode.setTitle(getString(R.string.item_selected, selectItems));
					handled = true;

					selectingFavorites = true;
				}

				return handled;
			}
		});

		pathText = (TextView)findViewById(R.id.file_path);

		contactListView = (ListView)findViewById(R.id.contact_list);
		contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		contactListView.setItemsCanFocus(false);

		contactAdapter = new ContactAdapter(this);
		contactListView.setAdapter(contactAdapter);

		contactListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (contactActionMode != null) {
					int selected = countChecked(contactListView);
					if (selected > 0) {
						contactActionMode.setTitle(getString(R.string.item_selected, selected));
					} else if (contactActionMode != null) {
						contactActionMode.finish();
						contactActionMode = null;
					}
				} else {
					// The clicked row is already checked by the list, so the first click opens the
					// mode titled with a count of 1.
					contactActionCallback = new ContactActionCallback();

					// use support action mode
					contactActionMode = startSupportActionMode(contactActionCallback);
					contactActionMode.setTitle(getString(R.string.item_selected, 1));
				}
			}
		});

		// setBeamPushUris is used only from API 16, so earlier devices keep a null adapter and
		// never see Beam actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}

		// Registering may finish the activity at once when storage is not mounted; refreshList
		// then loads the starting folder.
		registerMediaReceiver();
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Listeners are attached here, so searchView stays null until the options menu is created.
		searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

		// Setup SearchView
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(true);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);

		// Voice search is shown only when FileUtils2 reports a speech recognizer.
		if (FileUtils2.hasSpeechRecognizer(this)) {
			menu.findItem(R.id.action_voice_search).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the adapters' background work and pairs with registerMediaReceiver in onCreate.
		fileAdapter.shutdownThumbnails();
		contactAdapter.shutdown();
		unregisterMediaReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; anything else goes to the superclass.
		switch (item.getItemId()) {
		// Follow action bar back button behavior
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_search: {
			break;
		}
		case R.id.action_voice_search: {
			// Free-form speech recognition; the result returns to onActivityResult under request
			// code 1234.
			startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 1234);
			break;
		}
		case R.id.action_refresh: {
			refreshList();
			break;
		}
		case R.id.action_add: {
			showCreateFolderDialog();
			break;
		}
		case R.id.action_help: {
			showHelpDialog();
			break;
		}
		case R.id.action_settings: {
			Intent intent = new Intent(FileListActivity.this, SettingsActivity.class);
			// Request code 1 makes the list refresh when settings return RESULT_OK.
			startActivityForResult(intent, 1);
			break;
		}

		case R.id.action_private: {
			Intent browser = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://docs.example/file_manger/index.html"));
			startActivity(browser);
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Refresh, add folder and settings apply only to a plain physical folder with no action
		// mode and no open search.
		if (fileActionMode !=null || currentFolder.getType() != 0) {
			menu.findItem(R.id.action_refresh).setVisible(false);
			menu.findItem(R.id.action_add).setVisible(false);
			menu.findItem(R.id.action_settings).setVisible(false);
		} else if (searchView != null && !searchView.isIconified()) {
			menu.findItem(R.id.action_refresh).setVisible(false);
			menu.findItem(R.id.action_add).setVisible(false);
			menu.findItem(R.id.action_settings).setVisible(false);
		} else {
			menu.findItem(R.id.action_refresh).setVisible(true);
			menu.findItem(R.id.action_add).setVisible(true);
			menu.findItem(R.id.action_settings).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Routes each query change by the kind of folder: contacts are queried again,
		// extension-based folders are searched, and physical folders are searched or reloaded.
		if (currentFolder.getType() == 3) {
			// contacts
			openContacts(currentFolder, newText, false);
		} else if (currentFolder.getType() == 1  ||
				currentFolder.getType() == 4) {
			// all application files or favorite folder
			if (newText != null && newText.equals("") == false) {
				startContentSearch(currentFolder, newText, currentFolder.getExtNames());
			} else {
				// A null or empty query still searches, with "", so the folder keeps listing every
				// file with its extensions.
				startContentSearch(currentFolder, "", currentFolder.getExtNames());
			}
		} else {
			if (newText != null && newText.equals("") == false) {
				startContentSearch(currentFolder, newText, null);
			} else {
				// Clearing the query on a physical folder reloads it instead of searching for
				// nothing.
				openFolder(currentFolder);
			}
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, as only READ_CONTACTS is requested; a denial
		// leaves currentFolder and the list unchanged.
		if (grantResults != null && grantResults.length > 0 &&
			grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			currentFolder = pendingFolder;
			updateBackStack(pendingFolder);

			ContactQueryTask task = new ContactQueryTask(this);
			task.execute(pendingQuery);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Save necessary information
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the path is saved, not the item's type or label, so a virtual folder comes back as
		// its underlying directory.
		outState.putSerializable("current-dir", currentFolder.getFile().getAbsolutePath());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only sees touches that no view consumed; these end a pending
		// double back at the root.
		backPressCount = 0;
		return super.onTouchEvent(event);
	}

	/**
	 * Show NFC enable dialog
	 */
	private void showBumpDialog() {
		// Explains Beam sharing when NFC and Android Beam are both on, otherwise offers a button
		// to the setting that is off; nfcAdapter must not be null, which its callers check.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.bump));

		LayoutInflater inflater = LayoutInflater.from(this);
		String message;

		if (nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled()) {
			message = getString(R.string.bump_help);
		} else {
			String text = "";

			// The message names what is off: both gives "NFC" + and + "Android Beam", otherwise
			// only the one that is off.
			if (!nfcAdapter.isEnabled() && !nfcAdapter.isNdefPushEnabled()) {
				text += "NFC " + getString(R.string.and) + " Android Beam";
			} else if (!nfcAdapter.isEnabled()) {
				text += "NFC";
			} else {
				text += "Android Beam";
			}

			// The same text fills both placeholders of the enable_nfc_help string.
			message = getString(R.string.enable_nfc_help, text, text);
		}

		View messageLayout = inflater.inflate(R.layout.alert_dialog_warning_info, null);
		TextView txt = (TextView)messageLayout.findViewById(R.id.tv_message);
		txt.setText(message);
		builder.setView(messageLayout);

		// if nfc enabled, just close. else, go to settings to turn nfc on
		if (nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled()) {
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setPositiveButton(R.string.nfc, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// NFC itself is checked first, since Beam cannot be used until NFC is on;
					// otherwise the Beam sharing settings open.
					if (!nfcAdapter.isEnabled()) {
						Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
						startActivity(intent);
					} else {
						Intent intent = new Intent(android.provider.Settings.ACTION_NFCSHARING_SETTINGS);
						startActivity(intent);
					}
				}
			});
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		builder.show();
	}

	/**
	 * Information about application
	 */
	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.help));

		LayoutInflater inflater = LayoutInflater.from(this);
		View messageLayout = inflater.inflate(R.layout.alert_dialog_warning_info, null);
		TextView txt = (TextView)messageLayout.findViewById(R.id.tv_message);
		txt.setText(getString(R.string.information));
		builder.setView(messageLayout);

		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void registerMediaReceiver() {
		// Rechecks storage on each mount or removal broadcast so the screen closes when storage
		// goes away.
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkStorageState();
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		registerReceiver(mediaReceiver, intentFilter);

		// Checked once at registration too, so a screen opened without mounted storage closes at
		// once.
		checkStorageState();
	}

	private void unregisterMediaReceiver() {
		unregisterReceiver(mediaReceiver);
	}

	private void checkStorageState() {
		// Read-only storage still counts as usable for browsing; any other state shows a toast and
		// finishes.
		String state = Environment.getExternalStorageState();

		// If SD card is not readable, close the activity
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		} else {
			Toast.makeText(FileListActivity.this, getString(R.string.sdcard_unavailable), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * One back stack record: the folder, plus the list's first visible position and that row's top
	 * pixel offset when the folder was entered.
	 */
	private class NavEntry {
		public FileItem dir;
		public int index;
		public int offset;

		public NavEntry(FileItem aDir, int aIndex, int aOffset) {
			this.dir = aDir;
			this.index = aIndex;
			this.offset = aOffset;
		}
	}
}
