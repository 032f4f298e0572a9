package com.mivivia.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.mivivia.mytunes.R;

import java.io.File;

/**
 * Opens a SQLite file on external or internal storage, moving it over from the other storage if
 * only that one has it.
 */
public abstract class DatabaseHelper {

	private Context context;
	private String name;
	private int version;
	private boolean useExternal = false;
	private String dataDir = null;
	private SQLiteDatabase database = null;
	
	
	public DatabaseHelper(final Context context, final String name, final int version, final boolean useExternal) {
		this.context = context;
		this.name = name;
		this.version = version;
		// set paths only if a context is provided
		if (context != null) {
			this.useExternal = useExternal;
			dataDir = context.getString(R.string.data_dir);
		}
	}
	
	
	private File resolveFile(final boolean oppositeStorage) {
		File result;
		
		boolean external = false;
		if (useExternal) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				external = true;  // the external storage is available and mounted
			}
		}
		if (oppositeStorage) {
			// Flipping the choice lets two calls cover both locations.
			external = !external;  // reverse storage
		}
		
		// determine proper db path & filename based on external storage settings
		if (external) {
			// external storage
			File dir = new File(Environment.getExternalStorageDirectory(), dataDir);
			result = new File(dir, name + ".db");
		} else {
			// internal storage
			result = context.getDatabasePath(name + ".db");
		}
		
		return result;
		
	}
	

	private void open(final File dbFile) {
		database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		// onUpgrade runs only when the stored version is lower; a higher stored version is left as
		// is.
		if (version > database.getVersion()) {
			onUpgrade(database, database.getVersion());
			database.setVersion(version);
		}
	}


	public void onCreate(SQLiteDatabase database) {
	}


	public void onUpgrade(SQLiteDatabase database, final int oldVersion) {
	}


	public final SQLiteDatabase openDatabase() {
		// open/create database file, if necessary
		if (database == null || !database.isOpen()) {
			File dbFile = resolveFile(false);   // first choice storage

			if (dbFile.exists()) {
				open(dbFile);
			} else {
				File oldDbFile = resolveFile(true);  // second choice storage

				// attempt to copy an existing db file from opposite storage
				if (oldDbFile.exists()) {
					// The old file is deleted only after a successful copy. If the copy fails
					// nothing is opened, and the current value of database is returned, possibly
					// null.
					if (Utils.copyFile(oldDbFile, dbFile)) {
						oldDbFile.delete();
						open(dbFile);
					}
				} else {
					// create the data folder, if necessary
					dbFile.getParentFile().mkdirs();

					// open the database, create the file, call onCreate
					database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					
					// Runs only for a brand-new file, before the version is stamped, so onUpgrade
					// is not called for it.
					onCreate(database);
					database.setVersion(version);
				}
			}
		}
		return database;
	}

}
