package com.mivivia.android.util;

/**
 * Remove listener of a TouchListView: told the position of the row that a remove gesture took out.
 */

public interface RemoveListener
{
    void removeItem(int position);
}
