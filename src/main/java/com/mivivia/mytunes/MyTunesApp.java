/*
 * Holds process-wide state for the app as static fields on the Application subclass. It keeps
 * lazily created singletons (library and playlist loaders, index store and controller, player,
 * licence state, tag reader, artwork source), settings read from the default SharedPreferences,
 * localized labels, hand-off slots that pass lists and items between screens, and artwork and tag
 * caches. The constructor stores the instance that every getter and preference call depends on.
 * onCreate runs loadStrings, which on its first call reads labels, loads preferences and starts
 * the licence check. Setters for persistent settings write through to preferences with a
 * synchronous commit.
 */
package com.mivivia.mytunes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.EmptyHolder;
import com.mivivia.android.util.LruMap;
import com.mivivia.android.util.SoftLruMap;
import com.mivivia.android.util.Utils;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.SongIndex;
import com.mivivia.music.library.LibraryLoader;
import com.mivivia.music.library.MediaItem;
import com.mivivia.music.library.MediaScanner;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.PlaylistLoader;
import com.mivivia.music.library.Song;
import com.mivivia.music.metadata.TagReader;
import com.mivivia.music.util.ArtworkProvider;
import com.mivivia.music.util.MusicBrainzSource;
import com.mivivia.music.util.TagFile;
import com.mivivia.music.util.TagLibService;
import com.mivivia.music.util.TagStore;
import com.mivivia.view.player.PlaybackController;
import com.mivivia.view.player.PlayerSettings;
import com.mivivia.view.smartlist.Smartlist;
import com.mivivia.widget.ArtworkLoader;
import com.mivivia.widget.MyTunesWidget;
import com.mivivia.widget.WidgetState;
import com.mivivia.widget.WidgetUpdater;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MyTunesApp extends Application {
	
	/**
	 * The licence or trial result that gates the full version's features. Only setActive sets it.
	 */
	public static boolean fullVersion=false;
	/**
	 * Set by the constructor and returned by getContext and getInstance; lazy getters pass it to
	 * constructors, so they all depend on the Application object having been constructed first.
	 */
	private static MyTunesApp instance=null;
	
	/**
	 * Created on first use by importSong and kept for the process; finalize disconnects it.
	 */
	private static MediaScanner uriResolver=null;
	private static SongIndex indexStore=null;
	private static MusicIndexController indexer=null;
	private static PlaybackController player=null;
	private static Float density=null;
	private static Smartlist smartlist=null;
	/**
	 * Weak, so the list can be collected once no screen holds it strongly; getCachedList then
	 * returns null.
	 */
	private static WeakReference cachedSongListRef=null;
	private static PlaylistLoader playlists=null;
	private static LibraryLoader songLibrary=null;
	private static IndexActions searchIndex=null;
	private static MediaStoreUtil libraryQuery=null;
	/**
	 * A Hashtable, so access is synchronized, and a null key or value makes put throw
	 * NullPointerException. setSongList and setContextItem store their objects here under fixed
	 * keys.
	 */
	private static Hashtable extras=new Hashtable();
	private static File dataDir=null;
	private static TrialExpiry lifecycle=null;
    public static boolean enabledFlag=false;
    public static boolean secondaryFlag=false;
    /**
     * Boxed so that null means the package manager has not been queried yet; hasSpeechRecognizer
     * fills it once.
     */
    private static Boolean hasSpeechRecognizer=null;

    public static final int STATE_INACTIVE=0, STATE_ACTIVE=1;
    
	/**
	 * Guards loadStrings so labels and preferences are read only once per process, until finalize
	 * clears it.
	 */
	private static boolean initialized=false;
	private static boolean inBackground=false;
	/**
	 * Uptime in milliseconds of the last foreground pause, or 0 when no pause window is open.
	 */
	private static long pausedAtMillis=0;
	private static int untaggedCount=0;

    /**
     * Installs the crash reporter as the default handler, so it receives uncaught exceptions from
     * any thread without its own handler.
     */
    public MyTunesApp() {
    	instance=this;
		Thread.setDefaultUncaughtExceptionHandler(
			new CrashReporter(this));
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// A process started by a widget, a receiver or a service sets up the same way as the
    	// first screen does.
    	loadStrings();
    }
    
    /**
     * Runs from onCreate and can also be called again later; repeat calls skip the labels and
     * preferences. Preferences are loaded before the licence check starts, so fields such as
     * playerState already hold their stored values when the check runs.
     */
    public static void loadStrings() {
    	if(!initialized) {
    		Context context=getContext();
    	    MyTunesApp.launcherName="&"+context.getString(R.string.launcher_name);
    	    MyTunesApp.allLabel=context.getString(R.string.all);
    	    MyTunesApp.artistLabel=context.getString(R.string.artist);
    	    MyTunesApp.artistsLabel=context.getString(R.string.artists);
    	    MyTunesApp.albumLabel=context.getString(R.string.album);
    	    MyTunesApp.albumsLabel=context.getString(R.string.albums);
    	    MyTunesApp.songLabel=context.getString(R.string.song);
    	    MyTunesApp.songsLabel=context.getString(R.string.songs);
    	    MyTunesApp.playlistLabel=context.getString(R.string.playlist);
    	    MyTunesApp.playlistsLabel=context.getString(R.string.playlists);
    	    MyTunesApp.smartlistLabel=context.getString(R.string.smartlist);
    	    MyTunesApp.smartlistsLabel=context.getString(R.string.smartlists);
    	    MyTunesApp.fileLabel=context.getString(R.string.file);
    	    MyTunesApp.filesLabel=context.getString(R.string.files);
    	    MyTunesApp.directoryLabel=context.getString(R.string.directory);
    	    MyTunesApp.directoriesLabel=context.getString(R.string.directories);
    	    MyTunesApp.parentDirLabel=context.getString(R.string.parent_dir);
    	    MyTunesApp.emptyLabel=context.getString(R.string.empty);
    	    MyTunesApp.unknownLabel=context.getString(R.string.unknown);
    	    MyTunesApp.listenersLabel=context.getString(R.string.listeners);
    		// Uses getDensity, so the button size follows the screen density, e.g. 40 dp becomes
    		// 60 px at density 1.5.
    		MyTunesApp.buttonSize=dpToPx(defaultButtonSize);
    		
    		loadPreferences();
    		startServices();
    		initialized=true;
    	} else if(getLifecycle().isCheckDue()) {
    		startServices();
    	}
    }
    
    public static void startServices() {
    	getLifecycle().checkLicense(instance);
    }
    
    /**
     * Resets the licence check state on the cached TrialExpiry, creating it if prepareTrialUpdate
     * dropped it.
     */
    public static void stopServices() {
    	getLifecycle().resetCheck();
    }
    
    public static void prepareTrialUpdate() {
    	// Drops the cached trial state, so the next check reads the expiry saved after this call.
    	lifecycle=null;
    }
    
    /**
     * Counts the files that yielded no tags.
     */
    public void reportFailure() {
    	untaggedCount++;
    }
    
	/**
	 * Releases the scanner connection, closes the index store, drops the licence state and cancels
	 * pending async actions. Clearing initialized makes a later loadStrings read labels and
	 * preferences again.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(uriResolver!=null) {
			uriResolver.disconnect();
			uriResolver=null;
		}
		if(indexStore!=null) {
			indexStore.close();
			indexStore=null;
		}
		if(lifecycle!=null) {
			lifecycle=null;
		}
		AsyncAction.cancelAll();
		initialized=false;
		super.finalize();
	}

	public static Context getContext() {
    	return instance;
    }
    
	public static MyTunesApp getInstance() {
		return instance;
	}
	
	/**
	 * Each lazy getter creates its object on the first call and returns the same one afterwards.
	 * Only getPlayer is synchronized.
	 */
	public static LibraryLoader getSongLibrary() {
		if(songLibrary==null) {
			songLibrary=new LibraryLoader();
		}
		return songLibrary;
	}
	
	public static PlaylistLoader getPlaylists() {
		if(playlists==null) {
			playlists=new PlaylistLoader();
		}
		return playlists;
	}
	
	public static IndexActions getSearchIndex() {
		if(searchIndex==null) {
			searchIndex=new IndexActions();
		}
		return searchIndex;
	}
	
	public static MediaStoreUtil getLibraryQuery() {
		if(libraryQuery==null) {
			libraryQuery=new MediaStoreUtil(instance);
		}
		return libraryQuery;
	}
	
	/**
	 * Instantiates the repository database on first request.
	 * @return the initialized instance
	 */
	public static SongIndex getIndexStore() {
		if(indexStore==null) {
			indexStore=new SongIndex(instance);
		}
		return indexStore;
	}
	
	/**
	 * Instantiates the index controller on first request.
	 * @return the initialized instance
	 */
	public static MusicIndexController getIndexer() {
		if(indexer==null) {
			indexer=new MusicIndexController(instance);
		}
		return indexer;
	}
	
	/**
	 * Instantiates the player engine singleton on first request.
	 * @return the initialized instance
	 */
	public synchronized static PlaybackController getPlayer() {
		if(player==null) {
			player=new PlaybackController();
			refreshPlayer(true);
		}
		return player;
	}
	
	/**
	 * Instantiates the license state singleton on first request.
	 * @return the initialized instance
	 */
	public static TrialExpiry getLifecycle() {
		if(lifecycle==null) {
			lifecycle=new TrialExpiry();
		}
		return lifecycle;
	}
	
	/**
	 * Builds the directory under the external storage root, using a name from resources, and
	 * caches it on the first call. A failed mkdirs is only logged: the File is still cached and
	 * returned, so callers cannot assume the directory exists.
	 */
	private static File getAppDataDir() {
    	if(dataDir==null) {
            dataDir=new File(Environment.getExternalStorageDirectory(),
            		getInstance().getString(R.string.data_dir));
    		if(!dataDir.exists()) {
    			if(!dataDir.mkdirs()) {
    				Logger.logError("MyTunesApp",
    					"Unable to create data dir: "+dataDir.getPath());
    			}
    		}
    	}
    	return dataDir;
	}
	
	/**
	 * Gets the remaining free disk space.
	 * @return the number of bytes or 0 if the device is not mounted
	 */
	public static long getFreeSpace() {
		boolean mounted;
		long freeSpace=0;
		try {
			String state=Environment.getExternalStorageState();
			mounted=Environment.MEDIA_MOUNTED.equals(state);
			if(mounted) {
				File dataDir=getAppDataDir();
				if(dataDir!=null) {
					StatFs stat=new StatFs(dataDir.getPath());
					long availBlocks=stat.getAvailableBlocks();
					long blockSize=stat.getBlockSize();
					freeSpace=availBlocks*blockSize;
				}
			}
		} catch (Exception e) {
		}
		return freeSpace;
	}
	
	/**
	 * Looks for any activity that handles the speech recognition intent and caches the answer for
	 * the life of the process.
	 */
	public static boolean hasSpeechRecognizer() {
		if(hasSpeechRecognizer==null) {
			Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			PackageManager pm=instance.getPackageManager();
			List activities=pm.queryIntentActivities(i,0);
			hasSpeechRecognizer=(activities.size()>0);
		}
		return hasSpeechRecognizer;
	}
	
	/**
	 * True when some installed activity can view the market-scheme details URI. Any exception from
	 * the package manager yields false.
	 */
	private static boolean hasMarketApp() {
		boolean hasMarket=false;
		try {
			Uri marketUri=Uri.parse("market://details?id=com.example.mytunes.full");
			Intent marketIntent=new Intent(Intent.ACTION_VIEW, marketUri);
			PackageManager pm=instance.getPackageManager();
			List activities=pm.queryIntentActivities(marketIntent, 0);
			hasMarket=(activities.size()>0);
		} catch(Exception e) {
		}
		return hasMarket;
	}
	
	/**
	 * Uses the market-scheme URL when a handler exists and the web URL otherwise, then wraps it in
	 * an anchor whose text is the localized purchase label, parsed by Html.fromHtml into a
	 * Spanned.
	 */
	public static Spanned getPurchaseLink() {
		String url;
		if(hasMarketApp()) {
			url="market://details?id=com.example.mytunes.full";			
		} else {
			url="http://market.android.com/details?id=com.example.mytunes.full";
		}
		return Html.fromHtml("<a href=\""+url+"\">"+instance.getString(R.string.purchase_full)+"</a>");
	}
	
	/**
	 * Same selection as getPurchaseLink, with the other product id and the try-pro label.
	 */
	public static Spanned getProLink() {
		String url;
		if(hasMarketApp()) {
			url="market://details?id=com.example.mytunes.pro";			
		} else {
			url="http://market.android.com/details?id=com.example.mytunes.pro";
		}
		return Html.fromHtml("<a href=\""+url+"\">"+instance.getString(R.string.try_pro)+"</a>");
	}
	
	/**
	 * True while the app is in the background, or within 2000 ms of a foreground pause. For
	 * example, with pausedAtMillis 10000, a call at 11500 sees 1500 and returns true. A call at
	 * 12500 sees 2500, returns false and clears the timestamp, so later calls skip the clock read.
	 */
	public static boolean isRecentlyPaused() {
		boolean paused=false;
		if(inBackground) {
			paused=true;
		} else if(pausedAtMillis>0) {
			long current=SystemClock.uptimeMillis();
			if((current-pausedAtMillis)<=2000) {
				paused=true;
			} else {
				pausedAtMillis=0;
			}
		}
		return paused;
	}
	
	/**
	 * Going to the background clears the timestamp and sets the flag. Coming back clears the flag
	 * and records the uptime, which opens the 2-second window checked by isRecentlyPaused.
	 */
	public static void setPaused(boolean background) {
		MyTunesApp.pausedAtMillis=background?0:SystemClock.uptimeMillis();
		MyTunesApp.inBackground=background;
	}
	
	/**
	 * Sets fullVersion. When not active and the stored playerState is 0 or below, it moves the
	 * state to STATE_ACTIVE and persists it. A state that is already active stays unchanged.
	 */
	public static void setActive(boolean active) {
		MyTunesApp.fullVersion=active;
		if(!active && playerState<=STATE_INACTIVE) {
			setState(STATE_ACTIVE);
		}
	}
	
	public static boolean isStateActive() {
		return playerState==STATE_ACTIVE;
	}
	
	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}
	
	/**
	 * Root directories to scan for songs.
	 * The setting may be multiple directories separated by double-colons.
	 */
	private static String defaultMusicPath="/sdcard/Music";
	/**
	 * Cached array of root directories to scan for songs.
	 */
	private static String[] musicPaths=new String[]{defaultMusicPath}; 
    private static String[] selectedPaths=null;
	/**
	 * Cursor for nextMusicPath; setMusicPath resets it to 0.
	 */
	private static int pathIndex=0;
    
    /**
     * Held as a long but read back through an int parse in loadPreferences.
     */
    public static long typeResetTime=3000;
	public static int listSizeLimit=3000;
	public static boolean autoUpdateIndex=false;
	public static boolean autoDownloadArtwork=false;
	public static boolean includeSubfolders=true;
	/**
	 * File extensions considered as supported audio formats.
	 */
	public static HashSet audioExtensions=null;
	/**
	 * File extensions considered as supported playlist formats.
	 */
	public static HashSet playlistExtensions=null;
	/**
	 * Most recent time of an index rebuild.
	 */
	public static long lastRebuildTime=0;
	public static boolean ignoreArticles=true;

	public static boolean externalArtworkCache=true;
	public static boolean externalMusicIndex=false;
	public static boolean prefixSearchEnabled=true;
	public static boolean artistPrefixSearch=true;
	/**
	 * Selected player: "mytunes", "poweramp" or "package/playlistActivity/playerActivity".
	 */
	public static String selectedPlayer="mytunes";
	public static boolean importMissingSongs=false;
	/**
	 * Index into the selectable button size values.
	 */
	public static int buttonSizeIndex=0;
	/**
	 * Persisted by setState and read back in loadPreferences; setActive may move it from
	 * STATE_INACTIVE to STATE_ACTIVE.
	 */
	public static int playerState=STATE_INACTIVE;
	public static boolean eulaAccepted=false;
	/**
	 * isStartupMessageDue compares it with 2628, and setStartupMessageShown stores either 2628 or
	 * 0.
	 */
	public static int startupMessageState=0;
	/**
	 * Whether to use TagReader instead of TagLibService.
	 */
	public static boolean useNewTagReader=false;
	public static boolean optionAc=false;
	/**
	 * Default expression strings; nothing in this class reads them from or writes them to
	 * preferences.
	 */
	public static String ratingFilter="rating > 1";
	public static String scoreExpression="(rating + 8) * (year - 1860)";
	public static String songCountFilter="numsongs > 4";
	public static String ratingSumFilter="sum(rating) > 10";
	public static int largeScreenLevel=0;
	public static boolean optionAi=false;
	/**
	 * Help topic page opened by openHelp.
	 */
	public static String helpPage="GettingStarted.htm";
	public static String launcherName=null;
	public static String allLabel=null;
	public static String artistLabel=null;
	public static String artistsLabel=null;
	public static String albumLabel=null;
	public static String albumsLabel=null;
	public static String songLabel=null;
	public static String songsLabel=null;
	public static String reservedLabel=null;
	public static String reservedPluralLabel=null;
	public static String playlistLabel=null;
	public static String playlistsLabel=null;
	public static String smartlistLabel=null;
	public static String smartlistsLabel=null;
	public static String fileLabel=null;
	public static String filesLabel=null;
	public static String directoryLabel=null;
	public static String directoriesLabel=null;
	public static String parentDirLabel=null;
	public static String emptyLabel=null;
	public static String unknownLabel=null;
	public static String listenersLabel=null;

	private static final int defaultButtonSize=40;
	public static int buttonSize=defaultButtonSize;

	/**
	 * Screen dimensions
	 */
	public static int screenWidth=480, screenHeight=800;
	
	/**
	 * Both flags are evaluated once, when the class loads.
	 */
	public static final boolean hasApi9=android.os.Build.VERSION.SDK_INT>=9;
	public static final boolean hasApi14=android.os.Build.VERSION.SDK_INT>=14;

	public static int audioSessionId=-1;
	public static int orientationSetting=0;
	public static boolean playlistsChanged=false;
	public static boolean pendingIndexUpdate=false;

	/**
	 * Created when the class loads. clearImages and resetImageDb reach directly into its fields.
	 */
	private static AlbumArtCache imageDb=new AlbumArtCache();
	/**
	 * Holds ArtworkItem entries keyed by ArtworkItem.makeKey(path, level).
	 */
	private static LruMap objectCache=new LruMap(3, (byte) 0);
	/**
	 * Holds one TagFile per file path; getTagEntry creates an entry on a miss.
	 */
	private static SoftLruMap tagCache=new SoftLruMap(20, 5, true);
	private static TagStore tagReader=null;
	private static ArtworkProvider artworkSource=null;
	private static EmptyHolder taskQueue=null;

	/**
	 * Load application properties from persisted storage.
	 */
	public static void loadPreferences() {
		// The first block seeds every default in a single commit, and only when the list-size key
		// is absent. The extension key and the size-class key are checked separately, so they are
		// also seeded for settings that already contain the first group. The reads that follow use
		// the same defaults as fallbacks.
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
		if(!settings.contains("f77sozdtuo")) {
			Editor editor=settings.edit();
			editor.putString("pw7ablspeo", String.valueOf(typeResetTime));
			editor.putString("f77sozdtuo", String.valueOf(listSizeLimit));
			editor.putInt("f3gso4e2vk", -1);
			editor.putBoolean("osihma96vd", autoUpdateIndex);
			editor.putBoolean("a8yhv4eplq", autoDownloadArtwork);
			editor.putBoolean("hao4vgyqa1", includeSubfolders);
			// The seeded music path comes from the actual external storage directory, not from the
			// defaultMusicPath field.
			editor.putString("tgo00667b5", new File(Environment.getExternalStorageDirectory(), "Music").getPath());
			editor.putString("bazhndokuk", "m3u,wpl");
			editor.putLong("znv6hvonde", 0L);
			editor.putBoolean("bm7ahth26z", ignoreArticles);
			editor.putBoolean("yt9o43dcw0", prefixSearchEnabled);    			
			editor.putInt("rak5nyt3cb", 0);
			editor.putBoolean("stgk8jy7di", eulaAccepted);
			editor.putInt("n0yjum3x2e", 0);
			editor.putBoolean("k1jbqm3a8w", false);
			editor.putBoolean("ioghdvx2np", false);

			// enable only if there is more than 4 MB free
			externalArtworkCache=(getFreeSpace()>4<<20);
			editor.putBoolean("gizfaqhcjc", externalArtworkCache);
			
			editor.putBoolean("x5zc1pqr5a", externalMusicIndex);
			editor.putBoolean("em1lkulsi5", artistPrefixSearch);
			editor.putBoolean("lyzv3mraxz", importMissingSongs);
			editor.putString("gjyix5bnsy", "mytunes");
			editor.putBoolean("v0hijask2r", false);
			editor.commit();
		}
		if(!settings.contains("tm7pafo6be")) {
			Editor editor=settings.edit();
			editor.putString("tm7pafo6be", "mp3,m4a,ogg,oga,wma");
			editor.commit();
		}
		if(!settings.contains("wzfwict73i")) {
			Editor editor=settings.edit();
			editor.putString("wzfwict73i", computeSizeClass());
			editor.commit();
		}
		// Numeric settings are stored as strings and parsed back, with the current field value
		// passed as the fallback.
		typeResetTime=Utils.parseIntOrDefault(
			settings.getString("pw7ablspeo", String.valueOf(typeResetTime)),
			(int)typeResetTime);
		listSizeLimit=Utils.parseIntOrDefault(
			settings.getString("f77sozdtuo", String.valueOf(listSizeLimit)),
			listSizeLimit);
		autoUpdateIndex=settings.getBoolean("osihma96vd", autoUpdateIndex);
		autoDownloadArtwork=settings.getBoolean("a8yhv4eplq", autoDownloadArtwork);
		includeSubfolders=settings.getBoolean("hao4vgyqa1", includeSubfolders);
		// Passes false because the value was just read from preferences.
		setMusicPath(settings.getString("tgo00667b5", defaultMusicPath), false);
		audioExtensions=Utils.splitToLowerSet(
			settings.getString("tm7pafo6be", "mp3,m4a,ogg,oga,wma"));
		playlistExtensions=Utils.splitToLowerSet(
			settings.getString("bazhndokuk", "m3u,wpl"));
		lastRebuildTime=settings.getLong("znv6hvonde", 0);
		ignoreArticles=settings.getBoolean("bm7ahth26z", ignoreArticles);
		playerState=settings.getInt("rak5nyt3cb", STATE_INACTIVE);
		eulaAccepted=settings.getBoolean("stgk8jy7di", eulaAccepted);
		startupMessageState=settings.getInt("n0yjum3x2e", 0);
		optionAi=settings.getBoolean("k1jbqm3a8w", false);
		{
			// switch input tags
			boolean v=settings.getBoolean("ioghdvx2np", false);
			if(useNewTagReader!=v) {
				useNewTagReader=v;
				resetTagReader();
			}
		}
		{
			// When the setting differs from the value in memory, the open image cache is closed,
			// so an instance opened under the old setting is not kept.
			boolean v=settings.getBoolean("gizfaqhcjc", externalArtworkCache);
			if(v!=externalArtworkCache) {
				externalArtworkCache=v;
				imageDb.close();
			}
		}
		{
			// getIndexStore creates the store if needed, so the close always has a target.
			boolean v=settings.getBoolean("x5zc1pqr5a", externalMusicIndex);
			if(v!=externalMusicIndex) {
				externalMusicIndex=v;
				getIndexStore().close();
			}
		}
		prefixSearchEnabled=settings.getBoolean("yt9o43dcw0", prefixSearchEnabled);
		artistPrefixSearch=settings.getBoolean("em1lkulsi5", artistPrefixSearch);
		importMissingSongs=settings.getBoolean("lyzv3mraxz", importMissingSongs);
		buttonSizeIndex=readButtonSize(settings, "wzfwict73i");
		selectedPlayer=settings.getString("gjyix5bnsy", "mytunes");
		optionAc=settings.getBoolean("v0hijask2r", false);
		PlayerSettings.loadSettings(settings);
    }

	/**
	 * Returns the position of the stored string in the button_size_values array. A missing key
	 * falls back to the first entry, and a value that matches no entry also gives 0. For example,
	 * a stored value equal to the third entry gives 2.
	 */
	private static int readButtonSize(SharedPreferences preferences, String key) {
		String[] values=instance.getResources().getStringArray(R.array.button_size_values);
		String value=preferences.getString(key, values[0]);
		for(int i=0; i<values.length; i++) {
			if(value.equals(values[i])) {
				return i;
			}
		}
		return 0;
	}
    
	/**
	 * Converts the shorter screen side to dp, rounded, and buckets it. For example, 720 px at
	 * density 2.0 is 360 dp, which is medium (above 340, at most 460). 480 px at density 1.5 is
	 * 320 dp, which is small.
	 */
	public static String computeSizeClass() {
		Resources res=instance.getResources();
		DisplayMetrics metrics=res.getDisplayMetrics();
		int shortSidePx=Math.min(metrics.widthPixels, metrics.heightPixels);
		int sizeDp=(int)(shortSidePx/getDensity()+0.5);
		String sizeClass;
		if(sizeDp<=340) {
			sizeClass="small";
		} else if(sizeDp<=460) {
			sizeClass="medium";
		} else {
			sizeClass="large";
		}
		return sizeClass;
	}

	/**
	 * Keeps the field and the persisted value in step; isNeverRebuilt reads the field.
	 */
	public static void setLastRebuildTime(long time) {
		lastRebuildTime=time;

        // persist the updated value
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
        Editor editor=settings.edit();
		editor.putLong("znv6hvonde", lastRebuildTime);
        editor.commit();
	}
	
	public static void setState(int state) {
		playerState=state;
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
        Editor editor=settings.edit();
		editor.putInt("rak5nyt3cb", playerState);
        editor.commit();
	}
	
	public static void setEulaAccepted(boolean accepted) {
		eulaAccepted=accepted;
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
        Editor editor=settings.edit();
		editor.putBoolean("stgk8jy7di", eulaAccepted);
        editor.commit();
	}
	
	/**
	 * The seeded value 0 counts as due; any value below 2628 does.
	 */
	public static boolean isStartupMessageDue() {
		return startupMessageState<2628;
	}
	
	public static void setStartupMessageShown(boolean shown) {
		// Marking it shown sets exactly the threshold tested in isStartupMessageDue, so that
		// method returns false afterwards. Marking it not shown resets the value to 0.
		startupMessageState=shown?2628:0;
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
        Editor editor=settings.edit();
		editor.putInt("n0yjum3x2e", startupMessageState);
        editor.commit();
	}
	
	/**
	 * Does nothing before getPlayer has created the player. Only getPlayer passes true, which
	 * restores the saved state in addition to reloading settings.
	 */
	public static void refreshPlayer(boolean initialFlag) {
		if(player!=null) {
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(instance);
			player.loadPreferences(prefs);
			if(initialFlag) {
				player.restoreState();
			}
		}
	}

	/**
	 * Determine whether the current collection has never been reindexed before.
	 * @return true if no previous index was generated, false otherwise
	 */
	public static boolean isNeverRebuilt() {
		// The seeded rebuild time is 0, so this holds until setLastRebuildTime stores a positive
		// time.
		return lastRebuildTime<1;
	}
	
	/**
	 * Whether a player other than the built-in one is selected.
	 * @return true if not using the default, false otherwise
	 */
	public static boolean hasExternalPlayer() {
		// "mytunes" is both the seeded value and the fallback in loadPreferences.
		return !selectedPlayer.equals("mytunes");
	}

	/**
	 * Reads the display density on the first call and caches it in the boxed field for later
	 * calls.
	 */
	private static float getDensity() {
		if(density==null) {
			density=instance.getResources().getDisplayMetrics().density;
		}
		return density;
	}
	
	/**
	 * Convert from density-independent pixels to physical pixels.
	 * @param dp density-independent pixels
	 * @return physical pixels
	 */
	public static int dpToPx(int dp) {
	    // Rounds half up for positive values. For example, 40 dp at density 1.33 gives 53.2, then
	    // 53.7 after adding 0.5, which truncates to 53.
	    float px=dp*getDensity();
	    return (int)(px+0.5f);
	}
	
	public static File getExternalStorage() {
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Gets or creates the album art cache directory inside the data directory.
	 * @return the album art cache directory, or null
	 */
	public static File getArtCacheDir() {
		// The result of mkdirs is ignored, and existence is checked again, so null means the
		// directory could not be created or the data directory is null.
		File parent=getAppDataDir();
		if(parent!=null) {
			File dir=new File(parent, "artcache");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			if(dir.exists()) {
				return dir;
			}
		}
		return null;
	}
	
	/**
	 * audioExtensions and playlistExtensions stay null until loadPreferences runs, so these checks
	 * need it first. The File variants lowercase the extension; the Extension variants compare the
	 * argument as given.
	 */
	public static boolean isAudioFile(String source) {
		String ext=Utils.getExtension(source).toLowerCase();
		return audioExtensions.contains(ext);
	}
	
	public static boolean isAudioExtension(String ext) {
		return audioExtensions.contains(ext);
	}
	
	public static boolean isPlaylistFile(String source) {
		String ext=Utils.getExtension(source).toLowerCase();
		return playlistExtensions.contains(ext);
	}
	
	public static boolean isPlaylistExtension(String ext) {
		return playlistExtensions.contains(ext);
	}
	
	/**
	 * Splits on "::". For example, "/a::/b" gives ["/a", "/b"], an empty string gives [""], and
	 * "::" gives an empty array. Resetting pathIndex restarts the rotation used by nextMusicPath.
	 */
	public static void setMusicPath(String newPathValue, boolean saveSetting) {
		defaultMusicPath=newPathValue;
		musicPaths=newPathValue.split("::");
		pathIndex=0;
		if(saveSetting) {
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(instance);
			Editor editor=settings.edit();
			editor.putString("tgo00667b5", newPathValue);
			editor.commit();
		}
	}
	
	public static String[] getMusicPaths() {
		return musicPaths;
	}
	
	public static String[] getSelectedPaths() {
		return selectedPaths;
	}
	
	public static void setSelectedPaths(String[] selectedValues) {
		selectedPaths=selectedValues;
	}
	
	/**
	 * Returns an empty string when the split produced no paths.
	 */
	public static String getFirstMusicPath() {
		String firstPath="";
		if(musicPaths.length>0) {
			firstPath=musicPaths[0];
		}
		return firstPath;
	}
	
	/**
	 * Rotates through the paths. With ["/a", "/b"], successive calls return /a, /b, /a. The wrap
	 * check runs before the read, so the index is never out of range, and an empty array gives "".
	 */
	public static String nextMusicPath() {
		String nextPath="";
		if(pathIndex>=musicPaths.length) {
			pathIndex=0;
		}
		if(musicPaths.length>0) {
			nextPath=musicPaths[pathIndex++];
		}
		return nextPath;
	}

	public static String getIndexedName(int type) {
		SongIndex index=MyTunesApp.getIndexStore();
		return index.getSmartlistName(type);
	}

	public static boolean isIndexed(int type) {
		SongIndex index=MyTunesApp.getIndexStore();
		return index.hasSmartlist(type);
	}

	/**
	 * Asks the media scanner for a content URI for the file. A null URI returns null and inserts
	 * nothing. Otherwise the song is loaded from the store and inserted into the index with the
	 * current time.
	 */
	public static Song importSong(File path, MediaStoreUtil manager) {
		Song song=null;
		if(uriResolver==null) {
			uriResolver=new MediaScanner(instance);
		}
	    Uri uri=uriResolver.scanFile(path);
	    if(uri!=null) {
	    	song=manager.getSong(uri, 0);
	    	MyTunesApp.getIndexStore().insertSong(song, null, 0, 0L, 0, Utils.currentTimeMillis());
	    }
	    return song;
	}
	
	public static String getResourceString(int id) {
		Context context=getInstance();
		return context.getString(id);
	}
	
	/**
	 * Builds the help URL from helpPage and opens it with a view intent. Any exception, for
	 * example when no activity can handle the intent, is swallowed.
	 */
	public static void openHelp(Context context) {
        String page=helpPage;
        try {
            Uri browserUri=Uri.parse("http://www.mytunes-help.example/online/mytunes/topics/"+page);
            Intent i=new Intent(Intent.ACTION_VIEW, browserUri);
            context.startActivity(i);
        } catch(Exception ignored) {
        }
	}
	
	/**
	 * Save a reference to the last clicked smartlist option.
	 * @param item the selected smartlist option
	 */
	public static void setSmartlist(Smartlist item) {
		smartlist=item;
	}
	
	/**
	 * Retrieve reference to last smartlist that was clicked.
	 * @return Smartlist object of last click or null.
	 */
	public static Smartlist getSmartlist() {
		return smartlist;
	}
	
	/**
	 * Retrieve reference to last smartlist that was clicked
	 * and clear it once retrieved.
	 * @return Smartlist object of last click or null.
	 */
	public static Smartlist takeSmartlist() {
		Smartlist item=smartlist;
		smartlist=null;
		return item;
	}
	
	/**
	 * Falls back to the localized smartlist label when no item is set or it has no title.
	 */
	public static String getSmartlistName() {
		String name;
		if(smartlist!=null && smartlist.getTitle()!=null) {
			name=smartlist.getTitle();
		} else {
			name=smartlistLabel;
		}
		return name;
	}
	
	public static void putExtra(String key, Object entry) {
		extras.put(key, entry);
	}
	
	public static Object getExtra(String key) {
		return extras.get(key);
	}
	
	public static Object removeExtra(String key) {
		return extras.remove(key);
	}
	
	/**
	 * Save a reference to the selection of songs from the last clicked item.
	 * @param list the selected song list
	 */
	public static void setSongList(ArrayList list) {
		putExtra("current_song_list", list);
	}
	
	/**
	 * Retrieve reference to last selected list of songs.
	 * This method does not remove the existing reference.
	 * @return ArrayList of Song objects from last click or null.
	 */
	public static ArrayList getSongList() {
		// A value of another type makes the cast fail; that exception is caught and gives null,
		// the same as a missing entry.
		ArrayList list;
		try {
			list=(ArrayList)extras.get("current_song_list");
		} catch(Exception e) {
			list=null;
		}
		return list;
	}
	
	/**
	 * Retrieve reference to last selected list of songs
	 * and clear it once retrieved.
	 * @return ArrayList of Song objects from last click or null.
	 */
	public static ArrayList takeSongList() {
		// Removes the entry even when the cast fails, so the slot is empty afterwards in both
		// cases.
		ArrayList list;
		try {
			list=(ArrayList)extras.remove("current_song_list");
		} catch(Exception e) {
			list=null;
		}
		return list;
	}
	
	/**
	 * Save the current song list from the last clicked item
	 * using a weak reference.
	 * @param list the selected song list
	 */
	public static void setCachedList(ArrayList list) {
		cachedSongListRef=new WeakReference(list);
	}
	
	/**
	 * Retrieve reference to last selected list of songs.
	 * This method does not remove the existing reference.
	 * @return ArrayList of Song objects from last click or null.
	 */
	public static ArrayList getCachedList() {
		ArrayList list=null;
		if(cachedSongListRef!=null) {
			list=(ArrayList)cachedSongListRef.get();
		}
		return list;
	}

	public static void setContextItem(MediaItem item) {
		putExtra("context_item", item);
	}
	
	/**
	 * Same one-shot pattern as takeSongList, keyed by "context_item".
	 */
	public static MediaItem takeContextItem() {
		MediaItem item;
		try {
			item=(MediaItem)extras.remove("context_item");
		} catch(Exception e) {
			item=null;
		}
		return item;
	}

	public static Bitmap getImage(int albumId) {
		return imageDb.getAlbumArt(albumId);
	}

	public static Bitmap getThumbnail(int artistId) {
		return imageDb.getArtistArt(artistId);
	}

	public static boolean cacheImage(int albumId, int artistId, int year, String imagePath, String songPath, boolean forceUpdate) {
		return imageDb.cacheArtwork(albumId, artistId, year, imagePath, songPath, forceUpdate);
	}
	
	/**
	 * Deletes every row of the image table, empties the in-memory cache and replaces the set of
	 * cached albums. All three steps are needed so that no layer keeps artwork the others no
	 * longer have.
	 */
	public static void clearImages() {
		imageDb.getDatabase().execSQL("DELETE FROM image");
		imageDb.memoryCache.clear();
		imageDb.cachedAlbums=new HashSet();
	}
	
	/**
	 * Closes the prepared statements, clears the cached album set and sets batch mode 0, without
	 * deleting any stored images.
	 */
	public static void resetImageDb() {
		imageDb.closeStatement();
		if(imageDb.existsStatement!=null) {
			imageDb.existsStatement.close();
			imageDb.existsStatement=null;
		}
		imageDb.cachedAlbums=new HashSet();
		imageDb.setBatchMode(0);
	}
	
	public static AlbumArtCache getImageDb() {
		return imageDb;
	}
	
	public static ArtworkItem getCacheEntry(String path, int level) {
		String key=ArtworkItem.makeKey(path, level);
		return (ArtworkItem)objectCache.get(key);
	}
	
	/**
	 * Tries the entry stored at level 1 first and falls back to level 2.
	 */
	public static ArtworkItem getCacheEntryOrAlt(String path) {
		ArtworkItem item=(ArtworkItem)objectCache.get(ArtworkItem.makeKey(path, 1));
		if(item==null) {
			item=(ArtworkItem)objectCache.get(ArtworkItem.makeKey(path, 2));
		}
		return item;
	}
	
	/**
	 * The key is built from the item's label and level, so getCacheEntry(path, level) finds it
	 * when the label is that path.
	 */
	public static void putCacheEntry(ArtworkItem item) {
		objectCache.put(ArtworkItem.makeKey(item.label, item.level), item);
	}
	
	public static void clearCache() {
		objectCache.clear();
	}
	
	/**
	 * On a miss, it creates a TagFile and caches it. Because the map is soft, an entry may be gone
	 * on a later call, and a fresh TagFile is then created.
	 */
	public static TagFile getTagEntry(String path) {
		TagFile tags=(TagFile)tagCache.get(path);
		if(tags==null) {
			tags=new TagFile(path);
			tagCache.put(path, tags);
		}
		return tags;
	}
	
	public static TagFile removeTagEntry(String path) {
		return (TagFile)tagCache.remove(path);
	}
	
	public static TagStore getTagReader() {
		if(tagReader==null) {
			if(useNewTagReader) {
				tagReader=new TagReader();
			} else {
				tagReader=new TagLibService();
			}
		}
		return tagReader;
	}
	
	/**
	 * Acts only when a reader exists, and replaces it at once with the type selected by
	 * useNewTagReader.
	 */
	public static void resetTagReader() {
		if(tagReader!=null) {
			tagReader=null;
			getTagReader();
		}
	}
	
	public static ArtworkProvider getArtworkSource() {
		if(artworkSource==null) {
			artworkSource=new MusicBrainzSource();
		}
		return artworkSource;
	}
	
	/**
	 * Register a widget with the update handler,
	 * creating the handler on first use.
	 * @param widget
	 */
	public static void registerWidget(MyTunesWidget widget) {
		if(widgetHost==null) {
			widgetHost=new WidgetUpdater(instance);
		}
		widgetHost.widgets[widget.getWidgetType()]=widget;
	}
	
	/**
	 * Unregister a widget from the update handler and
	 * drop the handler once no widget remains registered.
	 * @param widget
	 */
	public static void unregisterWidget(MyTunesWidget widget) {
		if(widgetHost!=null) {
			widgetHost.widgets[widget.getWidgetType()]=null;
			boolean empty=true;
			for(MyTunesWidget w : widgetHost.widgets) {
				if(w!=null) {
					empty=false;
					break;
				}
			}
			if(empty) {
				widgetHost=null;
			}
		}
	}
	
	private static WidgetUpdater widgetHost=null;
	
	/**
	 * Does nothing when no widget is registered. Otherwise it pushes the new state to the widgets
	 * first, then starts a named background load of the artwork for the state's song, if there is
	 * one.
	 */
	public static void loadWidgetArtwork(WidgetState widgetState) {
		if(widgetHost!=null) {
			widgetHost.state=widgetState;
			widgetHost.updateWidgets();
			Song song=widgetHost.state.song;
			if(song!=null) {
				ArtworkLoader loader=new ArtworkLoader(widgetHost, song);
				new AsyncAction(null, widgetHost).executeNamed("load_artwork", loader, "RemoteArtwork");
			}
		}
	}

	public static AtomicInteger requestCode=new AtomicInteger(-1);
	
	private static AsyncAction workerPool=new AsyncAction();
	
	public static boolean isPlaying() {
		// Does not create the player: it returns false until getPlayer has run.
		return player!=null && player.isPlaying();
	}
	
	/**
	 * Stores the screen size with the shorter side as the width.
	 */
	public static void setScreenSize(int width, int height) {
		// Stores the shorter side as the width. For example, (800, 480) becomes width 480 and
		// height 800. Equal sides take the else branch, which gives the same values.
		if(width<height) {
			screenWidth=width;
			screenHeight=height;
		} else {
			screenWidth=height;
			screenHeight=width;
		}
	}

	public static AtomicReference startedActivity=new AtomicReference();
	
	public static ArrayList scanFolders=null;

}
