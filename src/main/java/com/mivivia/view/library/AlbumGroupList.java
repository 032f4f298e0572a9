/*
 * Shows album groups as a browsable list. loadItems starts an AlbumGroupsTask through
 * LibraryLoader under the tag load_album_groups. A tap or the single context-menu entry then opens
 * an AlbumList for the chosen group's title. selectAt stores the chosen group and position, which
 * both paths share, so it must run before onMenuItemSelected acts.
 */
package com.mivivia.view.library;

import android.view.ContextMenu;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.AlbumGroup;
import com.mivivia.music.library.AlbumGroupsTask;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.mytunes.R;

public final class AlbumGroupList extends MediaObjectDisplay implements ErrorCallback {

    /**
     * Static, so it is shared by every instance; it is filled from resources on the first
     * getTypeName call, and later calls skip the lookup.
     */
    private static String cachedTitle = null;
    private AlbumGroup selectedGroup = null;

    public AlbumGroupList(BrowseLibraryView caller) {
        setActivity(caller);
    }

    @Override
    public final String getTypeName() {
        if (cachedTitle == null) {
            cachedTitle = activity.getString(R.string.albums);
        }
        return cachedTitle;
    }

    @Override
    public final void onItemSelected(int pos) {
        selectAt(pos);
        if (selectedGroup != null) {
            // A tap reuses the menu handler with id 27, the same id that onCreateItemMenu adds, so
            // a tap and the menu entry open the same list.
            onMenuItemSelected(27);
        }
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    protected final String getLoadTag() {
        return "load_album_groups";
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        selectAt(pos);
        menu.add(0, 27, 0, R.string.list_albums);
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        boolean handled = true;

        switch(itemId) {
            case 27:
                if (selectedGroup != null) {
                    BrowseQueries controller = activity.getController();
                    // The group title and the value 1 are passed to albumQuery as given; the
                    // returned AlbumList replaces the list the activity shows.
                    AlbumList selectedList = controller.albumQuery(selectedGroup.getTitle(), 1);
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
        // position becomes -1, so the handlers below then do nothing.
        if (items != null && location < items.size()) {
            selectedGroup = (AlbumGroup)items.get(location);
            position = location;
        } else {
            selectedGroup = null;
            position = -1;
        }
    }

    @Override
    protected final void loadItems() {
        LibraryLoader libraryLoader = activity.getMusicLibrary();
        AlbumGroupsTask pathTask = new AlbumGroupsTask(libraryLoader, title);
        LibraryLoader.execute(activity, this, pathTask, "load_album_groups", R.string.loading_albums);
    }

    @Override
    protected final void onLoadFailed() {
        activity.showMessage(R.string.library_error, R.string.unable_to_load_albums);
    }
}
