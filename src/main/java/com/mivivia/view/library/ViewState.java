package com.mivivia.view.library;

/**
 * The library status at startup: the first-run state, whether an error report waits, and the
 * expanded flag. firstRunState is package-private.
 */
public final class ViewState {

    int firstRunState = 0;
    public boolean errorReportPending = false;
    public boolean expanded = false;

    public ViewState(int firstRun, boolean errorReport, boolean expand) {
        firstRunState = firstRun;
        errorReportPending = errorReport;
        expanded = expand;
    }
}
