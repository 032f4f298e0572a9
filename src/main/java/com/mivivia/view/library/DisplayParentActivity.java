/*
 * Base for activities that host one MediaObjectDisplay at a time. Subclasses supply list
 * switching, empty-state updates, item actions and reloading, and the lists reach the shared
 * BrowseQueries through getController.
 */
package com.mivivia.view.library;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.MediaItem;
import com.mivivia.mytunes.MyTunesActivity;

public abstract class DisplayParentActivity extends MyTunesActivity implements ErrorCallback {

    /**
     * The list shown now; it must be non-null whenever refreshList is called.
     */
    protected MediaObjectDisplay currentList = null;
    /**
     * Stays null until a subclass assigns it; getController returns it unchanged.
     */
    protected BrowseQueries controller = null;

    public abstract void setList(MediaObjectDisplay listView);

    public final BrowseQueries getController() {
        return controller;
    }

    public abstract void updateEmptyState(boolean isEmpty, boolean listReady);

    public abstract void deleteItem(MediaItem item);

    public abstract void setItemRating(MediaItem item);

    public abstract void onThumbnailsLoaded();

    protected abstract void reloadContent();

    public abstract void refreshMenu();

    /**
     * Reloads only while isCreated() reports true; otherwise the call does nothing.
     */
    public final void reloadIfNeeded() {
        if (isCreated()) {
            reloadContent();
        }
    }

    public final void refreshList(boolean force) {
        currentList.refresh(force);
        // After the refresh, the typedKeys buffer inherited from the base activity is emptied.
        typedKeys.setLength(0);
    }
}
