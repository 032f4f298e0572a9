/*
 * Shows the library's playlists, or all smartlists when the flag is set, and acts on the one the
 * user picks. Each item action first calls selectPlaylist, which stores the item at that position
 * in the playlist field; the menu handler, the drop handlers and the dialog filling all read that
 * field. Loads, deletes and renames run through LibraryLoader with the "load_playlists" tag, so on
 * success the superclass onError puts the returned list on screen. The shared
 * MyTunesApp.playlistsChanged flag is cleared when a list arrives, and if it is set, the next
 * refresh reloads.
 */
package com.mivivia.view.library;

import android.app.Dialog;
import android.view.ContextMenu;
import android.widget.EditText;

import com.mivivia.music.library.AllPlaylistsTask;
import com.mivivia.music.library.DeletePlaylistTask;
import com.mivivia.music.library.PlaylistsTask;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.RenamePlaylistTask;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.PlaylistSortTask;
import com.mivivia.music.library.SongListSorter;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.ArrayList;

public final class PlaylistDisplay extends MediaObjectDisplay {
    
    /**
     * The playlist chosen by the last selectPlaylist call, or null when that position was past the
     * end of the list or nothing had loaded yet.
     */
    private Playlist playlist = null;
    /**
     * Decides which load task loadItems runs and which label getTypeName returns.
     */
    private boolean smartlist = false;
    
    public PlaylistDisplay(DisplayParentActivity activity, boolean smartlist) {
        setActivity(activity);
        this.smartlist = smartlist;
    }
    
    public PlaylistDisplay(DisplayParentActivity activity, String query, String name) {
        // The query is also passed to the playlist load, delete and rename tasks.
        title = query;
        subtitle = name;
        setActivity(activity);
    }

    public PlaylistDisplay(DisplayParentActivity activity, ArrayList initial, String subtitle) {
        // When initial items are set, refresh shows them directly instead of calling loadItems,
        // and the single string is used as both title and subtitle.
        initialItems = initial;
        title = subtitle;
        this.subtitle = subtitle;
        setActivity(activity);
    }

    public final String getTypeName() {
        if(smartlist) {
            return MyTunesApp.smartlistsLabel;
        } else {
            return MyTunesApp.playlistsLabel;
        }
    }

    public final void onItemSelected(int position) {
        // Opens the song list only if the position pointed at a loaded item.
        selectPlaylist(position);
        if(playlist != null) {
            SongList list = activity.getController().playlistSongsQuery(playlist);
            activity.setList(list);
        }
    }

    /**
     * Acts like menu item 24, opening the playlist's songs with showBrowserPath(..., true).
     */
    public final void onItemDroppedToAdd(int position) {
        selectPlaylist(position);
        if(playlist != null) { 
            onMenuItemSelected(24);
        }
    }
    
    public final void onItemDroppedToPlay(int position) {
        selectPlaylist(position);
        if(playlist != null) {
            onMenuItemSelected(19);
        }
    }

    public final int getType() {
        return 3;
    }

    protected final String getLoadTag() {
        return "load_playlists";
    }

    public final void onCreateItemMenu(ContextMenu menu, int position) {
        selectPlaylist(position);
        
        menu.add(0, 19, 0, R.string.play_selected);
        // Rebuild is offered only when the playlist has a non-empty name.
        if(playlist.getName() != null && playlist.getName().length() > 0) {
            menu.add(0, 20, 0, R.string.rebuild);
        }
        // Indexed ids get the smartlist editor (31) and all others the plain editor (41);
        // onMenuItemSelected handles both.
        if(MyTunesApp.isIndexed(playlist.getId())) {
            menu.add(0, 31, 0, R.string.edit_smartlist);
        } else {
            menu.add(0, 41, 0, R.string.edit_playlist);
        }
        menu.add(0, 21, 0, R.string.rename);
        menu.add(0, 22, 0, R.string.delete);
        menu.add(0, 24, 0, R.string.add_selected);
        menu.add(0, 4, 0, R.string.list_songs);
        // Voice training needs both the full version and a speech recognizer.
        if(MyTunesApp.fullVersion && MyTunesApp.hasSpeechRecognizer()) {
            menu.add(0, 38, 0, R.string.train_voice_search);
        }
    }

