/*
 * SQLite helper for the "data" database at schema version 7: a fresh install creates the links and
 * urls tables directly, while older databases are brought up by cumulative steps in onUpgrade.
 */
package it.bridelin.offline.common.list;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {
	DatabaseHelper(Context context) {
		super(context, "data", null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table links (_id integer primary key autoincrement, link text not null, options text, lastUpdate integer, title text,category text, sortnumber integer, lastpage text)");
		db.execSQL("create table urls (_id integer primary key autoincrement, rowId integer not null, url text not null, mime text, url_charset text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("OffLine", "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		// The checks are independent ifs, not else-ifs, so every step newer than oldVersion runs;
		// from version 4 only sortnumber, lastpage and urls are added.
		if (oldVersion<4) {
			db.execSQL("ALTER TABLE links ADD COLUMN category text");
		}
		if (oldVersion<5) {
			db.execSQL("ALTER TABLE links ADD COLUMN sortnumber integer");
			// Seeds sort order from insertion order with gaps between rows, e.g. row 3 gets 300.
			db.execSQL("UPDATE links SET sortnumber = ROWID * 100");
		}
		if (oldVersion<6) {
			db.execSQL("ALTER TABLE links ADD COLUMN lastpage text");
		}
		if (oldVersion<7) {
			db.execSQL("create table urls (_id integer primary key autoincrement, rowId integer not null, url text not null, mime text, url_charset text);");
		}
	}
}
