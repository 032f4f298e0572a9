/*
 * Adapts a list of MediaItem objects to list rows, reusing views through a ViewHolder stored in
 * each row's tag. Each row shows the title (optionally numbered from 1), the label and up to five
 * stars from the rating. Artwork goes in the main image or an overlay, depending on the layout.
 * One chosen item gets a highlight background, and a forward arrow appears when the item has
 * children. The items list is held by reference, so later changes to it show up in the rows.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivia.music.library.MediaItem;

import java.util.ArrayList;

public final class SongAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList items = null;
    private LayoutInflater inflater = null;
    private boolean showTrackNumbers = false;
    private MediaItem highlightedItem = null;

    public SongAdapter(Context context, ArrayList items, boolean showTrackNumbers) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.showTrackNumbers = showTrackNumbers;
    }

    public final void setHighlightedItem(MediaItem item) {
        this.highlightedItem = item;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final MediaItem item = (MediaItem)this.items.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            // The layout comes from the item bound to a fresh view. Optional views such as the
            // overlay and the forward indicator may be absent there and come back null.
            convertView = this.inflater.inflate(item.getLayoutId(), null);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.TextName);
            holder.detailsView = (TextView)convertView.findViewById(R.id.TextDetails);
            holder.mediaImage = (ImageView)convertView.findViewById(R.id.ImageMediaItem);
            holder.overlayImage = (ImageView)convertView.findViewById(R.id.ImageOverlay);
            holder.forwardIndicator = (ImageView)convertView.findViewById(R.id.FwdIndicator);
            holder.starViews = new ImageView[] {
                (ImageView)convertView.findViewById(R.id.ImageStar1),
                (ImageView)convertView.findViewById(R.id.ImageStar2),
                (ImageView)convertView.findViewById(R.id.ImageStar3),
                (ImageView)convertView.findViewById(R.id.ImageStar4),
                (ImageView)convertView.findViewById(R.id.ImageStar5),
            };
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (this.showTrackNumbers) {
            // Numbering is position plus one, so position 0 shows "1. " before the title.
            holder.nameView.setText(Integer.toString(position + 1) + ". " + item.getTitle());
        } else {
            holder.nameView.setText(item.getTitle());
        }

        holder.detailsView.setText(item.getLabel());

        final int rating = item.getRating();
        // Star i is shown when rating > 4 - i. For example, rating 3 shows stars 3 to 5 and hides
        // 1 and 2; rating 0 hides all, and 5 shows all.
        for (int i = 0; i < 5; ++i) {
            holder.starViews[i].setVisibility(rating > (4 - i) ? View.VISIBLE : View.GONE);
        }

        // Without an overlay, artwork replaces the main image and the media-type icon is the
        // fallback. With an overlay, the main image always shows the icon, and the artwork sits on
        // top or is made INVISIBLE, which keeps its space.
        boolean setImage = false;
        if (holder.overlayImage == null) {
            Bitmap bitmap = item.getArtwork(false);
            if (bitmap != null) {
                holder.mediaImage.setImageBitmap(bitmap);
                setImage = true;
            }
        }
        if (!setImage) holder.mediaImage.setImageResource(item.getMediaType());

        if (holder.overlayImage != null) {
            Bitmap bitmap = item.getArtwork(false);
            if (bitmap != null) {
                holder.overlayImage.setImageBitmap(bitmap);
                holder.overlayImage.setVisibility(View.VISIBLE);
            } else {
                holder.overlayImage.setVisibility(View.INVISIBLE);
            }
        }

        // The comparison is by identity. The background is reset only on a row that was
        // highlighted, which clears the state a recycled view carries over.
        if (this.highlightedItem == item) {
            convertView.setBackgroundResource(R.color.highlight_background);
            holder.highlighted = true;
        } else if (holder.highlighted) {
            convertView.setBackgroundResource(0);
            holder.highlighted = false;
        }

        if (holder.forwardIndicator != null) {
            if (item.hasChildren()) {
                holder.forwardIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.forwardIndicator.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
