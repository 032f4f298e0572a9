package com.mivivia.android.util;

/**
 * Lets the owner refuse a drag and learn where a dragged item is.
 */
public interface ItemMoveListener
{
    public boolean canDragItem(int position);

    public void onItemMoved(int x, int y);
}
