/*
 * Holds one BrowserView's tab history and current tab name. Both start null and are filled in by
 * callers.
 */
package com.mivivia.mytunes;

import java.util.LinkedList;

final class BrowserHistoryEntry {

    final BrowserView owner;

    public LinkedList tabHistory;
    public String currentTab;

    BrowserHistoryEntry(BrowserView owner) {
        this.owner = owner;
        this.tabHistory = null;
        this.currentTab = null;
    }
}
