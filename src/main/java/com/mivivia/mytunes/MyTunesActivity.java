/*
 * Base activity that the app's screens extend for shared actions: opening the browser, item
 * details, tag editor and smartlist screens, launching the player chosen by
 * MyTunesApp.selectedPlayer for a song or playlist, keeping an open dialog across activity
 * recreation, jumping a list to a typed prefix, and starting voice search. Dialog handling is a
 * three-step sequence: a save method writes "open_dialog" and "open_dialog_state" into a bundle,
 * restoreDialogState reads them back, and showPendingDialog shows the dialog later. Each launch
 * first sets launchSource. Subclasses supply the list for prefix jumping by overriding getListView
 * and getListItems.
 */
package com.mivivia.mytunes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;

import com.mivivia.android.util.BaseActivity;
import com.mivivia.android.util.AsyncAction;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.IndexListTask;
import com.mivivia.music.index.RecordPlayTask;
import com.mivivia.music.index.PlaylistIndexTask;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.PlaylistLoader;
import com.mivivia.music.library.Playlist;
import com.mivivia.music.library.Song;
import com.mivivia.view.player.MyTunesPlayerView;
import com.mivivia.view.smartlist.SmartlistView;
import com.mivivia.view.songinfo.SongInfoView;
import com.mivivia.view.songinfo.TagEditorView;

import java.io.File;
import java.util.ArrayList;

public class MyTunesActivity extends BaseActivity
{
	/**
	 * Prefix typed so far for jumpToTypedPrefix. It is cleared by delete, or when the next key
	 * comes after MyTunesApp.typeResetTime.
	 */
	protected StringBuilder typedKeys = new StringBuilder();
	/**
	 * Wall-clock milliseconds of the previous key handled by jumpToTypedPrefix, used to decide
	 * whether the typed prefix has expired.
	 */
	protected long lastKeyTime = 0;

	/**
	 * Because this returns null, jumpToTypedPrefix records keys but never moves a selection until
	 * a subclass overrides it.
	 */
	protected ListView getListView()
	{
		// placeholder method to support jump to typed prefix
		return null;
	}

	/**
	 * An override must return MediaItem objects in the same order as the ListView rows, because
	 * the matching index is passed straight to setSelection and each element is cast to MediaItem.
	 */
	protected ArrayList getListItems()
	{
		// placeholder method to support jump to typed prefix
		return null;
	}

	/**
	 * Dialog id read by restoreDialogState; 0 means nothing is pending, and showPendingDialog
	 * resets it to 0 after showing.
	 */
	protected int openDialogId = 0;
	/**
	 * May be null when the dialog was saved by saveDialogStateIf with fullState false.
	 */
	protected Bundle openDialogState = null;
	/**
	 * Set before each launch: 1 for item details or tag editor, 2 for browser player launches, 3
	 * for the smartlist editor, 4 for the browser; it starts at 0.
	 */
	protected int launchSource = 0;
	/**
	 * Holds the query passed to startVoiceSearch while the recognizer runs under request code 3.
	 */
	protected String pendingVoiceQuery = null;
	/**
	 * Copied into MyTunesApp.helpPage on every resume, so help follows the screen in front.
	 */
	protected String currentPage = "MusicLibrary.htm";

	public final Activity asActivity()
	{
		return this;
	}

	protected final void setCurrentPage(String newPage)
	{
		currentPage = newPage;
	}

	/**
	 * Always saves the full dialog state as well as its id.
	 */
	protected static boolean saveDialogState(Dialog dialog, int dialogId,
			Bundle outState)
	{
		return saveDialogStateIf(dialog, dialogId, outState, true);
	}

	/**
	 * Returns false, writing nothing, when the dialog is null or hidden. With fullState false,
	 * only the id is stored, so the dialog reopens with default contents.
	 */
	protected static boolean saveDialogStateIf(Dialog dialog,
			int dialogId, Bundle outState, boolean fullState)
	{
		if (dialog == null || !dialog.isShowing())
			return false;
		if (fullState)
			outState.putBundle("open_dialog_state", dialog.onSaveInstanceState());
		outState.putInt("open_dialog", dialogId);
		return true;
	}
	
	/**
	 * Unlike saveDialogStateIf, this stores the dialog's state under namedDialogState even when
	 * the dialog is hidden. It marks the dialog as open only while it is showing; a hidden dialog
	 * leaves "open_dialog" unset and returns false.
	 */
	protected static boolean saveNamedDialogState(Dialog dialog,
			int dialogId, Bundle outState, String namedDialogState)
	{
		if (dialog == null)
			return false;
		Bundle dialogState = dialog.onSaveInstanceState();
		if (namedDialogState != null)
			outState.putBundle(namedDialogState, dialogState);
		if (dialog.isShowing())
		{
			outState.putInt("open_dialog", dialogId);
			outState.putBundle("open_dialog_state", dialogState);
			return true;
		}
		return false;
	}

