/*
 * Orders File objects by last-modified time, oldest first. It compares with < and > rather than
 * subtracting the long values.
 */
package com.mivivia.android.util;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator
{
    @Override
    public final int compare(Object a, Object b)
    {
        long timeA = ((File)a).lastModified();
        long timeB = ((File)b).lastModified();

        return (timeA < timeB) ? -1 : ((timeA > timeB) ? 1 : 0);
    }
}
