/*
 * Caches a list row's child views and whether the row's background is currently highlighted.
 */
package com.mivivia.view.storage;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder 
{
   TextView text;

   ImageView icon;

   boolean selected = false;
}
