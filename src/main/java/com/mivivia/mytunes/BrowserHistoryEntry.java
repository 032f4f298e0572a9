package com.mivivia.mytunes;

import java.util.LinkedList;

final class BrowserHistoryEntry {

    final BrowserView owner;

    public LinkedList tabHistory;
    public String currentTab;

    private BrowserHistoryEntry(BrowserView owner) {
        this.owner = owner;
        this.tabHistory = null;
        this.currentTab = null;
    }

    BrowserHistoryEntry(BrowserView owner, byte unused) {
        this(owner);
    }
}
