/*
 * Browses the file system as a list of folders, playlist files, songs and other files. Taps,
 * context menus, option menus and buttons all turn into numbered commands run by
 * handleMenuCommand. Listings and song loads run in the background, and every result, good or bad,
 * comes back through onError, keyed by a tag; onError fills entries, caches them and redraws.
 * Position is kept three ways: an in-memory extra written in onSaveInstanceState and read in
 * onCreate, a private file written in onPause and read in onResume, and a scroll index per
 * directory. Subclasses supply the layout, help page and state-file name, and may override the OK,
 * cancel and drag hooks.
 */
package com.mivivia.view.storage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.DropListener;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.ItemMoveListener;
import com.mivivia.android.util.SoftLruMap;
import com.mivivia.android.util.TouchListView;
import com.mivivia.android.util.Utils;
import com.mivivia.filebrowser.BrowseOptions;
import com.mivivia.filebrowser.DirectoryLister;
import com.mivivia.filebrowser.FileItem;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.SongAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Browse local files and music.
 */

public abstract class BaseStorageBrowserView extends MyTunesActivity implements View.OnClickListener, 
		View.OnLongClickListener,
		AdapterView.OnItemClickListener, ErrorCallback, ItemMoveListener, DropListener {
	private TextView titleView = null;
	protected ListView listView = null;
	protected TouchListView touchListView = null;
	
	private View rootButton = null;
	private View sdcardButton = null;
	private View musicButton = null;
	private View playButton = null;
	private View playerButton = null;
	private View addLauncherButton = null;
	private View okButton = null;
	private View cancelButton = null;
	
	private SongAdapter songAdapter = null;
	
	protected File rootDir = null;
	protected File currentDir = null;
	protected ArrayList entries = null;
	protected FileItem selectedItem = null;
	protected FileItem pendingItem = null;
	/**
	 * Listings keyed by directory File. onError fills it after a load, refreshListing reads it
	 * before loading, and navigateTo empties it when the root changes.
	 */
	private SoftLruMap listCache = null;
	/**
	 * Maps a directory File to the list index last tapped in it, so that coming back to that
	 * directory scrolls to the same row.
	 */
	private Hashtable positions = null;
	/**
	 * Scroll index waiting to be applied by refreshView; -1 means none.
	 */
	private int scrollPosition = -1;
	private BrowseOptions options = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentPage(getHomePage());
		// initLayout must set the content view before the findViewById calls below, or they would
		// all return null.
		initLayout();
		options = createOptions();
		
		titleView = (TextView) findViewById(R.id.TextViewTitle);
		listView = (ListView) findViewById(R.id.FileList);
		rootButton = findViewById(R.id.ButtonRoot);
		sdcardButton = findViewById(R.id.ButtonSdcard);
		musicButton = findViewById(R.id.ButtonMusic);
		playButton = findViewById(R.id.ButtonPlay);
		playerButton = findViewById(R.id.ButtonPlayer);
		addLauncherButton = findViewById(R.id.ButtonAddLauncher);
		okButton = findViewById(R.id.ButtonOK);
		cancelButton = findViewById(R.id.ButtonCancel);

		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		// Drag and drop is wired only when the layout uses a TouchListView; otherwise
		// touchListView stays null.
		if (listView instanceof TouchListView) {
			touchListView = (TouchListView)listView;
	        touchListView.setDropListener(this);
	        touchListView.setDragListener(this);
		}

		// Each layout may leave out any of these buttons, so only the ones found get listeners.
		if (rootButton != null) rootButton.setOnClickListener(this);
		if (sdcardButton != null) sdcardButton.setOnClickListener(this);
		if (musicButton != null) musicButton.setOnClickListener(this);
		if (playButton != null) playButton.setOnClickListener(this);
		if (playerButton != null) playerButton.setOnClickListener(this);
		if (addLauncherButton != null) addLauncherButton.setOnClickListener(this);
		if (addLauncherButton != null) addLauncherButton.setOnLongClickListener(this);
		if (okButton != null) okButton.setOnClickListener(this);
		if (cancelButton != null) cancelButton.setOnClickListener(this);
		
		listCache = new SoftLruMap(10, 0, true);
		positions = new Hashtable();
		
		// State left by onSaveInstanceState. A restored entries list makes onResume's
		// refreshListing(false) reuse it instead of reloading. Any failure just leaves the fields
		// null.
		try {
			BrowserState state = (BrowserState)MyTunesApp.getExtra("BrowseStorageView_state");
			if (state != null) {
				rootDir = state.rootDir;
				currentDir = state.currentDir;
				entries = state.entries;
			}
		} catch (Exception e) {
		}
	}

	protected abstract void initLayout();
	
	protected abstract String getHomePage();
	
	protected BrowseOptions createOptions() {
		return new BrowseOptions();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The extra is dropped once it has been read, so a later fresh start does not pick up old
		// state.
		MyTunesApp.removeExtra("BrowseStorageView_state");

		// A rootDir that is still null means nothing was restored in onCreate, so the intent and
		// then the state file are tried.
		if (rootDir == null) {
			// restore state from our saved file
			Intent intent = getIntent();
			String initialFolder = null;
			
			// An initial_folder extra takes priority over the saved file. The root becomes "/" so
			// that back can climb above that folder.
			if (intent != null && (initialFolder = intent.getStringExtra("initial_folder")) != null) {
				currentDir = new File(initialFolder);
				rootDir = new File("/");
			} else {
				try (FileInputStream in = openFileInput(getStateFileName())) {
					// Reads in the order onPause writes: rootDir, then currentDir. A root that no
					// longer exists discards both, and a vanished currentDir falls back to the
					// root further down. The file is closed however the reading ends.
					ObjectInputStream oin = new ObjectInputStream(in);
					rootDir = (File)oin.readObject();
					if (rootDir.exists()) {
						currentDir = (File)oin.readObject();
						if (!currentDir.exists()) {
							currentDir = null;
						}
					} else {
						rootDir = null;
					}
					oin.close();
				} catch (Exception e) {
				}
			}
			
			// Neither source gave a usable root, so the first music path becomes the root and the
			// old scroll positions no longer apply.
			if (rootDir == null) {
				// get default music path
				rootDir = new File(MyTunesApp.getFirstMusicPath());
				currentDir = null;
				positions.clear();
			}
		}
		
		// Also covers a saved currentDir that vanished, which was set to null above.
		if (currentDir == null) {
			currentDir = rootDir;
		}
		// false keeps restored entries; a listing is loaded only when entries is still null.
		refreshListing(false);
	}

	protected abstract String getStateFileName();
	
	@Override
	protected void onPause() {
		// save state
		try {
			// Writes rootDir then currentDir, the order onResume reads them back. A failed write
			// is ignored and only loses the saved location.
			ObjectOutputStream oout = new ObjectOutputStream(openFileOutput(getStateFileName(), Context.MODE_PRIVATE));
			oout.writeObject(rootDir);
			oout.writeObject(currentDir);
			oout.close();
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Kept in the app-wide extras instead of the Bundle, so entries survive without being
		// written into the Bundle.
		BrowserState state = new BrowserState(this);
		state.rootDir = rootDir;
		state.currentDir = currentDir;
		state.entries = entries;
		
		MyTunesApp.putExtra("BrowseStorageView_state", state);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// The directory being left forgets its scroll position.
		positions.remove(currentDir);
		
		// Moves up one level until the root is reached. At the root, or where there is no parent,
		// back goes to the parent BrowserView, and the default back runs only if that view
		// declines.
		if (!currentDir.equals(rootDir)) {
			File dir = currentDir.getParentFile();
			if (dir != null) {
				currentDir = dir;
				refreshListing(true);
				return;
			}
		}
		
		if (!((BrowserView)getParent()).goBack()) {
			super.onBackPressed();
		}
	}
	
	// user has selected an item from our list
	@Override
	public void onItemClick(AdapterView adapter, View view, int position, long id) {
		// A tap past the end of entries, or with nothing loaded, is ignored.
		if (entries != null && position < entries.size()) {
			selectedItem = (FileItem)entries.get(position);
			
			// The back entry clears this directory's stored position; any other tap records it, so
			// returning here scrolls to the tapped row.
			if (selectedItem.getMediaType() == R.drawable.folder_back) {
				positions.remove(currentDir);
			} else {
				positions.put(currentDir, position);
			}
			
			// Folders, back entries and playlists become the current directory, songs are played,
			// and any other file is offered to other apps.
			switch (selectedItem.getMediaType()) {
			case R.drawable.folder:
			case R.drawable.folder_back:
			case R.drawable.b_playlist:
				if (selectedItem != null) {
					currentDir = selectedItem.getFile();
					refreshListing(true);
				}
				break;
			case R.drawable.b_song:
				if (selectedItem != null){
					playSongFromItem(selectedItem);
				}
				break;
			default:
				if (selectedItem != null) {
					File file = selectedItem.getFile();
					
					Uri path = Uri.fromFile(file);
			
					if (path != null) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The MIME type is looked up from the extension of the item's title;
							// when none is known the intent carries only the URI. If no app can
							// handle it, nothing happens.
							String fileExtension = Utils.getExtension(selectedItem.getTitle());
					        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					        
					        if (mimeType == null) {
					        	intent.setData(path);
					        } else {
					        	intent.setDataAndType(path, mimeType);
					        }
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Root, music and SD-card buttons replace the root through navigateTo. Play and add clear
		// the selection first, so commands 8 and 12 act on the whole current directory.
		if (v.equals(rootButton)) {
			navigateTo(new File("/"));
		} else if (v.equals(musicButton)) {
			navigateTo(new File(MyTunesApp.nextMusicPath()));
		} else if (v.equals(sdcardButton)) {
			navigateTo(MyTunesApp.getExternalStorage());
		} else if (v.equals(playButton)) {
			selectedItem = null;
			handleMenuCommand(8);
		} else if (v.equals(playerButton)) {
			launchPlayer();
		} else if (v.equals(addLauncherButton)) {
			selectedItem = null;        
			handleMenuCommand(12);
		} else if (v.equals(okButton)) {
			finishWithResult();
		} else if (v.equals(cancelButton)) {
			cancelSelection();
		}
	}
	
	/**
	 * Empty by default; a subclass with an OK button gives it meaning.
	 */
	protected void finishWithResult() {
	}

	protected void cancelSelection() {
	}

	@Override
	public boolean onLongClick(View v) {
		// Long-pressing the add button plays the current directory (command 8), while a normal
		// click adds it (command 12).
		boolean handled = false;
		if (v.equals(addLauncherButton)) {
			selectedItem = null;        
			handleMenuCommand(8);
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;

		// Menu item ids are the command numbers handled by handleMenuCommand. A folder offers play
		// and add only when getFileCount is above zero.
		if (index >= 0 && index < entries.size()) {
			selectedItem = (FileItem)entries.get(index);
			if (menu instanceof ContextMenu) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.setHeaderIcon(selectedItem.getMediaType());        		        		
			}
			
			if (selectedItem != null) {
				switch (selectedItem.getMediaType()) {
				case R.drawable.folder:
					if (selectedItem.getFileCount() > 0) {
	                	menu.add(0, 3, 0, R.string.play_music_files);
		                menu.add(0, 5, 0, R.string.add_music_files);
	                }
	                menu.add(0, 2, 0, R.string.open_dir);
	                menu.add(0, 6, 0, R.string.scan_directory);
					break;
				case R.drawable.b_song:
					menu.add(0, 7, 0, R.string.play_selected);
	                menu.add(0, 8, 0, R.string.play_all_music);
	                menu.add(0, 11, 0, R.string.add_selected);
	                menu.add(0, 12, 0, R.string.add_all_music);
	                menu.add(0, 13, 0, R.string.song_details);
	                menu.add(0, 18, 0, R.string.edit_tag);
					break;
				case R.drawable.b_playlist:
					menu.add(0, 14, 0, R.string.play_playlist);
	                menu.add(0, 16, 0, R.string.add_playlist);
	                menu.add(0, 17, 0, R.string.list_songs);
					break;
				}
			}
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (handleMenuCommand(item.getItemId())) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to jumpToTypedPrefix first, then to the default handling, whose result is
		// returned.
		jumpToTypedPrefix(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 8 and 12 are handleMenuCommand numbers; 60 and 70 set where the items sit in the
        // menu.
        menu.add(0, 8, 60, R.string.play_music_files).setIcon(R.drawable.menu_play);
        menu.add(0, 12, 70, R.string.add_all).setIcon(android.R.drawable.ic_menu_add);
        super.onCreateOptionsMenu(menu);
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	// With no selection, both option commands act on the current directory.
    	selectedItem = null;
    	
        // Handle item selection
        switch (item.getItemId()) {
        case 8:
        	handleMenuCommand(8);
           	break;
        case 12:
           	handleMenuCommand(12);
           	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;
        }
        return handled;
    }

    /**
     * Runs one command on selectedItem or on currentDir. Every known number returns true even when
     * it does nothing because nothing is selected; unknown numbers return false so callers fall
     * back to the default menu handling. The load commands report back through onError with the
     * tag load_songs_and_play.
     */
    public final boolean handleMenuCommand(int command) {
		boolean handled = false;

		switch (command) {
		case 2:
			if (selectedItem != null) {
				currentDir = selectedItem.getFile();
				refreshListing(true);
			}
			handled = true;
			break;
		case 3:
			if (selectedItem != null) {
				MyTunesApp.getPlaylists().loadFile(selectedItem.getFile(), false, false, MyTunesApp.hasExternalPlayer() ? 
						MyTunesApp.launcherName : null, this, 
						this, MyTunesApp.getLibraryQuery(), "load_songs_and_play");
			}
			handled = true;
			break;
		case 4:
			if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), false);
			}
			handled = true;
			break;
		case 5:
			if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), true);
			}
			handled = true;
			break;
		case 6:
			if (selectedItem != null) {
				// Rescans the chosen folder: it becomes the only selected path before indexing
				// starts.
				MyTunesApp.setSelectedPaths(new String[]{selectedItem.getFile().getPath()});
				MyTunesApp.getIndexer().startIndexing(9, null, null);
			}
			handled = true;
			break;
		case 7:
			if (selectedItem != null) {
				MyTunesApp.getPlaylists().loadFile(selectedItem.getFile(), false, false, MyTunesApp.hasExternalPlayer() ? 
						MyTunesApp.launcherName : null, this, 
						this, MyTunesApp.getLibraryQuery(), "load_songs_and_play");
			}
			handled = true;
			break;
		case 8:
			// without a selection the current directory is played
			playSongFromItem(selectedItem);
			handled = true;
			break;
		case 9:
			if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), false);
			}
			handled = true;
			break;
		case 10:
			if (selectedItem != null) {
				// Inside a playlist file the whole playlist is used; otherwise the folder that
				// holds the selected item.
				final File path = MyTunesApp.isPlaylistFile(currentDir.getPath()) ?
						currentDir : 
						selectedItem.getFile().getParentFile(); // parent directory that contains this song
				showBrowserFile(path, false);
			} else {
				showBrowserFile(currentDir, false);
			}
			handled = true;
			break;
		case 11:
			if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), true);
			}
			handled = true;
			break;
		case 12:
			if (selectedItem != null) {
				final File path = MyTunesApp.isPlaylistFile(currentDir.getPath()) ?
						currentDir : 
						selectedItem.getFile().getParentFile(); // parent directory that contains this song
				showBrowserFile(path, true);
			} else {
				showBrowserFile(currentDir, true);
			}
			handled = true;
			break;
		case 13:
			if (selectedItem != null) {
				showItemDetails(selectedItem);
			}
			handled = true;
			break;
		case 14:
			if (selectedItem != null) {
				// Unlike 3 and 7, the launcher name is passed even when there is no external
				// player.
				MyTunesApp.getPlaylists().loadFile(selectedItem.getFile(), false, false, MyTunesApp.launcherName, this, 
					this, MyTunesApp.getLibraryQuery(), "load_songs_and_play");
			}
			handled = true;
			break;
		case 15:
			if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), false);
			}
			handled = true;
			break;
		case 16:
    		if (selectedItem != null) {
				showBrowserFile(selectedItem.getFile(), true);
			}
			handled = true;
			break;
		case 17:
			if (selectedItem != null) {
				currentDir = selectedItem.getFile();
				refreshListing(true);
			}
			handled = true;
			break;
		case 18:
			if (selectedItem != null) {
				showItemTagEditor(selectedItem);
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled;
    }
    
    /**
     * Records the item in pendingItem so onError can start playback at it. Inside a playlist the
     * playlist file is loaded, otherwise the item's own file. With no item, the current directory
     * is loaded.
     */
    private void playSongFromItem(FileItem item) {
    	if (item != null) {
    		pendingItem = item;
			File playlistPath = MyTunesApp.isPlaylistFile(currentDir.getPath()) ?
					currentDir : 
					item.getFile();
			
			MyTunesApp.getPlaylists().loadFile(playlistPath, true, false, MyTunesApp.hasExternalPlayer() ? 
					MyTunesApp.launcherName : null, this, 
					this, MyTunesApp.getLibraryQuery(), 
					"load_songs_and_play");
    	} else {
    		MyTunesApp.getPlaylists().loadFile(currentDir, true, false, MyTunesApp.hasExternalPlayer() ? 
    				MyTunesApp.launcherName : null, this, 
    				this, MyTunesApp.getLibraryQuery(), 
    				"load_songs_and_play");
    	}
    }
	
	@Override
	protected final ListView getListView() {
		return listView;
	}
	
	@Override
	protected final ArrayList getListItems() {
		return entries;
	}

	/**
	 * A new root makes all cached listings and scroll positions stale, so both are cleared before
	 * the forced reload.
	 */
	private void navigateTo(File dir) {
		rootDir = dir;
		currentDir = rootDir;
		listCache.clear();
		positions.clear();
		refreshListing(true);
	}
	
	/**
	 * Sets up the stored scroll index; 0 is skipped since the list already starts there. It loads
	 * only when forced or when nothing is loaded, and only if the directory exists. A cache hit is
	 * shown at once. A directory or playlist file starts a background load and returns, leaving
	 * onError to redraw. Otherwise the current entries are shown under the new title.
	 */
	private void refreshListing(boolean forceRefresh) {
		scrollPosition = -1;
		Integer savedPosition = (Integer)positions.get(currentDir);
		if (savedPosition != null && savedPosition > 0) {
			scrollPosition = savedPosition;
		}
		if ((forceRefresh || entries == null)  && currentDir.exists()) {
			ArrayList list = (ArrayList)listCache.get(currentDir);
			if (list == null) {
				if (currentDir.isDirectory()) {
					new AsyncAction(this, this).execute("load_directory", 
							new DirectoryLister(options, currentDir), 
							getResourceString(R.string.waiting), 
							getResourceString(R.string.loading_directory));
					return;
				}
				String path = currentDir.getPath();
				if (MyTunesApp.isPlaylistFile(path)) {
					MyTunesApp.getPlaylists().loadPlaylistFiles(currentDir, this, this, MyTunesApp.getLibraryQuery());
					return;
				}
			} else {
				entries = list;
			}
		}
		refreshView();
	}
	
	private void refreshView() {
		if (currentDir != null) {
			titleView.setText(currentDir.getPath());
		} else {
			titleView.setText(R.string.tab_storage);
		}
		if (entries != null) {
			// A new adapter is built on each redraw, so the list always shows the current entries
			// object.
			songAdapter = new SongAdapter(this, entries, false);
			listView.setAdapter(songAdapter);
			// The pending scroll is used up here, so later redraws keep the user's own scrolling.
			if (scrollPosition > 0) {
				listView.setSelection(scrollPosition);
				scrollPosition = -1;
			}
		}
	}
 
	@Override
	public final void onError(String tag, Object result, Exception e) {
		if (isCreated()) {
			if (e != null || result == null) {
				if (tag.equals("load_directory")) {
					showMessage(R.string.file_system_error, R.string.unable_to_load_directory);
				} else if (tag.equals("load_songs_and_play")) {
					showMessage(R.string.file_system_error, R.string.unable_to_load_songs);
					pendingItem = null;
				}
			} else {
				if (tag.equals("load_directory")) {
					entries = (ArrayList)result;
					listCache.put(currentDir, entries);
					refreshView();
				} else if (tag.equals("load_playlist_files")) {
					entries = (ArrayList)result;
					// Playlist listings get a "[..]" entry for the playlist's parent at index 0,
					// unless the playlist has no parent.
					if (currentDir.getParentFile() != null) {
						entries.add(0, new FileItem(currentDir.getParentFile(), "[..]"));
					}
					listCache.put(currentDir, entries);
					refreshView();
				} else if (tag.equals("load_songs_and_play")) {
					// A Playlist result is played as is. For a song list, the pending item's path
					// is matched case-insensitively to choose the start: if it is the third song,
					// startPosition is 2; if it is not found, play starts at 0.
					if (result instanceof Playlist) {
						Playlist playlist = (Playlist)result;
						if (playlist != null && playlist.getSongCount() > 0) {
							playPlaylist(playlist);
						}
					} else {
						final ArrayList songList = (ArrayList)result;
						int startPosition = 0;
						if (songList != null && songList.size() > 0) {
							if (pendingItem != null) {
								final String path = pendingItem.getFile().getPath();
								int pos = 0;
								for (Iterator it = songList.iterator(); it.hasNext();) {
									Song song = (Song)it.next();
									if (song.getPath().equalsIgnoreCase(path)) {
										startPosition = pos;
										break;
									}
									pos++;
								}
							}
							MyTunesApp.setSongList(songList);
							startPlaylist(-99, -1, startPosition);
						}
					}
					pendingItem = null;
				}
			}
		}
	}

	/**
	 * By default drops and moves do nothing, and canDragItem allows every row.
	 */
	@Override
	public void onDrop(int from, int to, int x, int y) {
	}

	@Override
	public void onItemMoved(int x, int y) {
	}

	@Override
	public boolean canDragItem(int itemIndex) {
		return true;
	}
}
