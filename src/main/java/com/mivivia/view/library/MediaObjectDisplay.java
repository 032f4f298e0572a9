package com.mivivia.view.library;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.PlaylistLoader;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Superclass for the different types of media object display that are shown in the library list.
 * This abstract class needs to be extended to display a specific type.
 */
public abstract class MediaObjectDisplay implements ErrorCallback, Serializable {
    /**
     * Not serialized, so after deserialization setActivity must be called before any method that
     * uses activity. Only updateActivity checks it for null.
     */
    protected transient DisplayParentActivity activity = null;
    // the list of items at this level of depth
    protected ArrayList items = null;
    // the last selected list position
    protected int position = -1;
    protected String title = null;
    protected String subtitle = "";
    // initial items, shown instead of loading when set
    protected ArrayList initialItems = null;
    // counts refresh requests; the activity is refreshed on every 20th one or when forced
    protected int refreshCount = 0;
        
    protected String insertMode = null; // such as queue, insert, etc.
    protected boolean finished = false;
    
    /**
     * Set by resume and cleared only by markIdle.
     */
    protected AtomicBoolean busy = new AtomicBoolean(false);
    protected AtomicBoolean reloadable = new AtomicBoolean(true);
    
    /**
     * getAndSet in takeResorted reads and clears in one step, so only one caller sees a given
     * true.
     */
    protected AtomicBoolean resorted = new AtomicBoolean(false);
    
    public MediaObjectDisplay() {
        super();
    }
    
