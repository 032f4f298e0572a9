package com.mivivia.android.util;

/**
 * Lets the owner refuse a drag and learn where an item moved.
 */
public interface ItemMoveListener
{
    public boolean canDragItem(int position);

    public void onItemMoved(int from, int to);
}
