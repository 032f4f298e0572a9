package com.mivivia.view.player;

import android.content.Context;

import com.mivivia.music.library.Song;

import java.io.IOException;

/**
 * This class defines the interface the player
 * has to follow.
 */
public interface Player {

	// Properties
	//---------------------------------------------------------------
	public int getPosition();
	public void setBalance(int balance);
	public int getDuration();
	//---------------------------------------------------------------


	// Player Methods
	//---------------------------------------------------------------
	/**
	 * Initializes the player.
	 * @param context The context to be used for this initialisation.
	 */
	public void init(Context context);
	/**
	 * The callback receives error, completion and seek-complete events from this player.
	 */
	public void setListener(PlayerCallback callback);
	/**
	 * load reports I/O failures as IOException; the other control methods declare no
	 * checked exceptions.
	 */
	public void load(Song song) throws IOException;
	public void setOverlapEnabled(boolean enabled);
	public boolean isPlaying();
	public void start();
	public void pause();
	public void stop();
	public void reset();
	public void release();
	public void setVolume(float volume);
	public void seekTo(int position);
	public void setChannelVolumes(Float left, Float right);
	public void flush();
	public void resume();
	public boolean isOverlapEnabled();

	public void updateEqualizer();
	//---------------------------------------------------------------

} // End Player
