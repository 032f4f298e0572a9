/*
 * Reads and writes the device's audio library through the MediaStore content provider while
 * MyTunesApp reports the index as never rebuilt, and otherwise through the app's own SongIndex.
 * Callers pass a small pattern syntax that parseSelection turns into a Selection, which
 * queryByField or the index queries then apply. The reader fields turn cursors into media items
 * via readAll, readFirst or readEach, and each of these closes any non-null cursor it is given.
 * Playlist writes go through writePlaylist, which keeps MediaStore member rows and a cached song
 * list in the index, keyed by playlist id, in step.
 */
package com.mivivia.music.library;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.Utils;
import com.mivivia.music.index.IndexRecord;
import com.mivivia.music.index.SongIndex;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public final class MediaStoreUtil {
    /**
     * Negative id for the generated smartlist. In getPlaylistSongs it fails the playlistId >= 0
     * test, so the member and cache lookups are skipped and the list comes from
     * querySmartlistSongs instead.
     */
    public static int smartListId = -99;
    
    private Context context = null;
    
    private ContentResolver resolver = null;
    
    /**
     * Gateway for the generic query, update and delete calls. Inserts, single-row lookups by URI
     * and playlist member queries go straight to resolver instead.
     */
    private ContentGateway store = null;
    
    /**
     * The reader columns arrays are used as query projections, so each mapper's reads by index
     * line up with the columns it asked for.
     */
    private ArtistReader artistReader = new ArtistReader(this);
    private AlbumReader albumReader = new AlbumReader(this);
    private SongDetailMapper songReader = new SongDetailMapper(this);
    private PlaylistMapper playlistReader = new PlaylistMapper(this);
    private SongMapper playlistMemberReader = new SongMapper(this);
    
    public MediaStoreUtil(Context context)
    {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.store = new ContentResolverGateway();
    }

    /**
     * Lists artists matching pattern. Until the index has been rebuilt they come from MediaStore;
     * after that they come from the index store, with listSizeLimit passed in and the results
     * sorted by the items' natural order.
     */
    public final ArrayList getArtists(String pattern)
    {
    	long t0 = SystemClock.uptimeMillis();
    	ArrayList artists;
        if (MyTunesApp.isNeverRebuilt())
        {
            artists = readAll(queryByField(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistReader.columns, pattern, "artist"), artistReader, null);
        }
        else
        {
            Selection selection = parseSelection(pattern, "artist");
            // A null selection means no WHERE clause. Otherwise the single pattern value, if there
            // is one, becomes the only bound argument.
            artists = MyTunesApp.getIndexStore().getArtists(selection == null ? null : selection.clause, selection == null || selection.args == null ? null : new String[] { selection.args }, MyTunesApp.listSizeLimit);
            // Sorting is skipped when the index store returns null, and that null goes back to the
            // caller as is.
            if (artists != null)
                Collections.sort(artists);
        }
    	long elapsed = SystemClock.uptimeMillis() - t0;
    	String msg = "getArtists (" + pattern + "): " + elapsed;
        return artists;
    }

    /**
     * Counts artists by first letter. On the index path the pattern is ignored and every stored
     * artist name is counted; on the MediaStore path the pattern filters the rows.
     */
    public final ArrayList getArtistGroups(String pattern)
    {
    	long t0 = SystemClock.uptimeMillis();
        Cursor cursor = null;
        if (!MyTunesApp.isNeverRebuilt())
            cursor = MyTunesApp.getIndexStore().getArtistNames();
        else
            cursor = queryByField(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] { "artist" }, pattern, "artist");

        Hashtable grouptable = new Hashtable();
        if (cursor != null)
        {
            int index_name = cursor.getColumnIndex("artist");
            // On an empty cursor, moveToFirst leaves it past the end, so the loop body never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
            	String s = cursor.getString(index_name);
            	// Null and blank names are skipped. The group key is the upper-cased first
            	// character of the name returned by Artist.toSortName, not of the raw name.
            	if (s != null) {
            		s = s.trim();
	            	if (s.length() > 0)
	            	{
	                    String sortName = Artist.toSortName(s);
	            		Character c = Character.toUpperCase(sortName.charAt(0));
	            		ArtistGroup group = (ArtistGroup)grouptable.get(c);
	            		if (group == null)
	            		{
	            			group = new ArtistGroup(c);
	                		grouptable.put(c, group);
	            		}
	            		group.incrementCount();
	            	}
            	}
            }

            cursor.close();
        }
        // Hashtable order is undefined, so the groups are sorted by their natural order before
        // they are returned.
        ArrayList result = new ArrayList(grouptable.values());
    	Collections.sort(result);
    	long elapsed = SystemClock.uptimeMillis() - t0;
    	String msg = "getArtistGroups (" + pattern + "): " + elapsed;
        return result;
    	
    }
    
    /**
     * Returns albums for a pattern. Three keyword patterns select fixed lists of at most 20 albums
     * from the index. When artist prefix search is enabled and the pattern is an artist filter,
     * playlists whose names start with the artist name are appended after the albums.
     */
    public final ArrayList getAlbums(String pattern)
    {
    	Comparator c;
    	// An artist filter such as "artist|Name" orders by artist, and anything else orders by
    	// name. The comparator is applied only to the MediaStore read and the general index query;
    	// the keyword lists keep the order the index returns.
    	if (pattern != null && pattern.contains("artist|")) {
    		c = SongSorter.createArtistComparator();
    	} else {
    		c = SongSorter.createNameComparator();
    	}
    	long t0 = SystemClock.uptimeMillis();
        ArrayList albums;
        if (MyTunesApp.isNeverRebuilt()) {
            albums = readAll(queryByField(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumReader.columns, pattern, "album"), albumReader, c);
        } else if (pattern != null && pattern.equals("random_albums")) {
            // Random order over the albums that pass both filters, capped at 20.
            albums = MyTunesApp.getIndexStore().queryAlbums(null, null, "(" + MyTunesApp.ratingSumFilter + ") AND (" + MyTunesApp.songCountFilter + ")", 20, "random()");
        } else if (pattern != null && pattern.equals("recent_albums")) {
			albums = MyTunesApp.getIndexStore().queryAlbums(null, null, MyTunesApp.songCountFilter, 20, "album_date_added desc");
		} else if (pattern != null && pattern.equals("frequent_albums")) {
			// Orders by plays per song. Multiplying by 1000 before dividing keeps three fractional
			// digits under integer division, so 7 plays over 3 songs scores 2333 rather than 2.
			// Ties go to the most recently added album.
			albums = MyTunesApp.getIndexStore().queryAlbums(null, null, MyTunesApp.songCountFilter, 20, "sum(play_count + local_play_count) * 1000 / numsongs desc, album_date_added desc");
		} else {
            Selection selection = parseSelection(pattern, "album");
            albums = MyTunesApp.getIndexStore().queryAlbums(selection == null ? null : selection.clause, selection == null || selection.args == null ? null : new String[] { selection.args }, null, MyTunesApp.listSizeLimit, null);
            if (c != null)
                Collections.sort(albums, c);
        }
    	long elapsed = SystemClock.uptimeMillis() - t0;
    	String msg = "getAlbums (" + pattern + "): " + elapsed;
		// The empty branch adds no playlists. The else branch runs only when both prefix flags are
		// on and the pattern starts with "artist".
		if (!MyTunesApp.artistPrefixSearch || !MyTunesApp.prefixSearchEnabled || pattern == null || !pattern.startsWith("artist")) {
			;
		}
        else {
    		StringBuilder sb = new StringBuilder();
    		int i = pattern.indexOf('|');
    		// This needs a non-empty prefix before '|' and at least one character after it;
    		// otherwise sb stays empty and nothing is appended.
    		if (i > 0 && pattern.length() > i + 1) {
    			String s = pattern.substring(i + 1).trim();
    			String lowerName = s.toLowerCase();
    			sb.append("name LIKE ");
    			DatabaseUtils.appendEscapedSQLString(sb, s + '%');
    			// A leading article is tried both with and without it. For example, "artist|The
    			// Foo" builds name LIKE 'The Foo%' OR name LIKE 'Foo%'. The length checks require
    			// text after the article.
    			if (lowerName.startsWith("the ") && lowerName.length() > 4) {
    				sb.append(" OR name LIKE ");
    				DatabaseUtils.appendEscapedSQLString(sb, s.substring(4).trim() + '%');
    			} else if (lowerName.startsWith("a ") && lowerName.length() > 2) {
    				sb.append(" OR name LIKE ");
    				DatabaseUtils.appendEscapedSQLString(sb, s.substring(2).trim() + '%');
    			} else if (lowerName.startsWith("an ") && lowerName.length() > 3) {
    				sb.append(" OR name LIKE ");
    				DatabaseUtils.appendEscapedSQLString(sb, s.substring(3).trim() + '%');
    			}
    		}
    		// The outer parentheses send the clause down parseSelection's '(' branch, which uses
    		// it as raw SQL with no bound argument after stripping them. parseSelection looks for
    		// '|' first, so this holds only when the name contains none.
    		String playlistSelection = sb.length() > 0 ? '(' + sb.toString() + ')' : null;
    		if (playlistSelection != null) {
    			ArrayList list = getPlaylists(playlistSelection);
    			// The playlists go after the already sorted albums and are not sorted in among
    			// them.
    			if (!list.isEmpty()) {
    				albums.addAll(list);
    			}
    		}
        }
        
        return albums;
    }
    
    /**
     * Counts albums by first letter. Once the index is rebuilt, the index store supplies the
     * groups directly. Otherwise MediaStore album names, filtered by pattern, are trimmed and
     * counted by their upper-cased first character, and null or blank names are skipped.
     */
    public final ArrayList getAlbumGroups(String pattern)
    {
    	long t0 = SystemClock.uptimeMillis();
		ArrayList result;
		if (!MyTunesApp.isNeverRebuilt()) {
			result = MyTunesApp.getIndexStore().getAlbumGroups();
		} else {
	        Cursor cursor = queryByField(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "album" }, pattern, "album");
	        Hashtable grouptable = new Hashtable();
	        if (cursor != null) {
	            int index_name = cursor.getColumnIndex("album");
	            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	            	String s = cursor.getString(index_name);
	            	if (s != null) {
		            	s = s.trim();
		            	if (s.length() > 0) {
		            		Character c = Character.toUpperCase(s.charAt(0));
		            		AlbumGroup group = (AlbumGroup)grouptable.get(c);
		            		if (group == null) {
		            			group = new AlbumGroup(c);
		                		grouptable.put(c, group);
		            		}
		            		group.incrementCount();
		            	}
	            	}
	            }
	            cursor.close();
	        }
	        result = new ArrayList(grouptable.values());
	    	Collections.sort(result);
	    	long elapsed = SystemClock.uptimeMillis() - t0;
	    	String msg = "getAlbumGroups (" + pattern + "): " + elapsed;
		}
    	
        return result;
    }
        
    /**
     * Looks up one MediaStore audio row by its id, with no extra details loaded.
     */
    public final Song getSong(int mediaId)
    {
        return getSong(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId), 0);
    }

    public final Song getSong(Uri uri, int detailsLevel)
    {
    	Song song;
    	String uriType = uri.toString();
    	// file: URIs are resolved by path through findSong without importing, and any failure
    	// there gives null. Other URIs are queried directly, and readSong returns null when no row
    	// matches.
    	if (uriType.startsWith("file:")) {
    		song = null;
    		try {
    			song = findSong(new File(uri.getPath()), false, detailsLevel);
    		}
    		catch (Exception e) {
    			song = null;
    		}
    	}
    	else {
    		song = readSong(resolver.query(uri, songReader.columns, null, null, null), detailsLevel);
    	}
        return song;
    }

    /**
     * The app setting decides whether an unknown file is imported.
     */
    public final Song getSong(File file)
    {
        return findSong(file, MyTunesApp.importMissingSongs, 0);
    }

    /**
     * Matches on the MediaStore _data column, which holds the file path. When this returns, the
     * result is never null: a file with no matching row is imported if requested, and failing that
     * it is wrapped in a bare Song built from the file.
     */
    public final Song findSong(File file, boolean importIfMissing, int detailsLevel)
    {
        Song song = null;
        song = readSong(queryByValue(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songReader.columns, "_data", file.getPath()), detailsLevel);
        if (importIfMissing && song == null) {
            song = MyTunesApp.importSong(file, this);
        }
        if (song == null) {
            song = new Song(file);
        }
        return song;
    }

    public final ArrayList getSongs(String pattern)
    {
    	return getSongs(pattern, MyTunesApp.isNeverRebuilt());
    }

    /**
     * forceMediaStore reads from the provider instead of the index. Album filters (a pattern
     * containing "album_id|") sort by track number, and all others sort by title.
     */
    public final ArrayList getSongs(String pattern, boolean forceMediaStore)
    {
        Comparator comparator;
    	if (pattern != null && pattern.contains("album_id|")) {
            comparator = SongListSorter.trackNumberComparator();
        } else {
            comparator = SongListSorter.titleComparator();
        }
    	long t0 = SystemClock.uptimeMillis();
        ArrayList songs;
        if (forceMediaStore) {
            songs = readAll(queryByField(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songReader.columns, pattern, "title"), songReader, comparator);
        } else if (pattern != null && pattern.equals("random_songs")) {
        	// Each song's score is multiplied by a random factor from 0 to 9999, so higher scores
        	// tend to sort first but not always. The top 50 are then shuffled, so the final order
        	// is random.
        	songs = MyTunesApp.getIndexStore().querySongs(MyTunesApp.ratingFilter, null, "(" + MyTunesApp.scoreExpression + ") * abs(random() % 10000) desc", 50, null);
        	Collections.shuffle(songs);
		} else if (pattern != null && pattern.equals("recent_songs")) {
			songs = MyTunesApp.getIndexStore().querySongs(MyTunesApp.ratingFilter, null, "date_added desc", 50, null);
		} else if (pattern != null && pattern.equals("frequent_songs")) {
			songs = MyTunesApp.getIndexStore().querySongs(MyTunesApp.ratingFilter, null, "(play_count + local_play_count) desc", 50, null);
		} else {
			// The index names some columns differently, so MediaStore names in the pattern are
			// renamed before parsing: "_data|x" becomes "path|x" and "_size" becomes "file_size".
			// The replacement runs on the whole string, value included.
			String indexPattern = pattern;
			if (indexPattern != null) {
				if (indexPattern.contains("_data")) {
					indexPattern = indexPattern.replace("_data", "path");
				}
				if (indexPattern.contains("_size")) {
					indexPattern = indexPattern.replace("_size", "file_size");
				}
			}
            
            Selection selection = parseSelection(indexPattern, "title");
            // On this path the comparator is handed to the index store rather than applied
            // afterwards.
            songs = MyTunesApp.getIndexStore().querySongs(selection == null ? null : selection.clause, selection == null || selection.args == null ? null : new String[] { selection.args }, null, MyTunesApp.listSizeLimit, comparator);
        }
    	long elapsed = SystemClock.uptimeMillis() - t0;
    	String msg = "getSongs (" + pattern + "): " + elapsed;
        
        return songs;
    }

    /**
     * Streams matching songs to listener one at a time, always from MediaStore whatever the index
     * state. Returns how many songs the listener accepted.
     */
    public final int forEachSong(String pattern, LibraryListener listener)
    {
        return readEach(queryByField(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songReader.columns, pattern, "title"), songReader, listener);
    }

    /**
     * Maps the first row and adds detail according to the bits of detailsLevel. Any non-zero level
     * loads details from the index store, and bit 0x02 also fills missing artwork from the song's
     * album row. For example, level 1 loads details only, while level 2 or 3 does both.
     */
    private Song readSong(Cursor cursor, int detailsLevel)
    {
        Song song = (Song)readFirst(cursor, songReader);
        if (song != null) {
        	if (detailsLevel > 0) {
        		MyTunesApp.getIndexStore().loadSongDetails(song);
        	}
        	if ((detailsLevel & 0x02) > 0 && song.getArtworkPath() == null)
        	{
        		int albumId = song.getAlbumId();
        		Uri albumUri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
        		Album album = (Album)readFirst(resolver.query(albumUri, albumReader.columns, null, null, null), albumReader);
        		song.setArtworkPath(album.getArtworkPath());
        	}
        }
        return song;
    }

    /**
     * Counts songs by the first letter of the title, always read from MediaStore whatever the
     * index state.
     */
    public final ArrayList getSongGroups(String pattern)
    {
        Cursor cursor = queryByField(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "title" }, pattern, "title");
        Hashtable grouptable = new Hashtable();
        if (cursor != null) {
            int index_name = cursor.getColumnIndex("title");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            	String s = cursor.getString(index_name);
            	if (s != null) {
	            	s = s.trim();
	            	if (s.length() > 0) {
	            		Character c = Character.toUpperCase(s.charAt(0));
	            		SongGroup group = (SongGroup)grouptable.get(c);
	            		if (group == null) {
	            			group = new SongGroup(c);
	                		grouptable.put(c, group);
	            		}
	            		group.incrementCount();
	            	}
            	}
            }
            cursor.close();
        }
        ArrayList result = new ArrayList(grouptable.values());
        Collections.sort(result);
        return result;
    }

    /**
     * Returns the number of rows the gateway updated for the song's URI.
     */
    public final int updateMediaStore(Song song, ContentValues values) {
    	return this.store.update(song.getUri(), values);
    }

    public final boolean deleteSong(String file_path)
    {
        // True when at least one row with exactly that path was removed.
        return this.store.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { file_path }) > 0;
    }

    public final ArrayList getPlaylistSongs(int playlistId) {
		return getPlaylistSongs(playlistId, SongListSorter.playOrderComparator());
	}

    /**
     * Counts the member rows in MediaStore, stores that count on pl and returns it.
     */
    public final int refreshPlaylistCount(Playlist pl) {
    	Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", pl.getId());
    	Cursor cursor = resolver.query(membersUri, new String[] { "_id" }, null, null, null);
    	int count = cursor.getCount();
    	cursor.close();
    	pl.setSongCount(count);
    	return pl.getSongCount();
    }

    /**
     * Resolves a playlist's songs in order of preference. Indexed playlists are first regenerated
     * by runSmartlist, and any failure there is ignored. Then the cached song list is used if
     * there is one, or else the MediaStore members sorted by comparator. The sentinel id is
     * answered by a fresh smartlist query. If all of that yields nothing, the playlist's name is
     * tried as a playlist file path.
     */
    public final ArrayList getPlaylistSongs(int playlistId, Comparator comparator)
    {
        ArrayList songs = null;
        if (playlistId >= 0)
        {
        	if (MyTunesApp.isIndexed(playlistId)) {
	            try {
	                // Build and execute smartlist query
	            	MyTunesApp.getIndexStore().runSmartlist(playlistId, this);
	            }
	            catch (Exception e) {
	            	;
	            }
        	}
            // A cached list wins over member rows because it can hold songs that writePlaylist
            // could not insert as members.
            IndexRecord record = MyTunesApp.getIndexStore().loadSongList(4, Integer.toString(playlistId));
            if (record != null) {
            	songs = record.items;
            } else {
            	Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            	songs = readAll(resolver.query(membersUri, playlistMemberReader.columns, null, null, null), playlistMemberReader, comparator);
            }
        }
        // For the sentinel id the smartlist query replaces whatever was found above. Errors are
        // logged and leave songs null, so the fallbacks below still apply.
        if (playlistId == smartListId)
        {
            // Build and execute smartlist query
        	try {
        		songs = MyTunesApp.getIndexStore().querySmartlistSongs(MyTunesApp.getSmartlist(), true);
        	}
        	catch (Exception e) {
        		Logger.logError("MediaStoreUtil", "Error generating smartlist", e);
        	}
        }
        // getPlaylist returns null for negative ids, so negative ids other than the sentinel end
        // with an empty list, which is returned instead of null.
        if (songs == null || songs.size() <= 0) {
			Playlist pl = getPlaylist(playlistId);
			if (pl != null) {
				songs = loadPlaylistFile(pl.getName());
			}
        }
        if (songs == null) {
        	songs = new ArrayList();
        }
        return songs;
    }
    
    /**
     * Returns null if the file does not exist or loading throws, which lets callers fall through
     * to other sources.
     */
    public final ArrayList loadPlaylistFile (String playlistPath) {
    	ArrayList songs = null;
		try {
			File playlistFile = new File(playlistPath);
			if (playlistFile.exists()) {
				songs = PlaylistLoader.loadPlaylist(playlistFile, this, true);
			}
		}
		catch (Exception e) {
			;
		}
		return songs;
    }
    
    /**
     * Replaces a playlist's members. sneakyThrow lets the not-found exception, and any other
     * failure, escape unchecked.
     */
    public final Playlist updatePlaylist(int playlistId, ArrayList songs) {
    	try {
	    	Playlist pl = null;
	    	pl = getPlaylist(playlistId);
	    	if (pl == null) {
	            throw new Exception("Unable to find playlist " + playlistId + ".");
	    	}
	    	pl = writePlaylist(pl, songs, true);
	    	return pl;
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    }
    
    /**
     * Saves songs under a playlist name. An existing playlist with that name is reused and its
     * members are cleared first; otherwise a new one is created and re-read from the returned URI.
     * If the insert or the re-read fails, an exception escapes unchecked.
     */
    public final Playlist savePlaylist(String playlistName, ArrayList songs) {
    	try {
	    	boolean update = false;
	    	Playlist pl = null;
	    	pl = readPlaylist(queryByValue(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistReader.columns, "name", playlistName));
	    	if (pl != null) {
	    		update = true;
	    	}
	    	else {
	            ContentValues values = new ContentValues();
	            values.put("name", playlistName);
	            Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
	            if (playlistUri != null) {
	            	pl = getPlaylist(playlistUri);
	            }
				if (pl == null) {
		            throw new Exception("Unable to create playlist '" + playlistName + "'.");
				}
	    	}
	    	// update also serves as the clear flag, since a newly created playlist has no members
	    	// to delete.
	    	pl = writePlaylist(pl, songs, update);
	    	return pl;
    	} catch (Throwable t) {
    		throw sneakyThrow(t);
    	}
    }

	/**
	 * Writes songs as member rows, with play_order equal to each song's list position. Songs with
	 * ids outside 0 to 899999999 are not inserted but still take a position, and if any exist the
	 * whole list is saved to the index cache. For example, ids 5, -1, 7 give member 5 at order 0
	 * and member 7 at order 2, a cached copy of all three songs, and a count of 3.
	 */
	private Playlist writePlaylist(Playlist pl, ArrayList songs, boolean clear) {
		Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", pl.getId());
        if (clear) {
            resolver.delete(membersUri, null, null);
        }
        // The old cached list is dropped before writing, so a list made only of member rows is not
        // shadowed by a stale cache in getPlaylistSongs.
        clearPlaylistCache(pl.getId());
        int i = 0;
        if (songs != null && songs.size() > 0) {
	        Iterator iterator = songs.iterator();
            boolean text = false;
	        while(iterator.hasNext()) {
	            Song song = (Song)iterator.next();
	        	if (song.getId() >= 0 && song.getId() < 900000000) {
		            ContentValues itemValues = new ContentValues();
		            itemValues.put("audio_id", Integer.valueOf(song.getId()));
		            itemValues.put("play_order", Integer.valueOf(i));
		            resolver.insert(membersUri, itemValues);
	        	} else {
	        		text = true;
	        	}
	            i++;
	        }
	        if (text) {
	        	MyTunesApp.getIndexStore().saveSongList(4, Integer.toString(pl.getId()), 0, 0, 0, songs);
	        }
        }
        // The count includes songs that were not inserted as members.
        pl.setSongCount(i);
		return pl;
	}

	private static void clearPlaylistCache(int pl_id) {
    	MyTunesApp.getIndexStore().deleteSongList(4, Integer.toString(pl_id));
	}

    /**
     * Deletes the playlist row. If that removed something and the playlist is indexed, its
     * smartlist row and its stored text file are removed as well. The cached song list is cleared
     * even when nothing was deleted.
     */
    public final int deletePlaylist(int playlistId)
    {
        Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
        int ret = resolver.delete(playlistUri, null, null);
        if (ret > 0 && MyTunesApp.isIndexed(playlistId)) {
        	SongIndex index = MyTunesApp.getIndexStore();
        	StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM smartlist");
            sql.append(" WHERE playlist_id = ?");
            index.getDatabase().execSQL(sql.toString(), new Object[] { Integer.valueOf(playlistId) });
            // Removing the entry from the names map returns the stored file name, if there is one,
            // and that file is deleted from the app's private storage.
            String textfile = (String) index.getSmartlistNames().remove(Integer.valueOf(playlistId));
            if (textfile != null) {
                MyTunesApp.getContext().deleteFile(textfile);
            }
        }
        clearPlaylistCache(playlistId);
        return ret;
    }

    /**
     * Negative ids, such as the smartlist sentinel, are not renamed and report 0 rows.
     */
    public final int renamePlaylist(int playlistId, String newName)
    {
    	int ret = 0;
    	if (playlistId >= 0) {
	        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
	        ContentValues values = new ContentValues();
	        values.put("name", newName);
	        ret = resolver.update(uri, values, null, null);
    	}
        return ret;
    }

    /**
     * Returns null for negative ids or when no row matches.
     */
    private Playlist getPlaylist(int playlistId)
    {
    	Playlist h = null; 
        if (playlistId >= 0)
        {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
            h = getPlaylist(uri);
        }
        return h;
    }

    private Playlist getPlaylist(Uri playlistUri) {
		return readPlaylist(resolver.query(playlistUri, playlistReader.columns, null, null, null));
	}

    public final ArrayList getPlaylists(String pattern)
    {
        return readPlaylists(queryByField(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistReader.columns, pattern, "name"));
    }

    /**
     * Lists only the playlists whose ids come from getSmartlistIds. The clause is wrapped in
     * parentheses so parseSelection passes it through as raw SQL.
     */
    public final ArrayList getPlaylists()
    {
        String s = MyTunesApp.getIndexStore().getSmartlistIds();
        s = "(_id in (" + s + "))";
        return readPlaylists(queryByField(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistReader.columns, s, "name"));
    }
    
    
  
    private ArrayList readPlaylists(Cursor cursor)
    {
        return readAll(cursor, playlistReader, null);
    }

    private Playlist readPlaylist(Cursor cursor)
    {
        return (Playlist)readFirst(cursor, playlistReader);
    }

    /**
     * Deletes every playlist, song, album and artist row on the external volume, starting with the
     * playlists.
     */
    public final void clearLibrary()
    {
        resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null);
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        resolver.delete(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null);
        resolver.delete(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null);
    }
    
	public static void refreshSettings() {
		MyTunesApp.clearImages();
	}

	

    /**
     * Brings MediaStore playlists into line with their sources while holding a partial wake lock.
     * Indexed smartlists are left alone. A playlist whose name is the path of an existing file is
     * rebuilt from that file. One with an empty name is recounted and deleted if it has no
     * members. Progress advances once per playlist, and the loop stops after the current playlist
     * when cancel is requested.
     */
    public final void syncPlaylists(TaskHost dialog)
    {
    	ArrayList playlists = getPlaylists(null);
    	SongIndex index = MyTunesApp.getIndexStore();
    	boolean stopped = false;
    	if (dialog != null) {
    		dialog.setProgressMax(playlists.size());
    	}
		PowerManager.WakeLock wl = Utils.acquireWakeLock(null, PowerManager.PARTIAL_WAKE_LOCK, "MediaStoreUtil");
		ArrayList songs = null;
    	Iterator iterator = playlists.iterator();
    	PlayOrderComparator comparator = null;
		while (iterator.hasNext() && !stopped) {
			Playlist playlist = (Playlist)iterator.next();
			// keep smartlist data
			if (!index.hasSmartlist(playlist.getId())) {
				String textfile = playlist.getName();
				if (textfile != null && textfile.length() > 0) {
					File file = new File(textfile);
					if (file.exists()) {
		                // Load or write failures for one playlist are ignored so the remaining
		                // playlists still sync.
		                try {
		                	if (comparator == null) {
		                		comparator = SongListSorter.playOrderComparator();
		                	}
		                	songs = loadPlaylistFile(playlist.getName());
		            		playlist = writePlaylist(playlist, songs, true);
		            	}
		            	catch (Exception e) {
		            		;
		            	}
					}
				} else {
					int n = refreshPlaylistCount(playlist);
					if (n <= 0) {
						n = deletePlaylist(playlist.getId());
					}
				}
			}
			if (dialog != null)
			{
				dialog.stepProgress();
			}
			stopped = dialog != null && dialog.isCancelRequested();
		}
       	Utils.releaseWakeLock(wl);
    }

    /**
     * Runs a pattern query. A null or empty pattern queries all rows.
     */
    private Cursor queryByField(Uri uri, String[] columns, String pattern, String field)
    {
        Selection selection = parseSelection(pattern, field);
        return query(uri, columns, selection);
    }
    
    /**
     * Exact match with the value bound as an argument, so the value needs no escaping.
     */
    private Cursor queryByValue(Uri uri, String[] columns, String field, String value)
    {
        return query(uri, columns, new Selection(this, field + " = ?", value));
    }

    /**
     * With a null selection the gateway is called with no clause and no arguments.
     */
    private Cursor query(Uri uri, String[] columns, Selection selection) {
        Cursor cursor = null;
        if (selection != null) {
            cursor = store.query(uri, columns, selection != null ? selection.clause : null, selection == null || selection.args == null ? null : new String[] { selection.args });
        } else {
            cursor = store.query(uri, columns, null, null);
        }
        return cursor;
    }

    private Selection parseSelection(String querySelection, String fieldName)
    {
        Selection selection = null;
        if (querySelection != null && querySelection.length() > 0) {
        	int i = querySelection.indexOf('|');
            if (i > 0) {
            	// If the part before '|' is blank after trimming, charAt(0) throws and the catch
            	// falls back to a LIKE search on fieldName over the whole pattern, '|' included.
            	try {
		            String s = querySelection.substring(0, i).trim();
		            String value = querySelection.substring(i + 1);
		            if (s.charAt(0) == '@') {
		                s = s.substring(1);
		                s = s + " like ?";
		                value = value + '%';
		                selection = new Selection(this, s, value);
		            } else if (s.charAt(0) == '#') {
		                s = s.substring(1);
		                s = s + " like ?";
		                value = '%' + value + '%';
		                selection = new Selection(this, s, value);
		            } else if (s.charAt(0) == '$') {
		                s = s.substring(1);
		                s = s + " like ?";
		                value = '%' + value;
		                selection = new Selection(this, s, value);
		            } else {
		                s = s + " = ?";
		                selection = new Selection(this, s, value);
		            }
            	}
            	catch (Exception e) {
            		// assume not a field selection
            		selection = new Selection(this, fieldName + " like ?", '%' + querySelection + '%');
            	}
            } else {
            	// Raw clauses come from callers such as getAlbums and getPlaylists, and no
            	// argument is bound. A string of two characters or fewer, or one without a closing
            	// ')', is used unstripped.
            	if (querySelection.charAt(0) == '(') {
            		int q = querySelection.length();
            		if (q > 2 && querySelection.charAt(q - 1) == ')') {
            			querySelection = querySelection.substring(1, q - 1);
            		}
            		selection = new Selection(this, querySelection, null);
            	} else {
            		fieldName = fieldName + " like ?";
            		querySelection = '%' + querySelection + '%';
            		selection = new Selection(this, fieldName, querySelection);
            	}
            }
        }
        return selection;
    }

    /**
     * Maps up to listSizeLimit rows, then closes the cursor and sorts the list. A null comparator
     * sorts by the items' natural order, and a null cursor gives an empty list.
     */
    private static ArrayList readAll(Cursor cursor, CursorMapper mapper, Comparator comparator)
    {
        ArrayList list = new ArrayList();
        if (cursor != null)
        {
        	int count = 0;
            // The loop ends early when the mapper returns null past the last row, and the count
            // bound caps long results.
            for (cursor.moveToFirst(); count < MyTunesApp.listSizeLimit; cursor.moveToNext()) {
            	MediaItem item = mapper.map(cursor);
                if (item == null) break;
                list.add(item);
                count++;
            }
            cursor.close();
            Collections.sort(list, comparator);
        }
        return list;
    }

    /**
     * Unlike readAll, there is no size cap and no sort. An exception from mapping or from the
     * listener ends the walk quietly, but the cursor is still closed and onFinish is still called.
     * The count includes only items the listener accepted.
     */
    private static int readEach(Cursor cursor, CursorMapper mapper, LibraryListener listener)
    {
    	int count = 0;
        if (cursor != null)
        {
        	listener.onStart(cursor.getCount());
            cursor.moveToFirst();
            try {
                MediaItem item;
            	while ((item = mapper.map(cursor)) != null && listener.onItem(item)) {
            		count++;
                    cursor.moveToNext();
                }

            }
            catch (Exception e) {
            	;
            }
            cursor.close();
            listener.onFinish();
        }
        return count;
    }

    /**
     * Maps only the first row. On an empty cursor the mapper's isAfterLast check gives null.
     */
    private static MediaItem readFirst(Cursor cursor, CursorMapper mapper)
    {
        MediaItem item = null;
        if (cursor != null)
        {
            cursor.moveToFirst();
            item = mapper.map(cursor);
            cursor.close();
        }
        return item;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
