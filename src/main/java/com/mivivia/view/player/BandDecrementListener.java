package com.mivivia.view.player;

import android.view.View;
import android.widget.ImageButton;

/**
 * The event listener for the button that
 * decrements the value of a band's gain.
 */
final class BandDecrementListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		
		// Get the clicked button and analyse where the source of the
		// event is. Decrement the value of that band's seek bar.
		ImageButton button;
		// The row is found by matching the clicked view against minusButtons. Unset slots are
		// skipped.
		for (int i = 0; i < 7; i++) {
			button = view.minusButtons[i];
			if (button != null && button.equals(v)) {
				// Moves the gain one step down. The seek bar clamps the value to its range.
				view.gainSeekBars[i].incrementProgressBy(-1);
				break;
			}
		} // end for
	
	} // End onClick
	
	/**
	 * Initializes the event listener. All that is needed
	 * is to pass the view this listener is part of.
	 * @param view The view this listener is part of.
	 */
	BandDecrementListener(EqualizerView view) {
		this.view = view;
	} // End constructor

	/** The view this listener class is part of */
	final EqualizerView view;

	
} // End BandDecrementListener
