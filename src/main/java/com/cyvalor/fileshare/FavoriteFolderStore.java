/*
 * Keeps favorite folders in a local SQLite database, one row per folder in favorite_folder and one
 * row per extension name in ext_name, linked by favorite_folder_id. open must run before any other
 * call, since it creates the helper and the writable database the others use, and close releases
 * them. Inserts, updates and deletes touch both tables so the extension rows follow their folder.
 */
package com.cyvalor.fileshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * database manager about favorite folder, table "favorite_folder" and table "ext_name"
 */
public class FavoriteFolderStore {

	private Context context;
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	/**
	 * Only stores the context; nothing is opened until open is called.
	 */
	public FavoriteFolderStore(Context context) {
		this.context = context;
	}

	/**
	 * Returns the new folder row id, or -1 when the insert fails, in which case no extension rows
	 * are written; extNames must not be null.
	 */
	public long insertFavoriteFolder(FavoriteFolder folderInfo) {
		ContentValues values = new ContentValues();
		values.put("name", folderInfo.name);
		values.put("reserve", "");
		long id = database.insert("favorite_folder", null, values);
		if (id != -1) {
			for (int i = 0; i < folderInfo.extNames.size(); i++) {
				ContentValues valuesExt = new ContentValues();
				valuesExt.put("favorite_folder_id", id);
				valuesExt.put("name", folderInfo.extNames.get(i));
				valuesExt.put("reserve", "");
				database.insert("ext_name", null, valuesExt);
			}
		}
		return id;
	}

	public void open() {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * ext_name has no foreign key, so its rows for the folder are deleted here by hand.
	 */
	public void deleteFavoriteFolder(int id) {
		database.delete("favorite_folder", "_id" + "=" + id, null);
		database.delete("ext_name", "favorite_folder_id" + "=" + id, null);
	}

	/**
	 * A null extNames changes only the name; otherwise every extension row is replaced. The
	 * returned value comes from the last step run: the update count, the delete count when the
	 * list is empty, or the last inserted ext_name row id.
	 */
	public long updateFavoriteFolder(FavoriteFolder folderInfo) {
		long updeteCount = 0;
		ContentValues values = new ContentValues();
		values.put("name", folderInfo.name);
		updeteCount = database.update("favorite_folder", values, "_id" + "=" + folderInfo.id, null);
		if (updeteCount != -1 && folderInfo.extNames != null) {
			updeteCount = database.delete("ext_name", "favorite_folder_id" + "=" + folderInfo.id, null);
			for (int i = 0; i < folderInfo.extNames.size(); i++) {
				ContentValues valuesExt = new ContentValues();
				valuesExt.put("favorite_folder_id", folderInfo.id);
				valuesExt.put("name", folderInfo.extNames.get(i));
				valuesExt.put("reserve", "");
				updeteCount = database.insert("ext_name", null, valuesExt);
			}
		}
		return updeteCount;
	}

	/**
	 * Reads all folders first, then runs one ext_name query per folder; a folder with no extension
	 * rows keeps extNames null rather than an empty list.
	 */
	public List<FavoriteFolder> getFavoriteFolders() {
		List<FavoriteFolder> folderList = new ArrayList<FavoriteFolder>();

		Cursor cursor = database.query("favorite_folder", new String[] { "_id", "name" }, null, null, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				FavoriteFolder folderInfo = new FavoriteFolder();
				folderInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
				folderInfo.name = cursor.getString(cursor.getColumnIndex("name"));
				folderList.add(folderInfo);
			}
			cursor.close();
		}
		if (folderList.size() > 0) {
			for (int i = 0; i < folderList.size(); i++) {
				Cursor cursor2 = database.query("ext_name", new String[] { "name" }, "favorite_folder_id" + "="
						+ folderList.get(i).id, null, null, null, null);
				if (cursor2 != null) {
					if (cursor2.getCount() > 0) {
						List<String> extNames = new ArrayList<String>();
						while (cursor2.moveToNext()) {
							extNames.add(cursor2.getString(cursor2.getColumnIndex("name")));
						}
						folderList.get(i).extNames = extNames;
					}
					cursor2.close();
				}
			}
		}
		return folderList;
	}

	public void close() {
		dbHelper.close();
		context = null;
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "favoritefolderdata", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table favorite_folder (_id integer primary key autoincrement, name text, reserve text)";
			db.execSQL(sql);
			String sql2 = "create table ext_name (_id integer primary key autoincrement, favorite_folder_id integer, name text, reserve text)";
			db.execSQL(sql2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String dropSql = "DROP TABLE IF EXISTS favorite_folder";
			db.execSQL(dropSql);
			String dropSql2 = "DROP TABLE IF EXISTS ext_name";
			db.execSQL(dropSql2);
			onCreate(db);
		}
	}

}
