package com.mivivia.view.player;

/**
 * Defines the callback the clients
 * of the player have to implement.
 */
public interface PlayerCallback {

	/**
	 * The player is passed along with two codes so one callback can serve several players.
	 */
	public boolean onError(Player mp, int what, int extra);
	public void onCompletion();
	public void onSeekComplete();

} // End PlayerCallback
