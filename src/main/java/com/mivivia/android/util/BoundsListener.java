package com.mivivia.android.util;

public interface BoundsListener
{
    /**
     * Edges arrive in the order left, top, right, bottom.
     */
    void onBoundsChanged(int left, int top, int right, int bottom);
}
