/*
 * Lists the library's genres and turns a chosen genre into an artist, album or song list built by
 * the activity's controller. Tapping an item selects it and runs action 26, which lists its
 * artists; the context menu offers actions 26, 27 and 28 for the same position. Loading goes
 * through the music library's loadGenres with this object as callback, and a failure shows a
 * library error. The selected genre and position are kept from menu creation until a menu item is
 * chosen.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.Genre;
import com.mivivia.mytunes.R;

public final class GenreList extends MediaObjectDisplay implements ErrorCallback {
    /**
     * Static, so the string is resolved once and shared by every instance.
     */
    private static String cachedTitle = null;
    private Genre selectedGenre = null;

    public GenreList(BrowseLibraryView act) {
        setActivity(act);
    }

    @Override
    public final String getTypeName() {
        if (cachedTitle == null) {
            cachedTitle = activity.getString(R.string.genres);
        }
        return cachedTitle;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final void onItemSelected(int position) {
        selectGenre(position);
        // A tap beyond the loaded items clears the selection and does nothing else.
        if (selectedGenre != null) {
            onMenuItemSelected(26);
        }
    }

    @Override
    protected final String getLoadTag() {
        return "load_genres";
    }

    @Override
    protected final void loadItems() {
        DisplayParentActivity.getMusicLibrary().loadGenres(activity, this);
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_genres);
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        selectGenre(position);
        menu.add(0, 26, 0, R.string.list_artists);
        menu.add(0, 27, 0, R.string.list_albums);
        menu.add(0, 28, 0, R.string.list_songs);
    }

    @Override
    public final boolean onMenuItemSelected(int action) {
        boolean handled = false;
        MediaObjectDisplay list = null;
        switch (action) {
            case 26: // list artists
                if (selectedGenre != null) {
                    list = activity.getController().genreArtistQuery(selectedGenre);
                }
                break;
            case 27: // list albums
                if (selectedGenre != null) {
                    list = activity.getController().genreAlbumQuery(selectedGenre);
                }
                break;
            case 28: // list songs
                if (selectedGenre != null) {
                    list = activity.getController().genreSongsQuery(selectedGenre);
                }
                break;
        }
        // Handled only when a list was built; an unknown action or an empty selection returns
        // false.
        if (list != null) {
            activity.setList(list);
            handled = true;
        }
        return handled;
    }

    private void selectGenre(int position) {
        // Items not loaded or a position past the end reset the selection to null and the position
        // to -1, which every menu action treats as no selection.
        if (items != null && position < items.size()) {
            selectedGenre = (Genre) items.get(position);
            this.position = position;
        } else {
            selectedGenre = null;
            this.position = -1;
        }
    }
}
