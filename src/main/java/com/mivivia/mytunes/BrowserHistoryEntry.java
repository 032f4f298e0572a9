package com.mivivia.mytunes;

import java.util.LinkedList;

final class BrowserHistoryEntry {

    final BrowserView owner;

    public LinkedList history;
    public String title;

    private BrowserHistoryEntry(BrowserView owner) {
        this.owner = owner;
        this.history = null;
        this.title = null;
    }

    BrowserHistoryEntry(BrowserView owner, byte unused) {
        this(owner);
    }
}
