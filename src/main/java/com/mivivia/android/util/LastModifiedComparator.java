package com.mivivia.android.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders Files oldest first; anything else throws ClassCastException.
 */
public final class LastModifiedComparator implements Comparator
{
    @Override
    public final int compare(Object a, Object b)
    {
        long aa = ((File)a).lastModified();
        long bb = ((File)b).lastModified();

        return (aa < bb) ? -1 : ((aa > bb) ? 1 : 0);
    }
}
