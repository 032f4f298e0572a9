/*
 * Presents the smartlist's flattened items as list rows, one per position, and reuses inflated
 * rows through ItemViewHolder. Each row shows an optional sibling number, an indentation spacer
 * sized by nesting level and the item's own description.
 */
package com.mivivia.view.smartlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivivia.mytunes.R;

public final class SmartlistAdapter extends BaseAdapter {

	private Context context						= null;
	private Smartlist smartlist					= null;

	private LayoutInflater inflater				= null;	

	public SmartlistAdapter(Context context, Smartlist smartlist) {

		this.context = context;
		this.smartlist = smartlist;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return smartlist.getItemCount();
	}

	@Override
	public final Object getItem(int position) {
		return smartlist.getItem(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are not used; every row reports 0.
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		ItemViewHolder holder;
		SmartlistItem item = smartlist.getItem(position);
		
		// A new row is inflated and its views are cached in the tag. A recycled row reuses that
		// cached holder instead of calling findViewById again.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.smartlist_item, null);

			holder = new ItemViewHolder();
			holder.numberText = (TextView)convertView.
				findViewById(R.id.TextNumber);
			holder.detailsText = (TextView)convertView.
				findViewById(R.id.TextDetails);
			holder.spacerText = (TextView)convertView.
				findViewById(R.id.TextSpacer);
			
			convertView.setTag(holder);
		} 
		else {
			holder = (ItemViewHolder)convertView.getTag();
		}

		// Root rows show no number. Others show getSiblingPosition() followed by a dot.
		if (item.getLevel() > 0) {
			holder.numberText.setVisibility(View.VISIBLE);			
			holder.numberText.setText(Integer.toString(item.getSiblingPosition()) + ".");
		}
		else {
			holder.numberText.setVisibility(View.GONE);
		}
		
		// indent nested items by their level
		if (item.getLevel() > 1) {
			// Level L gives 5L-4 spaces: level 2 gives 6 and level 3 gives 11. The 40-space source
			// covers levels up to 8, which takes 36. Level 1 falls to the else branch and gets no
			// spacer.
			holder.spacerText.setText(
				"                                        ".substring(0, (item.getLevel() * 5) - 4));
		}
		else {
			holder.spacerText.setText("");
		}
		
		holder.detailsText.setText(item.describe());
		 
		return convertView;
	}
}
