/*
 * Defines the music index database at version 24: the song table, songlist with two seeded
 * entries, smartlist and voice_search. Upgrades from versions below 22 rebuild only the song
 * table, which drops its rows; upgrades from 22 or 23 change nothing.
 */
package com.mivivia.music.index;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivivia.android.util.DatabaseHelper;
import com.mivivia.mytunes.MyTunesApp;

public final class MusicIndexDatabaseHelper extends DatabaseHelper {
	public MusicIndexDatabaseHelper() {
		super(MyTunesApp.getContext(), "MusicIndexDatabase", 24, MyTunesApp.externalMusicIndex);
	}

	public MusicIndexDatabaseHelper(Context context) {
		super(context, "MusicIndexDatabase", 24, MyTunesApp.externalMusicIndex);
	}

	public final void onCreate(SQLiteDatabase db) {
		createSongTable(db);

		try {
			//drop existing songlist table if applicable
			db.execSQL("DROP TABLE songlist");
		} catch (Exception e) {
		}
		
		db.execSQL("CREATE TABLE songlist (" +
			"list_type INTEGER, " +
			"name TEXT, " +
			"auto_update INTEGER, " +
			"track INTEGER, " +
			"position INTEGER, " +
			"songs TEXT, " +
			"date_modified INTEGER, " +
			"PRIMARY KEY (list_type, name))");
		// The same array fills both seeded rows; only the list type and name change before the
		// second insert, so both rows start with auto_update false, zero positions and an empty
		// songs text.
		Object [] args = new Object [] { 
			Integer.valueOf(2), 
			"&MyTunesPlayer", 
			Boolean.valueOf(false),
			Integer.valueOf(0),
			Integer.valueOf(0),
			"",
			Integer.valueOf(0),
		};
		db.execSQL("INSERT OR REPLACE INTO songlist VALUES (?,?,?,?,?,?,?)", args);
		args[0] = Integer.valueOf(1);
		args[1] = "&Launcher";
		db.execSQL("INSERT OR REPLACE INTO songlist VALUES (?,?,?,?,?,?,?)", args);
		
		db.execSQL("CREATE TABLE smartlist (" +
			"playlist_id INTEGER PRIMARY KEY, " +
			"file_name TEXT, " +
			"date_modified INTEGER)");

		db.execSQL("CREATE TABLE voice_search (" +
			"name TEXT, " +
			"keywords TEXT, " +
			"date_modified INTEGER)");
	}
	
	public final void onUpgrade(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 22) {
			createSongTable(db);
		}
	}
	
	/**
	 * Drops any song table, compacts the file with VACUUM, then recreates the table with a unique
	 * index on path and an index on artist and album.
	 */
	public static void createSongTable(SQLiteDatabase db) {
		try {
			//drop existing song table if applicable
			db.execSQL("DROP TABLE song");
		} catch (Exception e) {
		}
		db.execSQL("VACUUM");

		db.execSQL("CREATE TABLE song (" + 
			"song_id INTEGER PRIMARY KEY, " +
			"path TEXT, " + 
			"artwork TEXT, " +
			"artist TEXT, " + 
			"artist_id INTEGER, " + 
			"album TEXT, " + 
			"album_id INTEGER, " + 
			"title TEXT, " + 
			"year INTEGER, " + 
			"duration INTEGER, " +
			"track INTEGER, " + 
			"date_added INTEGER, " +
			"file_size INTEGER, " + 
			"genre TEXT, " +
			"file_type TEXT, " + 
			"bitrate INTEGER, " + 
			"comment TEXT, " + 
			"rating INTEGER, " +
			"play_count INTEGER, " +
			"local_play_count INTEGER, " +
			"last_play_time INTEGER, " +
			"date_modified INTEGER, " +
			"track_gain REAL, " +
			"album_gain REAL, " +
			"random_order INTEGER, " + 
			"update_flag INTEGER)");

		db.execSQL("CREATE UNIQUE INDEX song_index1 ON song (path)");
		db.execSQL("CREATE INDEX song_index2 ON song (artist, album)");

		// Resetting the rebuild time to 0 makes the next status check report a first run, so a
		// full rebuild follows.
		MyTunesApp.setLastRebuildTime(0L);
	}
}
