/*
 * Keeps a SQLite index of songs and answers library queries from it: songs, albums, album letter
 * groups, artists, genres, smartlists, saved song lists and voice-search clauses. Rows are written
 * during rebuildIndex, which starts a ThumbnailThread fed by a bounded queue, hands an
 * IndexBuilder to the media store walk and then a FolderScanner to the music folders, and finally
 * queues one closing request. importSong decides whether a row must be rewritten, and insertSong
 * fills it from the file's tag through MyTunesApp.getTagEntry, assigning ids through nextId and
 * two one-entry artist and album caches. Every method reaches the database through getDatabase,
 * which reopens it after close, so the open connection, compiled statements, id counters and
 * cached smartlist names are shared state of one instance.
 */
package com.mivivia.music.index;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Album;
import com.mivivia.music.library.AlbumGroup;
import com.mivivia.music.library.Artist;
import com.mivivia.music.library.Genre;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.BaseMusicFile;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.AlbumArtCache;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.view.smartlist.Smartlist;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SongIndex {
	private Context context = null;
	private SQLiteDatabase database = null;
	/**
	 * Map from smartlist playlist_id to file name, filled on the first getSmartlistNames call and
	 * reused as long as it stays non-null.
	 */
	Hashtable smartlistNames = null;

	AtomicBoolean busy = new AtomicBoolean(false);
	/**
	 * Tracks whether beginTransaction has run without a matching commitTransaction.
	 */
	boolean inTransaction = false;
	/**
	 * Thread running the ThumbnailThread started by rebuildIndex; enqueueSongUpdate caches artwork
	 * directly when this or importQueue is null.
	 */
	Thread workerThread = null;
	/**
	 * Bounded queue of ThumbnailRequest objects for the worker thread, created with room for 2000
	 * entries in rebuildIndex and set back to null after the closing request is queued.
	 */
	private BlockingQueue importQueue = null;
	/**
	 * Compiled statements owned by this instance; closeStatements closes them and nulls the fields
	 * so close can run more than once.
	 */
	public SQLiteStatement songStatement = null;
	public SQLiteStatement playCountStatement = null;

	/**
	 * Column order is relied on by loadSongDetails, which reads these by index 0 to 14.
	 */
	private String[] detailColumns = {
		"file_size", "genre", "file_type", "bitrate", "rating", "play_count", "local_play_count",
		"last_play_time", "date_modified", "artwork", "track", "duration", "year", "track_gain",
		"album_gain"
	};
	/**
	 * Must stay in the same order as the reads in querySongs and songFromCursor, which walk the
	 * cursor by position from song_id through artwork.
	 */
	private String[] fullSongColumns = {
		"song_id", "path", "artist", "artist_id", "album", "album_id", "title", "year", "duration",
		"track", "file_size", "genre", "file_type", "bitrate", "rating", "date_added",
		"date_modified", "track_gain", "album_gain", "play_count", "local_play_count",
		"last_play_time", "artwork"
	};
	String[] fileColumns = {
		"song_id", "path", "date_modified", "album_id", "artwork"
	};
	/**
	 * importSong reads these by index 0 to 6 to keep play history, rating and ids from an existing
	 * row with the same path.
	 */
	private String[] statColumns = {
		"local_play_count", "last_play_time", "rating", "date_modified", "song_id", "artist_id",
		"album_id"
	};
	String[] syncColumns = {
		"song_id", "date_modified", "artist", "album"
	};
	/**
	 * Used with GROUP BY album_id, so the count, max and min expressions are per album while
	 * album, artist and artwork come from one row of each group.
	 */
	private String[] albumColumns = {
		"album_id", "album", "artist", "count(*) as numsongs", "artwork", "max(year) as album_year",
		"min(date_added) as album_date_added"
	};
	private String[] streamColumns = {
			"stream_id", "stream_name", "stream_type", "genre", "bitrate", "url", "date_added", "date_played"
	};
	/**
	 * True while rebuildIndex is between its start and the end of the folder scan.
	 */
	AtomicBoolean rebuilding = new AtomicBoolean(false);
	/**
	 * Per-slot id counters for nextId: slot 0 for song ids, 1 for artist ids, 2 for album ids; 0
	 * means the slot has not yet been seeded from the table.
	 */
	private int[] idCounters = new int[4];
	/**
	 * One-entry cache for lookupArtistId: the last artist name looked up and the id it resolved
	 * to, so consecutive songs by one artist cost one query.
	 */
	private String lastArtist = "";
	private int lastArtistId = 0;
	/**
	 * One-entry cache for lookupAlbumId keyed by "artist|album", paired with the album id it
	 * resolved to.
	 */
	private String lastAlbumKey = "";
	private int lastAlbumId = 0;


	/**
	 * Only stores the context; the database is opened lazily by the first getDatabase call.
	 */
	public SongIndex(Context context) {
		this.context = context;
	}

	/**
	 * Releases the statements and connection when the object is collected, in case close was not
	 * called.
	 */
	@Override
	protected final void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Opens the database through MusicIndexDatabaseHelper when there is none or it was closed, so
	 * callers never need to reopen it themselves after close.
	 */
	public final SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			MusicIndexDatabaseHelper helper = new MusicIndexDatabaseHelper(context);
			database = helper.openDatabase();
		}
		return database;
	}

	/**
	 * Statements are closed before the database they were compiled against, then the field is
	 * nulled so a later getDatabase reopens it.
	 */
	public final void close() {
		closeStatements();
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Must be paired with commitTransaction; there is no rollback path here, so an exception
	 * between the two leaves the transaction open.
	 */
	public final void beginTransaction() {
		inTransaction = true;
		getDatabase().beginTransaction();
	}
	/**
	 * Marks the transaction successful and ends it in one step, committing everything since
	 * beginTransaction.
	 */
	public final void commitTransaction() {
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		inTransaction = false;
	}
	public final void closeStatements() {
		if (songStatement != null) {
			songStatement.close();
			songStatement = null;
		}
		if (playCountStatement != null) {
			playCountStatement.close();
			playCountStatement = null;
		}
	}
	/**
	 * Builds "INSERT OR REPLACE INTO song VALUES (?,...,?)" with 26 placeholders, so the binds in
	 * insertSong must match the song table's column count and physical column order; a conflicting
	 * row is replaced rather than failing.
	 */
	public final SQLiteStatement createInsertStatement() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT OR REPLACE INTO song VALUES (");
		// The loop leaves a trailing comma, e.g. "?,?,", which the next line trims to "?,?" before
		// the closing parenthesis.
		for (int i=0; i<26; i++) sb.append("?,");
		sb.setLength(sb.length() - 1);
		sb.append(')');
		return getDatabase().compileStatement(sb.toString());
	}
	/**
	 * Bind 1 is last_play_time and bind 2 is song_id; the local play count is incremented in SQL,
	 * so no read is needed first.
	 */
	private SQLiteStatement createPlayCountStatement() {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE song SET ");
		sb.append("local_play_count = local_play_count + 1, ");
		sb.append("last_play_time = ? ");
		sb.append("WHERE song_id = ?");
		return getDatabase().compileStatement(sb.toString());
	}
	/**
	 * Refreshes the song from its tag, fills missing ids, then binds all 26 columns and inserts or
	 * replaces the row, returning the new row id or -1; a null insertStatement makes it compile
	 * and close a one-off statement.
	 */
	public final long insertSong(Song song, SQLiteStatement insertStatement, int localPlays, long lastPlay, int ratingBackup, long dateAdded) {
		long newId = -1;
		TagFile tf = MyTunesApp.getTagEntry(song.getPath());
		boolean isValid = (tf.tag != null && tf.tag.isValid());
		// Without a readable, valid tag nothing is written and -1 is returned, which importSong
		// treats as not imported.
		if (!isValid) return newId;
		song.setFileSize(tf.tag.getFileLength());
		song.setGenre(tf.tag.getGenre());
		song.setFormat(tf.tag.getFileExt());
		song.setBitrateKbps(tf.tag.getBitrate());
		song.setPlayCount(tf.tag.getRating());
		song.setPrimaryPlays(tf.tag.getPlayCount());
		song.setSecondaryPlays(localPlays);
		song.setLastPlayed(lastPlay);
		song.setDateAdded(dateAdded);
		song.setArtworkPath(tf.getArtworkPath());
		song.setAlbumGain(tf.tag.getAlbumGain());
		song.setTrackGain(tf.tag.getTrackGain());
		// A song without a positive timestamp is stamped with the current time so the
		// date_modified column is never bound as 0 from here.
		if (song.getTimestamp() < 1) {
			song.setDateModified(Utils.currentTimeMillis());
		}
		// A negative id means the song has none yet, so a fresh one is drawn from song-id slot 0.
		if (song.getId() < 0) song.setMediaId(nextId(0));
		// The artist id is resolved again when missing or when the tag's artist differs from the
		// song's, so renaming an artist in the tag moves the song to the matching or a new artist
		// id.
		if ((song.getArtistId() < 0) || (!song.getArtist().equals(tf.tag.getArtist()))) {
			song.setArtist(tf.tag.getArtist());
			song.setArtistId(lookupArtistId(song));
		}
		// Same rule for albums: lookupAlbumId keys on artist and album together, so the artist
		// must already be updated above.
		if ((song.getAlbumId() < 0) || (!song.getAlbum().equals(tf.tag.getAlbum()))) {
			song.setAlbum(tf.tag.getAlbum());
			song.setAlbumId(lookupAlbumId(song));
		}
		// A caller importing many songs passes one statement to avoid recompiling for every row.
		boolean stmtNull = (insertStatement == null);
		if (stmtNull) insertStatement = createInsertStatement();
		int col = 0;
		insertStatement.clearBindings();
		col++; insertStatement.bindLong(col, song.getId());
		col++; insertStatement.bindString(col, song.getPath());
		// Column 3 is bound from the artwork path, and bound as NULL when there is none rather
		// than as an empty string.
		String sortName = song.getArtworkPath();
		if (sortName == null) insertStatement.bindNull(++col);
		else insertStatement.bindString(++col, sortName);
		col++; insertStatement.bindString(col, Utils.valueOrDefault(song.getArtist(), tf.tag.getArtist()));
		col++; insertStatement.bindLong(col, song.getArtistId());
		col++; insertStatement.bindString(col, Utils.valueOrDefault(song.getAlbum(), tf.tag.getAlbum()));
		col++; insertStatement.bindLong(col, song.getAlbumId());
		col++; insertStatement.bindString(col, Utils.valueOrDefault(song.getTitle(), tf.tag.getTitle()));
		col++; insertStatement.bindLong(col, Utils.positiveOrDefault(song.getYear(), tf.tag.getYear()));
		// The tag duration is scaled by 1000 before binding, so a tag value of 215 is stored as
		// 215000.
		col++; insertStatement.bindLong(col, Utils.positiveOrDefault(song.getDuration(), (int) (tf.tag.getDuration() * 1000L)));
		col++; insertStatement.bindLong(col, Utils.positiveOrDefault(song.getTrackNumber(), tf.tag.getTrack()));
		col++; insertStatement.bindLong(col, song.getTimestamp());
		col++; insertStatement.bindLong(col, song.getFileSize());
		col++; insertStatement.bindString(col, song.getGenre());
		col++; insertStatement.bindString(col, song.getFormat());
		col++; insertStatement.bindLong(col, song.getBitrateKbps());
		col++; insertStatement.bindString(col, tf.tag.getComment());
		// A positive ratingBackup, the rating importSong read from the previous row, wins over the
		// value taken from the tag, so a stored rating survives a re-import.
		col++; insertStatement.bindLong(col, (ratingBackup > 0) ? ratingBackup : song.getPlayCount());
		col++; insertStatement.bindLong(col, tf.tag.getPlayCount());
		col++; insertStatement.bindLong(col, localPlays);
		col++; insertStatement.bindLong(col, lastPlay);
		col++; insertStatement.bindLong(col, dateAdded);
		col++; insertStatement.bindDouble(col, song.getPreferredGain());
		col++; insertStatement.bindDouble(col, song.getAlternateGain());
		col++; insertStatement.bindLong(col, 0);
		col++; insertStatement.bindLong(col, 1);
		// executeInsert returns the inserted row id, or -1 when the insert fails.
		newId = insertStatement.executeInsert();
		if (stmtNull) insertStatement.close();
		return newId;
	}
	/**
	 * Fills details only for songs whose file size is below 1, stopping once five songs that
	 * already had a size have been passed; e.g. sizes 0, 0, 5, 7, 0, 9, 3, 4 load the first two,
	 * the fifth and then stop at the eighth.
	 */
	public final void loadDetails(ArrayList songs) {
		int count = 0;
		try {
			// All lookups run in one transaction to avoid a separate implicit transaction per
			// query; endTransaction in finally always closes it, committing only when the loop
			// finished.
			getDatabase().beginTransaction();
			for (Object song : songs) {
				if (((Song)song).getFileSize() < 1) {
					loadSongDetails((Song)song);
				} else {
					count++;
					if (count > 4) {
						break;
					}
				}
			}
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error selecting song details.", e);
		} finally {
			getDatabase().endTransaction();
		}
	}
	/**
	 * Reads the detail columns for one song id into the song; when no row matches, the song is
	 * returned unchanged.
	 */
	public final Song loadSongDetails(Song song) {
		if (song == null) return song;
		Cursor c = getDatabase().query("song", detailColumns, "song_id = ?", new String[] {
			Integer.toString(song.getId())
		}, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				song.setFileSize(c.getLong(0));
				song.setGenre(c.getString(1));
				song.setFormat(c.getString(2));
				song.setBitrateKbps(c.getInt(3));
				song.setRating(c.getInt(4));
				song.setPrimaryPlays(c.getInt(5));
				song.setSecondaryPlays(c.getInt(6));
				song.setLastPlayed(c.getLong(7));
				song.setDateAdded(c.getLong(8));
				song.setArtworkPath(c.getString(9));
				// Track, duration and year are only filled when the song has no positive value, so
				// values already on the song take priority over the stored row.
				if (song.getTrackNumber() <= 0) song.setTrackNumber(c.getInt(10));
				// Stored durations are already in milliseconds, as insertSong scales them on the way in.
				if (song.getDuration() <= 0) song.setDuration(c.getInt(11));
				if (song.getYear() <= 0) song.setYear(c.getInt(12));
				song.setTrackGain(Float.valueOf(c.getFloat(13)));
				song.setAlbumGain(Float.valueOf(c.getFloat(14)));
			}
			c.close();
		}
		return song;
	}
	/**
	 * Compiles one SELECT and reuses it for every song within a single transaction; the statement
	 * is closed and the transaction ended in finally even when a lookup fails.
	 */
	public final void loadRatings(ArrayList songs) {
		SQLiteStatement songSelectStatement = null;
		try {
			getDatabase().beginTransaction();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT rating FROM song WHERE song_id = ?");
			songSelectStatement = getDatabase().compileStatement(sb.toString());
			for (Object song : songs) {
				loadRating((Song) song, songSelectStatement);
			}
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error selecting ratings.", e);
		} finally {
			if (songSelectStatement != null) {
				songSelectStatement.close();
			}
			getDatabase().endTransaction();
		}
	}
	/**
	 * Returns false without querying when the song already has a positive rating, and false when
	 * the query throws, as simpleQueryForLong does when no row matches; true means the rating was
	 * replaced.
	 */
	private static boolean loadRating(Song song, SQLiteStatement statement) {
		if (song.getRating() > 0) {
			return false;
		}
		try {
			int col = 0;
			statement.clearBindings();
			col++; statement.bindLong(col, song.getId());
			song.setRating((int) statement.simpleQueryForLong());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Queries full song rows with optional filter, SQL ordering and limit, then optionally sorts
	 * in Java with comp; on an error the list built so far is returned, and an empty list rather
	 * than null when nothing could be read.
	 */
	public final ArrayList querySongs(String selection, String[] selectionArgs, String sortName, int numberToReturn, Comparator comp) {
		Cursor c = null;
		ArrayList songs = null;
		try {
			// The limit is applied in SQL only when numberToReturn is positive; 0 or less fetches
			// every matching row.
			c = getDatabase().query(false,"song", fullSongColumns, selection, selectionArgs, null, null, sortName, (numberToReturn > 0) ? Integer.toString(numberToReturn) : null);
			if (c != null) {
				songs = new ArrayList(c.getCount() + 1);
				int col = 0;
				int count = 0;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					col = 0;
					Song song = new Song();
					song.setMediaId(c.getInt(col)); col++; // Song ID
					song.setPath(c.getString(col)); col++; // Path
					song.setArtist(c.getString(col)); col++; // Artist
					song.setArtistId(c.getInt(col)); col++; // Artist ID
					song.setAlbum(c.getString(col)); col++; // Album
					song.setAlbumId(c.getInt(col)); col++; // Album ID
					song.setTitle(c.getString(col)); col++; // Title
					song.setYear(c.getInt(col)); col++; // Year
					song.setDuration(c.getInt(col)); col++; // Duration
					song.setTrackNumber(c.getInt(col)); col++; // Track
					song.setFileSize(c.getLong(col)); col++; // File Size
					song.setGenre(c.getString(col)); col++; // Genre
					song.setFormat(c.getString(col)); col++; // Format
					song.setBitrateKbps(c.getInt(col)); col++; // Bitrate (kbps)
					song.setRating(c.getInt(col)); col++; // Rating
					song.setDateModified(c.getLong(col)); col++;
					song.setDateAdded(c.getLong(col)); col++;
					song.setTrackGain(Float.valueOf(c.getFloat(col))); col++;
					song.setAlbumGain(Float.valueOf(c.getFloat(col))); col++;
					song.setPrimaryPlays(c.getInt(col)); col++; // Play Count
					song.setSecondaryPlays(c.getInt(col)); col++; // Local Play Count
					song.setLastPlayed(c.getLong(col)); col++;
					song.setArtworkPath(c.getString(col)); col++;
					songs.add(song);

					c.moveToNext();

					count++;
					// The loop repeats the SQL limit as a second guard, stopping after
					// numberToReturn songs.
					if ((numberToReturn > 0) && (count >= numberToReturn)) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getSongs().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (songs == null) {
			songs = new ArrayList();
		} else if (comp != null) {
			Collections.sort(songs, comp);
		}
		return songs;
	}
	/**
	 * Returns the earliest positive date_added among the album's songs; MIN over no rows yields
	 * NULL, which getLong reads as 0, so an album without dated songs returns 0.
	 */
	public final long getAlbumDate(int albumId) {
		Cursor c = null;
		long result = 0;
		try {
			c = getDatabase().query("song", new String[] {"Min(date_added)"}, "album_id = ? AND date_added > 0", new String[] {
					Integer.toString(albumId)
			}, null, null, null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					result = c.getLong(0);
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getAlbumDateAdded().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	/**
	 * Groups songs by album_id; the groupBy argument is passed in the having position of the
	 * query, so it filters the album groups, and null is returned if the query throws before the
	 * list exists.
	 */
	public final ArrayList queryAlbums(String selection, String[] selectionArgs, String groupBy, int numberToReturn, String sortName) {
		Cursor c = null;
		ArrayList albums = null;
		try {
			c = getDatabase().query(false,"song", albumColumns, selection, selectionArgs, "album_id", groupBy, sortName, (numberToReturn > 0) ? Integer.toString(numberToReturn) : null);
			if (c != null) {
				albums = new ArrayList(c.getCount() + 1);
				int col = 0;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					col = 0;
					Album album = new Album();
					album.setId(c.getInt(col)); col++; // Album ID
					album.setName(c.getString(col)); col++; // Album Name
					album.setArtistName(c.getString(col)); col++; // Artist
					album.setTrackCount(c.getInt(col)); col++; // Number of Tracks
					album.setArtworkPath(c.getString(col)); col++; // Artwork
					album.setYear(c.getInt(col)); col++; // Album Year
					album.setTimestamp(c.getLong(col)); col++; // Date Added
					albums.add(album);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getAlbums().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return albums;
	}
	/**
	 * Counts distinct albums per upper-cased first letter of the album name, ordered by letter;
	 * e.g. "abbey" and "Amber" both count toward "A", and null is returned on failure.
	 */
	public final ArrayList getAlbumGroups() {
		Cursor c = null;
		ArrayList groups = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT upper(substr(album, 1, 1)) as first, count(distinct album_id) FROM song");
			sb.append(" GROUP BY first ORDER BY first");
			c = getDatabase().rawQuery(sb.toString(), null);
			if (c != null) {
				groups = new ArrayList(c.getCount() + 1);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					AlbumGroup group = new AlbumGroup();
					group.setName(c.getString(0));
					group.setCount(c.getInt(1));
					groups.add(group);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getAlbumGroups().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return groups;
	}
	/**
	 * Lists one Artist per artist_id with its distinct album and track counts; selection is
	 * spliced into the SQL text while selectionArgs are bound, and null is returned on failure.
	 */
	public final ArrayList getArtists(String selection, String[] selectionArgs, int numberToReturn) {
		Cursor c = null;
		ArrayList artists = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT artist_id as _id, artist, count(distinct album_id) as number_of_albums, count(*) as number_of_tracks FROM song");
			// A null or empty selection leaves the query unfiltered; the trimmed text otherwise
			// follows WHERE as given.
			if ((selection != null) && (selection.length() > 0)) sb.append(" WHERE ").append(selection.trim());
			sb.append(" GROUP BY artist_id");
			if (numberToReturn > 0) sb.append(" LIMIT ").append(numberToReturn);
			c = getDatabase().rawQuery(sb.toString(), selectionArgs);
			if (c != null) {
				artists = new ArrayList(c.getCount() + 1);
				int col = 0;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					col = 0;
					Artist artist = new Artist();
					artist.setId(c.getInt(col)); col++; // Artist ID
					artist.setName(c.getString(col)); col++; // Artist
					artist.setAlbumCount(c.getInt(col)); col++; // albums
					artist.setSongCount(c.getInt(col)); col++; // tracks
					artists.add(artist);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getAlbumGroups().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return artists;
	}
	/**
	 * Returns the open cursor, one row per artist_id, so the caller owns it and must close it;
	 * null when the query fails.
	 */
	public final Cursor getArtistNames() {
		Cursor c = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT artist FROM song GROUP BY artist_id");
			c = getDatabase().rawQuery(sb.toString(), null);
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getArtistNames().", e);
		}
		return c;
	}
	/**
	 * Groups by genre, ordered by genre, counting distinct artists, distinct albums and all songs
	 * in each; null on failure.
	 */
	public final ArrayList getGenres() {
		Cursor c = null;
		ArrayList genres = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT genre, count(distinct artist_id), count(distinct album_id), count(*) FROM song");
			sb.append(" GROUP BY genre ORDER BY genre");
			c = getDatabase().rawQuery(sb.toString(), null);
			if (c != null) {
				genres = new ArrayList(c.getCount() + 1);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Genre genre = new Genre();
					genre.setName(c.getString(0));
					genre.setArtistCount(c.getInt(1));
					genre.setAlbumCount(c.getInt(2));
					genre.setSongCount(c.getInt(3));
					genres.add(genre);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error in getGenres().", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return genres;
	}
	/**
	 * Loaded from the smartlist table once; ids are boxed Integers, so the int lookups in
	 * getSmartlistName and hasSmartlist match them through autoboxing.
	 */
	public final Hashtable getSmartlistNames() {
		if (smartlistNames == null) {
			Cursor c = getDatabase().rawQuery("SELECT playlist_id, file_name FROM smartlist", null);
			if (c != null) {
				smartlistNames = new Hashtable(c.getCount() + 10);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int id = c.getInt(0);
					String fileName = c.getString(1);
					smartlistNames.put(id, fileName);
					c.moveToNext();
				}
				c.close();
			}
			// Guarantees a non-null map even when the query returned no cursor, so callers can use
			// the result directly.
			if (smartlistNames == null) smartlistNames = new Hashtable(10);
		}
		return smartlistNames;
	}
	/**
	 * Joins the cached smartlist ids with commas, e.g. ids 3 and 7 give "3,7" or "7,3" since
	 * Hashtable key order is not defined; no smartlists give "".
	 */
	public final String getSmartlistIds() {
		Hashtable names = getSmartlistNames();
		StringBuilder sb = new StringBuilder();
		Enumeration e = names.keys();
		boolean first = true;
		while (e.hasMoreElements()) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(e.nextElement());
		}
		return sb.toString();
	}
	/**
	 * Deserializes a Smartlist from the app's private file of that name; any failure is logged,
	 * the stream closed if opened, and null returned.
	 */
	public static Smartlist loadSmartlist(String fileName) {
		Smartlist result = null;
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(MyTunesApp.getContext().openFileInput(fileName));
			result = (Smartlist) is.readObject();
			is.close();
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error loading smartlist file.", e);
			try {
				if (is != null) is.close();
			} catch (Exception x) {}
		}
		return result;
	}
	/**
	 * Returns "" instead of null for an unknown id, which runSmartlist treats as having no file.
	 */
	public final String getSmartlistName(int playlistId) {
		String result = (String) getSmartlistNames().get(playlistId);
		if (result == null) result = "";
		return result;
	}
	/**
	 * Always false unless MyTunesApp.fullVersion is set, whatever the smartlist table holds.
	 */
	public final boolean hasSmartlist(int playlistId) {
		return MyTunesApp.fullVersion ? getSmartlistNames().containsKey(playlistId) : false;
	}
	/**
	 * Loads the smartlist file, runs its query with paths only and writes the resulting songs to
	 * the media store playlist named by the smartlist; null is returned when there is no file name
	 * or the file cannot be read.
	 */
	public final Smartlist runSmartlist(int playlistId, MediaStoreUtil mediaStore) {
		Smartlist smartlist = null;
		String fileName = getSmartlistName(playlistId);
		if ((fileName != null) && (fileName.length() > 0)) {
			smartlist = loadSmartlist(fileName);
			if (smartlist != null) {
				ArrayList songs = querySmartlistSongs(smartlist, false);
				mediaStore.updatePlaylist(smartlist.getPlaylistId(), songs);
			}
		}
		return smartlist;
	}
	/**
	 * Builds one SELECT from the smartlist's where clause, ordering and limit, then walks the rows
	 * keeping only songs whose file exists and applying the time and size limits in Java before
	 * the unrated cut and shuffle.
	 */
	public final ArrayList querySmartlistSongs(Smartlist smartlist, boolean fullDetails) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT song_id, path, duration, file_size");
		if (fullDetails) {
			sb.append(", artist, artist_id, album, album_id, title, year, artwork, rating, track, genre, file_type, bitrate, date_added, date_modified, track_gain, album_gain");
		}
		sb.append(" FROM song");
		String where = smartlist.buildString();
		if (where != null && where.length() > 0) {
			sb.append(" WHERE ").append(where);
		}
		sb.append(" ORDER BY ");
		// Limit modes 1 to 4 order by rating or date_added with random() as tie-breaker, so equal
		// ratings or dates come out in a different order on each run; any other mode uses the
		// smartlist's own SQL order.
		if (smartlist.isLimited()) {
			switch (smartlist.getLimitSelectionIndex()) {
				case 1:
					sb.append("rating DESC, ");
					sb.append("random()");
					break;
				case 2:
					sb.append("rating ASC, ");
					sb.append("random()");
					break;
				case 3:
					sb.append("date_added DESC, ");
					sb.append("random()");
					break;
				case 4:
					sb.append("date_added ASC, ");
					sb.append("random()");
					break;
				default:
					sb.append(smartlist.getSqlOrder());
			}
		} else {
			sb.append("path");
		}
		int limitCount = smartlist.getLimitCount();
		// A count of 0 or less falls back to MyTunesApp.listSizeLimit.
		if (limitCount <= 0) limitCount = MyTunesApp.listSizeLimit;
		long limitTime = smartlist.getLimitTime();
		long limitSize = smartlist.getLimitSize();
		int count = 0;
		long totalTime = 0;
		long totalSize = 0;
		// The SQL LIMIT counts rows before the file-existence check, so rows for missing files
		// reduce how many songs come back.
		if (limitCount > 0) sb.append(" LIMIT ").append(limitCount);
		Cursor c = getDatabase().rawQuery(sb.toString(), null);
		ArrayList songs = null;
		if (c != null) {
			songs = new ArrayList(c.getCount() + 1);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (limitCount != 0 && count >= limitCount) break;
				int songId = c.getInt(0);
				String path = c.getString(1);
				int duration = c.getInt(2);
				long fileSize = c.getLong(3);
				// Rows whose path is empty or whose file no longer exists are skipped and do not
				// count toward any limit.
				if ((path != null) && (path.length() > 0) && ((new File(path)).exists())) {
					// Totals run over kept songs, in the units of the duration and file_size
					// columns, and the walk stops before adding the song that would pass the
					// limit; e.g. a limit of 600000 with durations 250000, 250000, 200000 keeps
					// two songs, since the third brings the total to 700000.
					if (limitTime > 0) {
						totalTime += duration;
						if (totalTime > limitTime) break;
					}
					if (limitSize > 0) {
						totalSize += fileSize;
						if (totalSize > limitSize) break;
					}
					Song song = new Song();
					song.setMediaId(songId);
					song.setPath(path);
					song.setDuration(duration);
					song.setFileSize(fileSize);
					if (fullDetails) {
						song.setArtist(c.getString(4));
						song.setArtistId(c.getInt(5));
						song.setAlbum(c.getString(6));
						song.setAlbumId(c.getInt(7));
						song.setTitle(c.getString(8));
						song.setYear(c.getInt(9));
						song.setArtworkPath(c.getString(10));
						song.setRating(c.getInt(11));
						song.setTrackNumber(c.getInt(12));
						song.setGenre(c.getString(13));
						song.setFormat(c.getString(14));
						song.setBitrateKbps(c.getInt(15));
						song.setDateModified(c.getLong(16));
						song.setDateAdded(c.getLong(17));
						song.setTrackGain(Float.valueOf(c.getFloat(18)));
						song.setAlbumGain(Float.valueOf(c.getFloat(19)));
					}
					songs.add(song);
					count++;
				}
				c.moveToNext();
			}
			c.close();
		}
		if (songs == null) {
			songs = new ArrayList();
		} else {
			// cut the list at the first song without a rating
			if (smartlist.isCutAtUnrated() && (songs.size() > 6)) {
				// Applies only to lists of more than 6 songs: the leading run of rated songs is
				// counted, and the rest is dropped only if that run is at least 6 long and shorter
				// than the list; e.g. 10 songs with the first 7 rated keep 7, while only 4 rated
				// keep all 10.
				int ratedCount = 0;
				while ((ratedCount < songs.size()) && (((Song) songs.get(ratedCount)).getRating() > 0)) {
					ratedCount++;
				}
				if ((ratedCount >= 6) && (ratedCount < songs.size())) {
					songs.subList(ratedCount, songs.size()).clear();
				}
			}
			// shuffle
			if (smartlist.isShuffle()) {
				// Shuffling happens after the cut, so the cut works on the query order.
				Collections.shuffle(songs);
			}
		}
		return songs;
	}
	/**
	 * Turns up to 8 words into LIKE clauses, looks up saved voice_search names whose keywords
	 * match, and returns equality clauses for those names followed by the LIKE clauses, all still
	 * using the {name} placeholder for the caller to replace with a column.
	 */
	public final String buildVoiceSearchClause(ArrayList words) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Object word : words) {
			if (sb.length() > 0) sb.append(" OR ");
			sb.append('(').append("{name}").append(" LIKE ");
			// Each word is wrapped in % wildcards and escaped as an SQL literal, so a quote in a
			// word cannot end the string.
			DatabaseUtils.appendEscapedSQLString(sb, "%" + ((String) word) + "%");
			sb.append(')');
			count++;
			if (count >= 8) break;
		}
		String keywordClause = sb.toString();
		// The same clause is first used against the keywords column of voice_search; sb keeps the
		// placeholder form for the returned clause.
		keywordClause = keywordClause.replace("{name}", "keywords");
		StringBuilder nameClauses = new StringBuilder();
		Cursor c = getDatabase().rawQuery("SELECT name FROM voice_search WHERE " + keywordClause, null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String nameClause = c.getString(0);
				if (nameClauses.length() > 0) nameClauses.append(" OR ");
				nameClauses.append('(').append("{name}").append(" = ");
				DatabaseUtils.appendEscapedSQLString(nameClauses, nameClause);
				nameClauses.append(')');
				c.moveToNext();
			}
			c.close();
		}
		// E.g. the words "rock" and "jazz" with one matching saved name "Trip" return "({name} =
		// 'Trip') OR ({name} LIKE '%rock%') OR ({name} LIKE '%jazz%')".
		if (nameClauses.length() > 0) {
			nameClauses.append(" OR ");
			nameClauses.append(sb);
		} else {
			nameClauses.append(sb);
		}
		return nameClauses.toString();
	}
	/**
	 * Stores the list as its song ids joined with '|' through insertSongList.
	 */
	public final void saveSongList(int listType, String filename, int autoUpdate, int track, int position, ArrayList songs) {
		String paths = joinSongIds(songs);
		insertSongList(listType, filename, autoUpdate, track, position, paths);
	}
	/**
	 * INSERT OR REPLACE overwrites an existing row that conflicts with the new one; the last value
	 * is the current time.
	 */
	public final void insertSongList(int listType, String filename, int autoUpdate, int track, int position, String paths) {
		String[] params = {
			Integer.toString(listType), filename, Integer.toString(autoUpdate), Integer.toString(track), Integer.toString(position), paths, Long.toString(Utils.currentTimeMillis())
		};
		getDatabase().execSQL("INSERT OR REPLACE INTO songlist VALUES (?,?,?,?,?,?,?)", params);
	}
	/**
	 * Joins each song's id string with '|', e.g. ids 12, 40 and 7 give "12|40|7"; a null or empty
	 * list gives "".
	 */
	public static String joinSongIds(ArrayList list) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		if (list != null) {
			for (Object item : list) {
				Song song = (Song)item;
				if (first) {
					first = false;
				} else {
					sb.append('|');
				}
				sb.append(song.getIdString());
			}
		}
		return sb.toString();
	}
	/**
	 * Returns null when no row matches the list type and optional name; otherwise items holds the
	 * songs that could be resolved, in stored order, and entries that cannot be resolved are
	 * dropped silently.
	 */
	public final IndexRecord loadSongList(int listType, String filename) {
		IndexRecord record = null;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT track, position, songs, auto_update FROM songlist WHERE list_type = ").append(listType);
		if (filename != null) {
			sb.append(" AND name = ");
			DatabaseUtils.appendEscapedSQLString(sb, filename);
		}
		String paths = null;
		Cursor c = getDatabase().rawQuery(sb.toString(), null);
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				record = new IndexRecord(listType, filename, false, null);
				// Column 0 (track) is read into position and column 1 (position) into count.
				record.position = c.getInt(0);
				record.count = c.getInt(1);
				paths = c.getString(2);
				if (c.getInt(3) > 0) {
					record.active = true;
				}
			}
			c.close();
		}
		if ((paths != null) && (paths.length() > 0)) {
			String[] items = paths.split("\\|");
			ArrayList songs = new ArrayList(items.length + 1);
			for (String item : items) {
				// Entries beginning with the file separator are taken as file paths and built from
				// the file; any other entry is looked up as a song_id in the song table.
				boolean isPath = item.startsWith(File.separator);
				try {
					Song song = null;
					if (isPath) {
						song = new Song(new File(item));
					} else {
						c = getDatabase().query("song", fullSongColumns, "song_id = ?",
								new String[] { item }, null, null, null);
						if (c != null) {
							c.moveToFirst();
							if (!c.isAfterLast()) {
								song = songFromCursor(c);
							}
							c.close();
						}
					}
					if (song != null) songs.add(song);
				} catch (Exception e) {}
			}
			record.items = songs;
		}
		return record;
	}
	/**
	 * Returns the names of lists of type 3 sorted by name, null when the query gives no cursor; an
	 * error mid-read leaves trailing null entries in the array.
	 */
	public final String[] getSongListNames() {
		String[] result = null;
		String[] filter = new String[1];
		filter[0] = Integer.toString(3);
		Cursor c = getDatabase().query("songlist", new String[] {"name"}, "list_type = ?", filter, null, null, "name");
		if (c != null) {
			try {
				result = new String[c.getCount()];
				c.moveToFirst();
				int i = 0;
				while (!c.isAfterLast()) {
					result[i] = c.getString(0);
					c.moveToNext();
					i++;
				}
			} catch (Exception e) {
			} finally {
				if (c != null) c.close();
			}
		}
		return result;
	}
	/**
	 * A null name deletes every list of the given type; returns the number of rows removed.
	 */
	public final int deleteSongList(int listType, String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("list_type = ?");
		String[] params = null;
		if (name != null) {
			sb.append(" AND name = ?");
			params = new String[] {
				Integer.toString(listType), name
			};
		} else {
			params = new String[] {
				Integer.toString(listType)
			};
		}
		return getDatabase().delete("songlist", sb.toString(), params);
	}
	/**
	 * Compiles a fresh statement into a local that shadows the field, stamps last_play_time in
	 * seconds and returns 1 when the update ran, 0 when it threw.
	 */
	public final int recordPlay(int songId) {
		long rightNow = Utils.currentTimeMillis() / 1000;
		int count = 0;
		try {
			SQLiteStatement playCountStatement = createPlayCountStatement();
			playCountStatement.bindLong(1, rightNow);
			playCountStatement.bindLong(2, songId);
			playCountStatement.execute();
			count++;
			try {
				playCountStatement.close();
			} catch (Exception e) {}
		} catch (Exception e) {
			count = 0;
		}
		return count;
	}
	/**
	 * Uses one statement for all songs, skipping ids of 0 or less; returns how many updates ran,
	 * and an exception ends the loop with the count reached so far.
	 */
	public final int recordPlays(ArrayList songs) {
		long rightNow = Utils.currentTimeMillis() / 1000;
		int count = 0;
		try {
			SQLiteStatement playCountStatement = createPlayCountStatement();
			for (Object item : songs) {
				Song song = (Song) item;
				int songId = song.getId();
				if (songId > 0) {
					playCountStatement.clearBindings();
					playCountStatement.bindLong(1, rightNow);
					playCountStatement.bindLong(2, songId);
					playCountStatement.execute();
					count++;
				}
			}
			playCountStatement.close();
		} catch (Exception e) {}
		return count;
	}
	/**
	 * Ratings are written immediately through execSQL, with both values bound rather than spliced
	 * into the SQL.
	 */
	public final void setRating(int songId, int rating) {
		getDatabase().execSQL(new StringBuilder().append("UPDATE song SET rating = ? WHERE song_id = ?").toString(), new Object[] {
			Integer.valueOf(rating), Integer.valueOf(songId)
		});
	}
	// Stores heard phrases as keywords of a name, read back by buildVoiceSearchClause.
	public final void saveVoiceKeywords(String name, ArrayList phrases) {
		// Each phrase is followed by '|', including the last, so "play rock" and "rock music" are
		// stored as "play rock|rock music|" and any LIKE '%rock%' match finds the row.
		StringBuilder keywords = new StringBuilder();
		for (Object phrase : phrases) {
			keywords.append(phrase).append('|');
		}
		getDatabase().execSQL("INSERT INTO voice_search VALUES (?,?,?)", new Object[] {
			name, keywords.toString(), Long.valueOf(Utils.currentTimeMillis())
		});
	}
	/**
	 * Reads a row laid out as fullSongColumns; the position order must match that array exactly.
	 */
	private static Song songFromCursor(Cursor c) {
		int col = 0;
		Song song = new Song();
		song.setMediaId(c.getInt(col)); col++; // Song ID
		song.setPath(c.getString(col)); col++; // Path
		song.setArtist(c.getString(col)); col++; // Artist
		song.setArtistId(c.getInt(col)); col++; // Artist ID
		song.setAlbum(c.getString(col)); col++; // Album
		song.setAlbumId(c.getInt(col)); col++; // Album ID
		song.setTitle(c.getString(col)); col++; // Title
		song.setYear(c.getInt(col)); col++; // Year
		song.setDuration(c.getInt(col)); col++; // Duration
		song.setTrackNumber(c.getInt(col)); col++; // Track
		song.setFileSize(c.getLong(col)); col++; // File Size
		song.setGenre(c.getString(col)); col++; // Genre
		song.setFormat(c.getString(col)); col++; // Format
		song.setBitrateKbps(c.getInt(col)); col++; // Bitrate (kbps)
		song.setRating(c.getInt(col)); col++; // Rating
		song.setDateModified(c.getLong(col)); col++;
		song.setDateAdded(c.getLong(col)); col++;
		song.setTrackGain(Float.valueOf(c.getFloat(col))); col++;
		song.setAlbumGain(Float.valueOf(c.getFloat(col))); col++;
		song.setPrimaryPlays(c.getInt(col)); col++; // Play Count
		song.setSecondaryPlays(c.getInt(col)); col++; // Local Play Count
		song.setLastPlayed(c.getLong(col)); col++;
		song.setArtworkPath(c.getString(col)); col++;
		return song;
	}
	/**
	 * Rebuilds the index in phases: type 2 reads only recently added or modified media store
	 * songs, type 3 recreates the song table and reads all, type 9 skips the media store and scans
	 * only the selected paths; returns the media store walk result, or -1 when cancelled.
	 */
	public final int rebuildIndex(TaskHost listener, MediaStoreUtil mediaStore, int type) {
		int result = 0;
		boolean cancelled = false;

		IndexBuilder builder = new IndexBuilder(listener, type, this);
		String selection = "";
		long startTime = MyTunesApp.lastRebuildTime;
		rebuilding.set(true);
		if (type == 2) {
			// partial
			long lastRefresh = (MyTunesApp.lastRebuildTime / 1000L) - 1;
			StringBuilder sb = new StringBuilder();
			sb.append('(').append("date_added > ").append(lastRefresh).append(')');
			sb.append(" OR (date_modified > ").append(lastRefresh);
			// The upper bound keeps the seconds comparison to values stored in seconds, while the
			// next clause compares values stored in milliseconds against the same moment scaled by
			// 1000.
			sb.append(" AND date_modified < 9000000000)");
			// handle millisecond date_modified values
			sb.append(" OR (date_modified > ").append(lastRefresh * 1000L).append(')');
			selection = sb.toString();
			android.os.Process.setThreadPriority(17);
		} else if (type == 3) {
			// full
			MusicIndexDatabaseHelper.createSongTable(getDatabase());
			MediaStoreUtil.refreshSettings();
		}
		MyTunesApp.resetImageDb();
		int queueSize = 2000;
		// The worker thread is started before any song is imported so thumbnail work queued by
		// enqueueSongUpdate runs alongside the scan; the queue bounds how far imports can run
		// ahead of it.
		importQueue = new LinkedBlockingQueue(queueSize); // add a queue for the worker thread
		Runnable task = new ThumbnailThread(this, type, importQueue);
		workerThread = new Thread(task);
		workerThread.start();
		if (type != 9) {
			listener.setPhase(1);
			result = mediaStore.forEachSong(selection, builder);
			cancelled = builder.cancelled;
		}
		if (!cancelled) {
			// Folder scanning runs for every type except the partial one, using the selected paths
			// for type 9 and the configured music paths otherwise, and receives the paths the
			// media store phase already saw.
			if (type != 2) {
				String[] musicPaths = null;
				if (type == 9) musicPaths = MyTunesApp.getSelectedPaths();
				else musicPaths = MyTunesApp.getMusicPaths();
				if ((musicPaths != null) && (musicPaths.length > 0)) {
					listener.setPhase(2);
					FolderScanner scanner = new FolderScanner(listener, type, musicPaths, builder.seenPaths, (type == 2) ? startTime : 0);
					scanner.scan();
					cancelled = scanner.cancelled;
				}
			}
		}
		rebuilding.set(false);
		// A request built from only this index is queued last, with a blocking put so it cannot be
		// dropped; nulling importQueue afterwards makes later enqueueSongUpdate calls cache images
		// directly.
		if (importQueue != null) { // queue the final request for the worker thread
			try {
				importQueue.put(new ThumbnailRequest(this));
			} catch (InterruptedException e) {}
			importQueue = null;
		} else {
			MyTunesApp.resetImageDb();
		}
		if (cancelled) {
			result = -1;
		} else {
			String cl = "Rebuild Index process complete - return code: " + result;
		}
		return result;
	}
	/**
	 * Decides whether a song's row must be rewritten: with allowUpdate false it always inserts;
	 * otherwise a row with the same path is compared by ids and modification time, and an
	 * unchanged row only gets its thumbnail queued and fileStatement run with its id. Returns true
	 * only when a row was inserted.
	 */
	public final boolean importSong(Song song, SQLiteStatement stmt, SQLiteStatement fileStatement, long importTime, boolean allowUpdate) {
		boolean result = false;
		boolean hasChanged = true;
		int localPlays = 0;
		long lastPlay = 0;
		int rating = 0;
		long storedModified = 0;
		// Play history, rating and stored date_modified of the existing row are kept so insertSong
		// can carry them into the replacement row.
		if (allowUpdate) {
			int songId = 0;
			int artistId = 0;
			int albumId = 0;
			Cursor c = getDatabase().query("song", statColumns, "path = ?", new String[] {
				song.getPath()
			}, null, null, null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					localPlays = c.getInt(0);
					lastPlay = c.getLong(1);
					rating = c.getInt(2);
					storedModified = c.getLong(3);
					songId = c.getInt(4);
					artistId = c.getInt(5);
					albumId = c.getInt(6);
				}
				c.close();
			}
			// A different stored id means the path now belongs to another song record; an existing
			// row with a positive id is deleted first so the insert does not leave the old id
			// behind.
			if (songId != song.getId()) {
				hasChanged = true;
				if (songId > 0) {
					getDatabase().delete("song", "path = ?", new String[] {
						song.getPath()
					});
				}
			} else if ((artistId != song.getArtistId()) || (albumId != song.getAlbumId())) {
				hasChanged = true;
			} else {
				hasChanged = false;
			}
		}
		long fileModified = 0;
		if (!hasChanged && (storedModified > 0)) {
			try {
				File f = new File(song.getPath());
				fileModified = f.lastModified();
			} catch (Exception e) {}
		}
		// An unchanged row is skipped only if its stored date_modified is not older than the
		// file's timestamp. When storedModified is 0 the file is not checked and fileModified stays 0, so the row is
		// skipped as well.
		if (!hasChanged && (storedModified >= fileModified)) {
			enqueueSongUpdate(song, false);
			if (fileStatement != null) {
				fileStatement.clearBindings();
				fileStatement.bindLong(1, song.getId());
				fileStatement.execute();
			}
		} else {
			// The stored rating goes in as ratingBackup and the import time as date_added.
			long resultId = insertSong(song, stmt, localPlays, lastPlay, rating, importTime);
			if (resultId >= 0) {
				enqueueSongUpdate(song, true);
				result = true;
			}
		}
		return result;
	}
	/**
	 * Finds artwork on the song or else from its tag entry, and does nothing when there is none;
	 * outside a rebuild it caches the image synchronously, during one it hands the work to the
	 * worker thread.
	 */
	private void enqueueSongUpdate(Song song, boolean forceUpdate) {
		String artworkPath = song.getArtworkPath();
		if ((artworkPath == null) || (artworkPath.length() <= 0)) {
			artworkPath = MyTunesApp.getTagEntry(song.getPath()).getArtworkPath();
		}
		if ((artworkPath != null) && (artworkPath.length() > 0)) {
			if ((workerThread == null) || (importQueue == null)) {
				MyTunesApp.cacheImage(song.getAlbumId(), song.getArtistId(), song.getYear(), artworkPath, song.getPath(), forceUpdate);
			} else {
				try {
					// offer waits at most one second for space; if the queue is still full the
					// request is dropped, since the false result is ignored.
					importQueue.offer(new ThumbnailRequest(this, song, artworkPath, forceUpdate), 1000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {}
			}
		}
	}
	/**
	 * Reuses the cached id when the artist matches the previous lookup; otherwise takes artist_id
	 * from the first row with that artist name, drawing a new id from slot 1 when none is found or
	 * it is not positive.
	 */
	private int lookupArtistId(Song song) {
		int result = 0;
		if (lastArtist.equals(song.getArtist())) {
			result = lastArtistId;
		} else {
			Cursor c = null;
			try {
				c = getDatabase().query("song", new String[] {
					"artist_id"
				}, "artist = ?", new String[] { song.getArtist() },
														null, null, null);
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						result = c.getInt(0);
					}
					c.close();
				}
			} catch (Exception e) {}
			if (result <= 0) result = nextId(1);
			lastArtist = song.getArtist();
			lastArtistId = result;
		}
		return result;
	}
	private int lookupAlbumId(Song song) {
		int result = 0;
		StringBuilder sb = new StringBuilder();
		// The cache key joins artist and album with '|', e.g. "A|B", so the same album title under
		// two artists resolves to two album ids.
		sb.append(song.getArtist()).append("|").append(song.getAlbum());
		String key = sb.toString();
		if (lastAlbumKey.equals(key)) {
			result = lastAlbumId;
		} else {
			try {
				Cursor c = getDatabase().query("song", new String[] {
					"album_id"
				}, "artist = ? AND album = ?", new String[] {
					song.getArtist(), song.getAlbum()
				},
					null, null, null);
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						result = c.getInt(0);
					}
					c.close();
				}
			} catch (Exception e) {}
			// No existing row for this artist and album pair means a fresh id from the album slot.
			if (result <= 0) result = nextId(2);
			lastAlbumKey = key;
			lastAlbumId = result;
		}
		return result;
	}
	/**
	 * Hands out increasing ids per slot; on first use the slot is seeded from the column's maximum
	 * but never below 900000000, so a table whose max(song_id) is 1234 yields 900000001 first,
	 * while a max of 900000005 yields 900000006.
	 */
	private int nextId(int slot) {
		if (idCounters[slot] == 0) {
			int n = 0;
			try {
				String col = "max(song_id)";
				if (slot == 1) col = "max(artist_id)";
				else if (slot == 2) col = "max(album_id)";
				Cursor c = getDatabase().query("song", new String[] {col }, null, null, null, null, null);
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						n = c.getInt(0);
					}
					c.close();
				}
			} catch (Exception e) {}
			idCounters[slot] = Math.max(n, 900000000);
		}
		idCounters[slot]++;
		return idCounters[slot];
	}
	/**
	 * Copies the song's artwork file beside the track as the sanitized album name with the
	 * artwork's extension, points the song's row and every row of its album at the copy in one
	 * transaction, then refreshes the album image cache; returns FALSE for a missing id, path or
	 * artwork path or on a database error.
	 */
	public final Boolean saveArtwork(Song song) {
		if ((song == null) || (song.getId() <= 0) || (song.getPath() == null) ||
				(song.getArtworkPath() == null)) {
			return Boolean.FALSE;
		}
		File tempFile = new File(song.getArtworkPath());
		File tracksFile = new File(song.getPath());
		File directory = tracksFile.getParentFile();
		String ext = Utils.getExtension(tempFile);
		String fileName = BaseMusicFile.sanitizeFileName(song.getAlbum()).trim();
		File artFile = new File(directory, fileName + "." + ext);
		Utils.copyFile(tempFile, artFile);
		// The song now refers to the copied file, so both the database update and the cache
		// refresh below use the new path.
		song.setArtworkPath(artFile.getPath());
		try {
			getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("album", song.getAlbum());
			values.put("artwork", song.getArtworkPath());
			getDatabase().update("song", values, "song_id = ?", new String[] {
				Integer.toString(song.getId())
			});
			// Rows of the same album share the artwork path only when the album id is positive;
			// otherwise just the song's own row changes.
			if (song.getAlbumId() > 0) {
				values = new ContentValues();
				values.put("artwork", song.getArtworkPath());
				getDatabase().update("song", values, "album_id = ?", new String[] {
					Integer.toString(song.getAlbumId())
				});
			}
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError("MusicIndexUtil", "Error saving artwork.", e);
			// The copied file stays in place when the database update fails; only the rows are
			// rolled back by endTransaction.
			return Boolean.FALSE;
		} finally {
			getDatabase().endTransaction();
		}
		if (song.getAlbumId() > 0) {
			AlbumArtCache cache = MyTunesApp.getImageDb();
			// The memory cache entry for the album, keyed "l" plus the album id, is removed before
			// re-caching with forceUpdate so the old image is not served again.
			cache.memoryCache.remove("l" + song.getAlbumId());
			MyTunesApp.cacheImage(song.getAlbumId(), song.getArtistId(), song.getYear(), song.getArtworkPath(), song.getPath(), true);
		}
		song.clearSavedState();
		return Boolean.TRUE;
	}
}