    public final void setActivity(DisplayParentActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Builds "type > label (count)", for example "Playlists > Rock (12)". The label is the all
     * label when title is null, the title only when subtitle is null, and otherwise the subtitle,
     * even an empty one. The count is left out when there are no items.
     */
    public final String describe() {
        int size = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(getTypeName());
        if(items != null) {
            size = items.size();
        }
        sb.append(" > ");
        if(title==null) {
            sb.append(MyTunesApp.allLabel);
        } else if(subtitle==null) {
            sb.append(title);
        } else {
            sb.append(subtitle);
        }
        if(size > 0) {
            sb.append(" (").append(size).append(')');
        }
        return sb.toString();
    }
    
    // plays the given songs, loading them in the background first when threaded loading is on
    protected final void loadAndPlay(ArrayList list, int start) {
        // A null or empty list does nothing.
        if(list != null && list.size() > 0) {
            if(MyTunesApp.hasExternalPlayer()) {
                PlaylistLoader loader = DisplayParentActivity.getPlaylistLoader();
                // The result comes back through onError under "load_songs_and_play", so this tag
                // must match the branch there.
                loader.createPlaylistAsync(MyTunesApp.launcherName, list, activity, this, DisplayParentActivity.getMediaStoreUtil(),
                        "load_songs_and_play");
            } else {
                MyTunesApp.setSongList(list);
                // -99 is the same id onError passes after setSongList, used with the song list
                // just stored.
                activity.startPlaylist(-99, getInsertModeCode(), start);
            }
        }
    }
    
    public boolean playInitialItems() {
        return false;
    }
    
    public boolean isPlayable() {
        return false;
    }
    
    public void resume() {
        busy.set(true);
        updateActivity();
    }
    
    public final void markIdle() {
        busy.set(false);
    }
    
    public final void disableReload() {
        reloadable.set(false);
    }
    
    public final boolean isBusy() {
        return busy.get();
    }
    
    public final boolean takeResorted() {
        return resorted.getAndSet(false);
    }
    
    public final void trainVoiceSearch(MediaItem item) {
        activity.startVoiceSearch(item.getTitle());
    }
    
    /**
     * Every call counts, for example 19 unforced calls do nothing and the 20th refreshes and
     * resets the count.
     */
    public final void maybeRefresh(boolean forceRefresh) {
        refreshCount++;
        if(forceRefresh || refreshCount>= 20) {
            activity.onThumbnailsLoaded();
            refreshCount = 0;
        }
    }
    
    public final void setInsertMode(String mode) {
        insertMode = mode;
    }
    
    public final String getInsertMode() {
        return insertMode;
    }
    
    public final boolean isFinished() {
        return finished;
    }
    
    public final void markFinished() {
        finished = true;
    }

    public abstract int getType();
    
    protected abstract String getLoadTag();    
    
    public abstract String getTypeName();
    
    public abstract boolean onMenuItemSelected(int itemId);

    public abstract void onCreateItemMenu(ContextMenu menu, int position);

    
    public abstract void onItemSelected(int position);

    
    protected abstract void loadItems();
        
    protected abstract void onLoadFailed();
        
    public void prepareDialog(int id, Dialog dialog) {
        // nothing by default
    }
    
    protected void onLoadError(String taskName) {
        // nothing here
    }
    
    protected void onTaskResult(String taskName, Object result) {
    }

    
    protected void onLoaded() {
        // nothing by default
    }

    public void prepareMenu(Menu menu) {
        setMenuVisibility(menu, false, false);
    }
    
    // sets the visibility of the common menu items
    protected static void setMenuVisibility(Menu menu, boolean playAndAdd, boolean sortable) {
        // Items not in this menu are skipped. The first two follow playAndAdd, the last follows
        // sortable.
        MenuItem playAll = menu.findItem(14);
        if(playAll != null) {
            playAll.setVisible(playAndAdd);
        }
        
        MenuItem addAll = menu.findItem(18);
        if(addAll != null) {
            addAll.setVisible(playAndAdd);
        }
        
        MenuItem sort = menu.findItem(33);
        if(sort != null) {
            sort.setVisible(sortable);
        }
    }
        
    public void onItemDroppedToPlay(int position) {
        // nothing by default
    }
    
    public void onItemDroppedToAdd(int position) {
        // nothing by default
    }
    
    // sorts the items by the given mode; true when the sort goes on in the background
    public boolean sortItems(int mode) {
        return false;
    }
    
    // returns an arraylist of items that can be sent to other library tasks
    public final ArrayList getItems() {
        return items;
    }
    
    public final int getPosition() {
        return position;
    }
    
    protected boolean needsReload() {
        return false;
    }
    
    // calls one of the subclass loads
    public final void refresh(boolean update) {
        // Reloads when asked, when nothing has loaded yet, or when the subclass asks.
        // needsReload is only called when the first two are false. The old selected position
        // may not match the new list, so it is reset.
        if(update || items == null || needsReload()) {
            position = -1;
            // Initial items are shown directly with no load task, and items then refers to the
            // same list.
            if(initialItems == null) {
                loadItems();
            } else {
                setList(initialItems);
            }
        } else {
            // this one just updates the list display
            activity.reloadIfNeeded();
        }
    }
    
    // sets the list of items to the supplied and updates the list
    private void setList(ArrayList list) {
        // After this items is never null, so a null result shows as an empty list.
        if(list==null) {
            items = new ArrayList();
        } else {
            items = list;
        }
        // The list is reloaded before the subclass hook runs.
        activity.reloadIfNeeded();
        onLoaded();
    }

    // ErrorCallback implementation
    public final void onError(String taskName, Object result, Exception error) {
        if(activity.isCreated()) {
            if(error == null && result != null) {
                if(taskName.equals(getLoadTag())) {
                    setList((ArrayList) result);
                } else if(taskName.equals("load_songs_and_play")) {
                    // A Playlist result is played by its id. Any other result is taken as a song
                    // list and stored first.
                    if(result instanceof Playlist) {
                        Playlist playlist = (Playlist) result;
                        activity.playPlaylistFrom(playlist.getId(), getInsertModeCode());
                    } else {
                        MyTunesApp.setSongList((ArrayList) result);
                        activity.playPlaylistFrom(-99, getInsertModeCode());
                    }
                } else {
                    onTaskResult(taskName, result);
                }
            } else {                
                if(error != null) {
                    Logger.logError("MediaObjectDisplay", "Error loading display.", error);
                }
                if(taskName.equals(getLoadTag())) {
                    onLoadFailed();
                } else if(taskName.equals("load_songs_and_play")) {
                    activity.showMessage(R.string.playlist_error,R.string.unable_to_load_songs);
                } else {
                    onLoadError(taskName);
                }
            }
            activity.refreshMenu();
        }
    }
    
    /**
     * "replace" gives 0, "insert" 1, "queue" 4, and null or any other string gives -1. Matching is
     * case-sensitive.
     */
    private int getInsertModeCode() {
        int playlistInsert = -1; // use default
        if(insertMode != null) {
            if(insertMode.equals("replace")) {
                playlistInsert = 0;
            } else if(insertMode.equals("insert")) {
                playlistInsert = 1;
            } else if(insertMode.equals("queue")) {
                playlistInsert = 4;
            }
        }
        return playlistInsert;
    }
    
    /**
     * Null-checked because activity is transient and may not be set yet.
     */
    protected void updateActivity() {
        if(activity != null) {
            activity.updateEmptyState(false,false);
        }
    }
}
