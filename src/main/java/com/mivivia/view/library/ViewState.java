package com.mivivia.view.library;

/**
 * Holds a list position together with its visible and expanded flags. Position is package-private.
 */
public final class ViewState {

    int position = 0;
    public boolean visible = false;
    public boolean expanded = false;

    public ViewState(int pos, boolean shown, boolean expand) {
        position = pos;
        visible = shown;
        expanded = expand;
    }
}
