/*
 * Browser entry with a fixed localized title and the add-folder icon; it sets no file.
 */
package com.mivivia.filebrowser;

import android.content.Context;

import com.mivivia.mytunes.R;

public final class AddFolderItem extends FileItem
{
	/* (non-Javadoc)
	 * @see com.mivivia.music.library.MediaItem#getTitle()
	 */
	@Override
	public final String getTitle()
	{
		return name;
	}
	
	public AddFolderItem( Context context )
	{
		super();
		name = context.getString( R.string.add_folder );
		iconRes = R.drawable.add_folder;
	}
}
