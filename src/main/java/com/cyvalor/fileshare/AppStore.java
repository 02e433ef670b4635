/*
 * Keeps a small SQLite table "app" of names, each with an autoincrement _id, and offers insert,
 * delete by id and list operations over it. Callers must call open() before any other method and
 * close() when done, because the database handle only exists between those calls. An upgrade of
 * the schema version drops the table and all stored names. FileSearcher reads listNames() as the
 * folder names to skip during a search.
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
 * Helper for loading and saving App database on the phone.
 */
public class AppStore {
	private Context context;
	private AppDbHelper helper;
	private SQLiteDatabase db;

	public AppStore(Context context) {
		this.context = context;
	}

	public long insertApp(String name) {
		ContentValues values = new ContentValues();

		values.put("name", name);
		values.put("reserve", "");
		// Returns the new row id, or -1 if the insert fails; "reserve" is always written as an
		// empty string.
		return db.insert("app", null, values);
	}

	public void open() {
		helper = new AppDbHelper(context);
		db = helper.getWritableDatabase();
	}

	public void deleteApp(int id) {
		// Removes the row with this _id; an id with no row deletes nothing.
		db.delete("app", "_id=" + id, null);
	}

	public List<AppRecord> listApps() {
		List<AppRecord> apps = new ArrayList<AppRecord>();
		// Every row is returned and nothing is filtered; each column is looked up by name, so the
		// order of the projection does not matter.
		Cursor cursor = db.query("app", new String[] { "_id", "name" }, null,
				null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				AppRecord app = new AppRecord();
				app.id = cursor.getInt(cursor.getColumnIndex("_id"));
				app.name = cursor.getString(cursor.getColumnIndex("name"));

				apps.add(app);
			}
			cursor.close();
		}
		
		return apps;
	}

	public List<String> listNames() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.query("app", new String[] { "_id", "name" }, null,
                null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
        
        return names;
    }
	
	public void close() {
		helper.close();
		// Also drops the context, so calling open() again on this store would build the helper
		// with a null context.
		context = null;
	}

	class AppDbHelper extends SQLiteOpenHelper {

		public AppDbHelper(Context context) {
			// Database file "contextdata" at schema version 1; raising the version number runs
			// onUpgrade on the next open.
			super(context, "contextdata", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL
			("create table app (_id integer primary key autoincrement, name text, reserve text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Existing names are discarded rather than migrated, and the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS app");
			onCreate(db);
		}

	}

}
