/*
 * Turns a list of MediaItem objects into rows of the folderlist_item layout for an Android list
 * view. getView reuses row views through a ViewHolder kept in the view tag. It fills in the title,
 * with an optional 1-based number in front, and shows either the artwork or an icon for the media
 * type. It also shades the row whose item is the highlighted one.
 */
package com.mivivia.view.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivia.music.library.MediaItem;
import com.mivivia.mytunes.R;

import java.util.ArrayList;

public final class FolderListAdapter extends BaseAdapter 
{
   private Context context = null;

   private ArrayList items = null;

   private LayoutInflater inflater = null;

   private boolean numbered = false;

   private MediaItem highlighted = null;
   
   public FolderListAdapter(Context context, ArrayList items)
   {
      this.context = context;
      this.items = items;
      this.inflater = LayoutInflater.from(context);
      this.numbered = false;
   }
   
   public final int getCount()
   {
      return items.size();
   }

   public final Object getItem(int position)
   {
      return items.get(position);
   }

   public final long getItemId(int position)
   {
      // Every row reports id 0, so the list cannot tell rows apart by id.
      return 0;
   }

   public final View getView(int position, View convertView, ViewGroup parent)
   {
      MediaItem item = (MediaItem) items.get(position);
      ViewHolder holder;
      // Only new rows are inflated and have their child views looked up; recycled rows reuse the
      // holder stored in their tag.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.folderlist_item, null);
         holder = new ViewHolder();
         holder.text = (TextView) convertView.findViewById(R.id.TextFolder);
         holder.icon = (ImageView) convertView.findViewById(R.id.ImageFolderListItem);
         convertView.setTag(holder);
      }
      else {
         holder = (ViewHolder) convertView.getTag();
      }

      if (numbered) {
         // Position is zero-based, so the first row reads "1. " followed by the title.
         holder.text.setText(Integer.toString(position + 1) + ". " + item.getTitle());
      } 
      else {
         holder.text.setText(item.getTitle());
      }

      if (item.getArtwork(false) != null) {
         holder.icon.setImageBitmap(item.getArtwork(false));
      }
      else {
         // With no artwork, the media type value is used directly as a drawable resource id.
         holder.icon.setImageResource(item.getMediaType());
      }
      if (highlighted == item) {
         convertView.setBackgroundResource(R.color.highlight_background);
         holder.selected = true;
      }
      else if (holder.selected) {
         convertView.setBackgroundResource(0);
         holder.selected = false;
      }
      
      return convertView;
   }

}
