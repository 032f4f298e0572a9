/*
 * On any broadcast it receives, starts indexing with operation 2, which the service labels as an
 * index update, but only when automatic index updates are turned on.
 */
package com.mivivia.music.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivia.mytunes.MusicIndexController;
import com.mivivia.mytunes.MyTunesApp;

public class MediaScannerReceiver extends BroadcastReceiver {
	public MediaScannerReceiver() {}
	
	public void onReceive(Context context, Intent intent) {
		if (MyTunesApp.autoUpdateIndex) {
			MusicIndexController mediaScanner = MyTunesApp.getIndexer();
			mediaScanner.startIndexing(2, null, null);
		}
	}
}
