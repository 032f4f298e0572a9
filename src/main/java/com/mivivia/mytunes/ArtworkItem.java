/*
 * A plain holder pairing an artwork bitmap or drawable with its position, label and level. makeKey
 * joins label and level, so ("Rock", 2) gives "Rock:2".
 */
package com.mivivia.mytunes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class ArtworkItem {

    public Bitmap bitmap = null;
    public Drawable drawable = null;
    public int position = -1;
    public String label = null;
    public int level = 0;

    public ArtworkItem(Bitmap bitmap, int position, Drawable drawable, String label, int level) {
        this.bitmap = bitmap;
        this.position = position;
        this.drawable = drawable;
        this.label = label;
        this.level = level;
    }

    public static String makeKey(String label, int level) {
        return label + ":" + level;
    }
}
