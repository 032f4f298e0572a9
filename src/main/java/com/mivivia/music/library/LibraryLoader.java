package com.mivivia.music.library;

import android.net.Uri;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.ResultCallback;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.view.library.MediaObjectDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Loads music library data asynchronously by running the
 * loading tasks of this package as background actions.
 */
public final class LibraryLoader {

    /**
     * Fetched once per loader; every task reaches the library through this field.
     */
    final MediaStoreUtil library = MyTunesApp.getLibraryQuery();

    //
    // PUBLIC load ACTIONS
    //

    /**
     * Loads the list of genres in the background.
     */
    public final void loadGenres(final TaskHost listener, final ErrorCallback errorListener) {
        // The task name is fixed, unlike the other loads, which take one from the caller.
        execute(listener, errorListener,
                new GenresTask(this),
                "load_genres", R.string.loading_genres);
    }

    /**
     * Loads the songs selected by the given qualifier in the background.
     */
    public final void loadSongs(String songQualifier, 
            TaskHost listener, ErrorCallback errorListener, String taskName) {

        // Plain song loads mark the query source; matching loads at loadMatchingSongs pass false.
        Callable task = createLoadTask(songQualifier, null, true);
        execute(listener, errorListener,
                task, taskName, R.string.loading_songs);
    }

    /**
     * Loads the songs of the given playlist in the background.
     */
    public final void loadPlaylist(Playlist pl, String playlistName,
            TaskHost listener,
            ErrorCallback errorListener, String taskName) {

        // Playlist songs are ordered by the play order comparator.
        PlayOrderComparator comparator = SongListSorter.playOrderComparator();
        Callable task = new PlaylistResolveTask(this, pl, comparator, playlistName);
        execute(listener, errorListener,
                task, taskName, R.string.loading_playlist);
    }

    /**
     * Loads the songs selected by the given qualifier and song name
     * in the background.
     */
    public final void loadMatchingSongs(String songQualifier, String songName,
            TaskHost listener, ErrorCallback errorListener, String taskName) {

        // Passes the song name and false for setQuerySource.
        Callable task = createLoadTask(songQualifier, songName, false);
        execute(listener, errorListener,
                task, taskName, R.string.loading_songs);
    }

    /**
     * Factory method to create a suitable song loading task for the
     * given initial parameters.
     */
    public final Callable createLoadTask(String qualifier, String name, boolean setQuerySource) {

        // determine the task to use
        Callable loadTask = null;
        if (qualifier != null) {

            // Example: "playlist_songs|42" gives playlist id 42. A missing delimiter or a
            // non-numeric id leaves loadTask null, so the full qualifier falls through to
            // QueryByNameTask.
            if (qualifier.startsWith("playlist_songs")) {
                try {

                    // expected format: "playlist_songs|<playlist id>"
                    int playlistId = 0;
                    int delimPosn = qualifier.indexOf('|');
                    // Must be greater than 0, so a delimiter at the very start is treated as
                    // missing.
                    if (delimPosn > 0) {
                        // grab everything after the delimiter
                        String idString = qualifier.substring(delimPosn+1);
                        playlistId = Integer.parseInt(idString);

                        PlayOrderComparator comparator = SongListSorter.playOrderComparator();
                        loadTask = new QueryTask(
                                this, playlistId, comparator, setQuerySource, name);
                    }
                } catch (Exception e) {
                }
            }

            // the song list currently held by the app
            else if (qualifier.equals("current_songs")) {
                // The list taken from the app is passed to CacheListTask unchanged.
                ArrayList songList = MyTunesApp.takeSongList();
                loadTask = new CacheListTask(
                        this, setQuerySource, songList);
            }

            else if (qualifier.equals("all_songs")) {
                // Clearing the qualifier makes the fallback query run with null.
                qualifier = null; // query all songs
                loadTask = null; // use QueryByNameTask below
            }
        }

        // fall back to a query by qualifier
        if (loadTask == null) {
            // Reached for a null qualifier, "all_songs", unknown qualifiers and malformed playlist
            // qualifiers.
            loadTask = new QueryByNameTask(
                    this, qualifier, setQuerySource, name);
        }
        return loadTask;
    }


    /**
     * Loads a single song from the given file in the background.
     */
    public final void loadFile(File songFile, boolean checkMediaStore,
            TaskHost listener, ErrorCallback errorListener, String taskName) {

        Callable task = new FileLoadTask(this, songFile, checkMediaStore);
        execute(listener, errorListener,
                task, taskName, R.string.loading_song);
    }

    /**
     * Loads a single song from the given URI in the background.
     */
    public final void loadUri(Uri songUri,
            TaskHost listener, ErrorCallback errorListener, String taskName) {

        Callable task = new UriLoadTask(this, songUri);
        execute(listener, errorListener,
                task, taskName, R.string.loading_song);
    }

    //
    // END PUBLIC load methods
    //

    /**
     * Loads artwork thumbnails for the items in the given list
     * in the background.
     */
    public final void loadThumbnails(ArrayList itemList, MediaObjectDisplay listener,
            TaskHost progressListener, ErrorCallback errorListener, ResultCallback completedAction) {

        // One task loops over the whole list and reports progress to progressListener.
        ProgressLoopTask loopingLoader = new ProgressLoopTask(this, itemList, listener, progressListener);
        // Unlike execute(), this action also receives a completion callback.
        new AsyncAction(progressListener, errorListener, completedAction).executeWithCallback(
                "load_thumbnails", loopingLoader, "Thumbnails");
    }
    
    //
    // BEGIN UTILITY / HELPER METHODS
    //

    /**
     * Runs the given task in the background, showing the waiting
     * message and the given progress message when a listener is set.
     */
    public static void execute(TaskHost listener, ErrorCallback errorListener,
            Callable task, String taskName, int messageId) {

        String message = null;
        AsyncAction action = new AsyncAction(listener, errorListener);
        String waiting;
        // Without a listener, both texts stay null and the action runs without messages.
        if (listener != null) {
            waiting = listener.getResourceString(R.string.waiting);
            message = listener.getResourceString(messageId);
        } else {
            waiting = null;
        }
        action.executeSilentlyWithProgress(
                taskName, task, waiting, message);
    }
}
