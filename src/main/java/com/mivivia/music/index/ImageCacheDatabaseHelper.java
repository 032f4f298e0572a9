/*
 * Sets up the image cache database at version 2 with one image table keyed by album_id and indexed
 * on artist_id. Upgrading from a version below 2 drops the table, discarding cached rows, and
 * recreates it; the drop is wrapped because the table may not exist.
 */
package com.mivivia.music.index;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivivia.android.util.DatabaseHelper;
import com.mivivia.mytunes.MyTunesApp;

public final class ImageCacheDatabaseHelper extends DatabaseHelper {
	public ImageCacheDatabaseHelper(Context context) {
		super(context, "ImageCacheDatabase", 2, MyTunesApp.externalArtworkCache);
	}

	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE image (" +
			"album_id INTEGER PRIMARY KEY, " +
			"artist_id INTEGER, " +
			"year INTEGER, " +
			"data BLOB, " +
			"date_modified INTEGER, " +
			"update_flag INTEGER);");
		db.execSQL("CREATE INDEX image_index1 ON image (artist_id)");
	}
	
	public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 2) {
			//drop existing image table if applicable
			try {
				db.execSQL("DROP TABLE image");
			} catch (Exception e) {
			}
			onCreate(db);
		}
	}
}
