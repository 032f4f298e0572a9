/*
 * Stand-in for Android's media provider (MediaStore, authority "media") and its file scanner,
 * which Robolectric does not have. An in-memory SQLite database answers the audio media, albums,
 * artists, playlists and playlist-members URIs that the app queries, inserts, updates and deletes,
 * and the "scan_file" call behind MediaScannerConnection and MediaStore.scanFile. Its audio rows are
 * filled by scanning the emulated external storage when it is created, with tags read by
 * jaudiotagger; a playlist file found there becomes a playlist row that names the file. Register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.mivivia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MediaStoreProvider extends ContentProvider {
	private static final String AUDIO_EXTENSIONS = ",mp3,m4a,mp4,aac,ogg,oga,flac,wma,wav,aif,aiff,";
	private static final String PLAYLIST_EXTENSIONS = ",m3u,wpl,pls,";
	private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5,
			ARTISTS_ID = 6, PLAYLISTS = 7, PLAYLISTS_ID = 8, MEMBERS = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/audio/media", MEDIA);
		MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
		MATCHER.addURI("media", "*/audio/albums", ALBUMS);
		MATCHER.addURI("media", "*/audio/albums/#", ALBUMS_ID);
		MATCHER.addURI("media", "*/audio/artists", ARTISTS);
		MATCHER.addURI("media", "*/audio/artists/#", ARTISTS_ID);
		MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
		MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
				+ " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER, year INTEGER,"
				+ " track INTEGER, date_added INTEGER, date_modified INTEGER)");
		db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, min(artist) AS artist, count(*) AS numsongs,"
				+ " NULL AS album_art, max(year) AS maxyear FROM media GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(DISTINCT album_id) AS number_of_albums,"
				+ " count(*) AS number_of_tracks FROM media GROUP BY artist_id");
		db.execSQL("CREATE VIEW member_rows AS SELECT members._id AS _id, playlist_id, audio_id, play_order, _data, title,"
				+ " artist, artist_id, album, album_id, duration, year, track FROM members JOIN media ON media._id = audio_id");
		scanFolder(Environment.getExternalStorageDirectory());
		return true;
	}

	/** Adds or refreshes every audio file below the folder, as the device's media scanner does. */
	public void scanFolder(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				scanFolder(f);
			else
				scanFile(f);
		}
	}

	private long scanFile(File file) {
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String title = name.substring(0, Math.max(0, name.lastIndexOf('.'))), artist = "<unknown>", album = "<unknown>";
		if (file.isFile() && PLAYLIST_EXTENSIONS.contains("," + ext + ",")) {
			// a playlist file becomes a playlist named after it; its entries stay in the file
			ContentValues values = new ContentValues();
			values.put("name", title);
			if (db.update("playlists", values, "_data = ?", new String[] { file.getAbsolutePath() }) == 0) {
				values.put("_data", file.getAbsolutePath());
				values.put("date_added", System.currentTimeMillis() / 1000);
				db.insert("playlists", null, values);
			}
		}
		if (!file.isFile() || !AUDIO_EXTENSIONS.contains("," + ext + ","))
			return -1;
		long duration = 0;
		int year = 0, track = 0;
		try {
			AudioFile audio = AudioFileIO.read(file);
			// Durations come from whole seconds times 1000, so they are rounded down to the
			// second, while the platform stores the file's duration in milliseconds.
			duration = audio.getAudioHeader().getTrackLength() * 1000L;
			Tag tag = audio.getTag();
			if (tag != null) {
				title = orDefault(tag.getFirst(FieldKey.TITLE), title);
				artist = orDefault(tag.getFirst(FieldKey.ARTIST), artist);
				album = orDefault(tag.getFirst(FieldKey.ALBUM), album);
				year = leadingNumber(tag.getFirst(FieldKey.YEAR));
				// Only the leading digits of the track tag are kept, so the disc number is left
				// out, unlike the platform, whose track value holds the disc number in the
				// thousands place.
				track = leadingNumber(tag.getFirst(FieldKey.TRACK));
			}
		} catch (Exception e) {
			// not readable as tagged audio: kept with its file name, as the device does
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("title", title);
		values.put("artist", artist);
		values.put("artist_id", nameId("artist", artist));
		values.put("album", album);
		values.put("album_id", nameId("album", album));
		values.put("duration", duration);
		values.put("year", year);
		values.put("track", track);
		values.put("date_modified", file.lastModified() / 1000);
		int updated = db.update("media", values, "_data = ?", new String[] { file.getAbsolutePath() });
		if (updated == 0) {
			values.put("date_added", System.currentTimeMillis() / 1000);
			return db.insert("media", null, values);
		}
		Cursor c = db.query("media", new String[] { "_id" }, "_data = ?", new String[] { file.getAbsolutePath() }, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static String orDefault(String value, String def) {
		return value == null || value.trim().length() == 0 ? def : value.trim();
	}

	private static int leadingNumber(String s) {
		int n = 0, i = 0;
		while (s != null && i < s.length() && Character.isDigit(s.charAt(i)))
			n = n * 10 + (s.charAt(i++) - '0');
		return n;
	}

	private long nameId(String kind, String name) {
		ContentValues v = new ContentValues();
		v.put("kind", kind);
		v.put("name", name);
		db.insertWithOnConflict("names", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		Cursor c = db.query("names", new String[] { "_id" }, "kind = ? AND name = ?", new String[] { kind, name }, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		long id = scanFile(new File(arg));
		Bundle out = new Bundle();
		if (id > 0)
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
		return out;
	}

	/** Table or view, plus the row restriction that the URI itself makes. */
	private String[] target(Uri uri) {
		switch (MATCHER.match(uri)) {
		case MEDIA: return new String[] { "media", null };
		case MEDIA_ID: return new String[] { "media", "_id = " + ContentUris.parseId(uri) };
		case ALBUMS: return new String[] { "albums", null };
		case ALBUMS_ID: return new String[] { "albums", "_id = " + ContentUris.parseId(uri) };
		case ARTISTS: return new String[] { "artists", null };
		case ARTISTS_ID: return new String[] { "artists", "_id = " + ContentUris.parseId(uri) };
		case PLAYLISTS: return new String[] { "playlists", null };
		case PLAYLISTS_ID: return new String[] { "playlists", "_id = " + ContentUris.parseId(uri) };
		case MEMBERS: return new String[] { "members", "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)) };
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The selection goes in parentheses, as the platform's SQLiteQueryBuilder puts it. */
	private static String where(String fixed, String selection) {
		if (selection == null || selection.length() == 0)
			return fixed;
		return fixed == null ? "(" + selection + ")" : fixed + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri);
		String table = t[0], order = sortOrder;
		if (table.equals("members")) {
			table = "member_rows";
			if (order == null)
				order = "play_order";
		}
		Cursor c = db.query(table, projection, where(t[1], selection), selectionArgs, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		ContentValues v = new ContentValues(values);
		if (t[0].equals("members"))
			v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		else if (t[0].equals("playlists"))
			v.put("date_added", System.currentTimeMillis() / 1000);
		else if (!t[0].equals("media"))
			throw new UnsupportedOperationException("Insert into " + uri);
		// No change is notified after this insert, or after updates and deletes, so cursors
		// watching the URI set in query are not told. The platform provider notifies observers
		// after such changes.
		long id = db.insert(t[0], null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		ContentValues v = new ContentValues(values);
		if (t[0].equals("media")) {
			if (v.containsKey("artist"))
				v.put("artist_id", nameId("artist", v.getAsString("artist")));
			if (v.containsKey("album"))
				v.put("album_id", nameId("album", v.getAsString("album")));
		}
		return db.update(t[0], v, where(t[1], selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		String table = t[0];
		if (table.equals("albums") || table.equals("artists")) {
			// views over media: deleting an album or artist deletes its songs, as on the device
			String column = table.equals("albums") ? "album_id" : "artist_id";
			return db.delete("media", column + " IN (SELECT _id FROM " + table + (where(t[1], selection) == null ? "" : " WHERE " + where(t[1], selection)) + ")", selectionArgs);
		}
		int n = db.delete(table, where(t[1], selection), selectionArgs);
		if (table.equals("playlists"))
			db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives no MIME type for any URI, while the platform provider returns a
		// directory or item type for audio, album, artist and playlist URIs.
		return null;
	}
}
