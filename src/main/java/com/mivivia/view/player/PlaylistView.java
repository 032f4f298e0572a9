/*
 * Shows the play queue as a song list, highlighting and scrolling to the entry the player reports
 * as current. It listens to the shared PlaybackController between onResume and onPause, and each
 * type 0 update carries the queue position, song and version. Removing, clearing or shuffling
 * marks the list dirty, which makes the controller invalidate its queue and sets result 12 for the
 * caller. Tapping an entry plays that index and closes the screen.
 */
package com.mivivia.view.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.mivivia.android.util.PlayerStateListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.SongListView;
import com.mivivia.view.preferences.PlayerPreferenceView;

public class PlaylistView extends SongListView implements PlayerStateListener
{
	private PlaybackController playerController = null;
	private Song currentSong = null;
	private int currentPosition = -1;
	private int queueVersion = -1;
	
	/**
	 * Indexed by MyTunesApp.buttonSizeIndex; index 3 reuses the small layout.
	 */
	private int[] layoutIds = {
		R.layout.now_playing_small, 
		R.layout.now_playing_medium, 
		R.layout.now_playing_large,
		R.layout.now_playing_small 
	};
	
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setCurrentPage("NowPlaying.htm");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutIds[MyTunesApp.buttonSizeIndex]);
		stateEnabled = false;
		initViews(icicle);
		playerController = MyTunesApp.getPlayer();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Paused is set true while this screen is visible; onPause sets it false only if the
		// screen is on, so leaving because the screen turned off leaves it as set.
		MyTunesApp.setPaused(true);
		playerController.addListener(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		playerController.removeListener(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null && pm.isScreenOn()) {
			MyTunesApp.setPaused(false);
		}
	}
	
	@Override
	protected final boolean canRemoveAt(int position)
	{
		// The entry now playing cannot be removed.
		return (position != currentPosition);
	}
	
	@Override
	protected final boolean clearSongs() 
	{
		// Keeps the current song as the only entry; returns false when no list is loaded.
		boolean success = false;
		if (songs != null) {
			songs.clear();
			if (currentSong != null) {
				songs.add(currentSong);
			}
			success = true;
		}
		return success;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, 55, 70, R.string.player)
				.setIcon(R.drawable.menu_player);
		menu.add(0, 54, 80, R.string.settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 56, 110, R.string.help)
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 53, 115, R.string.about)
				.setIcon(android.R.drawable.ic_menu_info_details);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean handleMenuAction(int command) 
	{
		boolean success = true;
		switch (command) {
			case 55:
				finish();
				break;
			case 54:
				startActivity(new Intent(this, PlayerPreferenceView.class));
				break;
			case 56:
				showDialog(52);
				break;
			case 53:
				showDialog(51);
				break;
			// Command 7 shuffles the queue, then setDirty calls invalidateQueue and sets
			// result 12.
			case 7:
				if (playerController != null) {
					playerController.shuffleQueue(false);
					setDirty(true);
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				success = super.handleMenuAction(command);
		}
		return success;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;
		switch(id) {
			case 51:
				result = Utils.showAboutDialog(this);
				break;
			case 52:
				result = Utils.showOptionsDialog(this, null, 52, R.layout.help_now_playing);
				break;
		}
		if (result == null) result = super.onCreateDialog(id);
		return result;
	}
	
	@Override
	protected final String getStateKey()
	{
		return "PlaylistView_state";
	}
	
	@Override
	protected final void loadSongs()
	{
		songs = MyTunesApp.getCachedList();
		setupAdapter();
	}
	
	@Override
	protected final void setDirty(boolean changed)
	{
		dirty = changed;
		if (playerController != null) {
			playerController.invalidateQueue();
		}
		setResult(12);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView list, View view, int position, long id) 
	{
		// The list index is passed straight to the controller as the queue index.
		playerController.playIndex(position);
		finish();
	}
	
	@Override
	public final void onResult(int type, Object what) 
	{
		if (type == 0) {
			PlayQueue queue = (PlayQueue) what;
			int newPos = queue.position;
			// Indexes beyond the list are skipped.
			if (newPos >= 0 && (currentSong != queue.currentSong || currentPosition != newPos || queue.version != queueVersion) 
					&& songs != null && newPos < songs.size()) {
				currentSong = queue.currentSong;
				queueVersion = queue.version;
				currentPosition = newPos;
				// If the list holds null at that index, the queue's current song is highlighted
				// instead.
				Song newItem = (Song) songs.get(newPos);
				if (newItem == null) {
					newItem = currentSong;
				}
				adapter.setHighlightedItem(newItem);
				adapter.notifyDataSetChanged();
				// Scrolls so the current entry sits one row below the top, e.g. position 5 selects
				// row 4; positions 0 to 2 scroll only when above the first visible row.
				if (currentPosition > 2 || currentPosition < songListView.getFirstVisiblePosition()) {
					songListView.setSelection((currentPosition > 0 ? (currentPosition - 1) : 0));
				}
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 51) {
			Utils.updateAboutDialog(this, dialog);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	protected final void onSongPlay(Song item) 
	{
		playSong(item);
	}
	
	protected final void onSongQueue(Song item)
	{
		queueSong(item);
	}

	protected final void onSongRemove(Song item)
	{
		removeSong(item);
	}
	
	public final void onPlaybackFinished() 
	{
		finish();
	}
	
	/**
	 * The song is queued to play after the current one (insert mode 4).
	 */
	private void queueSong(Song item)
	{
		playerController.playUri(item.getUri(), 4);
	}
	
	private void removeSong(Song item)
	{
		songs.remove(item);
		setDirty(true);
		refreshList();
	}
	
}
