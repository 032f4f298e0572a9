/*
 * Lists artists for browsing and playback. Items come from an ArtistsTask filtered by title, or
 * from a ready list given to the constructor; onLoaded then requests thumbnails. A tap opens an
 * AlbumList of the artist's albums. The context menu can also list songs, play or add all of an
 * artist's songs through an artist_id filter, and, in the full version, open a generated playlist.
 * selectAt stores the chosen artist and position before any action, and drag-and-drop reuses the
 * menu handler.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;
import android.view.Menu;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.ResultCallback;
import com.mivivia.music.library.Artist;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.ArtistsTask;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.util.ArrayList;

public final class ArtistList extends MediaObjectDisplay implements ErrorCallback, ResultCallback {

    /**
     * Set by selectAt; while it is null, each action in onMenuItemSelected does nothing.
     */
    private Artist selectedArtist = null;

    public ArtistList(DisplayParentActivity caller) {
        setActivity(caller);
    }

    public ArtistList(DisplayParentActivity caller, String searchText, String appText) {
        title = searchText;
        subtitle = appText;
        setActivity(caller);
    }

    public ArtistList(DisplayParentActivity caller, ArrayList artists, String name) {
        // playInitialItems reads initialItems and plays only element 0; title and subtitle both
        // take the same name.
        initialItems = artists;
        title = name;
        subtitle = name;
        setActivity(caller);
    }

    @Override
    public final String getTypeName() {
        return MyTunesApp.artistsLabel;
    }

    @Override
    public final void onItemSelected(int pos) {
        // A tap goes straight to artistAlbumsQuery, which gives the same result as menu id 9.
        selectAt(pos);
        if (selectedArtist != null) {
            BrowseQueries controller = activity.getController();
            AlbumList selectedList = controller.artistAlbumsQuery(selectedArtist);
            activity.setList(selectedList);
        }
    }

    /**
     * A drop to add reuses menu id 8 and a drop to play id 6, so these must stay in step with the menu
     * handler.
     */
    @Override
    public final void onItemDroppedToAdd(int pos) {
        selectAt(pos);
        if (selectedArtist != null) {
            onMenuItemSelected(8);
        }
    }

    @Override
    public final void onItemDroppedToPlay(int pos) {
        selectAt(pos);
        if (selectedArtist != null) {
            onMenuItemSelected(6);
        }
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    protected final String getLoadTag() {
        return "load_artists";
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        selectAt(pos);
        menu.add(0, 6, 0, R.string.play_selected);
        menu.add(0, 8, 0, R.string.add_selected);
        menu.add(0, 9, 0, R.string.list_albums);
        menu.add(0, 2, 0, R.string.list_songs);
        // The generated playlist needs the full version, and voice training also needs a speech
        // recognizer.
        if (MyTunesApp.fullVersion) {
            menu.add(0, 43, 0, R.string.generate_playlist);
            if (MyTunesApp.hasSpeechRecognizer()) {
                menu.add(0, 38, 0, R.string.train_voice_search);
            }
        }
    }

    @Override
    public final void prepareMenu(Menu menu) {
        setMenuVisibility(menu, false, false);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = true;

        switch(itemId) {
            case 9:
                if (selectedArtist != null) {
                    BrowseQueries controller = activity.getController();
                    AlbumList selectedList = controller.artistAlbumsQuery(selectedArtist);
                    activity.setList(selectedList);
                }
                break;
            case 2:
                if (selectedArtist != null) {
                    BrowseQueries controller = activity.getController();
                    SongList selectedList = controller.artistSongsQuery(selectedArtist);
                    activity.setList(selectedList);
                }
                break;

            case 6:
                if (selectedArtist != null) {
                    playArtist(selectedArtist);
                }
                break;
            // onMenuItemSelected handles id 7, but onCreateItemMenu does not add it; it passes
            // false as the second argument, where id 8 passes true. Example: artist id 5 gives the
            // filter artist_id|5.
            case 7:
                if (selectedArtist != null) {
                    String infoFilter = "artist_id|" + selectedArtist.getId();
                    activity.showBrowserPath(infoFilter, false);
                }
                break;
            case 8:
                if (selectedArtist != null) {
                    String infoFilter = "artist_id|" + selectedArtist.getId();
                    activity.showBrowserPath(infoFilter, true);
                }
                break;

            case 43:
                if (selectedArtist != null) {
                    BrowseQueries controller = activity.getController();
                    // smartlistQuery returns a general MediaObjectDisplay, which becomes the
                    // current list.
                    MediaObjectDisplay selectedList = controller.smartlistQuery(selectedArtist);
                    activity.setList(selectedList);
                }
                break;
            case 38:
                if (selectedArtist != null) {
                    trainVoiceSearch(selectedArtist);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Loads the artist's songs by the filter string and plays them; title stays as it is.
     */
    private void playArtist(Artist artist) {
        String filter = "artist_id|" + artist.getId();
        // The launcher name is passed whether or not an external player is present, unlike the
        // album branch of AlbumList.playAlbum.
        activity.getMusicLibrary().loadMatchingSongs(filter, MyTunesApp.launcherName, activity, this, "load_songs_and_play");
    }

    private void selectAt(int location) {
        // If there are no items yet or the index is past the end, the selection is cleared and
        // position becomes -1.
        if (items != null && location < items.size()) {
            selectedArtist = (Artist)items.get(location);
            position = location;
        } else {
            selectedArtist = null;
            position = -1;
        }
    }

    @Override
    protected final void loadItems() {
        LibraryLoader libraryLoader = activity.getMusicLibrary();
        ArtistsTask pathTask = new ArtistsTask(libraryLoader, title);
        LibraryLoader.execute(activity, this, pathTask, "load_artists", R.string.loading_artists);
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_artists);
    }

    @Override
    protected final void onLoaded() {
        // Thumbnails are requested after each completed load, with this list acting in all three
        // callback roles.
        activity.getMusicLibrary().loadThumbnails(items, this, activity, this, this);
    }

    @Override
    public final boolean playInitialItems() {
        boolean handled = false;

        // Only the first initial item is played. If the list is empty or its first element is not
        // an Artist, the exception is caught and the method returns false.
        if (initialItems != null) {
            try {
                Artist artist = (Artist)initialItems.get(0);
                playArtist(artist);
                handled = true;
            } catch (Exception e) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final void onResult(Object result) {
        // The result must be a Boolean; its value tells maybeRefresh whether to force the refresh.
        boolean forceRefresh = ((Boolean)result).booleanValue();
        maybeRefresh(forceRefresh);
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }
}
