/*
 * Lists items that may be albums or playlists, for browsing and playback. Items come from an
 * AlbumsTask filtered by title, or from a ready list given to the constructor. After a load,
 * onLoaded requests thumbnails; resume repeats that request until onTaskResult records a TRUE
 * result. Taps, context-menu ids and drag-and-drop all act on the item that selectAt last stored.
 * Play and add build an album_id or playlist_songs filter string and pass it to the music library
 * or to the activity's browser path.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;
import android.view.Menu;

import com.mivivia.android.util.ResultCallback;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.SortSongsTask;
import com.mivivia.music.library.Album;
import com.mivivia.music.library.AlbumsTask;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.SongSorter;
import com.mivivia.android.util.AsyncAction;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.ArrayList;

public final class AlbumList extends MediaObjectDisplay implements ResultCallback {

    /**
     * Set by selectAt; while it is null, each action in onMenuItemSelected does nothing.
     */
    private MediaItem selectedItem = null;
    /**
     * Becomes true only when the thumbnail task reports TRUE; until then resume requests
     * thumbnails again.
     */
    private boolean thumbnailsLoaded = false;

    public AlbumList(DisplayParentActivity caller) {
        setActivity(caller);
    }

    public AlbumList(DisplayParentActivity caller, String normalizedTitle, String appTitle) {
        // loadItems passes title to AlbumsTask as the filter; subtitle takes the second string
        // unchanged.
        title = normalizedTitle;
        subtitle = appTitle;
        setActivity(caller);
    }

    /**
     * With initial items, playInitialItems plays the first element instead of waiting for a load.
     */
    public AlbumList(DisplayParentActivity caller, ArrayList albums, String name) {
        // playInitialItems reads initialItems and plays only element 0; title and subtitle both
        // take the same name.
        initialItems = albums;
        title = name;
        subtitle = name;
        setActivity(caller);
    }

    @Override
    public final String getTypeName() {
        return MyTunesApp.albumsLabel;
    }

    @Override
    public final void onItemSelected(int location) {
        selectAt(location);
        if (selectedItem != null) {
            openGroup(selectedItem);
        }
    }

    /**
     * A drop to add reuses menu id 12 and a drop to play id 10, so these ids must stay in step with
     * onCreateItemMenu and onMenuItemSelected.
     */
    @Override
    public final void onItemDroppedToAdd(int location) {
        selectAt(location);
        if (selectedItem != null) {
            onMenuItemSelected(12);
        }
    }

    @Override
    public final void onItemDroppedToPlay(int location) {
        selectAt(location);
        if (selectedItem != null) {
            onMenuItemSelected(10);
        }
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    protected final String getLoadTag() {
        return "load_albums";
    }

    @Override
    protected final void updateActivity() {
        if (activity != null) {
            // The flags false and true are fixed here; unlike SongList, this class does not work
            // out the empty state from items.
            activity.updateEmptyState(false, true);
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int location) {
        selectAt(location);
        menu.add(0, 10, 0, R.string.play_selected);
        menu.add(0, 12, 0, R.string.add_selected);
        menu.add(0, 3, 0, R.string.list_songs);
        // Voice-search training is offered only in the full version and only when a speech
        // recognizer is present; onMenuItemSelected handles its id 38.
        if (MyTunesApp.fullVersion && MyTunesApp.hasSpeechRecognizer()) {
            menu.add(0, 38, 0, R.string.train_voice_search);
        }
    }

    @Override
    public final void prepareMenu(Menu menu) {
        setMenuVisibility(menu, false, true);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = true;

        switch(itemId) {
            case 3:
                if (selectedItem != null) {
                    openGroup(selectedItem);
                }
                break;
            case 10:
                if (selectedItem != null) {
                    playAlbum(selectedItem);
                }
                break;

            // onMenuItemSelected handles id 11, but onCreateItemMenu does not add it; it shows the
            // same filter as id 12 but passes false as the second argument, where 12 passes true.
            case 11:
                if (selectedItem != null) {
                    String infoFilter = describeItem(selectedItem);
                    activity.showBrowserPath(infoFilter, false);
                }
                break;
            case 12:
                if (selectedItem != null) {
                    String infoFilter = describeItem(selectedItem);
                    activity.showBrowserPath(infoFilter, true);
                }
                break;
            case 38:
                if (selectedItem != null) {
                    trainVoiceSearch(selectedItem);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void selectAt(int location) {
        if (items != null && location < items.size()) {
            selectedItem = (MediaItem)items.get(location);
            position = location;
        } else {
            selectedItem = null;
            position = -1;
        }
    }

    private void openGroup(MediaItem item) {
        BrowseQueries controller = activity.getController();

        MediaObjectDisplay selectedList = null;
        // An Album with a positive album id opens its songs, and a Playlist opens its playlist
        // songs. Any other item leaves the current list unchanged.
        if (item.getAlbumId() > 0 && item instanceof Album) {
            selectedList = controller.albumSongsQuery((Album)item);
        } else if (item instanceof Playlist) {
            selectedList = controller.playlistSongsQuery((Playlist)item);
        }
        if (selectedList != null) {
            activity.setList(selectedList);
        }
    }

    private static String describeItem(MediaItem item) {
        String infoFilter;

        // Example: album id 42 gives album_id|42, while an item with album id 0 and id 7 gives
        // playlist_songs|7.
        if (item.getAlbumId() > 0) {
            infoFilter = "album_id|" + item.getAlbumId();
        } else {
            infoFilter = "playlist_songs|" + item.getId();
        }
        return infoFilter;
    }

    /**
     * Loads the album's songs by the filter string and plays them; title stays as it is. Items
     * with a non-positive sort index are cast to Playlist.
     */
    private void playAlbum(MediaItem item) {
        LibraryLoader libraryLoader = activity.getMusicLibrary();

        if (item.getAlbumId() > 0) {
            String filter = "album_id|" + item.getAlbumId();
            // The group name is passed only when an external player is selected. Otherwise it is null.
            String group = (MyTunesApp.hasExternalPlayer() ? MyTunesApp.launcherName : null);
            libraryLoader.loadMatchingSongs(filter, group, activity, this, "load_songs_and_play");
        } else {
            // Playlists are loaded with the launcher name whether or not an external player is
            // present, unlike the album branch above.
            Playlist smartlist = (Playlist)item;
            libraryLoader.loadPlaylist(smartlist, MyTunesApp.launcherName, activity, this, "load_songs_and_play");
        }
    }

    @Override
    protected final void loadItems() {
        LibraryLoader libraryLoader = activity.getMusicLibrary();
        AlbumsTask findTask = new AlbumsTask(libraryLoader, title);
        LibraryLoader.execute(activity, this, findTask, "load_albums", R.string.loading_albums);
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_albums);
    }

    @Override
    protected final void onLoaded() {
        // This thumbnail request covers items from a fresh load; resume repeats it until a TRUE
        // result is recorded.
        activity.getMusicLibrary().loadThumbnails(items, this, activity, this, this);
    }

    @Override
    public final void onResult(Object result) {
        // The result must be a Boolean; its value tells maybeRefresh whether to force the refresh.
        boolean forceRefresh = ((Boolean)result).booleanValue();
        maybeRefresh(forceRefresh);
    }

    @Override
    public final boolean sortItems(int mode) {
        boolean sortingInBackground = false;

        // When isNeverRebuilt holds and mode is 3 or above, a SortSongsTask sorts through the
        // search index on an AsyncAction and true is returned. Otherwise SongSorter sorts in place
        // and the method returns false.
        if (MyTunesApp.isNeverRebuilt() && mode >= 3) {
            IndexActions indexer = MyTunesApp.getSearchIndex();
            AsyncAction sorter = new AsyncAction(activity, activity);
            SortSongsTask sortTask = new SortSongsTask(indexer, items, mode);
            String progressText = null;
            String sortingText = null;
            // With no activity attached, both progress texts stay null.
            if (activity != null) {
                progressText = activity.getResourceString(R.string.waiting);
                sortingText = activity.getResourceString(R.string.sorting_list);
            }
            sorter.executeSilentlyWithProgress("sort_object_list", sortTask, progressText, sortingText, false);
            sortingInBackground = true;
        } else {
            SongSorter.sortSongs(items, mode);
        }
        return sortingInBackground;
    }

    @Override
    public final void resume() {
        super.resume();
        // On each resume, thumbnails are requested again until one load has reported TRUE, and
        // only if items exist.
        if (!thumbnailsLoaded) {
            if (items != null) {
                activity.getMusicLibrary().loadThumbnails(items, this, activity, this, this);
            }
        }
    }

    @Override
    protected final void onTaskResult(String tag, Object value) {
        if (tag.equals("load_thumbnails")) {
            // A FALSE result leaves the flag unset so that resume tries again, but the activity is
            // notified in both cases.
            if (((Boolean)value).equals(Boolean.TRUE)) {
                thumbnailsLoaded = true;
            }
            activity.onThumbnailsLoaded();
        }
    }

    @Override
    public final boolean playInitialItems() {
        boolean handled = false;

        // Only the first initial item is played. If the list is empty or its first element is not
        // an Album, the exception is caught and the method returns false.
        if (initialItems != null) {
            try {
                Album album = (Album)initialItems.get(0);
                playAlbum(album);
                handled = true;
            } catch (Exception e) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }
}
