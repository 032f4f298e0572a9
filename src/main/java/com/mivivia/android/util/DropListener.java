package com.mivivia.android.util;

public interface DropListener
{
    /**
     * Told the start and drop positions of the dragged row, then the x and y of the release.
     */
    void onDrop(int from, int to, int x, int y);
}
