/*
 * Builds the lists the library browser shows. Most query methods encode a search as "field|value",
 * sometimes with a match-mode prefix; artist groups instead get a SQL LIKE expression. Each query
 * string goes, with a display title, into a new ArtistList, AlbumList, SongList or PlaylistDisplay
 * bound to the same activity. Voice search goes through AsyncAction: voiceSearch wraps the phrases
 * in a VoiceSearchTask, whose call runs parseVoiceCommand to turn them into an index clause and
 * try artist, album, song and playlist lookups. smartlistQuery installs a new smart list in the
 * app and then shows it through currentPlaylistSongs.
 */
package com.mivivia.view.library;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.music.index.SongIndex;
import com.mivivia.music.library.Album;
import com.mivivia.music.library.Artist;
import com.mivivia.music.library.ArtistGroup;
import com.mivivia.music.library.Genre;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Playlist;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.smartlist.Smartlist;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class BrowseQueries {
    /**
     * Columns indexed by voice search type: 0 artist, 1 album, 2 title, 3 name. parseVoiceCommand
     * puts searchFields[type] in place of "{name}", so this order must match the type numbers in
     * its switch.
     */
    public static final String[] searchFields = new String[] {
        "artist", "album", "title", "name"
    };

    /**
     * Passed to every list built here; voice search also uses it for strings and progress.
     */
    private DisplayParentActivity activity = null;

    public BrowseQueries(DisplayParentActivity activity) {
        this.activity = activity;
    }

    // Prefix that marks the match mode in a query.
    private static String modeSymbol(int matchMode) {
        // Mode 1 gives "@", mode 0 gives "#", and any other value gives no prefix. For example,
        // artistQuery("Beck", 1) builds "@artist|Beck".
        return matchMode == 1 ? "@" :
                    matchMode == 0 ? "#" : "";
    }

    public final ArtistList artistQuery(String artistLike, int matchMode) {
        // The raw search text doubles as the list title.
        String query = modeSymbol(matchMode) + "artist|" + artistLike;
        return new ArtistList(activity, query, artistLike);
    }

    public final ArtistList artistGroupQuery(ArtistGroup group) {
        // Single quotes are doubled so the title can sit inside a SQL string literal, e.g. O'Brien
        // becomes O''Brien; the unescaped title is still used as the list title.
        String prefix = group.getTitle().replace("'", "''");
        StringBuilder query = new StringBuilder();
        query.append('(');
        // With articles counted, the group is a plain prefix match on the artist name.
        if (!MyTunesApp.ignoreArticles) {
            query.append("artist LIKE '").append(prefix).append("%'");
        } else {
            // With articles ignored, the T group leaves out names starting "The ", and the A group
            // leaves out "A " and "An ". Those names are picked up instead by the group of the
            // word after the article.
            if (group.getTitle().equals("T")) {
                query.append('(');
                query.append("artist LIKE 'T%'");
                query.append(" AND artist NOT LIKE 'The %'");
                query.append(')');
            } else if (group.getTitle().equals("A")) {
                query.append('(');
                query.append("artist LIKE 'A%'");
                query.append(" AND artist NOT LIKE 'A %'");
                query.append(" AND artist NOT LIKE 'An %'");
                query.append(')');
            } else {
                query.append("artist LIKE '").append(prefix).append("%'");
            }
        }
        // Adds names whose word after a leading article starts with the prefix. For example, group
        // "B" with articles ignored yields (artist LIKE 'B%' OR artist LIKE 'The B%' OR artist
        // LIKE 'A B%' OR artist LIKE 'An B%').
        if (MyTunesApp.ignoreArticles) {
            query.append(" OR artist LIKE 'The ").append(prefix).append("%'");
            query.append(" OR artist LIKE 'A ").append(prefix).append("%'");
            query.append(" OR artist LIKE 'An ").append(prefix).append("%'");
        }
        query.append(')');
        return new ArtistList(activity, query.toString(), group.getTitle());
    }

    public final ArtistList genreArtistQuery(Genre genre) {
        // The raw genre name goes into the query and the display title into the heading; the album
        // and song genre queries build the same string for their own list type.
        String query = "genre|" + genre.getRawName();
        return new ArtistList(activity, query, genre.getTitle());
    }

    public final AlbumList artistFilter(String artist, String title) {
        // Unlike artistQuery, this has no match-mode prefix, and the heading is passed separately
        // so it can differ from the name queried.
        String query = "artist|" + artist;
        return new AlbumList(activity, query, title);
    }

    public final AlbumList artistAlbumsQuery(Artist artist) {
        return artistFilter(artist.getName(), artist.getTitle());
    }

    public final AlbumList albumQuery(String albumLike, int matchMode) {
        String query = modeSymbol(matchMode) + "album|" + albumLike;
        return new AlbumList(activity, query, albumLike);
    }

    public final AlbumList genreAlbumQuery(Genre genre) {
        String query = "genre|" + genre.getRawName();
        return new AlbumList(activity, query, genre.getTitle());
    }

    public final SongList artistSongsQuery(Artist artist) {
        // Songs are selected by artist id rather than by name, with the artist's title as heading.
        return artistIdQuery(artist.getId(), artist.getTitle());
    }

    public final SongList artistIdQuery(int artistId, String title) {
        String query = "artist_id|" + artistId;
        return new SongList(activity, query, title);
    }

    public final SongList artistTitleFilter(String artist, String title) {
        String query = "artist|" + artist;
        return new SongList(activity, query, title);
    }

    public final SongList albumSongsQuery(Album album) {
        // Songs are selected by album id, with the album title as heading.
        return albumIdQuery(album.getAlbumId(), album.getTitle());
    }

    public final SongList albumIdQuery(int albumId, String name) {
        String query = "album_id|" + albumId;
        return new SongList(activity, query, name);
    }

    public final SongList playlistSongsQuery(Playlist playlist) {
        // Songs of a stored playlist, selected by its id.
        String query = "playlist_songs|" + playlist.getId();
        return new SongList(activity, query, playlist.getTitle());
    }

    public final SongList currentPlaylistSongs() {
        // Reads the smart list id from MediaStoreUtil and the name from MyTunesApp, so the list
        // shows whichever smart list was set last.
        String query = "playlist_songs|" +
                Integer.toString(MediaStoreUtil.smartListId);
        return new SongList(activity, query, MyTunesApp.getSmartlistName());
    }

    public final SongList titleQuery(String title, int matchMode) {
        String query = modeSymbol(matchMode) + "title|" + title;
        return new SongList(activity, query, title);
    }

    public final SongList genreSongsQuery(Genre genre) {
        String query = "genre|" + genre.getRawName();
        return new SongList(activity, query, genre.getTitle());
    }

    public final PlaylistDisplay nameQuery(String name, int nameMatchMode) {
        String query = modeSymbol(nameMatchMode) + "name|" + name;
        return new PlaylistDisplay(activity, query, name);
    }

    /**
     * The task key and the waiting and searching strings go to AsyncAction, which runs
     * VoiceSearchTask; markStarted is called on the activity before execution begins.
     */
    public final void voiceSearch(ArrayList commands) {
        VoiceSearchTask task = new VoiceSearchTask(this, commands);
        activity.markStarted();
        new AsyncAction(activity, activity).executeSilentlyWithProgress(
                "load_voice_results", task,
                activity.getResourceString(R.string.waiting),
                activity.getResourceString(R.string.searching));
    }

    // Parses the spoken phrases and runs the search they describe.
    MediaObjectDisplay parseVoiceCommand(ArrayList commands) {
        String name = null;
        String action = null;
        final ArrayList names = new ArrayList();
        // Stays true until a phrase names a type; while true, the loop below tries every type from
        // the current one upward.
        boolean all = true;
        // Type numbers 0 to 3 index searchFields and the switch below.
        int type = 0;
        for (int i = 0; i < commands.size(); i++) {
            // Only the first four phrases are read.
            if (i >= 4) {
                break;
            }
            // Each phrase is parsed inside its own try, so an element that is not a String is
            // skipped and adds no name.
            try {
                name = ((String) commands.get(i)).trim();
                // A leading action word is stripped and remembered, and a later phrase overwrites
                // it. "playlist" is excluded so it is read as a type word. For example, "play
                // artist Beck" sets action "play", type 0 and adds the name "Beck".
                if (name.toLowerCase().startsWith("play") && !name.toLowerCase().startsWith("playlist")) {
                    action = "play";
                    name = name.substring(4).trim();
                } else if (name.toLowerCase().startsWith("insert")) {
                    action = "insert";
                    name = name.substring(6).trim();
                } else if (name.toLowerCase().startsWith("replace")) {
                    action = "replace";
                    name = name.substring(7).trim();
                } else if (name.toLowerCase().startsWith("queue")) {
                    action = "queue";
                    name = name.substring(5).trim();
                }
                // A type word is stripped and fixes the type; if several phrases name types, the
                // last one wins. A phrase with no type word is added whole.
                if (name.toLowerCase().startsWith("artist")) {
                    type = 0;
                    all = false;
                    names.add(name.substring(6).trim());
                } else if (name.toLowerCase().startsWith("album")) {
                    type = 1;
                    all = false;
                    names.add(name.substring(5).trim());
                } else if (name.toLowerCase().startsWith("song")) {
                    type = 2;
                    all = false;
                    names.add(name.substring(4).trim());
                } else if (name.toLowerCase().startsWith("playlist")) {
                    type = 3;
                    all = false;
                    names.add(name.substring(8).trim());
                } else {
                    names.add(name.trim());
                }
            } catch (Exception e) { }
        }
        LibraryLoader library = MyTunesApp.getSongLibrary();
        SongIndex index = MyTunesApp.getIndexStore();
        MediaStoreUtil query = MyTunesApp.getLibraryQuery();
        // The clause from the index covers all collected names; the "{name}" placeholder in it is
        // replaced per type below.
        String subExpr = index.buildVoiceSearchClause(names);
        ArrayList result = null;
        MediaObjectDisplay list = null;
        // Try the search types in turn until one returns results.
        while (list == null && type < 4) {
            // For example, type 1 puts "album" in place of "{name}" and wraps the clause in
            // parentheses.
            String expr = "(" + subExpr.replace("{name}", searchFields[type]) + ")";
            String title = activity.getString(R.string.search_results);
            switch (type) {
                case 0: // artist search
                    // A null or empty result leaves list null, so the loop can go on to the next
                    // type.
                    result = query.getArtists(expr);
                    if (result != null && result.size() > 0) {
                        list = new ArtistList(activity, result, title);
                    }
                    break;
                case 1: // album search
                    result = query.getAlbums(expr);
                    if (result != null && result.size() > 0) {
                        list = new AlbumList(activity, result, title);
                    }
                    break;
                case 2: // song search
                    // The song load task is called directly on this thread; any exception it
                    // throws leaves list null.
                    Callable task = library.createLoadTask(
                            expr, null, true);
                    try {
                        result = (ArrayList) task.call();
                        if (result != null && result.size() > 0) {
                            list = new SongList(activity, result, title);
                        }
                    } catch (Exception e) {
                        // list will be null
                    }
                    break;
                case 3: // playlist search
                    result = query.getPlaylists(expr);
                    if (result != null && result.size() > 0) {
                        list = new PlaylistDisplay(activity, result, title);
                    }
                    break;
                default: // artist search
                    result = query.getArtists(expr);
                    if (result != null && result.size() > 0) {
                        list = new ArtistList(activity, result, title);
                    }
                    break;
            }
            // The type is advanced before the check, so without a type word the order is artists,
            // albums, songs, then playlists until one has results; e.g. "Beck" alone tries artists
            // first.
            type++;
            if (!all) {
                // A specific command searches only its own type.
                break;
            }
        }
        // Apply insertion mode.
        if (list != null && action != null) {
            // The action is applied only when some search found results; otherwise null is
            // returned.
            list.setInsertMode(action);
        }
        return list;
    }

    public final MediaObjectDisplay smartlistQuery(MediaItem item) {
        MediaObjectDisplay list = null;
        // Only an Artist builds a smart list; any other item returns null.
        if (item instanceof Artist) {
            Smartlist smartlist = new Smartlist();
            // Rule, limit, cut and shuffle are set before the smart list is installed, because
            // currentPlaylistSongs reads the installed list's id and name.
            smartlist.setDefaultRule(((Artist) item).getName());
            smartlist.setLimit(true, "40", 0, 1);
            smartlist.markCutAtUnrated();
            smartlist.setShuffle(true);
            MyTunesApp.setSmartlist(smartlist);
            list = currentPlaylistSongs();
        }
        return list;
    }
}
