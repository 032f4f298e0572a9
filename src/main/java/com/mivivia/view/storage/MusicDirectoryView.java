/*
 * Edits the list of music folders. onResume builds one row per music path plus a closing add row.
 * A tap or the change item opens SelectFolderView for a result, which onActivityResult either
 * writes into the selected row or inserts as a new one. OK joins the folders into one string and
 * saves it. The list and selection survive recreation through an app-wide extra.
 */
package com.mivivia.view.storage;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mivivia.filebrowser.AddFolderItem;
import com.mivivia.filebrowser.FileItem;
import com.mivivia.filebrowser.PathItem;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MusicDirectoryView extends MyTunesActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView = null;
	private FolderListAdapter adapter = null;
	private ArrayList entries = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private FileItem selectedItem = null;
	/**
	 * Row that remove acts on; selectedItem is the row that the next picker result replaces.
	 */
	private int selectedIndex = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCurrentPage("NavigatingStorage.htm");
		setContentView(R.layout.music_directory_list);
		
		listView = (ListView) findViewById(R.id.FileList);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		
		okButton = (Button) findViewById(R.id.ButtonOK);
		cancelButton = (Button) findViewById(R.id.ButtonCancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// restore saved state		
		try {
			// Restores what onSaveInstanceState stored; any failure leaves the defaults.
			DirectoryState state = (DirectoryState)MyTunesApp.getExtra("MusicDirectoryView_state");
			if (state != null) {
				entries = state.entries;
				selectedIndex = state.selectedIndex;
				selectedItem = state.selectedItem;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Dropped once read, so a later fresh start builds its list again.
        MyTunesApp.removeExtra("MusicDirectoryView_state");

		if (entries == null) {
			entries = new ArrayList();
			String[] paths = MyTunesApp.getMusicPaths();
			for (int i = 0; i < paths.length; i++) {
				entries.add(new PathItem(paths[i]));
			}
			entries.add(new AddFolderItem(this));
		}
		
		// Always true here, since the block above creates a list whenever none was restored.
		if (entries != null) {
			adapter = new FolderListAdapter(this, entries);
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DirectoryState state = new DirectoryState(this);
		state.entries = entries;
		state.selectedIndex = selectedIndex;
		state.selectedItem = selectedItem;
		
		MyTunesApp.putExtra("MusicDirectoryView_state", state);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Request 1 is the folder picker, and result code 1 carries the chosen folder. A
			// selected folder is replaced in place; otherwise the path goes before the trailing
			// add entry, or at 0 if the list is empty. After a recreation this runs before
			// onResume, which then shows the entries with a new adapter.
			if (resultCode == RESULT_FIRST_USER && data != null) {
				String path = data.getStringExtra("selected_folder");
				if (path != null) {
					if (selectedItem != null && selectedItem.getFile() != null) {
						selectedItem.setFile(new File(path));
					} else {
						entries.add(Math.max(entries.size() - 1, 0), new PathItem(path));
					}
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			selectedItem = null;
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		// A row with no file acts as the add row: the picker opens with no starting folder, and
		// the selection is cleared so the result is inserted instead of replacing a row.
		if (entries != null && position < entries.size()) {
			selectedIndex = position;
			selectedItem = (FileItem)entries.get(position);
			if (selectedItem.getFile() == null) {
				openFolderPicker(null);
				selectedItem = null;
			} else {
				openFolderPicker(selectedItem.getTitle());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(okButton)) {
			// Joins the file paths with "::", skipping rows without a file: folders /a and /b give
			// "/a::/b".
			StringBuilder paths = new StringBuilder();
			for (Iterator it = entries.iterator(); it.hasNext();) {
				FileItem item = (FileItem)it.next();
				if (item.getFile() != null) {
					if (paths.length() > 0) paths.append("::");
					paths.append(item.getFile().getPath());
				}
			}
			MyTunesApp.setMusicPath(paths.toString(), true);
			finish();
		} else if (v.equals(cancelButton)) {
			finish();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		// Change and remove are offered only for rows that hold a folder; the add row gets no
		// menu.
		if (index >= 0 && index < entries.size()) {
			selectedIndex = index;
			selectedItem = (FileItem)entries.get(selectedIndex);
			if (selectedItem.getFile() != null) {
				if (menu instanceof ContextMenu) {
					menu.setHeaderTitle(selectedItem.getTitle());
					menu.setHeaderIcon(selectedItem.getMediaType());        		        		
				}
				menu.add(0, 1, 0, R.string.change_folder);
				menu.add(0, 2, 0, R.string.remove_folder);
			}
		}
	}
		
	private void openFolderPicker(String path) {
		Intent intent = new Intent(this, SelectFolderView.class);
		if (path != null) {
			intent.putExtra("initial_folder", path);
		}
		startActivityForResult(intent, 1);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 1:
			// The row's title is used as the picker's starting folder.
			String initialPath = selectedItem == null ? null : selectedItem.getTitle();
			openFolderPicker(initialPath);
			handled = true;
			break;
		case 2:
			// Removal uses the index saved when the menu opened, checked against the current size.
			if (selectedIndex >= 0 && selectedIndex < entries.size()) {
				entries.remove(selectedIndex);
				adapter.notifyDataSetChanged();
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
}