    public final boolean onMenuItemSelected(int menuItemId) {
        // Every case except 21 does nothing when no playlist is selected. An unlisted id returns
        // false, so the caller can handle it elsewhere.
        switch(menuItemId) {
            case 19:
                if(playlist != null) {
                    playPlaylist(playlist);
                }
                break;
            case 20:
                if(playlist != null) {
                    // This sorts the playlist into play order. Its own tag means success goes to
                    // onTaskResult and failure goes to onLoadError, not to the list reload.
                    LibraryLoader.execute(activity, this, 
                            new PlaylistSortTask(activity.getMusicLibrary(), playlist, SongListSorter.playOrderComparator()),
                            "rebuild_playlist", R.string.updating_playlist);
                }
                break;
                
            case 22:
                if(playlist != null) {
                    // the load tag makes the playlists reload afterwards
                    LibraryLoader.execute(activity, this, 
                            new DeletePlaylistTask(activity.getMusicLibrary(), playlist.getId(), title),
                            "load_playlists", R.string.deleting_playlist);
                }
                break;
            case 21:
                // Dialog 1 is filled by prepareDialog with the selected playlist's title.
                activity.showDialog(1);
                break;
            case 4:
                if(playlist != null) {
                    SongList list = activity.getController().playlistSongsQuery(playlist);
                    activity.setList(list);
                }
                break;
            case 23:
                if(playlist != null) {
                    String source = "playlist_songs|" + playlist.getId();
                    activity.showBrowserPath(source, false);
                }
                break;
            case 24:
                if(playlist != null) {
                    activity.showBrowserPath("playlist_songs|" + playlist.getId(), true);
                }
                break;
            case 41:
                if(playlist != null) {
                    activity.showBrowserLocation(playlist.getTitle(), "playlist_songs|" + playlist.getId(), false);
                }
                break;
            case 31:
                if(playlist != null) {
                    activity.editSmartlist(playlist);
                }
                break;
            case 38:
                if(playlist != null) {
                    trainVoiceSearch(playlist);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void playPlaylist(Playlist waitingPlaylist) {
        // The loaded songs come back tagged "load_songs_and_play", and the superclass onError
        // starts playback with the current insert mode code.
        activity.getMusicLibrary().loadPlaylist(waitingPlaylist, MyTunesApp.launcherName, activity, this,
                "load_songs_and_play");
    }

    // called after the rename dialog has been confirmed
    public final void renamePlaylist(String newName) {
        if(playlist != null) {
            // The "load_playlists" tag makes the task's result replace the shown list, just as a
            // normal load does.
            LibraryLoader.execute(activity, this, 
                    new RenamePlaylistTask(activity.getMusicLibrary(), playlist.getId(), newName, title),
                    "load_playlists", R.string.updating_playlist);
        }
    }
    
    // sets the currently selected playlist
    private void selectPlaylist(int position) {
        // A position at or past the end clears the selection, so the null checks in the callers
        // skip the action.
        if(items != null && position < items.size()) {
            playlist = (Playlist) items.get(position);
            this.position = position;
        } else {
            playlist = null;
            this.position = -1;
        }
    }
    
    protected final boolean needsReload() {
        // The flag is read and cleared together, so a single change causes only one reload.
        if(MyTunesApp.playlistsChanged) {
            MyTunesApp.playlistsChanged = false;
            return true;
        } else {
            return false;
        }
    }
    
    protected final void loadItems() {
        if(smartlist) {
            LibraryLoader.execute(activity, this, new AllPlaylistsTask(activity.getMusicLibrary()), "load_playlists", 
                    R.string.loading_smartlists);
        } else {
            LibraryLoader.execute(activity, this, 
                    new PlaylistsTask(activity.getMusicLibrary(), title), "load_playlists", 
                    R.string.loading_playlists);
        }
    }
    
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error,R.string.unable_to_load_playlists);
    }
    
    protected final void onLoaded() {
        // Clearing the flag here stops a change made before this load from causing a second
        // reload.
        MyTunesApp.playlistsChanged = false;
    }

    protected final void onLoadError(String taskName) {
        // The message is chosen by task tag; any other tag shows nothing.
        if(taskName.equals("delete_playlist")) {
            activity.showMessage(R.string.playlist_error,R.string.unable_to_load_playlists);
        } else if(taskName.equals("rename_playlist")) {
            activity.showMessage(R.string.playlist_error,R.string.unable_to_update_playlist);
        } else if(taskName.equals("rebuild_playlist")) {
            activity.showMessage(R.string.playlist_error,R.string.unable_to_rebuild_playlist);
        }
    }
    
    // called by activity when a dialog is about to be shown to fill in some fields.
    public final void prepareDialog(int id, Dialog dialog) {
        if(id == 1 && playlist != null) {
            // A missing or wrongly typed view is ignored, so the dialog opens with an empty field.
            try {
                EditText edit = (EditText) dialog.findViewById(R.id.EditText);
                if(edit != null) {
                    edit.setText(playlist.getTitle());
                    edit.selectAll();
                }
            } catch (Exception e) {
                // do nothing here as the edit can't be found
            }
        }
    }
    
    // plays the first of the initial playlists, if there are any
    public final boolean playInitialItems() {
        // Only the first initial playlist is played. If the list is empty or its first item is not
        // a Playlist, the exception is caught and false is returned.
        if(initialItems != null) {
            try {
                playPlaylist((Playlist) initialItems.get(0));
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    public final boolean isPlayable() {
        return true;
    }
}
