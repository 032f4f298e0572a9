/*
 * Holds a SQL WHERE clause and its single optional bound argument, as built by
 * MediaStoreUtil.parseSelection.
 */
package com.mivivia.music.library;

public final class Selection
{
    final MediaStoreUtil library;
    public String clause = "";

	public String args = null;

    public Selection(MediaStoreUtil util, String selection, String args)
    {
        this.library = util;
        this.clause = selection;
        this.args = args;
    }
}
