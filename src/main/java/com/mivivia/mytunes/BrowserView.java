/*
 * Hosts the app's four tabs (library, storage explorer, launcher and a player tab that never stays
 * selected) and routes navigation between them. Other screens call methods such as launchPlayer,
 * openAlbumSongs or selectLibraryDisplay, which write extras onto the intent a tab was built with
 * and then switch to that tab. Incoming intents are turned into the same calls by handleIntent.
 * onTabChanged keeps currentTab and a short most-recent-first tabHistory that goBack unwinds, and
 * both are parked in MyTunesApp across recreation. Menu, help, about and library-option dialogs
 * are built on demand through the managed-dialog callbacks.
 */
package com.mivivia.mytunes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.mivivia.android.util.OptionsDialogListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.Song;
import com.mivivia.view.launcher.LauncherView;
import com.mivivia.view.library.BrowseLibraryView;
import com.mivivia.view.preferences.AppPreferenceView;
import com.mivivia.view.storage.BrowseStorageView;

import java.io.File;
import java.util.LinkedList;

public class BrowserView extends TabActivity 
		implements View.OnLongClickListener, TabHost.OnTabChangeListener, OptionsDialogListener {
	/**
	 * Content intents of the tabs; the navigation methods below write extras onto these same
	 * objects before switching tabs, and the launcher intent also backs the player tab.
	 */
	private Intent launcherIntent = null, libraryIntent = null, storageIntent = null;
	private View libraryTabView = null, launcherTabView = null, playerTabView = null, tabContentView = null;
	private BrowseLibraryView libraryView = null;
	/**
	 * Previously shown tab tags, most recent first, capped at three entries by onTabChanged.
	 */
	private LinkedList tabHistory = new LinkedList();
	private String currentTab = null;
	/**
	 * Set by handleIntent when the activity is started with the MAIN action; onResume reads it
	 * once and resets it.
	 */
	private boolean resumeFromMain = false;
	/**
	 * Help layouts indexed by tab position: 0 library, 1 storage, 2 launcher.
	 */
	private int[] helpLayoutIds = {
			R.layout.help_library, R.layout.help_storage, R.layout.help_launcher
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		setTitle(R.string.app_name);
		MyTunesApp.loadStrings();
		// store screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is handed to MyTunesApp as height first, then width.
        MyTunesApp.setScreenSize(dm.heightPixels, dm.widthPixels);
		// get tab host
		TabHost host = getTabHost();
		// Default tab unless saved state or the incoming intent switches elsewhere before the
		// final selection at the end of onCreate.
		currentTab = "library";
		LayoutInflater li = LayoutInflater.from(BrowserView.this);
		tabContentView = findViewById(android.R.id.tabcontent);
		final TabWidget tw = host.getTabWidget();
		tw.setDividerDrawable(R.drawable.tab_divider);
		// add library tab
		libraryIntent = new Intent().setClass(this, BrowseLibraryView.class);
		View library = li.inflate(isLargeScreen() ? R.layout.tab_library_large : R.layout.tab_library, null);
		// The order of addTab calls fixes the child indices used below: library 0, explorer 1,
		// launcher 2, player 3.
		host.addTab(host.newTabSpec("library").setIndicator(library).setContent(libraryIntent));
		// add browser tab
		storageIntent = new Intent().setClass(this, BrowseStorageView.class);
		View storage = li.inflate(isLargeScreen() ? R.layout.tab_browser_large : R.layout.tab_browser, null);
		host.addTab(host.newTabSpec("explorer").setIndicator(storage).setContent(storageIntent));
		// add launcher tab
		launcherIntent = new Intent().setClass(this, LauncherView.class);
		View launcher = li.inflate(isLargeScreen() ? R.layout.tab_launcher_large : R.layout.tab_launcher, null);
		host.addTab(host.newTabSpec("launcher").setIndicator(launcher).setContent(launcherIntent));
		// add player tab
		View player = li.inflate(isLargeScreen() ? R.layout.tab_player_large : R.layout.tab_player, null);
		// The player tab reuses the launcher intent as its content; selecting it is intercepted in
		// onTabChanged.
		host.addTab(host.newTabSpec("player").setIndicator(player).setContent(launcherIntent));

		// Registered only after all tabs are added, so adding them records no history; from here
		// on every tab switch, including those made inside handleIntent, updates currentTab.
		host.setOnTabChangedListener(this);
		
		final Intent initialIntent = getIntent();
		// Saved state is read only on recreation, and removeExtra consumes it; any failure leaves
		// the library default and an empty history.
		if (savedInstanceState != null) {
			try {
				BrowserHistoryEntry bhe = (BrowserHistoryEntry) MyTunesApp.removeExtra("BrowserView_state");
				if (bhe != null) {
					currentTab = bhe.currentTab;
					tabHistory = bhe.tabHistory;
				}
			} catch(Exception ex) {}
		} else if (initialIntent != null) {
			handleIntent(initialIntent);
		}
		
		try {
			libraryTabView = host.getTabWidget().getChildTabViewAt(0);
			libraryTabView.setLongClickable(true);
			libraryTabView.setOnLongClickListener(this);
			launcherTabView = host.getTabWidget().getChildTabViewAt(2);
			playerTabView = host.getTabWidget().getChildTabViewAt(3);
		} catch(Exception ex) {}
		
		// Applies whatever currentTab ended up as after restore or intent handling.
		host.setCurrentTabByTag(currentTab);
	}

	private static boolean isLargeScreen() {
		return (MyTunesApp.largeScreenLevel > 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the player only on the first resume after a MAIN launch, and only while music is
		// playing.
		if (resumeFromMain && MyTunesApp.isPlaying())
			openPlayer();
		resumeFromMain = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A data URI takes priority and returns early, so initial_display is ignored in that case;
	 * otherwise initial_display picks which library screen to open using the context item
	 * MyTunesApp holds.
	 */
	private void handleIntent(final Intent intent) {
		if (intent == null)
			return;
		final boolean clear_history = intent.getBooleanExtra("clear_history", false);
		if (clear_history)
			tabHistory.clear();
		if (intent.getBooleanExtra("check_access", false)) {
			MyTunesApp.startServices();
		}
		resumeFromMain = false;
		final String action = intent.getAction();
		if (action != null && action.equals("android.intent.action.MAIN")) {
			resumeFromMain = true;
		}
		final Uri data = intent.getData();
		if (data != null) {
			try {
				final String path = data.getPath();
				launchPlayerWithFile(new File(path), true, true);
			} catch(Exception ex) {}
			return;
		}
		final String default_initial = intent.getStringExtra("initial_display");
		if (default_initial != null) {
			if (default_initial.equals("albums_by_artist")) {
				openArtistAlbums(MyTunesApp.takeContextItem());
			} else if (default_initial.equals("songs_by_album")) {
				openAlbumSongs((Song)MyTunesApp.takeContextItem());
			} else if (default_initial.equals("songs_by_artist")) {
				openArtistSongs((Song)MyTunesApp.takeContextItem());
			} else if (default_initial.equals("index_build")) {
				if (libraryIntent != null)
					libraryIntent.putExtra("initial_display", "index_build");
				selectTab("library");
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State goes into MyTunesApp rather than into outState, under the same key onCreate reads
		// back.
		final BrowserHistoryEntry bhe = new BrowserHistoryEntry(this);
		bhe.tabHistory = tabHistory;
		bhe.currentTab = currentTab;
		MyTunesApp.putExtra("BrowserView_state", bhe);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 80, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 110, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_ABOUT, 115, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_EXIT, 120, R.string.exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	private static final int MENU_ABOUT = 53;
	private static final int MENU_HELP = 56;
	private static final int MENU_EXIT = 52;
	private static final int MENU_PLAYER = 55;
	private static final int MENU_SETTINGS = 54;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Exit returns straight away; the other items break out and hand back the superclass
		// result.
		case MENU_EXIT:
			MyTunesApp.stopServices();
			finish();
			return true;
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(BrowserView.this, AppPreferenceView.class));
			break;
		case MENU_PLAYER:
			openPlayer();
			break;
		case MENU_HELP:
			showDialog(DIALOG_HELP);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openPlayer() {
		try {
			MyTunesActivity.startDefaultPlayer(BrowserView.this);
		} catch (ActivityNotFoundException anfex) {
			Utils.showMessageDialog(BrowserView.this, R.string.player_error, R.string.player_not_found);
		} catch (Exception ex) {
			Utils.showMessageDialog(BrowserView.this, R.string.player_error, R.string.unable_to_launch_player);
		}
	}

	
	private static final int DIALOG_ABOUT = 51;
	private static final int DIALOG_HELP = 52;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ABOUT:
			dialog = Utils.showAboutDialog(this);
			break;
		case DIALOG_HELP:
			try {
			// The help layout follows the current tab index; if the lookup or dialog creation
			// throws, dialog stays null and the superclass is asked instead.
			dialog = Utils.showOptionsDialog(this, this, DIALOG_HELP,
					helpLayoutIds[getTabHost().getCurrentTab()]);
			} catch(Exception ex) {}
			break;
		case DIALOG_LIBRARY_OPTIONS:
			dialog = new AlertDialog.Builder(BrowserView.this)
				.setTitle(R.string.browse_library)
				.setItems(MyTunesApp.fullVersion ? R.array.library_options : R.array.library_options_lite, 
						new BrowserDialogListener(this))
				.create();
			break;
		}
		if (dialog == null)
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are created once per id, so the about dialog is refreshed here before
		// each showing.
		if (id == DIALOG_ABOUT)
			Utils.updateAboutDialog(this, dialog);
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * which is the position picked in the library options list: positions 0 to 2 and 4 to 6 switch
	 * library displays directly, 3 first waits for playlists to load and switches only on success,
	 * 7 loads playlists with no follow-up, and 8 exits.
	 */
	final void onOptionSelected(int which) {
			switch(which) {
			case 0:
				selectLibraryDisplay(BrowseLibraryView.DISP_ARTISTS);
				break;
			case 1:
				selectLibraryDisplay(BrowseLibraryView.DISP_ALBUMS);
				break;
			case 2:
				selectLibraryDisplay(BrowseLibraryView.DISP_TRACKS);
				break;
			case 3:
				Utils.loadPlaylists(BrowserView.this, true, new GenericProgressListener() {
					@Override
					public final void onProgress(final boolean success) {
						if (success) {
							libraryIntent.putExtra("initial_display", "display_standard");
							libraryIntent.putExtra("display_id", BrowseLibraryView.DISP_PLAYLISTS);
							selectLibraryDisplay(BrowseLibraryView.DISP_PLAYLISTS);
						}
					}
				});
				break;
			case 4:
				selectLibraryDisplay(BrowseLibraryView.DISP_GENRES);
				break;
			case 5:
				selectLibraryDisplay(BrowseLibraryView.DISP_AUDIO_STREAMS);
				break;
			case 6:
				selectLibraryDisplay(BrowseLibraryView.DISP_ARTIST_INDEX);
				break;
			case 7:
				try {
					Utils.loadPlaylists(BrowserView.this, false, new GenericProgressListener() {
						@Override
						public final void onProgress(final boolean success) {
						}
					});
				} catch(Exception ex) {}
				break;
			case 8:
				exitApp();
				break;
			}
	}

	public final void exitApp() {
		MyTunesApp.stopServices();
		finish();
	}

	private void selectTab(final String tab) {
		getTabHost().setCurrentTabByTag(tab);
	}
	
	/**
	 * When arg is null the intent is left untouched, but the launcher tab is still selected.
	 */
	public final void launchPlayer(final String name, final String arg, final boolean insert) {
		if (launcherIntent != null && arg != null) {
			launcherIntent.putExtra("retrieval_arg", arg);
			launcherIntent.putExtra("insert_arg", insert);
			if (name != null) {
				launcherIntent.putExtra("name_arg", name);
			}
		}
		selectTab("launcher");
	}
	public final void launchPlayerWithFile(final File file, final boolean insert, final boolean play) {
		// play adds retrieve_all; handleIntent calls this with insert and play both true for a
		// data URI.
		if (launcherIntent != null && file != null) {
			launcherIntent.putExtra("file_arg", file.getPath());
			launcherIntent.putExtra("insert_arg", insert);
			if (play) {
				launcherIntent.putExtra("retrieve_all", true);
			}
		}
		selectTab("launcher");
	}

	public final void openArtistAlbums(final MediaItem item) {
		if (libraryIntent != null && item != null) {
			libraryIntent.putExtra("initial_display", "albums_by_artist");
			libraryIntent.putExtra("artist_name", item.getArtist());
			libraryIntent.putExtra("display_name", item.getArtist());
		}
		selectTab("library");
	}
	public final void openAlbumSongs(final Song song) {
		if (libraryIntent != null && song != null) {
			libraryIntent.putExtra("initial_display", "songs_by_album");
			libraryIntent.putExtra("album_id", song.getAlbumId());
			libraryIntent.putExtra("display_name", song.getAlbum());
		}
		selectTab("library");
	}
	public final void openArtistSongs(final Song song) {
		if (libraryIntent != null && song != null) {
			libraryIntent.putExtra("initial_display", "songs_by_artist");
			// Prefers the numeric artist id when it is positive, otherwise falls back to the
			// artist name.
			if (song.getArtistId() > 0)
				libraryIntent.putExtra("artist_id", song.getArtistId());
			else
				libraryIntent.putExtra("artist_name", song.getArtist());
			libraryIntent.putExtra("display_name", song.getArtist());
		}
		selectTab("library");
	}
	public final void selectLibraryDisplay(final int viewType) {
		if (libraryIntent != null) {
			libraryIntent.putExtra("initial_display", "display_standard");
			libraryIntent.putExtra("display_id", viewType);
		}
		// Selecting the tab that is already current does not switch, so when the library tab is
		// showing and a view has been registered, that view is told to change screens directly.
		if (getTabHost().getCurrentTabTag().equals("library") && libraryView != null)
			libraryView.openScreen(viewType);	
		else
			selectTab("library");
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// The player tab only launches the player and jumps back to the previous tab, so it never
		// becomes currentTab or enters the history.
		if (tabId.equals("player")) {
			openPlayer();
			selectTab(currentTab);
		} else {
			// Example: library, then explorer, then launcher leaves history [explorer, library]
			// with currentTab launcher; a further distinct switch pushes to the front and drops
			// the oldest beyond three.
			if (currentTab == null || (! currentTab.equals(tabId))) {
				if (currentTab != null) {
					tabHistory.addFirst(currentTab);
					while (tabHistory.size() > 3) {
						tabHistory.removeLast();
					}
				}
				currentTab = tabId;
			}
		}
	}

	/**
	 * currentTab is set before selecting, so the resulting onTabChanged sees no change and does
	 * not push the tab back onto the history; returns false when there is nothing to go back to.
	 */
	public final boolean goBack() {
		if (tabHistory.size() > 0) {
			currentTab = (String)tabHistory.removeFirst();
			selectTab(currentTab);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void onOptionsDialogClosed(int id) {
		// Removing the help dialog makes the next showDialog rebuild it for whichever tab is
		// current then.
		switch(id) {
		case DIALOG_HELP:
			removeDialog(id);
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Only the library tab view was registered for long clicks in onCreate.
		if (v.equals(libraryTabView)) {
			showDialog(DIALOG_LIBRARY_OPTIONS);
			return true;
		}
		return false;
	}

	/**
	 * Shares the value 53 with MENU_ABOUT; menu item ids and dialog ids are matched in separate
	 * callbacks.
	 */
	private static final int DIALOG_LIBRARY_OPTIONS = 53;

	public final void setLibraryView(BrowseLibraryView view) {
		libraryView = view;
	}

	/**
	 * Converts the tab's parent-relative edges to window coordinates using the parent's window
	 * location, then hit-tests; only the bottom edge bounds y. Example: parent at (0, 50), tab
	 * left 100, right 200, bottom 60 gives x strictly between 100 and 200 and y below 110, so
	 * (150, 80) hits. A hit sets the tab's selected state to the passed flag; a miss clears it.
	 */
	private static boolean isPointOnTab(final View tabView,
			int evX, int evY, final boolean selected) {
		if (tabView != null) {
			final int[] offsets = new int[2];
			((View)tabView.getParent()).getLocationInWindow(offsets);
			final int xl = tabView.getLeft() + offsets[0], xr = tabView.getRight() + offsets[0];
			final int yb = tabView.getBottom() + offsets[1];
			if (xl < evX && evX < xr && evY < yb) {
				tabView.setSelected(selected);
				return true;
			}
		}
		tabView.setSelected(false);
		return false;
	}
	/**
	 * Both checks take window coordinates: checkAddTarget tests against the launcher tab,
	 * checkPlayTarget against the player tab.
	 */
	public final boolean checkAddTarget(int evX, int evY, final boolean selected) {
		return isPointOnTab(launcherTabView, evX, evY, selected);
	}
	public final boolean checkPlayTarget(int evX, int evY, final boolean selected) {
		return isPointOnTab(playerTabView, evX, evY, selected);
	}
}
