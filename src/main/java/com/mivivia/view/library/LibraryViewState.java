/*
 * Holds a browser view's state: the source item, the list shown, a history list, and the loaded
 * and dirty flags. All of them start null or false.
 */
package com.mivivia.view.library;

import java.util.LinkedList;

import com.mivivia.music.library.MediaItem;

final class LibraryViewState {
    final BrowseLibraryView view;
    public MediaItem source;
    public MediaObjectDisplay currentList;
    public LinkedList history;
    public boolean loaded;
    public boolean dirty;

    LibraryViewState(BrowseLibraryView view) {
        this.view = view;
        this.loaded = false;
        this.history = null;
        this.currentList = null;
        this.dirty = false;
        this.source = null;
    }
}
