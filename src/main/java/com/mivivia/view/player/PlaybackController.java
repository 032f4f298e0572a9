/*
 * Coordinates music playback: it holds the active player, a second player loaded ahead of time
 * with the following song, the play queue that listeners read, and the player settings read from
 * shared preferences. Loads run in the background through AsyncAction. Each one reports back
 * through onError(String, Object, Exception), which fills the queue, starts songs and releases the
 * loading or preparing claim that the entry point took. A 400 ms tick posted on the handler copies
 * position and state into the queue, preloads and overlaps the next song, runs the sleep timer and
 * notifies listeners. Player events arrive through the PlayerCallback methods, and the worker
 * saves positions, lists and equalizer profiles.
 */
package com.mivivia.view.player;

import android.content.ContentUris;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.PlayerStateListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.index.SongIndex;
import com.mivivia.music.index.IndexRecord;
import com.mivivia.music.library.MediaStoreUtil;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TrackInfo;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

// Central playback controller: owns the current and the preloaded next player, the play
// queue, the wake lock, the sleep timer and the player settings kept in shared preferences.
public final class PlaybackController
    implements SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener,
        ErrorCallback,
        PlayerCallback {

  /**
   * Seek steps in milliseconds, index 0 for the short step and 1 for the long one. They are
   * static, so loadPreferences overwrites them for every instance. Preferences hold them in
   * seconds, so the default 10000 is written as "10".
   */
  private static int[] seekForwardSteps = {10000, 60000};
  private static int[] seekBackSteps = {10000, 60000};
  public static final Integer CODE_PLAY = 1001;
  public static final Integer CODE_PAUSE = 1002;
  public static final Integer CODE_STOP = 1003;
  public static final Integer CODE_ERROR = 1004;
  /**
   * Preference strings for each mode. readModeIndex turns a stored string into its position here,
   * and that position is the int mode the class keeps; for example "album" gives replayGainMode 2.
   */
  private static String[] replayGainModes = {"off", "track", "album", "auto"};
  private static String[] orientationModes = {"normal", "portrait", "landscape"};
  private static String[] dimModes = {
    "off", "dim", "dim_bright", "bright", "dim_on_change", "bright_on_change"
  };

  /**
   * engine plays the current song. nextEngine is loaded with the following song ahead of time, and
   * playSongAt swaps the two when that song is asked for.
   */
  Player engine = null;
  Player nextEngine = null;
  private int preparedIndex = -1;
  Song nextSong = null;
  /**
   * State of nextEngine: 0 none, 1 prepared, 2 started for an overlap, 5 failed. The swap in
   * playSongAt needs 1 or 2, and the overlap in tick needs 1.
   */
  AtomicReference nextState = new AtomicReference<>(Integer.valueOf(0));
  /**
   * Keeps a second SongStartTask from starting while one is running. Only onError
   * clears it, for Preparing_ actions.
   */
  AtomicReference preparing = new AtomicReference<>(Boolean.FALSE);
  /**
   * Set once per track when tick starts the preload, so the preload is not retried on every tick.
   * resetNextEngine clears it.
   */
  boolean nextPreloadStarted = false;
  boolean autoPreload = true;
  PlayQueue playlist = new PlayQueue();
  Handler handler = new Handler();
  ArrayList listeners = new ArrayList<>();
  AtomicReference activity = new AtomicReference<>();
  private boolean autoStart = false;
  private int loadMode = 0;
  int loadStartIndex = 0;
  /**
   * Songs, mode and start index of a load with mode 4 or above, which loadSongsInto parks here
   * instead of putting into the queue. While a list is parked with mode 4, tick starts no overlap.
   */
  ArrayList pendingList = null;
  int pendingMode = 0;
  int pendingStart = 0;
  /**
   * Index into replayGainModes, 3 being auto. preampIndex selects the entry of gainDivisorTable
   * and is clamped to 0..10 wherever it is read.
   */
  private int replayGainMode = 3;
  private int preampIndex = 5;
  private int volumePercent = 100;
  private float gainDivisor = 20.0F;
  private float volumeScale = 1.0F;
  /**
   * Set when a setting that feeds the replay gain volume changes. The next tick in the playing or
   * paused state reapplies the volume, and applyStartVolume clears the flag.
   */
  boolean volumeDirty = false;
  /**
   * Divisor of the gain in computeGain, picked by preampIndex. A smaller divisor makes the same
   * gain stronger: a gain of -6 gives 10^(-6/20) ≈ 0.50 at index 5 but 10^(-6/10) ≈ 0.25 at index
   * 9.
   */
  private float[] gainDivisorTable = {
    100.0F, 70.0F, 49.0F, 35.0F, 26.0F, 20.0F, 16.0F, 13.0F, 11.0F, 10.0F, 8.0F
  };
  /**
   * Indexes into dimModes. tick turns them into the dim levels it reports in the queue.
   */
  int screenDimMode = 5;
  int buttonDimMode = 2;
  int screenOption = -1;
  /**
   * Length in ms of the window at the start and at the end of a track in which tick uses the
   * on-change dim levels. It is stored in seconds, with a default of 12.
   */
  int trackChangeWindowMs = 12000;
  private boolean showTotalTime = false;
  boolean tickScheduled = false;
  /**
   * Player state read by every control method, with the values listed at setState. It starts at 0,
   * which play treats like stopped.
   */
  AtomicReference state = new AtomicReference<>(Integer.valueOf(0));
  /**
   * Claimed with getAndSet(TRUE) by every load entry point. The claim is released in
   * onError, or directly on the synchronous swap and overlap paths.
   */
  AtomicReference loading = new AtomicReference<>(Boolean.FALSE);
  int repeatMode = 0;
  private boolean artworkGesturesEnabled = true;
  boolean keepScreenOn = true;
  private PowerManager.WakeLock wakeLock = null;
  /**
   * Ticks counted while playing. Every 37th tick saves the position, which is about every 14.8 s
   * at 400 ms per tick.
   */
  int tickCount = 0;
  /**
   * Position in ms used when a reset player loads the current song again. stop, prepareEngine, and
   * seekTo while stopped fill it.
   */
  private int resumePosition = 0;
  private boolean rememberLast = true;
  private boolean chargerControl = false;
  private boolean autoResumeAllowed = true;
  boolean overlapEnabled = false;
  int overlapMs = 3000;
  /**
   * Set when tick has decided the overlap for this track, so the overlap fires at most once. pause
   * and resetNextEngine clear it.
   */
  boolean overlapStarted = false;
  /**
   * How long before the end of a track tick starts preparing the next song. With overlap on it is
   * overlapMs + 20000, for example 23000 for the default 3000. With overlap off it is 20000.
   */
  int preloadLeadMs = 20000;
  private boolean ignoreFirstTap = false;
  private boolean playOnHeadsetPlug = false;
  private boolean stopOnHeadsetUnplug = false;
  private boolean statsEnabled = true;
  private boolean listenerRegistered = false;
  private boolean effectsEnabled = false;
  private boolean eqEnabled = true;
  private EqualizerSettings equalizer = null;
  private boolean muteNotifications = false;
  private int balance = 0;
  /**
   * Last volume that setVolumeLevel gave both players. The sleep fade uses it to skip tiny steps
   * and to know when to restore 1.0.
   */
  float currentVolume = 1.0F;
  PlayerBackgroundProcessor worker = new PlayerBackgroundProcessor();
  Runnable tickTask = new UpdateTask(this);
  private Runnable idleCheckTask = new PlayStateChecker(this);
  /**
   * Sleep timer times, all in SystemClock.uptimeMillis. sleepDeadline is when playback stops: the
   * earlier of sleepStopTime and the idle deadline. A value of 0 means no timer runs.
   */
  long sleepDeadline = 0L;
  long sleepStopTime = 0L;
  long sleepAfterMs = 0L;
  long sleepIdleMs = 0L;
  long sleepFadeWindowMs = 0L;
  private SensorManager sensorManager = null;
  /**
   * Shake detection state: currentAccel and previousAccel are the last two acceleration
   * magnitudes, and shakeScore is their decaying sum of changes.
   */
  private float shakeScore = 0.0F;
  private float currentAccel = 0.0F;
  private float previousAccel = 0.0F;

  /**
   * Clears only the parked list. pendingMode and pendingStart have their own helpers and are left
   * unchanged.
   */
  static void clearPendingList(PlaybackController controller) {
    controller.pendingList = null;
  }

  static void clearPendingMode(PlaybackController controller) {
    controller.pendingMode = 0;
  }

  static void clearPendingStart(PlaybackController controller) {
    controller.pendingStart = 0;
  }

  public final void loadPreferences(SharedPreferences sharedprefs) {
    // Register the preference listener only once.
    if (!listenerRegistered) {
      sharedprefs.registerOnSharedPreferenceChangeListener(this);
      listenerRegistered = true;
    }
    // Defaults are written in three blocks, each only when its marker key is absent. A block is
    // therefore written once and never overwrites values the user set. The first marker is the
    // entry later read as the orientation mode.
    if (!sharedprefs.contains("3fvnv5ia3h")) {
      SharedPreferences.Editor editor = sharedprefs.edit();
      editor.putString("axcbg3o3f9", String.valueOf(seekForwardSteps[0] / 1000));
      editor.putString("hkme6rxfs1", String.valueOf(seekForwardSteps[1] / 1000));
      editor.putString("d8h8qh1dik", String.valueOf(seekBackSteps[0] / 1000));
      editor.putString("194x76stds", String.valueOf(seekBackSteps[1] / 1000));
      editor.putString("tswk2fwrsh", dimModes[5]);
      editor.putString("euzk0grgsh", dimModes[2]);
      editor.putString("v9lj333uvu", String.valueOf(12));
      editor.putBoolean("dl1q586hmo", artworkGesturesEnabled);
      editor.putBoolean("m955wqhp07", keepScreenOn);
      editor.putString("jxzqe3t893", replayGainModes[3]);
      editor.putInt("x8zs9vqi4z", preampIndex);
      editor.putInt("m3jp3qyva8", volumePercent);
      editor.putString("3fvnv5ia3h", orientationModes[0]);
      editor.putBoolean("tcif258e4w", rememberLast);
      editor.putBoolean("emp4kj38p0", chargerControl);
      editor.putString("3ual5a9vvy", Integer.toString(-1));
      editor.commit();
    }
    // Keyed on the overlap length entry, so these four defaults are written even when the first
    // block already exists.
    if (!sharedprefs.contains("pmeazrv6qh")) {
      SharedPreferences.Editor editor = sharedprefs.edit();
      editor.putString("pmeazrv6qh", String.valueOf(3000));
      editor.putBoolean("w6c1e3w8ho", ignoreFirstTap);
      editor.putBoolean("k4cxfgvoj5", playOnHeadsetPlug);
      editor.putBoolean("3fdq4evu0w", stopOnHeadsetUnplug);
      editor.commit();
    }
    if (!sharedprefs.contains("mrp7s2ktsb")) {
      SharedPreferences.Editor editor = sharedprefs.edit();
      editor.putBoolean("t2e5183psr", false);
      editor.putBoolean("mrp7s2ktsb", false);
      editor.putInt("q4nzm3tvmj", 0);
      editor.putBoolean("fhmsu4ayo6", overlapEnabled);
      editor.putBoolean("njlshqtx96", false);
      editor.putString("we8h18zijv", "0");
      editor.commit();
    }
    // Each seek step is read in seconds and stored in ms. A missing or unparsable value falls back
    // to the current step: "15" gives 15000, while "abc" keeps 10000.
    int forwardShort = seekForwardSteps[0] / 1000;
    seekForwardSteps[0] =
        Utils.parseIntOrDefault(
                sharedprefs.getString("axcbg3o3f9", String.valueOf(forwardShort)), forwardShort)
            * 1000;
    int forwardLong = seekForwardSteps[1] / 1000;
    seekForwardSteps[1] =
        Utils.parseIntOrDefault(
                sharedprefs.getString("hkme6rxfs1", String.valueOf(forwardLong)), forwardLong)
            * 1000;
    int backShort = seekBackSteps[0] / 1000;
    seekBackSteps[0] =
        Utils.parseIntOrDefault(sharedprefs.getString("d8h8qh1dik", String.valueOf(backShort)), backShort)
            * 1000;
    int backLong = seekBackSteps[1] / 1000;
    seekBackSteps[1] =
        Utils.parseIntOrDefault(sharedprefs.getString("194x76stds", String.valueOf(backLong)), backLong)
            * 1000;
    artworkGesturesEnabled = sharedprefs.getBoolean("dl1q586hmo", artworkGesturesEnabled);
    keepScreenOn = sharedprefs.getBoolean("m955wqhp07", keepScreenOn);
    rememberLast = sharedprefs.getBoolean("tcif258e4w", rememberLast);
    chargerControl = sharedprefs.getBoolean("emp4kj38p0", chargerControl);
    muteNotifications = sharedprefs.getBoolean("njlshqtx96", muteNotifications);
    // readModeIndex maps an unknown string to 0, so a bad stored value selects the first mode of
    // each list.
    MyTunesApp.orientationSetting = readModeIndex(sharedprefs, "3fvnv5ia3h", orientationModes);
    screenDimMode = readModeIndex(sharedprefs, "tswk2fwrsh", dimModes);
    buttonDimMode = readModeIndex(sharedprefs, "euzk0grgsh", dimModes);
    trackChangeWindowMs =
        Utils.parseIntOrDefault(sharedprefs.getString("v9lj333uvu", String.valueOf(12)), 12) * 1000;
    overlapEnabled = sharedprefs.getBoolean("fhmsu4ayo6", overlapEnabled);
    overlapMs =
        Utils.parseIntOrDefault(sharedprefs.getString("pmeazrv6qh", String.valueOf(3000)), 3000);
    preloadLeadMs = overlapEnabled ? (overlapMs + 20000) : 20000;
    ignoreFirstTap = sharedprefs.getBoolean("w6c1e3w8ho", ignoreFirstTap);
    playOnHeadsetPlug = sharedprefs.getBoolean("k4cxfgvoj5", playOnHeadsetPlug);
    stopOnHeadsetUnplug = sharedprefs.getBoolean("3fdq4evu0w", stopOnHeadsetUnplug);
    // The stored flag is the opposite of statsEnabled. restoreSettings writes
    // !profile.statsEnabled to match.
    statsEnabled = !sharedprefs.getBoolean("t2e5183psr", false);
    effectsEnabled = sharedprefs.getBoolean("mrp7s2ktsb", effectsEnabled);
    loadBassBoost(sharedprefs);

    // The old values are kept so that volumeDirty is set only when a value feeding computeGain
    // really changed. The next tick then reapplies the volume once.
    int oldReplayGainMode = replayGainMode;
    replayGainMode = readModeIndex(sharedprefs, "jxzqe3t893", replayGainModes);
    int oldPreampIndex = preampIndex;
    preampIndex = sharedprefs.getInt("x8zs9vqi4z", preampIndex);
    if (preampIndex > 10) preampIndex = 10;
    if (preampIndex < 0) preampIndex = 0;
    gainDivisor = gainDivisorTable[preampIndex];
    int oldVolumePercent = volumePercent;
    // Only clamped from below here, while onSharedPreferenceChanged also caps the value at 100.
    // computeGain caps the resulting volume at 1.0.
    volumePercent = sharedprefs.getInt("m3jp3qyva8", volumePercent);
    if (volumePercent < 0) volumePercent = 0;
    volumeScale = ((float) volumePercent) / 100F;
    if (oldPreampIndex != preampIndex || oldReplayGainMode != replayGainMode || oldVolumePercent != volumePercent) {
      volumeDirty = true;
    }

    screenOption =
        Utils.parseIntOrDefault(sharedprefs.getString("3ual5a9vvy", String.valueOf(-1)), -1);
    // InitTask is posted on every load until this counter reaches 3, the value markSetupDone
    // writes.
    if (sharedprefs.getInt("q4nzm3tvmj", 0) < 3) {
      InitTask task = new InitTask(worker);
      worker.post(task);
    }
    // Posts state-change code 7 on the handler after every load of the settings.
    postStateChange(7);
  }

  private static void loadBassBoost(SharedPreferences sharedprefs) {
    AudioEffectManager.applyBassBoost(sharedprefs.getString("we8h18zijv", "0"));
  }

  /**
   * Returns the position of the stored string in options, or 0 when the entry is missing or
   * unknown.
   */
  private static int readModeIndex(SharedPreferences sharedprefs, String key, String[] options) {
    String value = sharedprefs.getString(key, options[0]);
    for (int i = 0; i < options.length; i++) {
      if (value.equals(options[i])) return i;
    }
    return 0;
  }

  // Restores the repeat mode, the total time display and the equalizer.
  public final void restoreState() {
    // Repeat, total time display and the bookmark live in the "MyTunesPlayer" file, separate from
    // MyTunesApp.getPrefs().
    SharedPreferences sharedpreferences =
        MyTunesApp.getContext().getSharedPreferences("MyTunesPlayer", 0);
    repeatMode = sharedpreferences.getInt("ouz8fm3c34", 0);
    showTotalTime = sharedpreferences.getBoolean("751vo38nwc", false);
    // The equalizer is only set up when the effect is available. The stored default is tried
    // first, and a new default is built when that gives null. refreshEngine(false) updates the
    // current player without scheduling a profile save.
    if (AudioEffectManager.isEffectAvailable()) {
      equalizer = EqualizerSettings.loadDefault(eqEnabled);
      if (equalizer == null) equalizer = EqualizerSettings.createDefault(eqEnabled);
      if (equalizer != null) {
        equalizer.activate();
        refreshEngine(false);
      }
    }
  }

  /**
   * Stores the key that loadSongList uses when called with null. null removes the key, so
   * loadSongList then falls back to list type 2. The write is synchronous through commit.
   */
  public static void saveBookmark(String name) {
    SharedPreferences.Editor editor =
        MyTunesApp.getContext().getSharedPreferences("MyTunesPlayer", 0).edit();
    if (name == null)
      editor.remove("2i8fygf1ue");
    else
      editor.putString("2i8fygf1ue", name);
    editor.commit();
  }

  public final void saveEffectsEnabled() {
    SharedPreferences.Editor editor = MyTunesApp.getPrefs().edit();
    editor.putBoolean("mrp7s2ktsb", effectsEnabled);
    editor.commit();
  }

  public static void markSetupDone() {
    SharedPreferences.Editor editor = MyTunesApp.getPrefs().edit();
    editor.putInt("q4nzm3tvmj", 3);
    editor.commit();
  }

  public final boolean shouldMuteNotifications() {
    return muteNotifications;
  }

  public final void addListener(PlayerStateListener listener) {
    addListener(listener, null);
  }

  /**
   * A null host is ignored and the previous host stays. The host owns the progress display of
   * playlist and bookmark loads.
   */
  public final void attachActivity(com.mivivia.android.util.TaskHost host) {
    if (host != null) activity.set(host);
  }

  /**
   * Registration is posted to the handler, so the listener is not yet in the list when this
   * returns. It is added in the handler's order, along with ticks and state messages.
   */
  public final void addListener(PlayerStateListener listener, com.mivivia.android.util.TaskHost host) {
    ListenerRegistrar task = new ListenerRegistrar(this, listener, host);
    handler.post(task);
  }

  public final void removeListener(PlayerStateListener listener) {
    ListenerUnregistrar task = new ListenerUnregistrar(this, listener);
    handler.post(task);
  }

  public final void playSongById(int songId, int insertMode) {
    playUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId), insertMode);
  }

  /**
   * The loading claim makes a call that arrives while another load runs do nothing at all. Mode 0
   * replaces the queue, so only then is the player reset first; other modes keep the current song
   * playing. autoStart and loadMode are read back when onError receives "Loading_LoadSong", and
   * that branch also releases the claim.
   */
  public final void playUri(Uri uri, int insertMode) {
    if (!((Boolean) loading.getAndSet(Boolean.TRUE)).booleanValue()) {
      boolean replaceQueue = insertMode == 0;
      if (replaceQueue) engine = prepareEngine(engine);
      MediaStoreUtil library = MyTunesApp.getLibraryQuery();
      Player player = engine;
      autoStart = true;
      loadMode = insertMode;
      SongLoadTask task = new SongLoadTask(this, library, uri, replaceQueue, player);
      (new AsyncAction(null, this)).executeSilently("Loading_LoadSong", task);
    }
  }

  public final void playPlaylist(int playlistId, int insertMode, int startIndex) {
    if (!((Boolean) loading.getAndSet(Boolean.TRUE)).booleanValue()) {
      boolean replaceQueue = insertMode == 0;
      if (replaceQueue) engine = prepareEngine(engine);
      Player player = engine;
      // Playlist id -99 selects the current song list instead of a numbered playlist. Otherwise
      // the call works like playUri, but with a progress display owned by the attached host.
      String queueKey = playlistId != -99 ? ("playlist_songs|" + playlistId) : "current_songs";
      autoStart = true;
      loadMode = insertMode;
      PlaylistLoadTask task = new PlaylistLoadTask(this, queueKey, playlistId, startIndex, replaceQueue, player);
      (new AsyncAction((com.mivivia.android.util.TaskHost) activity.get(), this))
          .executeSilentlyWithProgress(
              "Loading_LoadPlaylist",
              task,
              MyTunesApp.getResourceString(com.mivivia.mytunes.R.string.waiting),
              MyTunesApp.getResourceString(com.mivivia.mytunes.R.string.loading_playlist));
    }
  }

  public final boolean resumeLastSession(boolean autoPlay) {
    // Refuses while playing or paused, or when the queue already holds songs. Only when none of
    // these holds does it load the last bookmark, so a live queue is never replaced.
    int playState = ((Integer) state.get()).intValue();
    if (playState == 2 || playState == 3) return false;
    if (playlist.items != null && playlist.items.size() > 0)
      return false;
    else
      return loadBookmark(null, autoPlay);
  }

  // Loads a saved song list, or the last stored one when queueKey is null.
  public final boolean loadBookmark(String queueKey, boolean autoPlay) {
    // The only false result, returned when another load holds the claim. The player is always
    // reset because the loaded list replaces the queue. The "Loading_LoadSongList" branch of
    // onError installs it at the saved position.
    if (((Boolean) loading.getAndSet(Boolean.TRUE)).booleanValue()) return false;
    engine = prepareEngine(engine);
    Player player = engine;
    autoStart = autoPlay;
    PlayQueueLoadTask task = new PlayQueueLoadTask(this, queueKey, player);
    (new AsyncAction((com.mivivia.android.util.TaskHost) activity.get(), this))
        .executeSilentlyWithProgress(
            "Loading_LoadSongList",
            task,
            MyTunesApp.getResourceString(com.mivivia.mytunes.R.string.waiting),
            MyTunesApp.getResourceString(com.mivivia.mytunes.R.string.loading_bookmark));
    return true;
  }

  // Starts the song at the given index of the active queue.
  private boolean playSongAt(int index, int position) {
    // The index is checked before the loading claim is taken, so a bad index leaves loading free.
    if (playlist.items == null || index < 0 || index >= playlist.items.size()) return false;
    if (((Boolean) loading.getAndSet(Boolean.TRUE)).booleanValue()) return false;
    Song song = (Song) playlist.items.get(index);
    if (nextEngine != null
        && nextSong == song
        && (((Integer) nextState.get()).intValue() == 1
            || ((Integer) nextState.get()).intValue() == 2)) {
      // The prepared next player already holds this song: switch over to it.
      Player swap = engine;
      engine = nextEngine;
      nextEngine = swap;
      startSongAt(index);
      // The old player now sits in nextEngine. Resetting it clears the preload flags, so tick can
      // prepare the song after this one. The claim is released here because no background action
      // follows on this path.
      resetNextEngine();
      loading.set(Boolean.FALSE);
      return true;
    }
    // Otherwise the current player is reset and reloaded from scratch. position is the start position in
    // ms. Any preloaded next player is discarded because it no longer matches.
    engine = prepareEngine(engine);
    Player player = engine;
    // SongSeekTask loads the song at position. Its "Loading_StartSong" result calls startSongAt
    // with the index and releases the claim.
    SongSeekTask task = new SongSeekTask(this, player, song, position, index);
    (new AsyncAction(null, this)).executeSilently("Loading_StartSong", task);
    resetNextEngine();
    return true;
  }

  /**
   * Posts a MessageTask with the code and parameter to the handler instead of acting on the
   * calling thread.
   */
  final void notifyStateChange(int code, Object param) {
    MessageTask task = new MessageTask(this, code, param);
    handler.post(task);
  }

  /**
   * stop runs first, so the position is saved and the state becomes 4. Errors from a player are
   * swallowed, so the other player and the worker are still released. Both fields end up null, so
   * the next load creates new players through prepareEngine.
   */
  public final void releasePlayers() {
    Player player;
    if (engine != null) {
      player = engine;
      try {
        stop();
        player.reset();
        player.release();
      } catch (Exception exception) {
      }
      engine = null;
    }
    if (nextEngine != null) {
      player = nextEngine;
      try {
        player.reset();
        player.release();
      } catch (Exception exception) {
      }
      nextEngine = null;
    }
    worker.stop();
    MyTunesApp.getIndexStore().closeStatements();
  }

  // Toggles play/pause and returns the new state.
  public final int togglePlayPause() {
    if (getPlayState() == 2)
      pause();
    else
      play();
    return getPlayState();
  }

  // Starts or resumes playback depending on the current state.
  public final boolean play() {
    // States 0, 4 and 5 reload the current queue index from scratch at resumePosition; for
    // example, after a stop at 95000 ms play reloads that song at 95000. States 1 and 3 already
    // hold a loaded song and only start it with the replay gain volume.
    switch (((Integer) state.get()).intValue()) {
      case 0: case 4: case 5:
        return playSongAt(playlist.position, resumePosition);

      case 1: case 3:
        try {
          applyStartVolume(engine, playlist.currentSong);
          engine.start();
          setState(2, 2);
          return true;
        } catch (Exception exception) {
          return false;
        }

      case 2:
        return true;

      default:
        return false;
    }
  }

  public final boolean pause() {
    // Acts only when the player reports playing, and returns false otherwise. A next player
    // already started for an overlap is paused too and marked prepared again. overlapStarted is
    // cleared, so a later tick can start the overlap again.
    if (((Integer) state.get()).intValue() != 5) {
      try {
        if (isPlaying()) {
          engine.pause();
          if (nextEngine != null && nextEngine.isPlaying()) {
            nextEngine.pause();
            nextState.set(1);
            overlapStarted = false;
          }
          setState(3, 3);
          return true;
        }
      } catch (Exception exception) {
      }
    }
    return false;
  }

  public final boolean stopPlayback() {
    // Differs from stop only in clearing autoResumeAllowed, which canShowLyrics needs. setState
    // sets it back on any later state other than 5.
    stop();
    autoResumeAllowed = false;
    return true;
  }

  public final boolean stop() {
    // Only playing or paused counts. The position is saved before the player stops, so play can
    // reload the song there. A next player already playing for an overlap is reset as well.
    int playState = ((Integer) state.get()).intValue();
    if (playState != 5 && (playState == 2 || playState == 3)) {
      try {
        resumePosition = engine.getPosition();
        engine.stop();
        resetNextEngineIfPlaying();
        setState(4, 4);
        return true;
      } catch (Exception exception) {
      }
    }
    return false;
  }

  public final boolean seekForward(int step) {
    if (((Integer) state.get()).intValue() == 5) return false;
    int target = 0;
    try {
      // step must be 0 or 1. The target is kept 1000 ms before the end. For example, position
      // 200000, step 60000 and duration 250000 give 249000. If the player throws, the value
      // computed so far is used, or 0 when reading the position failed.
      int position = engine.getPosition();
      target = seekForwardSteps[step] + position;
      target = Math.min(target, engine.getDuration() - 1000);
    } catch (Exception exception) {
    }
    return seekTo(target);
  }

  public final boolean seekBackward(int step) {
    if (((Integer) state.get()).intValue() == 5) return false;
    int target = 0;
    try {
      // Clamped at 0: position 5000 with the 10000 step gives -5000, so the seek goes to 0.
      target = engine.getPosition() - seekBackSteps[step];
      if (target < 0) target = 0;
    } catch (Exception exception) {
    }
    return seekTo(target);
  }

  // True when there is no next song to advance to.
  public final boolean isLastSong() {
    // Repeat mode 2 with more than one song never reaches the end. Mode 1 is not checked, so its
    // result follows the plain position test: 5 songs at index 4 gives true.
    if (playlist.items == null) return true;
    if (repeatMode == 2 && playlist.items.size() > 1) return false;
    return (playlist.position + 1) >= playlist.items.size();
  }

  public final boolean playNext() {
    return skipToNext(true);
  }

  public final boolean skipToNext(boolean userSkip) {
    // A negative index from nextIndex means there is nothing to play, and false is returned
    // without touching the player.
    int next = nextIndex(userSkip);
    return next < 0 ? false : playSongAt(next, 0);
  }

  // Index of the following song, honoring the repeat mode; -1 if there is none.
  private int nextIndex(boolean userSkip) {
    // userSkip is true for a user skip. Repeat mode 1 replays the same index only on automatic
    // advance. With 5 songs at index 4, mode 2 gives 0 and mode 0 gives -1.
    if (playlist.items != null) {
      int index = playlist.position + 1;
      if (repeatMode == 1) {
        if (!userSkip) index = playlist.position;
      } else if (repeatMode == 2 && index >= playlist.items.size()) {
        index = 0;
      }
      if (index < playlist.items.size()) return index;
    }
    return -1;
  }

  public final boolean playIndex(int index) {
    if (playlist.items == null || index < 0 || index >= playlist.items.size())
      return false;
    else
      return playSongAt(index, 0);
  }

  private void resetNextEngineIfPlaying() {
    if (nextEngine != null && nextEngine.isPlaying()) resetNextEngine();
  }

  /**
   * playlist.count holds the position in ms as tick writes it, so this is true only in the first
   * 20 s of any song after the first. For example, 15 s into index 3 gives true and 25 s gives
   * false.
   */
  public final boolean hasPrevious() {
    return playlist.count <= 20000 && playlist.position > 0;
  }

  public final boolean isAtStart() {
    return playlist.position <= 0;
  }

  public final boolean playPrevious() {
    // At index 0 the first song restarts from 0 instead of failing.
    int index = playlist.position - 1;
    if (index < 0) index = 0;
    try {
      resetNextEngineIfPlaying();
    } catch (Exception exception) {
    }
    return playSongAt(index, 0);
  }

  public final boolean seekToMs(int position) {
    return seekTo(position);
  }

  public final boolean seekTo(int position) {
    int playState = ((Integer) state.get()).intValue();
    if (playState != 5) {
      // Seeking drops a next player that is already playing for an overlap; a prepared, silent one
      // is kept.
      if (playState == 2 || playState == 3 || isPlaying()) {
        try {
          engine.seekTo(position);
          resetNextEngineIfPlaying();
          return true;
        } catch (Exception exception) {
          return false;
        }
      }
      // Stopped: remember the position for the next start.
      if (playState == 4) resumePosition = position;
    }
    return false;
  }

  public final int getPlayState() {
    return ((Integer) state.get()).intValue();
  }

  public final int setRepeatMode(int mode) {
    // Out-of-range modes become 0, so cycleRepeatMode steps 0, 1, 2, 0. The mode is saved at once
    // in the player file.
    repeatMode = mode < 0 || mode > 2 ? 0 : mode;
    SharedPreferences.Editor editor =
        MyTunesApp.getContext().getSharedPreferences("MyTunesPlayer", 0).edit();
    editor.putInt("ouz8fm3c34", repeatMode);
    editor.commit();
    return repeatMode;
  }

  public final int cycleRepeatMode() {
    return setRepeatMode(repeatMode + 1);
  }

  public final boolean isPlaying() {
    return engine != null ? engine.isPlaying() : false;
  }

  public final boolean areArtworkGesturesEnabled() {
    return artworkGesturesEnabled;
  }

  public final boolean shouldIgnoreFirstTap() {
    return ignoreFirstTap;
  }

  public final boolean shouldPlayOnHeadsetPlug() {
    return playOnHeadsetPlug;
  }

  public final boolean shouldStopOnHeadsetUnplug() {
    return stopOnHeadsetUnplug;
  }

  public final void invalidateQueue() {
    playlist.findCurrentIndex();
  }

  // Shuffles the queue, keeping the current song first.
  public final void shuffleQueue(boolean save) {
    // With 5 songs at position 2, the song at 2 is taken out, the other four are shuffled, and the
    // song is put back at index 0. position still holds 2 until invalidateQueue recomputes it,
    // which happens only when save is true.
    ArrayList songs = playlist.items;
    int index = playlist.position;
    if (songs != null) {
      Song song = null;
      if (index >= 0 && index < songs.size()) song = (Song) songs.remove(index);
      Collections.shuffle(songs);
      if (song != null) songs.add(0, song);
    }
    if (save) {
      invalidateQueue();
      savePlaylistQueue();
    }
  }

  public final void savePlaylistQueue() {
    // The song ids are joined on the calling thread, so the saved list reflects the queue at this
    // moment. The write runs on the worker 4 s later.
    String songIds = SongIndex.joinSongIds(playlist.items);
    String playlistName = playlist.label;
    boolean isPlaylist = playlist.active;
    UpdateSongListTask task = new UpdateSongListTask(worker, isPlaylist, playlistName, songIds);
    worker.postDelayed(task, 4000);
  }

  private void saveLastPlayed() {
    // Runs only in the full version with a non-empty queue. It stores the queue, index and
    // resumePosition on the worker under the localized last-played name.
    if (MyTunesApp.fullVersion && playlist.items != null && playlist.items.size() > 0) {
      String songIds = SongIndex.joinSongIds(playlist.items);
      String lastPlayedName = MyTunesApp.getResourceString(com.mivivia.mytunes.R.string.last_played);
      int index = playlist.position;
      int position = resumePosition;
      SongListInsertTask task =
          new SongListInsertTask(worker, lastPlayedName, index, position, songIds);
      worker.postDelayed(task, 4000);
    }
  }

  public final void setPlaylistName(String name, boolean isPlaylist) {
    playlist.label = name;
    playlist.active = isPlaylist;
  }

  public final boolean canShowLyrics() {
    // All four conditions must hold. stopPlayback clears autoResumeAllowed, so this stays false
    // until a later state change.
    return MyTunesApp.fullVersion
        && chargerControl
        && autoResumeAllowed
        && MyTunesApp.isRecentlyPaused();
  }

  public final boolean areEffectsEnabled() {
    return MyTunesApp.fullVersion && effectsEnabled;
  }

  public final EqualizerSettings getEqualizer() {
    return equalizer;
  }

  public final boolean isTotalTimeShown() {
    return showTotalTime;
  }

  public final void toggleTotalTime() {
    showTotalTime = !showTotalTime;
    SharedPreferences.Editor editor =
        MyTunesApp.getContext().getSharedPreferences("MyTunesPlayer", 0).edit();
    editor.putBoolean("751vo38nwc", showTotalTime);
    editor.commit();
  }

  static Player prepareEngineFor(PlaybackController controller, Player player) {
    return controller.prepareEngine(player);
  }

  // Creates a player when there is none, else saves the position and resets the given one.
  private Player prepareEngine(Player player) {
    // A new player gets the current overlap and balance settings, with this controller as
    // listener. A reused player that is playing first has its position saved, since reset loses
    // it.
    Player result;
    if (player == null) {
      result = new PlayerEngine();
      result.setOverlapEnabled(overlapEnabled);
      result.setBalance(balance);
      result.setListener(this);
      result.init(MyTunesApp.getContext());
    } else {
      if (((Integer) state.get()).intValue() == 2) {
        resumePosition = player.getPosition();
        worker.saveSongListPosition(
            playlist.label, playlist.active, playlist.position, resumePosition);
      }
      player.reset();
      player.setOverlapEnabled(overlapEnabled);
      result = player;
    }
    return result;
  }

  private void resetNextEngine() {
    // Puts the preload back to its start: tick may prepare the next song again and the overlap is
    // undecided. The next player is reset but kept for reuse.
    if (nextEngine != null) nextEngine.reset();
    nextPreloadStarted = false;
    overlapStarted = false;
    nextState.set(0);
  }

  static void onSongStarted(Song song) {
    // A song whose added date is below 1 is inserted into the index store with the current time.
    if (song.getDateAdded() < 1L) {
      MyTunesApp.getIndexStore().insertSong(song, null, 0, 0L, 0, Utils.currentTimeMillis());
    }
  }

  // Applies the replay gain volume of the selected mode before playback.
  private void applyStartVolume(Player player, Song song) {
    // In the non-full version nothing is set, but volumeDirty is still cleared, so the tick does
    // not retry. Without a gain the fallback is 0.9 for any replay gain mode and 1.0 with replay
    // gain off; this happens, for example, in auto mode when the queue's fallback gain is null.
    if (MyTunesApp.fullVersion && player != null && song != null) {
      float vol = replayGainMode != 0 ? 0.9F : 1.0F;
      Float gain;
      // Auto mode picks the per-song gain or the queue's fallback gain through
      // playlist.visible.
      if (replayGainMode == 3) {
        gain = playlist.visible
            ? computeGain(Float.valueOf(song.getPreferredGain()))
            : computeGain(playlist.scale);
      } else if (replayGainMode == 2) {
        gain = computeGain(Float.valueOf(song.getAlternateGain()));
      } else if (replayGainMode == 1) {
        gain = computeGain(Float.valueOf(song.getPreferredGain()));
      } else {
        gain = null;
      }
      if (gain != null) {
        player.setChannelVolumes(gain, gain);
      } else {
        player.setChannelVolumes(Float.valueOf(vol), Float.valueOf(vol));
      }
    }
    volumeDirty = false;
  }

  // Converts a gain into a linear volume, clamped to the 0.1-1.0 range.
  private Float computeGain(Float gain) {
    // At divisor 20 and 100% volume, a gain of -6 gives 10^-0.3 ≈ 0.50 and +3 gives ≈ 1.41,
    // clamped to 1.0. A gain of -25 gives ≈ 0.056, raised to 0.1.
    if (gain == null) return null;
    float f = (float) Math.pow(10D, gain.floatValue() / gainDivisor) * volumeScale;
    if (f > 1.0F) f = 1.0F;
    if (f < 0.1F) f = 0.1F;
    return Float.valueOf(f);
  }

  public final void setBalance(int balance) {
    // Kept so that prepareEngine can give it to a newly created player. Both existing players get
    // it at once.
    this.balance = balance;
    if (engine != null) engine.setBalance(balance);
    if (nextEngine != null) nextEngine.setBalance(balance);
  }

  // Sets the volume on both players; small changes are skipped except near the limits.
  private void setVolumeLevel(float vol) {
    // From 1.0, a request for 0.985 is skipped because the difference is 0.015, while 0.97 is
    // applied. Values above 0.99 and below 0.04 always apply, so the fade reaches its ends
    // exactly.
    if (vol > 0.99F
        || vol < 0.04F
        || Math.abs(currentVolume - vol) > 0.02F) {
      currentVolume = vol;
      if (engine != null) engine.setVolume(vol);
      if (nextEngine != null) nextEngine.setVolume(vol);
    }
  }

  static void scheduleTick(PlaybackController controller) {
    // The flag prevents a second tick chain. tick reposts itself every 400 ms without checking it,
    // and cancelTick removes the pending run.
    if (!controller.tickScheduled) {
      controller.tickScheduled = true;
      controller.handler.removeCallbacks(controller.tickTask);
      controller.handler.postDelayed(controller.tickTask, 400L);
    }
  }

  static void cancelTick(PlaybackController controller) {
    controller.handler.removeCallbacks(controller.tickTask);
    controller.tickScheduled = false;
  }

  private void postStateChange(int code) {
    // A code of 0 or less posts nothing. Other codes reach listeners through StateTask on the
    // handler.
    if (code > 0) {
      StateTask task = new StateTask(this, code);
      handler.post(task);
    }
  }

  /**
   * States as the code uses them: 1 loaded, 2 playing, 3 paused, 4 stopped, 5 error. A negative newState
   * only posts code, and a code of 0 or less posts nothing. The wake lock is held only in state
   * 2. Every other positive state releases it, and state 0 leaves it as it is.
   */
  final void setState(int newState, int code) {
    int oldState = -1;
    if (newState >= 0) {
      oldState = ((Integer) state.getAndSet(newState)).intValue();
    }
    postStateChange(code);
    if (newState == 2)
      wakeLock = Utils.acquireWakeLock(wakeLock, 1, "MyTunesPlayerService");
    else if (newState > 0) Utils.releaseWakeLock(wakeLock);
    // Going from playing or paused to stopped saves the resumePosition that stop just read and
    // posts the idle check 10 s later. Pausing from playing saves the last position that tick
    // stored in playlist.count.
    if (newState == 4 && (oldState == 2 || oldState == 3)) {
      worker.saveSongListPosition(
          playlist.label, playlist.active, playlist.position, resumePosition);
      handler.postDelayed(idleCheckTask, 10000L);
    } else if (newState == 3 && oldState == 2)
      worker.saveSongListPosition(
          playlist.label, playlist.active, playlist.position, playlist.count);
    if (newState != 5) autoResumeAllowed = true;
  }

  final void notifyListeners(int type) {
    // Every listener receives the same PlayQueue object, with playerState refreshed first.
    playlist.playerState = ((Integer) state.get()).intValue();
    for (PlayerStateListener listener : (ArrayList<PlayerStateListener>) listeners) {
      listener.onResult(type, playlist);
    }
  }

  // Periodic update: refreshes the queue status, preloads and overlaps the next song,
  // runs the sleep timer and notifies the listeners.
  static void tick(PlaybackController controller) {
    // The status fields are reset at the start of each tick, so values not filled below fall back
    // to 0, null or -1. count stays 0 unless playing or paused, which makes remaining equal to the
    // duration.
    controller.playlist.count = 0;
    controller.playlist.playerState = ((Integer) controller.state.get()).intValue();
    controller.playlist.loading = ((Boolean) controller.loading.get()).booleanValue();
    controller.playlist.repeatMode = controller.repeatMode;
    controller.playlist.effectsEnabled = controller.areEffectsEnabled();
    controller.playlist.screenDimLevel = 0;
    controller.playlist.buttonDimLevel = 0;
    controller.playlist.keepScreenOn = false;
    controller.playlist.screenOption = -1;
    controller.playlist.sleepRemaining = 0;
    controller.playlist.sleepStopRemaining = 0;
    // Only a prepared next song is shown. One already started for the overlap, or one that failed,
    // is hidden.
    if (((Integer) controller.nextState.get()).intValue() == 1) {
      controller.playlist.nextSong = controller.nextSong;
    } else {
      controller.playlist.nextSong = null;
    }
    if (controller.playlist.playerState != 5
        && (controller.playlist.playerState == 2 || controller.playlist.playerState == 3)) {
      try {
        controller.playlist.count = controller.engine.getPosition();
      } catch (Exception exception) {
      }
      if (controller.volumeDirty) {
        controller.applyStartVolume(controller.engine, controller.playlist.currentSong);
      }
      if (controller.playlist.playerState == 2) {
        controller.tickCount++;
        // tickCount only grows while playing, so paused time does not count toward the 37-tick
        // save.
        if (controller.tickCount > 36) {
          controller.tickCount = 0;
          controller.worker.saveSongListPosition(
              controller.playlist.label,
              controller.playlist.active,
              controller.playlist.position,
              controller.playlist.count);
        }
      }
      // Base dim levels: mode 3 gives 2, modes 1 and 2 give 1, and the others give 0. They apply
      // only while playing or paused.
      if (controller.screenDimMode == 3) {
        controller.playlist.screenDimLevel = 2;
      } else if (controller.screenDimMode == 1 || controller.screenDimMode == 2) {
        controller.playlist.screenDimLevel = 1;
      }
      if (controller.buttonDimMode == 3) {
        controller.playlist.buttonDimLevel = 2;
      } else if (controller.buttonDimMode == 1 || controller.buttonDimMode == 2) {
        controller.playlist.buttonDimLevel = 1;
      }
      controller.playlist.keepScreenOn = controller.keepScreenOn;
      controller.playlist.screenOption = controller.screenOption;
    }
    controller.playlist.remaining = controller.playlist.duration - controller.playlist.count;
    if (controller.playlist.playerState == 2) {
      // Close to a track change: use the "on change" dim modes.
      if (controller.playlist.count < controller.trackChangeWindowMs
          || controller.playlist.remaining < controller.trackChangeWindowMs) {
        // With the default screenDimMode 5 and a 12 s window, the level is 0 mid-track and 2 in
        // the first and last 12 s. Mode 4 gives 1 there.
        if (controller.screenDimMode == 5 || controller.screenDimMode == 2) {
          controller.playlist.screenDimLevel = 2;
        } else if (controller.screenDimMode == 4) {
          controller.playlist.screenDimLevel = 1;
        }
        if (controller.buttonDimMode == 5 || controller.buttonDimMode == 2) {
          controller.playlist.buttonDimLevel = 2;
        } else if (controller.buttonDimMode == 4) {
          controller.playlist.buttonDimLevel = 1;
        }
      }
      // Runs once per track when the remaining time is between 5 s and preloadLeadMs, for example
      // 19000 ms left with a 20000 ms lead. The play of the current song is recorded at the same
      // moment. If the preparing claim is already held, the preload still counts as started and is
      // not retried for this track.
      if (controller.autoPreload
          && !controller.nextPreloadStarted
          && controller.playlist.remaining < controller.preloadLeadMs
          && controller.playlist.remaining > 5000) {
        controller.nextPreloadStarted = true;
        if (controller.playlist.currentSong != null) {
          int songId = controller.playlist.currentSong.getId();
          controller.worker.post(new RecordPlayTask(controller.worker, songId));
        }
        int next = controller.nextIndex(false);
        if (controller.playlist.items != null
            && next >= 0
            && next < controller.playlist.items.size()
            && !((Boolean) controller.preparing.getAndSet(Boolean.TRUE)).booleanValue()) {
          // A next player is created only once and then reused. SongStartTask loads the song into
          // it, and "Preparing_LoadNext" then sets nextState to 1.
          if (controller.nextEngine == null) {
            controller.nextEngine = controller.prepareEngine(controller.nextEngine);
          }
          Song song = controller.nextSong = (Song) controller.playlist.items.get(next);
          Player player = controller.nextEngine;
          SongStartTask task = new SongStartTask(controller, player, song, next);
          (new AsyncAction(null, controller))
              .executeNamed("Preparing_LoadNext", task, "PreparePlayer");
        }
      }
      // Starts the prepared next player while the current one still plays its last overlapMs,
      // which is the final 3 s at the default. overlapStarted is set even when the checks below
      // fail, so the attempt is made once per track.
      if (MyTunesApp.fullVersion
          && !controller.overlapStarted
          && controller.overlapEnabled
          && controller.playlist.remaining < controller.overlapMs
          && ((Integer) controller.nextState.get()).intValue() == 1) {
        controller.overlapStarted = true;
        if (controller.pendingMode != 4 || controller.pendingList == null) {
          int next = controller.nextIndex(false);
          // A next player set up under a different overlap setting is not used. The loading claim
          // keeps this step from running while a load is in progress.
          if (controller.nextEngine != null
              && controller.nextEngine.isOverlapEnabled() == controller.overlapEnabled
              && (controller.pendingMode != 4 || controller.pendingList == null)
              && controller.playlist.items != null
              && next >= 0
              && next < controller.playlist.items.size()
              && !((Boolean) controller.loading.getAndSet(Boolean.TRUE)).booleanValue()) {
            Song song = (Song) controller.playlist.items.get(next);
            if (controller.nextEngine != null
                && controller.nextSong == song
                && ((Integer) controller.nextState.get()).intValue() == 1) {
              // nextState 2 lets a later playSongAt on this index switch to the running player.
              // The claim is released at once because nothing runs in the background.
              controller.applyStartVolume(controller.nextEngine, controller.nextSong);
              controller.nextEngine.start();
              controller.nextState.set(2);
            }
            controller.loading.set(Boolean.FALSE);
          }
        }
      }
    }
    if (controller.sleepDeadline > 0L) {
      long uptimeMillis = SystemClock.uptimeMillis();
      // Deadlines are in uptimeMillis. SleepTimerStopTask is posted on every tick while the
      // remaining time is 0 or less.
      controller.playlist.sleepRemaining = (int) (controller.sleepDeadline - uptimeMillis);
      // Deadlines use uptimeMillis. Once time is up, a SleepTimerStopTask is posted on every tick
      // while sleepDeadline stays above 0.
      if (controller.playlist.sleepRemaining <= 0) {
        controller.playlist.sleepRemaining = 0;
        SleepTimerStopTask task = new SleepTimerStopTask(controller);
        controller.handler.post(task);
      }
      // The fixed stop time is reported separately only when both a stop time and an idle period
      // are set.
      if (controller.sleepAfterMs > 0L && controller.sleepIdleMs > 0L) {
        controller.playlist.sleepStopRemaining = (int) (controller.sleepStopTime - uptimeMillis);
      }
      // Fade out over the last part of the sleep timer.
      if (controller.playlist.sleepRemaining < controller.sleepFadeWindowMs) {
        // With a 60000 ms window and 30000 ms left, the volume is 0.5. Outside the window it
        // returns to 1.0 once, then stays there.
        controller.setVolumeLevel(
            (float) controller.playlist.sleepRemaining / controller.sleepFadeWindowMs);
      } else if (controller.currentVolume < 1.0F) {
        controller.setVolumeLevel(1.0F);
      }
    }
    // Listeners get the refreshed queue before the next run is posted 400 ms later.
    controller.notifyListeners(0);
    controller.handler.postDelayed(controller.tickTask, 400L);
  }

  /**
   * With a null key the bookmark key from the player file is used. With no bookmark either, list
   * type 2 is loaded; otherwise type 3 is loaded under the key. A missing or empty list gives an
   * empty queue, and active is copied only for a named list.
   */
  static PlayQueue loadSongList(String key) {
    PlayQueue queue = new PlayQueue();
    if (key == null) {
      key =
          MyTunesApp.getContext()
              .getSharedPreferences("MyTunesPlayer", 0)
              .getString("2i8fygf1ue", null);
    }
    IndexRecord songList;
    if (key == null) {
      songList = MyTunesApp.getIndexStore().loadSongList(2, null);
    } else {
      songList = MyTunesApp.getIndexStore().loadSongList(3, key);
    }
    if (songList != null && songList.items != null && songList.items.size() > 0) {
      queue.enqueueSongs(songList.items, 0, songList.position);
      queue.count = songList.count;
      queue.label = songList.label;
      if (key != null) {
        queue.active = songList.active;
      }
    }
    return queue;
  }

  public final void onTrackInfo(int action, TrackInfo trackInfo) {
    // The found info is applied on the handler. A cached image triggers a trim of the artwork
    // cache on the worker 2 s later.
    if (trackInfo.found) {
      TrackInfoTask task = new TrackInfoTask(this, action, trackInfo);
      handler.post(task);
    }
    if (trackInfo.cached) {
      ArtworkCacheTrimTask trimTask = new ArtworkCacheTrimTask(worker, trackInfo.image);
      worker.postDelayed(trimTask, 2000);
    }
  }

  // Completion of a background action: feeds loaded songs into the queue.
  @Override
  public final void onError(String action, Object param, Exception exception) {
    // Every AsyncAction started here reports its end through this method, with exception null on
    // success. A failed load puts the player in state 5 with code 99. A failed preload only marks
    // nextState 5, which blocks the swap and the overlap for that song.
    if (exception != null) {
      Logger.logError("MyTunesPlayer", "Error processing action: " + action, exception);
      if (action.startsWith("Loading_")) {
        playlist.lastError = exception;
        setState(5, 99);
      } else if (action.startsWith("Preparing_")) {
        nextState.set(5);
      }
    } else if (action.equals("Loading_LoadSong")) {
      if (param != null) {
        ArrayList songs = new ArrayList<>();
        songs.add(param);
        loadSongs(songs, loadMode, 0, autoStart);
      }
    } else if (action.equals("Loading_LoadPlaylist")) {
      if (param != null)
        loadSongs((ArrayList) param, loadMode, loadStartIndex, autoStart);
    } else if (action.equals("Loading_LoadSongList")) {
      if (param != null) {
        PlayQueue queue = (PlayQueue) param;
        loadSongsInto(queue.items, 0, queue.label, queue.active, queue.position, autoStart);
      }
    } else if (action.equals("Loading_StartSong")) {
      if (param != null) startSongAt(((Integer) param).intValue());
    } else if (action.equals("Preparing_LoadNext") && param != null) {
      preparedIndex = ((Integer) param).intValue();
      nextState.set(1);
    }
    // Runs after success and failure alike. The claim taken by the entry point is always released,
    // and the one-shot load options do not carry into the next load.
    if (action.startsWith("Loading_")) {
      loadMode = 0;
      autoStart = false;
      loadStartIndex = 0;
      loading.set(Boolean.FALSE);
    } else if (action.startsWith("Preparing_")) preparing.set(Boolean.FALSE);
  }

  private void startSongAt(int index) {
    // A negative position after setCurrentIndex leaves the state untouched. Otherwise the state
    // becomes 1, and play then starts the player with the replay gain volume.
    playlist.setCurrentIndex(index);
    if (playlist.position >= 0) {
      playlist.duration = engine.getDuration();
      playlist.count = engine.getPosition();
      setState(1, 1);
      play();
    }
  }

  private void loadSongs(ArrayList list, int mode, int start, boolean startPlaying) {
    loadSongsInto(list, mode, null, false, start, startPlaying);
  }

  // Mode 0 replaces the queue, modes 1-3 add to it, modes 4 and above are kept pending.
  private void loadSongsInto(
      ArrayList songs,
      int mode,
      String listName,
      boolean isPlaylist,
      int startIndex,
      boolean startPlaying) {
    // A result that arrives while in the error state is dropped, and the queue keeps its songs.
    if (((Integer) state.get()).intValue() == 5) return;
    ArrayList list;
    boolean hasSongs;
    if (songs != null && songs.size() > 0) {
      // The queue gets a copy, so later changes to the caller's list do not reach it. A parked
      // list keeps the caller's reference.
      list = new ArrayList<>(songs);
      hasSongs = true;
    } else {
      list = new ArrayList<>();
      hasSongs = false;
    }
    if (mode >= 4) {
      pendingList = songs;
      pendingMode = mode;
      pendingStart = startIndex;
    } else {
      if (mode == 0) {
        // The old queue is saved as last played before reset clears it.
        if (rememberLast) saveLastPlayed();
        playlist.reset();
        playlist.enqueueSongs(list, mode, startIndex);
        if (hasSongs) {
          setState(1, 1);
          int stateValue;
          // After setState(1, 1) the state is 1, so the duration is read whenever a player exists.
          playlist.duration =
              engine != null
                      && (stateValue = ((Integer) state.get()).intValue()) != 5
                      && stateValue != 0
                  ? engine.getDuration()
                  : 0;
        }
        playlist.label = listName;
        playlist.active = isPlaylist;
      } else playlist.enqueueSongs(list, mode, -1);
      if (startPlaying && hasSongs) play();
      savePlaylistQueue();
    }
  }

  @Override
  public final boolean onError(Player player, int what, int extra) {
    // Returns false for a player this controller does not hold, so the caller can treat that error
    // as not handled.
    boolean isError = true;
    if (player == engine) {
      playlist.lastError = null;
      playlist.errorWhat = what;
      playlist.errorExtra = extra;
      setState(5, 99);
    } else if (player == nextEngine) nextState.set(5);
    else isError = false;
    return isError;
  }

  @Override
  public final void onCompletion() {
    // The advance runs on the handler, not on the player's callback thread.
    AdvanceTask task = new AdvanceTask(this);
    handler.post(task);
  }

  @Override
  public final void onSeekComplete() {
    postStateChange(8);
  }

  // Applies changed settings live.
  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedprefs, String key) {
    // Only these keys act live; other settings take effect at the next loadPreferences. Each
    // gain-related branch sets volumeDirty only when the value really changes.
    if (key.equals("mrp7s2ktsb")) {
      setEffectsEnabled(sharedprefs.getBoolean("mrp7s2ktsb", effectsEnabled));
    } else if (key.equals("we8h18zijv")) {
      loadBassBoost(sharedprefs);
    } else if (key.equals("jxzqe3t893")) {
      int mode = readModeIndex(sharedprefs, "jxzqe3t893", replayGainModes);
      if (replayGainMode != mode) {
        replayGainMode = mode;
        volumeDirty = true;
      }
    } else if (key.equals("x8zs9vqi4z")) {
      int index = sharedprefs.getInt("x8zs9vqi4z", preampIndex);
      if (index > 10) index = 10;
      if (index < 0) index = 0;
      if (preampIndex != index) {
        preampIndex = index;
        gainDivisor = gainDivisorTable[preampIndex];
        volumeDirty = true;
      }
    } else if (key.equals("fhmsu4ayo6")) {
      // Players that already exist keep their overlap flag until prepareEngine resets them. tick
      // skips the overlap on a next player whose flag differs.
      overlapEnabled = sharedprefs.getBoolean("fhmsu4ayo6", overlapEnabled);
      preloadLeadMs = overlapEnabled ? (overlapMs + 20000) : 20000;
    } else if (key.equals("m3jp3qyva8")) {
      int percent = sharedprefs.getInt("m3jp3qyva8", volumePercent);
      if (percent > 100) percent = 100;
      if (percent < 0) percent = 0;
      if (volumePercent != percent) {
        volumePercent = percent;
        volumeScale = ((float) volumePercent) / 100F;
        volumeDirty = true;
      }
    } else if (key.equals("njlshqtx96")) {
      muteNotifications = sharedprefs.getBoolean("njlshqtx96", false);
      // Bumping the version marks the queue as changed for listeners that compare it.
      playlist.version++;
    } else if (key.equals("t9qhril22q")) {
      PlayerSettings.randomize = sharedprefs.getBoolean("t9qhril22q", false);
      applyEffects();
    } else if (key.equals("oq9ka1qbkm")) {
      PlayerSettings.loopPlaylist = sharedprefs.getBoolean("oq9ka1qbkm", false);
      applyEffects();
    } else if (key.equals("zxax827oav")) {
      PlayerSettings.resumeLast = sharedprefs.getBoolean("zxax827oav", false);
      applyEffects();
    }
  }

  public final void loadEqualizer(String name) {
    // refreshEngine(true) updates the current player and saves the profile on the worker 1 s
    // later.
    equalizer = EqualizerSettings.load(eqEnabled, name);
    refreshEngine(true);
  }

  public final void setEqualizer(EqualizerSettings settings) {
    settings.activate();
    this.equalizer = settings;
    refreshEngine(true);
  }

  public final void setEffectsEnabled(boolean enabled) {
    boolean modified = false;
    // The player's equalizer is updated only when the flag really changes.
    if (effectsEnabled != enabled) {
      effectsEnabled = enabled;
      modified = true;
    }
    if (modified && engine != null) engine.updateEqualizer();
  }

  private void applyEffects() {
    if (engine != null) engine.updateEqualizer();
  }

  public final void refreshEngine(boolean saveProfile) {
    if (engine != null) engine.updateEqualizer();
    if (saveProfile) {
      SaveEqualizerTask task = new SaveEqualizerTask(worker, equalizer);
      worker.postDelayed(task, 1000);
    }
  }

  public final void backupSettings(String name) throws IOException {
    // Seek steps are kept in ms and the track change window in seconds. restoreSettings converts
    // them back to the forms the preferences use.
    PlayerProfile profile = new PlayerProfile();
    profile.forwardStepShort = seekForwardSteps[0];
    profile.forwardStepLong = seekForwardSteps[1];
    profile.backStepShort = seekBackSteps[0];
    profile.backStepLong = seekBackSteps[1];
    profile.orientation = MyTunesApp.orientationSetting;
    profile.replayGainMode = replayGainMode;
    profile.preampIndex = preampIndex;
    profile.volumePercent = volumePercent;
    profile.screenDimMode = screenDimMode;
    profile.buttonDimMode = buttonDimMode;
    profile.screenOption = screenOption;
    profile.trackChangeWindowSeconds = trackChangeWindowMs / 1000;
    profile.shuffleOn = showTotalTime;
    profile.repeatMode = repeatMode;
    profile.autoPlayEnabled = artworkGesturesEnabled;
    profile.keepScreenOn = keepScreenOn;
    profile.rememberLast = rememberLast;
    profile.showLyrics = chargerControl;
    profile.overlapEnabled = overlapEnabled;
    profile.overlapMs = overlapMs;
    profile.fadeEnabled = ignoreFirstTap;
    profile.crossfadeEnabled = playOnHeadsetPlug;
    profile.gaplessEnabled = stopOnHeadsetUnplug;
    profile.statsEnabled = statsEnabled;
    profile.effectsEnabled = effectsEnabled;
    profile.equalizer = equalizer;
    profile.gapless = PlayerSettings.gapless;
    profile.loopPlaylist = PlayerSettings.loopPlaylist;
    profile.randomize = PlayerSettings.randomize;
    profile.resumeLast = PlayerSettings.resumeLast;
    profile.autoOff = muteNotifications;
    profile.saveProfile(name);
  }

  public final boolean restoreSettings(String name) throws IOException {
    // Returns false with no change when no profile loads. Seek steps are divided back to seconds
    // because loadPreferences multiplies by 1000, and mode indexes become their preference strings
    // again.
    PlayerProfile profile = PlayerProfile.loadProfile(name);
    if (profile == null) return false;
    SharedPreferences prefs = MyTunesApp.getPrefs();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("axcbg3o3f9", String.valueOf(profile.forwardStepShort / 1000));
    editor.putString("hkme6rxfs1", String.valueOf(profile.forwardStepLong / 1000));
    editor.putString("d8h8qh1dik", String.valueOf(profile.backStepShort / 1000));
    editor.putString("194x76stds", String.valueOf(profile.backStepLong / 1000));
    editor.putString("tswk2fwrsh", dimModes[profile.screenDimMode]);
    editor.putString("euzk0grgsh", dimModes[profile.buttonDimMode]);
    editor.putString("v9lj333uvu", String.valueOf(profile.trackChangeWindowSeconds));
    editor.putBoolean("dl1q586hmo", profile.autoPlayEnabled);
    editor.putBoolean("m955wqhp07", profile.keepScreenOn);
    editor.putString("jxzqe3t893", replayGainModes[profile.replayGainMode]);
    editor.putInt("x8zs9vqi4z", profile.preampIndex);
    editor.putInt("m3jp3qyva8", profile.volumePercent);
    editor.putString("3fvnv5ia3h", orientationModes[profile.orientation]);
    editor.putBoolean("tcif258e4w", profile.rememberLast);
    editor.putBoolean("emp4kj38p0", profile.showLyrics);
    editor.putString("3ual5a9vvy", Integer.toString(profile.screenOption));
    editor.putString("pmeazrv6qh", String.valueOf(profile.overlapMs));
    editor.putBoolean("w6c1e3w8ho", profile.fadeEnabled);
    editor.putBoolean("k4cxfgvoj5", profile.crossfadeEnabled);
    editor.putBoolean("3fdq4evu0w", profile.gaplessEnabled);
    editor.putBoolean("t2e5183psr", !profile.statsEnabled);
    editor.putBoolean("mrp7s2ktsb", profile.effectsEnabled);
    editor.putBoolean("fhmsu4ayo6", profile.overlapEnabled);
    editor.putBoolean("njlshqtx96", profile.autoOff);
    editor.putBoolean("x9xq1o8f8c", profile.gapless);
    editor.putBoolean("oq9ka1qbkm", profile.loopPlaylist);
    editor.putBoolean("t9qhril22q", profile.randomize);
    editor.putBoolean("zxax827oav", profile.resumeLast);
    editor.commit();
    SharedPreferences.Editor playerEditor =
        MyTunesApp.getContext().getSharedPreferences("MyTunesPlayer", 0).edit();
    playerEditor.putInt("ouz8fm3c34", profile.repeatMode);
    playerEditor.putBoolean("751vo38nwc", profile.shuffleOn);
    playerEditor.commit();
    // The equalizer is stored as the default, so restoreState picks it up through loadDefault.
    if (profile.equalizer != null) profile.equalizer.saveToDefault();
    // Re-reads every setting into memory, then repeat, total time display and the equalizer.
    loadPreferences(prefs);
    restoreState();
    return true;
  }

  public final long getSleepDeadline() {
    return sleepDeadline;
  }

  // Sleep timer: stops after a fixed time, or after a period without shaking the device
  // (shaking restarts that period), fading out over the given window.
  public final void startSleepTimer(int stopAfterMinutes, int idleMinutes, int fadeMinutes) {
    // With stopAfter 30 and idle 10, the stop time is 1800000 ms ahead and the deadline 600000 ms
    // ahead; each shake moves the deadline to now + 600000, never past the stop time. A 0 for
    // either part makes that part Long.MAX_VALUE. Playback starts, and repeat off becomes repeat
    // all, so the queue keeps playing until the timer ends.
    if (sleepDeadline > 0L) cancelSleepTimer();
    sleepAfterMs = stopAfterMinutes * 60000L;
    sleepIdleMs = idleMinutes * 60000L;
    sleepFadeWindowMs = fadeMinutes * 60000L;
    long now = SystemClock.uptimeMillis();
    sleepStopTime = sleepAfterMs > 0L ? sleepAfterMs + now : Long.MAX_VALUE;
    sleepDeadline = sleepIdleMs > 0L ? now + sleepIdleMs : Long.MAX_VALUE;
    sleepDeadline = Math.min(sleepDeadline, sleepStopTime);
    play();
    if (repeatMode == 0) setRepeatMode(2);
    if (sleepIdleMs > 0L) {
      // Registers for the accelerometer at the normal rate, creating the sensor manager only on
      // first use.
      if (sensorManager == null)
        sensorManager = (SensorManager) MyTunesApp.getContext().getSystemService("sensor");
      if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(1), 3)) {
        // No accelerometer: run without shake detection.
        sensorManager.unregisterListener(this);
        sensorManager = null;
      }
      shakeScore = 0.0F;
      // Both readings start at standard gravity, so the first event from a resting device adds
      // about 0.
      currentAccel = SensorManager.GRAVITY_EARTH;
      previousAccel = SensorManager.GRAVITY_EARTH;
    }
  }

  public final void cancelSleepTimer() {
    // The volume returns to 1.0, which setVolumeLevel always applies because it is above 0.99.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      sensorManager = null;
    }
    setVolumeLevel(1.0F);
    sleepDeadline = 0L;
    sleepIdleMs = 0L;
    sleepStopTime = 0L;
    sleepFadeWindowMs = 0L;
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    // shakeScore is the change in acceleration magnitude plus 90% of the previous score, so slow
    // drift decays while a jump pushes it above 1. For example, going from 9.81 to 11.5 adds 1.69,
    // which moves the deadline and resets the score.
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    previousAccel = currentAccel;
    currentAccel = (float) Math.sqrt(x * x + y * y + z * z);
    shakeScore = (currentAccel - previousAccel) + shakeScore * 0.9F;
    if (shakeScore > 1.0F) {
      sleepDeadline = Math.min(SystemClock.uptimeMillis() + sleepIdleMs, sleepStopTime);
      shakeScore = 0.0F;
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
