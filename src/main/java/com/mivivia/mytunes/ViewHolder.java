/*
 * Caches a row's child views so SongAdapter looks them up once per inflated row. highlighted
 * records whether the row currently shows the highlight background.
 */
package com.mivivia.mytunes;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {

    TextView nameView;
    TextView detailsView;
    ImageView mediaImage;
    ImageView overlayImage;
    ImageView forwardIndicator;
    ImageView[] starViews;
    boolean highlighted = false;
}
