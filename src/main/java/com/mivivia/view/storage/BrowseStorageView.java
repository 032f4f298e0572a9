/*
 * Storage browser whose layout follows the button-size setting. It turns a list row dropped on the
 * parent BrowserView's add or play area into the matching add or play command.
 */
package com.mivivia.view.storage;

import com.mivivia.filebrowser.FileItem;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

public class BrowseStorageView extends BaseStorageBrowserView {
	/**
	 * Indexed by MyTunesApp.buttonSizeIndex; index 3 reuses the small layout, and an index outside
	 * 0 to 3 throws.
	 */
	private int[] layouts = new int[] {
			R.layout.storage_small,
			R.layout.storage_medium,
			R.layout.storage_large,
			R.layout.storage_small
	};
	
	@Override
	protected final void initLayout() {
		setContentView(layouts[MyTunesApp.buttonSizeIndex]);
	}
	
	@Override
	protected final String getHomePage() {
		return "NavigatingStorage.htm";
	}
	
	@Override
	protected final String getStateFileName() {
		return "StorageLocation.dat";
	}

	@Override
	public final void onDrop(int from, int to, int x, int y) {
		// Drop coordinates are relative to the list, so the list's offset in the window is added:
		// a list at (0, 120) with a drop at y 50 gives top 170.
		int[] loc = new int[2];
		touchListView.getLocationInWindow(loc);

		int left = loc[0] + x;
		int top = y + loc[1];
		
		boolean addable = ((BrowserView)getParent()).checkAddTarget(left, top, false);
		boolean playable = ((BrowserView)getParent()).checkPlayTarget(left, top, false);
		
		// The add area is checked first. Add uses commands 5, 11 and 16, and play uses 3, 7 and
		// 14, for folder, song and playlist. The type comes from computeIconResource, not
		// getMediaType.
		if (addable) {
			if (entries != null && from < entries.size()) {
				selectedItem = (FileItem)entries.get(from);
				int type = selectedItem.computeIconResource();
				if (type == R.drawable.folder) {
					handleMenuCommand(5);
				} else if (type == R.drawable.b_song) {
					handleMenuCommand(11);
				} else if (type == R.drawable.b_playlist) {
					handleMenuCommand(16);
				}
			}
		} else if (playable) {
			if (entries != null && from < entries.size()) {
				selectedItem = (FileItem)entries.get(from);
				int type = selectedItem.computeIconResource();
				if (type == R.drawable.folder) {
					handleMenuCommand(3);
				} else if (type == R.drawable.b_song) {
					handleMenuCommand(7);
				} else if (type == R.drawable.b_playlist) {
					handleMenuCommand(14);
				}
			}
		}
	}

	@Override
	public final void onItemMoved(int x, int y) {
		int[] loc = new int[2];
		touchListView.getLocationInWindow(loc);

		int left = loc[0] + x;
		int top = y + loc[1];
		
		// The play area is checked only when the point is not over the add area.
		if (!((BrowserView)getParent()).checkAddTarget(left, top, true)) {
			((BrowserView)getParent()).checkPlayTarget(left, top, true);
		}
	}

	@Override
	public final boolean canDragItem(int itemIndex) {
		// Only rows that hold playable content can be dragged; null entries or an index out of
		// range refuse.
		if (entries == null) return false;
		if (itemIndex < 0 || itemIndex >= entries.size()) return false;
		return ((FileItem)entries.get(itemIndex)).isPlayableContent();
	}
}
