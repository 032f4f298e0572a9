/*
 * Lists songs and drives most song actions: playing from a tapped position, queueing, details,
 * rating, tag editing, deletion, and jumps to the song's artist or album. Items come from
 * LibraryLoader.loadSongs filtered by title, or from a ready list given to the constructor. After
 * each load, onLoaded updates the browse view's empty state and requests thumbnails. When
 * releaseSmartlistWhenLoaded has armed it, onLoaded also calls MyTunesApp.takeSmartlist once.
 * selectAt stores the chosen song and position, which the menu handler, drag-and-drop and
 * needsReload all read.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;
import android.view.Menu;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.ResultCallback;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.Song;
import com.mivivia.music.library.SongListSorter;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.ArrayList;

public final class SongList extends MediaObjectDisplay implements ErrorCallback, ResultCallback {

    /**
     * Set by selectAt and read by the menu handler and needsReload; while it is null, the
     * single-song actions do nothing.
     */
    private Song selectedSong = null;
    private boolean thumbnailsLoaded = false;
    /**
     * Set only when the hosting activity is a BrowseLibraryView; otherwise updateActivity skips
     * the empty-state update.
     */
    private BrowseLibraryView browseView = null;
    /**
     * Armed by releaseSmartlistWhenLoaded and cleared in onLoaded once takeSmartlist has been
     * called.
     */
    private boolean releaseSmartlist = false;

    public SongList(DisplayParentActivity caller) {
        bindBrowseView(caller);
        setActivity(caller);
    }

    public SongList(DisplayParentActivity caller, String searchText, String appText) {
        title = searchText;
        subtitle = appText;
        bindBrowseView(caller);
        setActivity(caller);
    }

    public SongList(DisplayParentActivity caller, ArrayList songs, String name) {
        initialItems = songs;
        title = name;
        subtitle = name;
        bindBrowseView(caller);
        setActivity(caller);
    }

    private void bindBrowseView(DisplayParentActivity caller) {
        if (caller instanceof BrowseLibraryView) {
            browseView = (BrowseLibraryView)caller;
        }
    }

    @Override
    public final String getTypeName() {
        return MyTunesApp.songsLabel;
    }

    @Override
    public final void onItemSelected(int pos) {
        selectAt(pos);
        if (selectedSong != null) {
            // Plays the whole list from the tapped position; for example, tapping index 3 of 10
            // songs passes position 3 to loadAndPlay. setInsertMode(null) comes first, in the same
            // order as the play-all case.
            if (items != null && items.size() > 0) {
                setInsertMode(null);
                loadAndPlay(items, position);
            }
        }
    }

    @Override
    public final void onItemDroppedToAdd(int pos) {
        selectAt(pos);
        if (selectedSong != null) {
            onMenuItemSelected(17);
        }
    }

    @Override
    public final void onItemDroppedToPlay(int pos) {
        selectAt(pos);
        if (selectedSong != null) {
            onMenuItemSelected(13);
        }
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    protected final String getLoadTag() {
        return "load_songs";
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        selectAt(pos);
        menu.add(0, 13, 0, R.string.play_selected);
        menu.add(0, 17, 0, R.string.add_selected);
        menu.add(0, 5, 0, R.string.song_details);
        menu.add(0, 45, 0, R.string.set_rating);
        if (MyTunesApp.fullVersion) {
            menu.add(0, 39, 0, R.string.edit_tag);
        }
        if (MyTunesApp.fullVersion && MyTunesApp.hasSpeechRecognizer()) {
            menu.add(0, 38, 0, R.string.train_voice_search);
        }
        // The whole-list entries 14 and 18 are added whichever song is selected;
        // onMenuItemSelected handles ids 15 and 16, but they are not added here.
        menu.add(0, 14, 0, R.string.play_all);
        menu.add(0, 18, 0, R.string.add_all);
        menu.add(0, 34, 0, R.string.albums_by_artist);
        menu.add(0, 35, 0, R.string.songs_by_artist);
        menu.add(0, 36, 0, R.string.show_album);
        menu.add(0, 40, 0, R.string.delete_song);
    }

    @Override
    public final void prepareMenu(Menu menu) {
        setMenuVisibility(menu, true, true);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = true;

        switch(itemId) {
            case 5:
                if (selectedSong != null) {
                    activity.showItemDetails(selectedSong);
                }
                break;

            case 13:
                if (selectedSong != null) {
                    activity.playSong(selectedSong);
                }
                break;
            // Play all starts at index 0 and needs at least one item, but no selected song.
            case 14:
                if (items != null && items.size() > 0) {
                    setInsertMode(null);
                    loadAndPlay(items, 0);
                }
                break;
            case 15:
                if (selectedSong != null) {
                    queueSong(selectedSong, false);
                }
                break;
            case 16:
                // Ids 16 and 18 pass the whole items list, not the selected song, to playSongs.
                playSongs(items, false);
                break;
            case 17:
                if (selectedSong != null) {
                    queueSong(selectedSong, true);
                }
                break;
            case 18:
                playSongs(items, true);
                break;

            case 34:
                if (selectedSong != null) {
                    BrowseQueries controller = activity.getController();
                    // The song's artist name is passed as both arguments to artistFilter.
                    AlbumList selectedList = controller.artistFilter(selectedSong.getArtist(), selectedSong.getArtist());
                    activity.setList(selectedList);
                }
                break;
            case 35:
                if (selectedSong != null) {
                    BrowseQueries controller = activity.getController();
                    SongList selectedList = controller.artistIdQuery(selectedSong.getArtistId(), selectedSong.getArtist());
                    activity.setList(selectedList);
                }
                break;
            case 36:
                if (selectedSong != null) {
                    BrowseQueries controller = activity.getController();
                    SongList selectedList = controller.albumIdQuery(selectedSong.getAlbumId(), selectedSong.getAlbum());
                    activity.setList(selectedList);
                }
                break;

            case 38:
                if (selectedSong != null) {
                    trainVoiceSearch(selectedSong);
                }
                break;
            case 39:
                if (selectedSong != null) {
                    activity.showItemTagEditor(selectedSong);
                }
                break;
            case 40:
                if (selectedSong != null) {
                    activity.deleteItem(selectedSong);
                }
                break;
            case 45:
                if (selectedSong != null) {
                    activity.setItemRating(selectedSong);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void playSongs(ArrayList list, boolean queue) {
        // The list is first stored app-wide, and the browser path then points to it: all_songs
        // when this list has no title filter, current_songs otherwise. queue goes through as the
        // second argument, which ids 17 and 18 set to true.
        MyTunesApp.setSongList(list);
        activity.showBrowserPath((title == null ? "all_songs" : "current_songs"), queue);
    }

    private void queueSong(Song song, boolean topLevel) {
        // Wrapping one song in a new list lets it go down the same app-wide path as a whole list.
        ArrayList temp = new ArrayList();
        temp.add(song);
        playSongs(temp, topLevel);
    }

    private void selectAt(int location) {
        // If there are no items yet or the index is past the end, the selection is cleared and
        // position becomes -1.
        if (items != null && location < items.size()) {
            selectedSong = (Song)items.get(location);
            position = location;
        } else {
            selectedSong = null;
            position = -1;
        }
    }

    /**
     * Never asks for a reload. When an index update is pending, the selected song is added to the
     * index store, and the flag is cleared even if nothing is selected, so this runs once per
     * request.
     */
    @Override
    protected final boolean needsReload() {
        if (MyTunesApp.pendingIndexUpdate) {
            if (selectedSong != null) {
                MyTunesApp.getIndexStore().loadSongDetails(selectedSong);
            }
            MyTunesApp.pendingIndexUpdate = false;
        }
        return false;
    }

    @Override
    protected final void loadItems() {
        LibraryLoader libraryLoader = activity.getMusicLibrary();
        libraryLoader.loadSongs(title, activity, this, "load_songs");
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_songs);
    }

    @Override
    protected final void onLoaded() {
        // The empty state is updated before thumbnails are requested and before the smartlist is
        // released.
        updateActivity();
        activity.getMusicLibrary().loadThumbnails(items, this, activity, this, this);
        // releaseSmartlist is armed by releaseSmartlistWhenLoaded and cleared here, so takeSmartlist runs
        // once per request.
        if (releaseSmartlist) {
            MyTunesApp.takeSmartlist();
            releaseSmartlist = false;
        }
    }

    @Override
    protected final void updateActivity() {
        if (browseView != null) {
            // Both flags come from whether any songs are present, so a null or empty list passes
            // false, false.
            boolean hasSongs = (items != null && items.size() > 0);
            browseView.updateEmptyState(hasSongs, hasSongs);
        }
    }

    @Override
    public final void onResult(Object result) {
        boolean forceRefresh = ((Boolean)result).booleanValue();
        maybeRefresh(forceRefresh);
    }

    /**
     * Always sorts in place with SongListSorter and returns false, so no reload is requested.
     */
    @Override
    public final boolean sortItems(int mode) {
        SongListSorter.sortSongs(items, mode);
        return false;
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

        if (initialItems != null) {
            // Plays the whole initial list from index 0, with no cast; the album and artist lists
            // play only the first element.
            loadAndPlay(initialItems, 0);
            handled = true;
        }
        return handled;
    }

    /**
     * Only arms releaseSmartlist. The work happens in onLoaded after the next load finishes.
     */
    public final void releaseSmartlistWhenLoaded() {
        releaseSmartlist = true;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }
}
