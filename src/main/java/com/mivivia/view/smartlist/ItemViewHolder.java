/*
 * Caches a smartlist row's text views so recycled rows skip lookups.
 */
package com.mivivia.view.smartlist;

import android.widget.TextView;

final class ItemViewHolder {
	TextView numberText;
	TextView detailsText;
	TextView spacerText;
}