	/**
	 * Only a positive saved id counts as a pending dialog, so dialog ids must be greater than 0; a
	 * missing key defaults to 0 and returns false.
	 */
	protected final boolean restoreDialogState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			openDialogId = savedInstanceState.getInt("open_dialog", 0);
			if (openDialogId > 0)
			{
				openDialogState = savedInstanceState
						.getBundle("open_dialog_state");
				return true;
			}
		}
		return false;
	}

	/**
	 * Call this after restoreDialogState. The dialog is shown only once, because the id is cleared
	 * afterward. openDialogState is neither used nor cleared here.
	 */
	protected final boolean showPendingDialog()
	{
		if (openDialogId > 0)
		{
			showDialog(openDialogId);
			openDialogId = 0;
			return true;
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyTunesApp.helpPage = currentPage;
	}

	public static LibraryLoader getMusicLibrary()
	{
		return MyTunesApp.getSongLibrary();
	}

	public static PlaylistLoader getPlaylistLoader()
	{
		return MyTunesApp.getPlaylists();
	}

	public static MediaStoreUtil getMediaStoreUtil()
	{
		return MyTunesApp.getLibraryQuery();
	}

	public final void openBrowser()
	{
		launchSource = 4;
		startActivity(new Intent(this, BrowserView.class));
	}

	/**
	 * Dismisses only while the inherited created flag is set; any exception thrown by dismiss is
	 * swallowed and reported as false.
	 */
	public final boolean dismissDialog(DialogInterface dialog)
	{
		try
		{
			if (created.get())
			{
				dialog.dismiss();
				return true;
			}
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	public final void showBrowserPath(String path, boolean insert)
	{
		showBrowserLocation(null, path, insert);
	}

	public final void showBrowserLocation(String name, String path,
			boolean insert)
	{
		// getParent() must be a BrowserView; otherwise the cast throws.
		launchSource = 2;
		((BrowserView) getParent()).launchPlayer(name, path, insert);
	}

	public final void showBrowserFile(File file, boolean insert)
	{
		launchSource = 2;
		((BrowserView) getParent()).launchPlayerWithFile(file, insert, false);
	}

	public final void showItemDetails(MediaItem item)
	{
		if (item != null)
		{
			launchSource = 1;
			Intent intent = new Intent(this, SongInfoView.class);
			// A Song object goes through MyTunesApp.putExtra, and the intent carries only the key
			// name. Any other item is passed by its Uri, or with no data when it has none.
			if (item instanceof Song)
			{
				MyTunesApp.putExtra("context_item_song", item);
				intent.putExtra("context_item", "context_item_song");
			}
			else
			{
				Uri path = item.getUri();
				if (path != null)
				{
					intent.setData(path);
				}
			}
			// Request code 4 is shared with the tag editor, so the result handler cannot tell the
			// two screens apart by code alone.
			startActivityForResult(intent, 4);
		}
	}

	public final void showItemTagEditor(MediaItem item)
	{
		if (item != null)
		{
			launchSource = 1;
			Intent intent = new Intent(this, TagEditorView.class);
			if (item instanceof Song)
			{
				MyTunesApp.putExtra("context_item_song", item);
				intent.putExtra("context_item", "context_item_song");
			}
			else
			{
				Uri path = item.getUri();
				if (path != null)
				{
					intent.setData(path);
				}
			}
			startActivityForResult(intent, 4);
		}
	}

	public void launchPlayer()
	{
		try
		{
			startDefaultPlayer(this);
		}
		catch (ActivityNotFoundException e)
		{
			showMessage(R.string.player_error, R.string.player_not_found);
		}
		catch (Exception ex)
		{
			showMessage(R.string.player_error, R.string.unable_to_launch_player);
		}
	}

	public static void startDefaultPlayer(Context ctx)
	{
		// selectedPlayer picks the player. For "pkg/a/b" (3 parts) this opens pkg/b. "mytunes", or any
		// value with fewer than 3 parts, opens the built-in player.
		if (MyTunesApp.selectedPlayer.equals("poweramp"))
		{
			// For "poweramp", that player's UI activity is opened directly.
			Intent pIntent = new Intent();
			pIntent.setComponent(new ComponentName("com.maxmpz.audioplayer",
					"com.maxmpz.audioplayer.PlayerUIActivity"));
			pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(pIntent);
		}
		else if (MyTunesApp.selectedPlayer.equals("mytunes")
				|| MyTunesApp.selectedPlayer.split("/").length < 3)
		{
			ctx.startActivity(new Intent(ctx, MyTunesPlayerView.class));
		}
		else
		{
			// player setting has the form "package/playlistActivity/playerActivity"
			String[] splitPlayer = MyTunesApp.selectedPlayer.split("/");
			// The third part is the player activity. For "pkg/List/Play" this opens component
			// pkg/Play, while startPlaylist uses the second part, List.
			Intent pIntent = new Intent();
			pIntent.setComponent(new ComponentName(splitPlayer[0],
					splitPlayer[2]));
			pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(pIntent);
		}
	}

	public final void editSmartlist(Playlist pl)
	{
		if (!MyTunesApp.fullVersion)
		{
			showMessage(R.string.feature_not_available,
					R.string.smartlists_not_enabled);
		}
		else
		{
			launchSource = 3;
			Intent i = new Intent(this, SmartlistView.class);
			if (pl != null)
			{
				i.putExtra("PlaylistId", pl.getId());
			}
			startActivityForResult(i, 1);
		}
	}

	public final void playPlaylist(Playlist playlist)
	{
		if (playlist != null)
		{
			startPlaylist(playlist.getId(), -1, 0);
		}
	}

	public final void playPlaylistFrom(int playlistId, int insertSongs)
	{
		startPlaylist(playlistId, insertSongs, 0);
	}

	public final void startPlaylist(int playlistId, int insertSongs,
			int startSong)
	{
		try
		{
			Intent pIntent = null;
			boolean playHistory = false;
			ArrayList queue = null;
			// -99 refers to the in-memory song list rather than a stored playlist. That list is
			// kept only for the play-count update below.
			if (playlistId == -99)
				queue = MyTunesApp.getSongList();
			if (MyTunesApp.selectedPlayer.equals("poweramp"))
			{
				// Poweramp is first sent a command service intent with the playlist content Uri,
				// then its UI is opened.
				Intent intent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
				intent.putExtra("cmd", 20);
				intent.setData(Uri
						.parse("content://com.maxmpz.audioplayer/PLAYLIST/"
								+ playlistId));
				startService(intent);
				pIntent = new Intent();
				pIntent.setComponent(new ComponentName("com.maxmpz.audioplayer",
						"com.maxmpz.audioplayer.PlayerUIActivity"));
			}
			else if (MyTunesApp.selectedPlayer.equals("mytunes"))
			{
				pIntent = new Intent(this, MyTunesPlayerView.class);
				// A negative insertSongs (playPlaylist passes -1) leaves the extra out, and
				// startSong is sent only when greater than 0.
				if (insertSongs >= 0)
					pIntent.putExtra("insert_songs", insertSongs);
				if (startSong > 0)
				{
					pIntent.putExtra("start_song", startSong);
				}
				playHistory = true;
			}
			else
			{
				String[] splitPlayer = MyTunesApp.selectedPlayer.split("/");
				// A value with at least two parts opens its second part with the playlist
				// directory type. A single-part value such as "pkg" leaves pIntent null.
				if (splitPlayer.length > 1)
				{
					pIntent = new Intent(Intent.ACTION_VIEW);
					pIntent.setType("vnd.android.cursor.dir/playlist");
					pIntent.setComponent(new ComponentName(splitPlayer[0],
							splitPlayer[1]));
				}
				else
				{
					playHistory = true;
				}
			}
			// This makes a missing intent follow the same path as a missing activity, so the user
			// sees the player_not_found message.
			if (pIntent == null)
				throw new ActivityNotFoundException("Activity not found.");
			pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The playlist id is sent as a string to every player type, including -99.
			pIntent.putExtra("playlist", Integer.toString(playlistId));
			startActivity(pIntent);
			// play counts are only updated here for external players
			if (!playHistory)
			{
				// The play-count update runs only for Poweramp and two-or-more-part players; a
				// single-part value never gets here, because it throws above.
				if (queue != null)
				{
					IndexActions db = MyTunesApp.getSearchIndex();
					new AsyncAction(null, null).execute("update_play_count",
							new IndexListTask(db, queue));
				}
				else
				{
					IndexActions db = MyTunesApp.getSearchIndex();
					new AsyncAction(null, null).execute("update_play_count",
							new PlaylistIndexTask(db, playlistId));
				}
			}
		}
		catch (ActivityNotFoundException e)
		{
			showMessage(R.string.player_error, R.string.player_not_found);
		}
		catch (Exception ex)
		{
			showMessage(R.string.playlist_error,
					R.string.unable_to_start_playlist);
		}
	}

	public final void playSong(Song song)
	{
		if (song != null)
		{
			try
			{
				Intent intent = null;
				if (MyTunesApp.selectedPlayer.equals("poweramp"))
				{
					intent = new Intent("com.maxmpz.audioplayer.API_COMMAND");
					intent.putExtra("cmd", 20);
					intent.setData(Uri.fromFile(new File(song.getPath())));
					startService(intent);
					intent = new Intent();
					intent.setComponent(new ComponentName(
							"com.maxmpz.audioplayer",
							"com.maxmpz.audioplayer.PlayerUIActivity"));
				}
				else if (MyTunesApp.selectedPlayer.equals("mytunes"))
				{
					intent = new Intent(this, MyTunesPlayerView.class);
					// The built-in player gets the song's Uri when it has one, otherwise its id as
					// a string extra.
					Uri path = song.getUri();
					if (path == null)
					{
						intent.putExtra("song", Integer.toString(song.getId()));
					}
					else
					{
						intent.setData(path);
					}
				}
				else
				{
					// Every other setting, including "pkg/a/b" values, sends a generic view intent
					// for the song Uri and lets the system pick the handler.
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(song.getUri());
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// Unlike startPlaylist, this updates the play count for every player, including the
				// built-in player.
				IndexActions db = MyTunesApp.getSearchIndex();
				int id = song.getId();
				new AsyncAction(null, null).execute("update_play_count",
						new RecordPlayTask(db, id));
			}
			catch (ActivityNotFoundException e)
			{
				showMessage(R.string.player_error, R.string.player_not_found);
			}
			catch (Exception ex)
			{
				showMessage(R.string.playlist_error,
						R.string.unable_to_start_song);
			}
		}
	}

	protected final void showAlbumsByArtist(Song song)
	{
		openSongBrowser(song, "albums_by_artist");
	}

	protected final void showSongsByArtist(Song song)
	{
		openSongBrowser(song, "songs_by_artist");
	}

	protected final void showSongsByAlbum(Song song)
	{
		openSongBrowser(song, "songs_by_album");
	}

	/**
	 * The song is stored as the app-wide context item before the browser starts, and clear_history
	 * asks the browser to start a fresh navigation trail.
	 */
	private void openSongBrowser(Song song, String displayMode)
	{
		MyTunesApp.setContextItem(song);
		Intent intent = new Intent(this, BrowserView.class);
		intent.putExtra("initial_display", displayMode);
		intent.putExtra("clear_history", true);
		startActivity(intent);
	}

	/**
	 * Example: typing "b" and then "e" within typeResetTime builds "be" and selects the first item
	 * whose lowercased title starts with "be". A later key after the timeout starts a new prefix.
	 */
	public final void jumpToTypedPrefix(int keyCode, KeyEvent event)
	{
		long time = System.currentTimeMillis();
		if (time - this.lastKeyTime > MyTunesApp.typeResetTime)
		{
			this.typedKeys.setLength(0);
		}
		this.lastKeyTime = time;
		// Delete clears the prefix without moving the selection. Menu is ignored, yet both keys
		// still refresh lastKeyTime.
		if (keyCode == KeyEvent.KEYCODE_DEL)
		{
			this.typedKeys.setLength(0);
			return;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return;
		char ch = KeyCharacterMap.load(event.getDeviceId()).getDisplayLabel(
				keyCode);
		this.typedKeys.append(Character.toLowerCase(ch));

		ArrayList items = getListItems();
		ListView listView = getListView();
		if (items == null || listView == null)
		{
			return;
		}
		// A linear scan where the first match wins; if nothing matches, the current selection
		// stays put.
		for (int i = 0; i < items.size(); i++)
		{
			MediaItem item = (MediaItem) items.get(i);
			if (item.getTitle().toLowerCase()
					.startsWith(this.typedKeys.toString()))
			{
				listView.setSelection(i);
				return;
			}
		}
	}

	public final void startVoiceSearch(String query)
	{
		if (!MyTunesApp.fullVersion)
		{
			showMessage(R.string.feature_not_available,
					R.string.voice_search_not_enabled);
			return;
		}
		else if (!MyTunesApp.hasSpeechRecognizer())
		{
			showMessage(R.string.feature_not_available,
					R.string.voice_search_not_available);
			return;
		}
		// Asks for up to 8 free-form results. Request code 2 is used for a plain search, and code
		// 3 when a query is given; that query is kept in pendingVoiceQuery for the result.
		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
		intent.putExtra("android.speech.extra.PROMPT",
				getString(R.string.voice_search));
		intent.putExtra("android.speech.extra.MAX_RESULTS", 8);
		if (query == null)
		{
			startActivityForResult(intent, 2);
		}
		else
		{
			pendingVoiceQuery = query;
			startActivityForResult(intent, 3);
		}
	}
}
