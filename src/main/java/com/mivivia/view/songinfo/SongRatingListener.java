package com.mivivia.view.songinfo;

import android.content.DialogInterface;
import android.view.View;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.Logger;

/**
 * Helper class to capture events from rating views and set new rate.
 */
final class SongRatingListener implements DialogInterface.OnClickListener, 
						 				  View.OnClickListener {

	final SongInfoView songView;
	SongRatingListener(SongInfoView songView) {
		this.songView = songView;
	}
	
	/**
	 * User clicked a star view; shows the rating dialog.
	 * 
	 * @param v The clicked star view.
	 */
	@Override
	public final void onClick(View v) {
		// Clicking any star opens the rating dialog; it does not set that star's rating directly.
		songView.showDialog(1);
	}

	/**
	 * User has selected a new rating.
	 * 
	 * The index of the rating list indicates the new rating.
	 * 
	 * @param dialog The listener dialog.
	 * @param which Position on the list selected by the user.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// New rating set, update view and database.
		try {
    		// The list position is stored as the rating; for example, position 0 lights no star.
    		// The database is written before the song, so a failed write leaves the shown rating
    		// as it was.
    		MyTunesApp.getIndexStore().setRating(songView.song.getId(), which);
    		songView.song.setRating( which );
    		MyTunesApp.pendingIndexUpdate = true;
    		songView.setResult(101);
    		songView.updateViews();
    	} catch(Exception e) {
    		Logger.logError("SongInfoView", 
    				"Error setting rating.", e);
	    	songView.showMessage(R.string.database_error, 
	    			R.string.unable_to_set_rating);
       	}
	}
}
