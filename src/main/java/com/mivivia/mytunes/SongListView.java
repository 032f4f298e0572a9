/*
 * Base activity for an editable song list that subclasses fill through loadSongs and can tag with
 * their own getStateKey. initViews wires the buttons and list, then restores the song list from an
 * app-wide extra saved by onSaveInstanceState, which survives rotation. onResume drops that extra,
 * loads songs if none were restored, and applies any file, Uri or retrieval argument from the
 * intent, asking whether to insert or replace when songs are already present. Async loads report
 * back through onError with a query name, which addSongs turns into replacing, prepending or
 * appending; edits through the buttons, menus, drag and remove go through handleMenuAction, onDrop
 * and removeItem and mark the list dirty.
 */
package com.mivivia.mytunes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivia.android.util.DropListener;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.ResultCallback;
import com.mivivia.android.util.TouchListView;
import com.mivivia.android.util.RemoveListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public abstract class SongListView extends MyTunesActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ErrorCallback, ResultCallback, DropListener, RemoveListener
{	
	/**
	 * Taken from the launching intent's data and consumed on the first onResume, which clears it
	 * after use.
	 */
	protected Uri pendingUri = null; 

	protected File sourceFile = null;
	protected TextView titleView = null;
	
	protected TouchListView songListView = null;
	
	protected View playButton = null;
	protected View shuffleButton = null;
	protected View sortButton = null;
	protected View clearButton = null;
	protected View saveButton = null;
	protected View playerButton = null;
	
	protected TextView emptyMessageView = null;
	
	/**
	 * The list the adapter wraps directly, so changes to it appear only after refreshList or
	 * setupAdapter. It stays null until something is restored or loaded.
	 */
	protected ArrayList songs = null;
	protected SongAdapter adapter = null;
	protected Song selectedSong = null;
	
	protected String playlistName = "";
	
	/**
	 * When true, setDirty appends "*" to the title to flag unsaved changes.
	 */
	protected boolean dirty = false;
	
	/**
	 * Load arguments read from resumeIntent on each resume; onSaveInstanceState writes them to the
	 * bundle while an insert or replace dialog is open.
	 */
	protected String retrievalArg = null;
	protected File fileArg = null;
	protected Boolean retrieveAll = false;
	protected Boolean insertArg = false;
	
	/**
	 * Counts onResult callbacks so the list refreshes only once per 20.
	 */
	protected int changeCount = 0;
	
	protected String nameArg = null;
	
	protected Dialog insertDialog = null;
	protected Dialog replaceDialog = null;
	
	protected Dialog saveDialog = null;
	protected Dialog sortDialog = null;

	protected String pendingPlaylist = null;
	protected String pendingName = null;

	/**
	 * The intent whose extras drive loading in onResume; extras are stripped once handled so they
	 * are not reapplied.
	 */
	protected Intent resumeIntent = null;
	
	/**
	 * When false, dialog state is neither saved nor restored, and no pending dialog is reshown on
	 * resume.
	 */
	protected boolean stateEnabled = true;
	
	/**
	 * When true, the options menu also gets a Play item.
	 */
	protected boolean showPlayItem = false;

	/**
	 * Must run after the content view is set, since every view is looked up here. Once titleView
	 * is found, setDirty can write the title.
	 */
	protected final void initViews(Bundle extras)
	{
		// Sets the default name first so the setDirty call further down has a title to show.
		setPlaylistName(null);

		titleView = (TextView)findViewById(R.id.TextViewTitle);
		songListView = (TouchListView)findViewById(R.id.SongList);
		playButton = findViewById(R.id.ButtonPlay);
		shuffleButton = findViewById(R.id.ButtonShuffle);
		sortButton = findViewById(R.id.ButtonSort);
		clearButton = findViewById(R.id.ButtonClear);
		saveButton = findViewById(R.id.ButtonSave);
		playerButton = findViewById(R.id.ButtonPlayer);

		emptyMessageView = (TextView)findViewById(R.id.TextEmptyMessage);
		
		Intent intent = getIntent();
		if (intent != null){
			pendingUri = intent.getData();
		}
		
		setDirty(false);
		
		songListView.setOnItemClickListener(this);
		
		if (playButton != null){
			playButton.setOnClickListener(this);  
		}
		
		if (shuffleButton != null){
			shuffleButton.setOnClickListener(this);  
		}
		
		if (sortButton != null){
			sortButton.setOnClickListener(this);  
		}
		
		if (clearButton != null){
			clearButton.setOnClickListener(this);  
		}
		
		if (saveButton != null){
			saveButton.setOnClickListener(this);  
		}
		
		if (playerButton != null){
			playerButton.setOnClickListener(this);  
		}
		
		songListView.setDropListener(this);
		songListView.setRemoveListener(this);
		
		// Register context menu
		registerForContextMenu(songListView);
		
		// restore songs from last object state
		try {
			// Any failure, such as a missing or wrong-typed extra, leaves songs null so onResume
			// falls back to loadSongs.
			PendingSongAction ext = (PendingSongAction)MyTunesApp.getExtra(getStateKey());
			if (ext != null){
				songs = ext.songs;
				setPlaylistName(ext.name);
				setDirty(ext.dirty);
				// The restored list gets a fresh adapter because this is a new activity instance.
				setupAdapter();
			}
		} catch (Exception e){
			// unable to restore
		}
		
		// restore dialog states
		if (extras != null){
			// Copies load arguments saved while an insert or replace dialog was open back onto the
			// intent, so onResume runs the same load again and reopens the question.
			if (stateEnabled) restoreDialogState(extras);
			if (intent != null){
				String retrievalArg = extras.getString("retrieval_arg");
				if (retrievalArg != null){
					intent.putExtra("retrieval_arg", retrievalArg);
				}
				String fileArg = extras.getString("file_arg");
				if (fileArg != null){
					intent.putExtra("file_arg", fileArg);
				}
				if (extras.getBoolean("insert_arg", false) == true){
					intent.putExtra("insert_arg", true);
				}
				if (extras.getBoolean("retrieve_all", false) == true){
					intent.putExtra("retrieve_all", true);
				}
			}
		}

		resumeIntent = intent;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// clear the transient object we may have added
		MyTunesApp.removeExtra(getStateKey());
		
		// Skipped when songs were restored, so a rotation keeps edits instead of reloading.
		if (songs == null){
			loadSongs();
		}

		if (resumeIntent != null){
			// Starts at 3, meaning nothing to load; the checks below set it to whatever
			// loadSongsFromArgs returns.
			int loadMode = 3;
			fileArg = null;
			retrievalArg = null;
			
			Intent intent = resumeIntent;
			
			// These locals shadow the fields; each field is set only in the branch that uses it,
			// after both were cleared above.
			String retrievalArg = intent.getStringExtra("retrieval_arg");
			String fileArg = intent.getStringExtra("file_arg");
			insertArg = intent.getBooleanExtra("insert_arg", false);
			retrieveAll = intent.getBooleanExtra("retrieve_all", false);
			nameArg = intent.getStringExtra("name_arg");

			// A data Uri wins over retrieval_arg, which wins over file_arg. The Uri case forces
			// retrieveAll and insertArg, so with songs already listed it asks whether to insert or
			// replace.
			if (pendingUri != null){
				this.fileArg = new File(pendingUri.getPath());
				pendingUri = null;
				retrieveAll = true;
				insertArg = true;
				loadMode = loadSongsFromArgs();
			} else if (retrievalArg != null){
				this.retrievalArg = retrievalArg;
				loadMode = loadSongsFromArgs();
			} else if (fileArg != null){
				this.fileArg = new File(fileArg);
				loadMode = loadSongsFromArgs();
			}
			
			// Mode 1 means the insert-or-replace dialog is open, so the extras are kept for after
			// a rotation; otherwise they are cleared so the next resume does not load them again.
			if (loadMode != 1){
				clearIntentExtras();
			}
			// With an async load started, addSongs fetches thumbnails when the songs arrive; only
			// when nothing was loaded are thumbnails fetched here for the current list.
			if (loadMode == 3){
				loadThumbnails();
			}
		}
		
		if (stateEnabled){
			showPendingDialog();
		}
	}

	final void clearIntentExtras()
	{
		if (resumeIntent != null){
			resumeIntent.removeExtra("retrieval_arg");
			resumeIntent.removeExtra("file_arg");
			resumeIntent.removeExtra("insert_arg");
			resumeIntent.removeExtra("retrieve_all");
			resumeIntent.removeExtra("name_arg");
		}
	}

	// returns 1 while asking to insert or replace, 2 while loading, 3 when there is nothing to load
	private int loadSongsFromArgs()
	{
		// insertArg only asks when there are songs to insert into; with an empty list the load
		// goes ahead and replaces.
		if (songs != null && songs.size() > 0 && insertArg == true){
			showDialog(4);
			return 1;
		} else if (fileArg != null){
			// Results come back under "load_songs_replace", which addSongs handles with index -1,
			// replacing the list.
			MyTunesApp.getPlaylists().loadFile(fileArg, retrieveAll.booleanValue(), true, null, this, this, MyTunesApp.getLibraryQuery(), "load_songs_replace");
			updateNameFromFile(fileArg);
			return 2;
		} else if (retrievalArg != null){
			// With a name the load replaces the list and takes that name, and nameArg is cleared
			// so it is used once. Without a name the songs are appended through "load_songs_last".
			if (nameArg != null){
				MyTunesApp.getSongLibrary().loadSongs(retrievalArg, this, this, "load_songs_replace");
				setPlaylistName(nameArg);
				nameArg = null;
			} else
				MyTunesApp.getSongLibrary().loadSongs(retrievalArg, this, this, "load_songs_last");
			return 2;
		}
		return 3;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle extras)
	{
		// keep songs on rotate
		
		String key = getStateKey();
		// The song list goes into an app-wide map under getStateKey rather than the bundle, and
		// initViews reads it back by that key.
		PendingSongAction state = new PendingSongAction(this);
		state.songs = this.songs;
		state.name = playlistName;
		state.dirty = dirty;
		state.intent = resumeIntent;
		MyTunesApp.putExtra(key, state);
		
		// save dialog states
		
		if ((insertDialog != null && insertDialog.isShowing() == true) || 
				(replaceDialog != null && replaceDialog.isShowing() == true)){
			if (retrievalArg != null){
				extras.putString("retrieval_arg", retrievalArg);
			}
			if (fileArg != null){
				extras.putString("file_arg", fileArg.getPath());
			}
			if (insertArg == true){
				extras.putBoolean("insert_arg", true);
			}
			if (retrieveAll == true){
				extras.putBoolean("retrieve_all", true);
			}
		}
		
		// Save-as and sort dialogs are saved under the dialog ids onCreateDialog gives them.
		if (stateEnabled) saveDialogState(saveDialog, 2, extras);
		if (stateEnabled) saveDialogState(sortDialog, 3, extras);

		super.onSaveInstanceState(extras);
	}
	
	/**
	 * The base key is shared; a subclass can override it so its saved list does not collide with
	 * another list's.
	 */
	protected String getStateKey()
	{
		return "SongListView_state";
	}

	protected abstract void loadSongs();

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		// A bad position is swallowed and the previously selected song, possibly null, is shown
		// instead.
		try {
			selectedSong = (Song)songs.get(position);
		} catch (Exception e) {}
		
		showItemDetails(selectedSong);
	}
	
	@Override
	public void onClick(View v) 
	{	
		// Maps buttons to handleMenuAction ids: play 6, shuffle 7, sort 10, clear 9, save as 3.
		// The player button launches the player directly.
		if (v.equals(playButton)){
			handleMenuAction(6);
		} else if (v.equals(shuffleButton)){
			handleMenuAction(7);
		} else if (v.equals(sortButton)){
			handleMenuAction(10);
		} else if (v.equals(clearButton)){
			handleMenuAction(9);
		} else if (v.equals(saveButton)){
			handleMenuAction(3);
		} else if (v.equals(playerButton)){
			launchPlayer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids match the cases in handleMenuAction; order 105 places Play after items with
		// lower order values.
		menu.add(0, 3, 0, R.string.save_as)
		.setIcon(android.R.drawable.ic_menu_save);
		if (showPlayItem){
			menu.add(0, 6, 105, R.string.play)
			.setIcon(R.drawable.menu_play);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (handleMenuAction(item.getItemId())){
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		// Each created dialog is stored in a field so onSaveInstanceState can check whether it is
		// showing. Ids are 1 insert into, 2 save as, 3 sort, 4 insert or replace; other ids go to
		// the superclass.
		switch (id){
			case 1:	// insert into
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.insert_into_dialog)
					.setItems(R.array.insert_options, new SongListDialogListener(this))
					.create();
				insertDialog = dialog;
				break;
			case 2:	// save as
				View entryView = LayoutInflater.from(this).inflate(R.layout.text_entry, null);
				CreatePlaylistListener saveListener = new CreatePlaylistListener(this);
				dialog = new AlertDialog.Builder(this) 
					.setTitle(R.string.save_as_dialog) 
					.setView(entryView) 
					.setPositiveButton(R.string.dialog_ok, saveListener) 
					.setNegativeButton(R.string.dialog_cancel, saveListener) 
					.create();
				saveDialog = dialog;
				break;
			case 3:	// sort
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sort_dialog)
					.setItems(R.array.song_sort_options, new SortListener(this))
					.create();
				sortDialog = dialog;
				break;
			case 4:	// insert into or replace the current songs
				// One listener handles both a choice and a cancel, so backing out of the question
				// is also reported to it.
				LoadSongsListener listener = new LoadSongsListener(this);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.insert_into_dialog)
					.setItems(R.array.insert_replace_options, listener)
					.setOnCancelListener(listener)
					.create();
				replaceDialog = dialog;
				break;
		}
		
		return (dialog == null ? super.onCreateDialog(id) : dialog);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Positions outside the list get no song items, only what the superclass adds. songs must
		// be non-null here.
		if (info.position >= 0 && info.position < songs.size()){
			selectedSong = (Song)songs.get(info.position);
			if (menu instanceof ContextMenu){
				menu.setHeaderTitle(selectedSong.getTitle());
				menu.setHeaderIcon(selectedSong.getMediaType());
			}
			
			// Remove (id 5) appears only where canRemoveAt allows; the other ids also route
			// through handleMenuAction.
			if (canRemoveAt(info.position)){
				menu.add(0, 5, 0, R.string.remove);
			}
			menu.add(0, 11, 0, R.string.albums_by_artist);
			menu.add(0, 12, 0, R.string.songs_by_artist);
			menu.add(0, 13, 0, R.string.show_album);
			menu.add(0, 4, 0, R.string.details);
			// Edit tag (id 14) appears only when fullVersion is set.
			if (MyTunesApp.fullVersion){
				menu.add(0, 14, 0, R.string.edit_tag);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Hook for subclasses to block removal at chosen positions; the base allows every position.
	 */
	protected boolean canRemoveAt(int position)
	{
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (handleMenuAction(item.getItemId())){
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		// Inside a BrowserView parent, back first goes back within the parent; the activity's own
		// back runs only when there is no parent or goBack returns false.
		BrowserView parent = (BrowserView)getParent();
		if (parent == null || !parent.goBack()){
			super.onBackPressed();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// restore the dialog state on rotate
		
		if (openDialogState != null){
			try {
				dialog.onRestoreInstanceState(openDialogState);
			} catch (Exception e){
			}
			openDialogState = null;
		} else
			switch (id){
			case 2:	// save as
				try {
					EditText input = (EditText)dialog.findViewById(R.id.EditText);
					if (input != null){
						input.setText(playlistName.trim());
						input.selectAll();
					}
				} catch (Exception e){}
				break;
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Returns true when the id is handled, so callers skip the superclass; false for unknown ids.
	 */
	public boolean handleMenuAction(int itemId)
	{
		switch (itemId){
			case 2:	// browse
				openBrowser();
				break;
			case 3:	// save as
				showDialog(2);
				break;
			case 4:	// details
				showItemDetails(selectedSong);
				break;
			case 5:	// remove
				// Removes by object, so the first entry equal to the selected song is the one
				// taken out.
				if (selectedSong != null){
					songs.remove(selectedSong);
					setDirty(true);
					refreshList();
				}
				break;
			case 6:	// play
				playSongs(0);
				break;
			case 7:	// shuffle
				if (songs != null && songs.size() > 0){
					Collections.shuffle(songs);
					setDirty(true);
					refreshList();
				}
				break;
			case 8:	// insert into
				showDialog(1);
				break;
			case 9:	// clear
				// Name and dirty flag reset only when clearSongs reports a list was cleared.
				if (clearSongs()){
					setPlaylistName(null);
					setDirty(false);
					refreshList();
				}
				break;
			case 10:	// sort
				// The sort dialog opens only when there is something to sort.
				if (songs != null && songs.size() > 0){
					showDialog(3);
				}
				break;
			case 11:
				openArtistAlbums(selectedSong);
				break;
			case 12:
				openArtistSongs(selectedSong);
				break;
			case 13:
				openAlbum(selectedSong);
				break;
			case 14:
				showItemTagEditor(selectedSong);
				break;
			default:
				return false;
		}
		return true;
	}
	
	protected final void playSongs(int startSong)
	{
		if (songs != null && songs.size() > 0){
			// With an external player, a playlist is created async and played once onError
			// receives "create_and_play"; otherwise the list is handed to the app and play starts
			// at index startSong.
			if (MyTunesApp.hasExternalPlayer()){
				MyTunesApp.getPlaylists().createPlaylistAsync(MyTunesApp.launcherName, 
					songs, this, this, MyTunesApp.getLibraryQuery(), "create_and_play");
			} else {
				MyTunesApp.setSongList(songs);
				startPlaylist(-99, -1, startSong);
			}
		}
	}

	/**
	 * Returns false when there is no list, so handleMenuAction leaves the name and title alone.
	 * Subclasses can override it.
	 */
	protected boolean clearSongs()
	{
		if (songs != null){
			songs.clear();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		switch (requestCode){
			case 4:
				// clear the object we may have added
				MyTunesApp.removeExtra("context_item_song");
				if (resultCode == 101){
					refreshList();
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void openArtistAlbums(Song song)
	{
		((BrowserView)getParent()).openArtistAlbums(song);
	}
	
	protected void openArtistSongs(Song song)
	{
		((BrowserView)getParent()).openArtistSongs(song);
	}
	
	protected void openAlbum(Song song)
	{
		((BrowserView)getParent()).openAlbumSongs(song);
	}

	private void setPlaylistName(String name)
	{
		// Null or empty falls back to the default playlist title string.
		if (name != null && name.length() > 0){
			playlistName = name;
		} else {
			playlistName = getString(R.string.current_playlist);
		}
	}

	final void updateNameFromFile(File file)
	{
		if (file == null){
			setPlaylistName(null);
		} else if (MyTunesApp.isPlaylistFile(file.getPath())){
			setPlaylistName(Utils.getBaseName(file));
		} else {
			setPlaylistName(Utils.getBaseName(file.getParent()));
		}
	}
	
	/**
	 * Writes playlistName to the title, so the name must be set before this is called and
	 * titleView must exist.
	 */
	protected void setDirty(boolean value)
	{
		dirty = value;
		if (dirty){
			titleView.setText(playlistName + "*");
		} else {
			titleView.setText(playlistName);
		}
	}

	// reloads the list and puts the previous songs back in; an index of 9999 or more appends them
	final void reloadWithSongs(int index, boolean shuffle)
	{
		// Holds the old list before loadSongs so those songs can be added into whatever list songs
		// refers to afterward. With index 0 they go in front of the newly loaded songs; with 9999
		// or more they go after them.
		ArrayList list = songs;
		loadSongs();
		if (index >= 9999){
			songs.addAll(list);
		} else {
			songs.addAll(index, list);
		}
		if (shuffle){
			Collections.shuffle(songs);
		}
		setDirty(true);
	}

	protected final void setupAdapter()
	{
		if (songs != null){
			// The adapter shares the songs list, so this is needed again whenever songs points at
			// a different list.
			adapter = new SongAdapter(this, songs, true);
			songListView.setAdapter(adapter);
		}
		updateEmptyMessage();
	}

	protected final void refreshList()
	{
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
		updateEmptyMessage();
	}
	
	private void updateEmptyMessage()
	{
		if (emptyMessageView != null){
			// Shown for a null or empty list, hidden otherwise.
			if (songs == null || songs.size() < 1){
				emptyMessageView.setVisibility(View.VISIBLE);
			} else{
				emptyMessageView.setVisibility(View.GONE);
			}
		}
	}
	
	private void loadThumbnails()
	{
		ArrayList list = songs;
		if (list != null && list.size() > 0){
			// This activity takes all the callbacks, so progress comes to onResult and completion
			// to onError.
			MyTunesApp.getSongLibrary().loadThumbnails(list, null, this, this, this);
		}
	}
	
	@Override
	public final void onError(final String queryName, Object result, Exception error) 
	{
		// Called for both success and failure of every async query; results are dropped unless
		// isCreated() is true. For a success, the query name picks the index: -1 replaces the
		// list, 0 puts the new songs first, and 9999 appends them, with shuffling in one case.
		if (isCreated()){
			if (error == null && result != null){
				if (queryName.equals("load_playlist")){
					addSongs(result, -1, false);
				} else if (queryName.equals("load_songs")){
					addSongs(result, -1, false);
				} else if (queryName.equals("load_songs_replace")){
					addSongs(result, -1, false);
				} else if (queryName.equals("load_songs_first")){
					addSongs(result, 0, false);
				} else if (queryName.equals("load_songs_last")){
					addSongs(result, 9999, false);
				} else if (queryName.equals("load_songs_shuffle")){
					addSongs(result, 9999, true);
				} else if (queryName.equals("create_and_play")){
					playPlaylist((Playlist)result);
				} else if (queryName.equals("create_only")){
					setPlaylistName(((Playlist)result).getTitle());
					setDirty(false);
				} else if (queryName.equals("load_thumbnails")){
					refreshList();				
				}
			} else if (queryName.equals("load_playlist")){
				showMessage(R.string.playlist_error, R.string.unable_to_load_playlist);
			} else {
				showMessage(R.string.playlist_error, R.string.unable_to_create);
			}
		}
	}
	
	public void addSongs(Object result, int index, boolean shuffle) 
	{
		try {
			if (result != null){
				boolean replace = false;
				ArrayList songs = (ArrayList)result;
				
				// With no adapter yet, the list must be wrapped by a new one instead of just
				// refreshed.
				if (adapter == null){
					replace = true;
				}
				
				// Merging happens only into a non-empty list with an index other than -1. Here
				// only exactly 9999 appends; other values are insert positions. With 5 songs, 3
				// new and index 0, the list becomes 8 with the new songs first and is marked
				// dirty.
				if (this.songs != null && this.songs.size() > 0 && index != -1){
					if (songs.size() > 0){
						if (index == 9999){
							this.songs.addAll(songs);
						} else 
							this.songs.addAll(index, songs);
						if (shuffle){
							Collections.shuffle(this.songs);
						}
					}
					setDirty(true);
				} else {
					// Otherwise the list is replaced by a copy of the result and counts as
					// unchanged.
					this.songs = new ArrayList(songs);
					setDirty(false);
					replace = true;
				}
				
				if (replace){
					setupAdapter();
				} else {
					refreshList();
				}
				
				// Thumbnails are requested after every add, covering the new songs too.
				loadThumbnails();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public final void onResult(Object result) 
	{
		// Refreshes on every 20th callback: with 45 callbacks the list refreshes at 20 and 40, and
		// the last 5 wait for a later refresh.
		changeCount++;
		
		if (changeCount >= 20){
			refreshList();
			changeCount = 0;
		}
	}
	
	@Override
	public final void onDrop(int index, int newIndex, int top, int bottom) 
	{
		// Remove then insert moves the song: in [A,B,C,D,E], index 1 to newIndex 3 gives
		// [A,C,D,B,E]. Views are invalidated even without a move, so the dragged row is redrawn.
		if (index != newIndex && index >= 0 && newIndex >= 0){
			Song song = (Song)songs.remove(index);
			songs.add(newIndex, song);
			setDirty(true);
		}
		songListView.invalidateViews();
	}

	@Override
	public final void removeItem(int position)
	{
		// Removes by position, as reported by the list view.
		songs.remove(position);
		setDirty(true);
		refreshList();
	}

}
