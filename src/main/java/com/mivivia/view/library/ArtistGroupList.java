/*
 * Shows artist groups as a browsable list. loadItems starts an ArtistGroupsTask through
 * LibraryLoader under the tag load_artist_groups. A tap or the single context-menu entry then
 * opens an ArtistList for the chosen group. selectAt stores the chosen group and position, which
 * both paths share, so it must run before onMenuItemSelected acts.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.ArtistGroup;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.ArtistGroupsTask;
import com.mivivia.mytunes.R;

public final class ArtistGroupList extends MediaObjectDisplay implements ErrorCallback {

    /**
     * Static, so it is shared by every instance; it is filled from resources on the first
     * getTypeName call, and later calls skip the lookup.
     */
    private static String cachedTitle = null;
    private ArtistGroup selectedGroup = null;

    public ArtistGroupList(BrowseLibraryView caller) {
        setActivity(caller);
    }

    @Override
    public final String getTypeName() {
        if (cachedTitle == null) {
            cachedTitle = activity.getString(R.string.artists);
        }
        return cachedTitle;
    }

    @Override
    public final void onItemSelected(int pos) {
        selectAt(pos);
        if (selectedGroup != null) {
            // A tap reuses the menu handler with id 26, the same id that onCreateItemMenu adds, so
            // a tap and the menu entry open the same list.
            onMenuItemSelected(26);
        }
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    protected final String getLoadTag() {
        return "load_artist_groups";
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        selectAt(pos);
        menu.add(0, 26, 0, R.string.list_artists);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = true;

        switch(itemId) {
            case 26:
                if (selectedGroup != null) {
                    BrowseQueries controller = activity.getController();
                    // The whole group object goes to artistGroupQuery, not just its title; the
                    // returned ArtistList replaces the list the activity shows.
                    ArtistList selectedList = controller.artistGroupQuery(selectedGroup);
                    activity.setList(selectedList);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void selectAt(int location) {
        // If there are no items yet or the index is past the end, the selection is cleared and
        // position becomes -1, so the handler below then does nothing.
        if (items != null && location < items.size()) {
            selectedGroup = (ArtistGroup)items.get(location);
            position = location;
        } else {
            selectedGroup = null;
            position = -1;
        }
    }

    @Override
    protected final void loadItems() {
        LibraryLoader libraryLoader = activity.getMusicLibrary();
        ArtistGroupsTask titleTask = new ArtistGroupsTask(libraryLoader, title);
        LibraryLoader.execute(activity, this, titleTask, "load_artist_groups", R.string.loading_artists);
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_artists);
    }
}
