/*
 * Runs the player screen: it picks a layout from the orientation setting and skin, wires buttons,
 * artwork gestures, menus and dialogs, and turns each control into a call on the shared
 * PlaybackController or an intent for MyTunesPlayerService. onStart and onNewIntent queue an
 * intent, and onResume forwards its data URI, song or playlist to the service, asking first
 * through dialog 3 when the player state is 2 or 3. The controller reports back through onResult,
 * which ignores everything unless the activity is resumed and refreshes titles, times, icons and
 * the sleep timer. Asynchronous work such as artwork loading, bookmarks and startup checks reports
 * through onError, keyed by the tag the action was started with.
 */
package com.mivivia.view.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.BitmapUtils;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.OptionsDialogListener;
import com.mivivia.android.util.PlayerStateListener;
import com.mivivia.android.util.Utils;
import com.mivivia.music.index.DeleteSongListTask;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.IndexRecord;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TrackInfo;
import com.mivivia.mytunes.ArtworkItem;
import com.mivivia.mytunes.BrowserView;
import com.mivivia.mytunes.EulaDialog;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.StartupDialog;
import com.mivivia.view.library.ViewState;
import com.mivivia.view.preferences.PlayerPreferenceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own gesture, click, long-click, touch, error and player-state listener, so one
 * object receives the callbacks of every control it wires. onClick and onLongClick tell the
 * sources apart by comparing the view with the fields filled in onCreate. Views absent from the
 * chosen layout stay null and match nothing.
 */
public class MyTunesPlayerView extends MyTunesActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, ErrorCallback, OptionsDialogListener, PlayerStateListener {
	/**
	 * Indexed directly by the repeat mode reported in PlayQueue, so entry i is the icon for mode
	 * i.
	 */
	private final static int[] repeatIcons=new int[]{R.drawable.b_repeat_0,R.drawable.b_repeat_1,R.drawable.b_repeat_2};
	private TextView titleView=null, albumView=null, artistView=null, artistAlbumView=null, yearView=null, genreView=null, fileTypeView=null, bitrateView=null;
	ImageView artworkView=null;
	private ImageView prevView=null, prevLongView=null, stopView=null, playView=null, nextLongView=null, nextView=null, volumeView=null;
	private SeekBar progressBar=null;
	private TextView currentTimeView=null,totalTimeView=null,currentTrackView=null,sleepTimeView=null,sleepMaxView=null;
	private ImageView[] starViews=null;
	private ImageButton libraryButton=null,playlistButton=null,bookmarksButton=null,profilesButton=null,artworkButton=null,repeatButton=null,shuffleButton=null,equalizerButton=null;
	private ImageButton acceptButton=null,prevImageButton=null,nextImageButton=null,settingsButton=null,timerButton=null;
	private LinearLayout songInfoArea=null;
	LinearLayout mainLayout=null,artworkButtonsLayout=null;
	private LinearLayout songDetailsLayout=null,sleepTimerLayout=null;
	private Animation nextAnimation=null,prevAnimation=null;
	Bitmap defaultArtwork=null;
	SeekBar volumeBar=null,balanceBar=null;
	private VolumeBalanceListener volumeController=null;
	/**
	 * These flags hold the visibility last set on the sleep timer area and its time field, so
	 * onResult calls setVisibility only on a change. sleepTimeShown starts true, so the first
	 * update without a stop time hides the field.
	 */
	private boolean sleepLayoutShown=false,sleepTimeShown=true;
	Song currentSong=null;
	ArrayList songList=null;
	/**
	 * playerState starts at -1, so the first update that reports any other state selects the play
	 * button and shows the track and time views. State 2 is treated as playing and 3 as paused in
	 * this class.
	 */
	int trackNumber=0,songPosition=0,playerState=-1;
	private int songDuration=0;
	private Uri dataUri=null;
	private String songName=null,playlistName=null;
	/**
	 * blinkCount counts updates received in state 3, and timesVisible is the current phase of the
	 * blinking time views.
	 */
	private int blinkCount=0;
	private boolean timesVisible=true;
	private int trackCount=0,repeatMode=0;
	/**
	 * queueVersion starts at -1. Together with the identity of currentSong, it decides in onResult
	 * whether the song display needs refreshing.
	 */
	int queueVersion=-1;
	private AudioManager audioManager=null;
	private Dialog insertDialog=null;
	/**
	 * The service intent held back while dialog 3 asks how to add songs to a running queue.
	 * startPlayback sets it instead of starting the service.
	 */
	Intent pendingIntent=null;
	/**
	 * lastOrientation is the orientation setting the current layout was built for. A different
	 * value seen in onConfigurationChanged or in a type 7 result rebuilds the layout.
	 */
	private int lastOrientation=0,layoutResId=R.layout.player_small;
	int orientationMode=Configuration.ORIENTATION_PORTRAIT;
	private GestureDetector gestureDetector=null;
	private String playlistTitle=null;
	Dialog bookmarksDialog=null,saveBookmarkDialog=null,loadBookmarkDialog=null,deleteBookmarkDialog=null,profilesDialog=null,saveProfileDialog=null,loadProfileDialog=null,deleteProfileDialog=null;
	private Dialog repeatDialog=null,eulaDialog=null;
	Dialog startupDialog=null;
	private Dialog detailsDialog=null,helpDialog=null;
	/**
	 * The last intent whose content was handed to the service. restartActivity relaunches with it,
	 * so its extras, including player_loaded, carry over to the new instance.
	 */
	Intent lastIntent=null;
	boolean waitingArtwork=false;
	/**
	 * Label of the artwork now on screen. A load_artwork result with the same label is not drawn
	 * again. It is cleared when the default artwork is shown or artwork is saved.
	 */
	String lastArtworkKey=null;
	/**
	 * The upcoming song whose artwork was last requested for caching, so each distinct next song
	 * is prefetched once.
	 */
	private Song lastSong=null;
	/**
	 * firstRun allows the library refresh in checkStartup once. A restored state turns it off
	 * before the first check.
	 */
	private boolean firstRun=true;
	/**
	 * While this is false, onResult leaves the progress bar where it is. A type 8 result sets it
	 * back to true.
	 */
	boolean updateProgress=true;
	/**
	 * Path of the art cache directory, looked up the first time it is needed. Artwork whose label
	 * starts with this path gets the accept and browse buttons.
	 */
	private String artCacheDirPath=null;
	private boolean equalizerOn=false;
	/**
	 * Intent from onNewIntent, or the launching intent set in onStart, waiting for onResume to
	 * process it. It is null once handled.
	 */
	private Intent newIntent=null;
	int balanceValue=20;
	PlaybackController playerController=null;
    private Animation fadeAnimation=null;

    /**
     * Builds the screen from the current settings and wires all controls. Dialog state comes from
     * savedInstanceState or, after restartActivity, from the instance_state extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android accepts window features only
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCurrentPage("UsingPlayer.htm");

    	MyTunesApp.loadStrings();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The height is passed first, then the width.
		MyTunesApp.setScreenSize(metrics.heightPixels, metrics.widthPixels);
        playerController = MyTunesApp.getPlayer();

        // 2 = landscape, 1 = portrait, anything else follows the device
        if (MyTunesApp.orientationSetting==2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.orientationMode=Configuration.ORIENTATION_LANDSCAPE;
		} else if (MyTunesApp.orientationSetting==1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.orientationMode=Configuration.ORIENTATION_PORTRAIT;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			orientationMode=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		}
		
		// The skin name picks the small or medium layouts. Any other name uses the large ones,
		// each in a landscape or portrait form according to orientationMode.
		if (PlayerSettings.skinName.equals("small")) {
			this.layoutResId=orientationMode==Configuration.ORIENTATION_LANDSCAPE ? R.layout.player_land_small : R.layout.player_small;
		} else if (PlayerSettings.skinName.equals("medium")) {
			this.layoutResId= orientationMode==Configuration.ORIENTATION_LANDSCAPE ? R.layout.player_land_medium : R.layout.player_medium;
		} else {
			this.layoutResId=orientationMode==Configuration.ORIENTATION_LANDSCAPE ? R.layout.player_land_large : R.layout.player_large;
		}
		// Remembered so that a later change of the setting can be detected and the layout rebuilt.
		this.lastOrientation=MyTunesApp.orientationSetting;
    	setContentView(this.layoutResId);

        gestureDetector = new GestureDetector(this,this);

		mainLayout=(LinearLayout)findViewById(R.id.LayoutMain);
		mainLayout.setBackgroundResource(R.color.player_background);
    	titleView=(TextView)findViewById(R.id.TextTitle);
    	albumView=(TextView)findViewById(R.id.TextAlbum);
    	artistView=(TextView)findViewById(R.id.TextArtist);
    	artistAlbumView=(TextView)findViewById(R.id.TextArtistAlbum);
    	yearView=(TextView)findViewById(R.id.TextYear);
    	genreView=(TextView)findViewById(R.id.TextGenre);
    	fileTypeView=(TextView)findViewById(R.id.TextFileType);
    	bitrateView=(TextView)findViewById(R.id.TextBitrate);
    	artworkView=(ImageView)findViewById(R.id.ImageArtwork);
    	prevView=(ImageView)findViewById(R.id.ButtonPrev);
    	stopView=(ImageView)findViewById(R.id.ButtonStop);
    	playView=(ImageView)findViewById(R.id.ButtonPlay);
    	nextView=(ImageView)findViewById(R.id.ButtonNext);
    	volumeView=(ImageView)findViewById(R.id.ButtonVolume);
    	sleepTimeView=(TextView)findViewById(R.id.TextSleepTime);
    	sleepMaxView=(TextView)findViewById(R.id.TextSleepMax);
    	progressBar=(SeekBar)findViewById(R.id.ProgressBar);
    	currentTimeView=(TextView)findViewById(R.id.TextCurrentTime);
    	totalTimeView=(TextView)findViewById(R.id.TextTotalTime);
    	currentTrackView=(TextView)findViewById(R.id.TextCurrentTrack);
    	libraryButton=(ImageButton)findViewById(R.id.ButtonLibrary);
    	bookmarksButton=(ImageButton)findViewById(R.id.ButtonBookmarks);
    	profilesButton=(ImageButton)findViewById(R.id.ButtonProfiles);    	
    	playlistButton=(ImageButton)findViewById(R.id.ButtonPlaylist);
    	repeatButton=(ImageButton)findViewById(R.id.ButtonRepeat);
    	settingsButton=(ImageButton)findViewById(R.id.ButtonSettings);
    	equalizerButton=(ImageButton)findViewById(R.id.ButtonEQ);
    	artworkButton=(ImageButton)findViewById(R.id.ButtonArtwork);
    	shuffleButton=(ImageButton)findViewById(R.id.ButtonShuffle);
    	timerButton=(ImageButton)findViewById(R.id.ButtonTimer);
    	starViews=new ImageView[]{(ImageView)findViewById(R.id.ImageStar1),(ImageView)findViewById(R.id.ImageStar2),(ImageView)findViewById(R.id.ImageStar3),(ImageView)findViewById(R.id.ImageStar4),(ImageView)findViewById(R.id.ImageStar5)};
    	songInfoArea=(LinearLayout)findViewById(R.id.SongInfoArea);
    	songDetailsLayout=(LinearLayout)findViewById(R.id.SongDetails);    	
    	songDetailsLayout.setOnClickListener(this);
    	artworkButtonsLayout=(LinearLayout)findViewById(R.id.LayoutArtworkButtons);
    	sleepTimerLayout=(LinearLayout)findViewById(R.id.LayoutSleepTimer);
    	acceptButton=(ImageButton)findViewById(R.id.ButtonAccept);
    	prevImageButton=(ImageButton)findViewById(R.id.ButtonPrevImage);
    	nextImageButton=(ImageButton)findViewById(R.id.ButtonNextImage);
    	// The artwork accept and browse buttons respond only when fullVersion is set. They exist
    	// only in some layouts, hence the null checks.
    	if (MyTunesApp.fullVersion) {
    		if (acceptButton!=null) 	     {acceptButton.setOnClickListener(this);}
    		if (prevImageButton!=null) 	     {prevImageButton.setOnClickListener(this);}
    		if (nextImageButton!=null) 	     {nextImageButton.setOnClickListener(this);}
    	}
    	sleepTimerLayout.setOnClickListener(this);
    	if (stopView!=null) {
    		stopView.setOnClickListener(this);
    	}
    	playView.setOnClickListener(this);
    	playView.setOnLongClickListener(this);
    	prevView.setOnClickListener(this);
		if (prevLongView!=null) {
			prevLongView.setOnClickListener(this);
        	prevLongView.setOnLongClickListener(this);
		}
    	nextView.setOnClickListener(this);
		if (nextLongView!=null) {
			nextLongView.setOnClickListener(this);
			nextLongView.setOnLongClickListener(this);
		}
    	// Tapping the total time switches between full and remaining time. onResult reads the
    	// choice back through isTotalTimeShown.
    	totalTimeView.setOnClickListener(this);
    	progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));
    	volumeView.setOnClickListener(this);

        // Optional buttons are shown according to PlayerSettings. Bookmarks, artwork, sleep timer
        // and equalizer also need fullVersion, and buttons absent from the layout are skipped.
        setButtonVisible(libraryButton,PlayerSettings.showLibraryButton);
        setButtonVisible(playlistButton,PlayerSettings.showSongListButton);
        setButtonVisible(bookmarksButton,MyTunesApp.fullVersion && PlayerSettings.showBookmarksButton);
        setButtonVisible(profilesButton,PlayerSettings.showProfilesButton);
        setButtonVisible(artworkButton,MyTunesApp.fullVersion && PlayerSettings.showArtworkButton);
        setButtonVisible(repeatButton,PlayerSettings.showRepeatButton);
        setButtonVisible(shuffleButton,PlayerSettings.showShuffleButton);
        setButtonVisible(timerButton,MyTunesApp.fullVersion && PlayerSettings.showSleepTimerButton);
        setButtonVisible(equalizerButton,MyTunesApp.fullVersion && PlayerSettings.showEqualizerButton);
        setButtonVisible(settingsButton,PlayerSettings.showSettingsButton);

        // Touches on the artwork go to onTouch, which feeds the gesture detector created above.
        artworkView.setOnTouchListener(this);
    	if (songInfoArea!=null) {
    		songInfoArea.setOnClickListener(this);
    		songInfoArea.setOnLongClickListener(this);
    		// Registering lets the long click on the song info open the context menu built in
    		// onCreateContextMenu.
    		registerForContextMenu(songInfoArea);
    	}

    	// One listener serves both track-change animations.
    	ArtworkAnimationListener animListener=new ArtworkAnimationListener(this);
    	nextAnimation=AnimationUtils.loadAnimation(this, R.anim.next_track);
    	nextAnimation.setAnimationListener(animListener);
    	prevAnimation=AnimationUtils.loadAnimation(this, R.anim.prev_track);
    	prevAnimation.setAnimationListener(animListener);

        Intent intent=getIntent();

        // a restarted activity carries its dialog state in the intent
        Bundle state=savedInstanceState;
        if (state==null && intent!=null) {
            state=intent.getBundleExtra("instance_state");
        }

        // A restored state means the activity is not new, so the first-run library refresh in
        // checkStartup is skipped.
        if (state!=null) {
        	restoreDialogState(state);
        	firstRun=false;
        }
        PlayerSettings.loadSettings(null);
    }

	/**
	 * A visible button gets this activity as its click listener. A hidden one becomes GONE, takes
	 * no space and gets no listener. A null button, absent from the current layout, is ignored.
	 */
	private void setButtonVisible(ImageButton button, boolean visible) {
		if (button!=null) {
			if (visible) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(this);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

  /**
   * A new intent does not replace getIntent, so it is kept in newIntent for onResume to process.
   */
  @Override
   protected void onNewIntent (Intent intent) {
	   super.onNewIntent(intent);
	   this.newIntent=intent;
   }

  /**
   * Only the dialog state is written to the bundle, through saveState.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
	  saveState(outState);
  }

  /**
   * Each number is the showDialog id that creates that dialog in onCreateDialog, so a restored
   * bundle reopens the same dialogs. The insert (3), volume (11) and sleep timer (16) dialogs are
   * not recorded.
   */
  private void saveState(Bundle outState) {
	  saveDialogState(bookmarksDialog,4,outState);
	  saveDialogState(saveBookmarkDialog,5,outState);
	  saveDialogState(loadBookmarkDialog,6,outState);
	  saveDialogState(deleteBookmarkDialog,7,outState);
	  saveDialogState(profilesDialog,12,outState);
	  saveDialogState(saveProfileDialog,13,outState);
	  saveDialogState(loadProfileDialog,14,outState);
	  saveDialogState(deleteProfileDialog,15,outState);
	  saveDialogState(repeatDialog,2,outState);
	  saveDialogStateIf(eulaDialog,1,outState,false);
	  saveDialogStateIf(startupDialog,8,outState,false);
	  saveDialogStateIf(detailsDialog,9,outState,false);
	  saveDialogStateIf(helpDialog,10,outState,false);
  }

  /**
   * Start a playback intent. With an insert position the songs are added to the queue; without one,
   * while something is playing or paused, the user is asked first and true is returned.
   */
  private boolean startPlayback(Intent intent, int insertPos) {
	  boolean bInsert=false;
	  
	  // A negative position means no insert was requested, so a running queue triggers the
	  // question instead.
	  if (insertPos<0) {	  
		  if (playerController!=null) {
			  int playState=playerController.getPlayState();
			  if (playState==2 || playState==3) {
				  pendingIntent=intent;
				  showDialog(3);
				  bInsert=true;
			  }
		  }
	  } else {
		  intent.putExtra("insert_songs", insertPos);
	  }
	  // With no pending question the intent goes straight to the service. This includes the case
	  // where playerController is null.
	  if (!bInsert) {
		  MyTunesApp.getContext().startService(intent);
	  }
	  return bInsert;
  }

  /**
   * Registers for player updates. When no onNewIntent arrived, it queues the launching intent so
   * that the first onResume handles it.
   */
  @Override
  protected void onStart() {
      super.onStart();
      playerController.addListener(this);
      if (newIntent==null) {
          this.newIntent=getIntent();
      }
  }

  @Override
  protected void onResume() {
	  Intent serviceIntent;
      super.onResume();

      if (newIntent!=null) {
    	  Intent intent=newIntent;
	      dataUri=null;
	      songName=null;
	      playlistName=null;
	      // player_loaded marks an intent as already handled. Resuming with the same intent, as
	      // after restartActivity or returning from another screen, therefore does not start
	      // playback again.
	      if (intent!=null && !intent.getBooleanExtra("player_loaded",Boolean.FALSE)) {
              this.lastIntent=intent;
	          dataUri=intent.getData();
	          songName=intent.getStringExtra("song");
	          playlistName=intent.getStringExtra("playlist");
	          // -1 means no insert position, so startPlayback may ask first. start_song travels
	          // only with a playlist.
	          int insertPos= intent.getIntExtra("insert_songs",-1);
			  int startSong=intent.getIntExtra("start_song", 0);
			  boolean bInsert=false;
	          if (dataUri!=null) {
		          serviceIntent=new Intent(MyTunesApp.getContext(),MyTunesPlayerService.class);
		          serviceIntent.setData(dataUri);
		          bInsert=startPlayback(serviceIntent, insertPos);
	          } else if (songName!=null) {
	        	  serviceIntent=new Intent(MyTunesApp.getContext(),MyTunesPlayerService.class);
		          serviceIntent.putExtra("song", songName);
		          bInsert=startPlayback(serviceIntent, insertPos);
	          } else if (playlistName!=null) {
	        	  serviceIntent=new Intent(MyTunesApp.getContext(),MyTunesPlayerService.class);
		          serviceIntent.putExtra("playlist", playlistName);
				  serviceIntent.putExtra("start_song", startSong);
		          bInsert=startPlayback(serviceIntent, insertPos);
	          } else {
				  serviceIntent=new Intent(MyTunesApp.getContext(),MyTunesPlayerService.class);
				  MyTunesApp.getContext().startService(serviceIntent);
	          }
	          // keep the intent unhandled while the user still has to confirm
	          if (!bInsert) {
	        	  intent.putExtra("player_loaded", Boolean.TRUE);
	          }
	      }
	      this.newIntent=null;
      }

	  // Set on every resume, after any intent is handled. onPause may set it back to false,
	  // depending on screen and player state.
	  MyTunesApp.setPaused(true);
	  playerController.addListener(this,this);
      checkStartup();
  }

  /**
   * Returns true while a EULA or startup message dialog is being shown. The order is: the EULA
   * until accepted, then a due startup message, then any pending dialog. Only if none of those
   * applies does the one-time library refresh run, and its result returns to onError as
   * check_startup.
   */
  private boolean checkStartup() {
	  boolean dialogVisible=true;
	  if (MyTunesApp.eulaAccepted) {
		  if (MyTunesApp.isStartupMessageDue()) {
		      new StartupDialog(this,this).createDialog();
		  } else {
		    if (!showPendingDialog() && this.firstRun) {
    			  firstRun=false;
    			  MyTunesApp.getSearchIndex().refreshLibrary(this,false,"check_startup");
		    }
		    dialogVisible=false;
		  }
	  } else {
		  new EulaDialog(this,this).show();
	  }
	  return dialogVisible;
  }

  @Override
  protected void onPause() {
	  super.onPause();
      playerController.removeListener(this);
      PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
      if (pm!=null) {
    	  if (pm.isScreenOn() || (playerState!=2 && playerState!=3)) {
        	  MyTunesApp.setPaused(false);
    	  }
      }
  }

  @Override
  protected void onDestroy() {
	  super.onDestroy();
  }

  @Override
   public void onConfigurationChanged(Configuration newConfig) {
	   if (MyTunesApp.orientationSetting==0 || lastOrientation!=MyTunesApp.orientationSetting) {
		   recreateLayout();
	   }
	   super.onConfigurationChanged(newConfig);   
   }

   /**
    * Posts PlayerViewRefreshRunnable to the UI thread, so this can be called from player callbacks
    * as well as from lifecycle methods.
    */
   private void recreateLayout() {
       runOnUiThread(new PlayerViewRefreshRunnable(this));
   }

   /** Restarts the activity with the current dialog state. */
   void restartActivity() {
	   Bundle state=new Bundle();
	   saveState(state);
	   Intent intent;
	   if (lastIntent==null) {
		   intent=getIntent();
	   } else {
		   intent=lastIntent;
	   }
	   // The saved bundle rides in the instance_state extra, which onCreate reads when there is no
	   // savedInstanceState. Reusing lastIntent keeps its player_loaded mark, so the relaunch does
	   // not replay the songs.
	   intent.putExtra("instance_state", state);
	   finish();
	   startActivity(intent);
   }

   /**
    * Previous seeks to the start when there is no earlier track, and Next does nothing on the last
    * song. The artwork animation starts before the track change. Menu-style buttons reuse the menu
    * ids of handleMenuAction, while the repeat button cycles modes directly instead of opening
    * dialog 2.
    */
   @Override
   public void onClick(View v) {
	   if (v.equals(playView)) {
		   togglePlayPause();
	   } else if (v.equals(stopView)) {
		   playerController.stop();
	   } else if (v.equals(prevView)) {
		   if (playerController.hasPrevious()) {
			   artworkView.startAnimation(prevAnimation);  
			   playerController.playPrevious(); 
		   } else {
			   playerController.seekTo(0);
		   }
	   } else if (v.equals(prevLongView)) {
		   playerController.seekBackward(0);
	   } else if (v.equals(nextLongView)) {
		   playerController.seekForward(0);
	   } else if (v.equals(nextView)) {
		   if (!playerController.isLastSong()) {
	           artworkView.startAnimation(nextAnimation);
	    	   playerController.playNext();
		   }
	   } else if (v.equals(playlistButton)) {
		   handleMenuAction(3);
	   } else if (v.equals(libraryButton)) {
		   handleMenuAction(2);
	   } else if (v.equals(bookmarksButton)) {
		   handleMenuAction(13);
	   } else if (v.equals(profilesButton)) {
		   handleMenuAction(16);
	   } else if (v.equals(artworkButton)) {
		   handleMenuAction(17);
	   } else if (v.equals(repeatButton)) {
		   playerController.cycleRepeatMode();
	   } else if (v.equals(shuffleButton)) {
		   handleMenuAction(14);
	   } else if (v.equals(equalizerButton)) {
		   Intent intent=new Intent(this,EqualizerView.class);
		   startActivity(intent);
	   } else if (v.equals(timerButton)) {
		   handleMenuAction(18);
	   } else if (v.equals(sleepTimerLayout)) {
		   handleMenuAction(18);
	   } else if (v.equals(volumeView)) {
		   showDialog(11);
	   } else if (v.equals(this.songInfoArea)) {
		   if (currentSong!=null) {
			   showItemTagEditor(currentSong);
		   }
	   } else if (v.equals(this.settingsButton)) {
		   handleMenuAction(6);
	   } else if (v.equals(this.totalTimeView)) {
           playerController.toggleTotalTime();
      } else if (v.equals(this.acceptButton)) {
    	  MyTunesApp.getSearchIndex().saveArtwork(currentSong,this,this);
   	  } else if (v.equals(this.prevImageButton)) {
   		// The browse buttons request artwork at offset -1 or 1, and the menu entry uses 0. Each
   		// also passes the current queue version.
   		downloadArtwork(currentSong,queueVersion,-1,true);
   	  } else if (v.equals(this.nextImageButton)) {
   		downloadArtwork(currentSong,queueVersion,1,true);
	   }
   }

   /**
    * A long click on play stops playback. Returning true consumes the press. Views not handled
    * here return false, leaving the press unconsumed.
    */
   @Override
   public boolean onLongClick(View v) {
	   if (v.equals(this.nextLongView)) {
	       playerController.seekForward(1);
	   } else if (v.equals(this.playView)) {
		   playerController.stop();
	   } else if (v.equals(this.prevLongView)) {
	       playerController.seekBackward(1);
	   } else { 
	     if (v.equals(this.songInfoArea)) {
	       openContextMenu(songInfoArea);
	       return true;
	     }
       return false;
	   }
	   return true;
   }

   /**
    * The item ids are the ones handleMenuAction switches on. Bookmarks, artwork download and sleep
    * timer are disabled unless fullVersion is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   menu.add(0, 2, 0, R.string.browser)
	   		.setIcon(R.drawable.menu_browser);
	   menu.add(0, 3, 0, R.string.song_list)
       		.setIcon(R.drawable.menu_playlist);
	   menu.add(0, 16, 0, R.string.profiles)
       		.setIcon(R.drawable.menu_profiles);
	   menu.add(0, 13, 0, R.string.bookmarks)
               .setIcon(R.drawable.menu_bookmark).setEnabled(MyTunesApp.fullVersion);
	   menu.add(0, 17, 0, R.string.download_artwork)
       		   .setIcon(R.drawable.menu_artwork).setEnabled(MyTunesApp.fullVersion);
	   menu.add(0, 4, 0, R.string.repeat)
               .setIcon(R.drawable.menu_repeat);
	   menu.add(0, 14, 0, R.string.shuffle)
               .setIcon(R.drawable.menu_shuffle);
	   menu.add(0, 18, 0, R.string.sleep_timer)
               .setIcon(R.drawable.menu_timer).setEnabled(MyTunesApp.fullVersion);
	   menu.add(0, 6, 0, R.string.player_settings)
               .setIcon(android.R.drawable.ic_menu_preferences);
	   menu.add(0, 15, 0, R.string.help)
               .setIcon(android.R.drawable.ic_menu_help);
	   menu.add(0, 7, 0, R.string.about)
	   		   .setIcon(android.R.drawable.ic_menu_info_details);
	   menu.add(0, 8, 0, R.string.exit)
	   		   .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	   super.onCreateOptionsMenu(menu);
	   return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
	   boolean menuItemProcessed = handleMenuAction(item.getItemId());
       return menuItemProcessed ? true :super.onOptionsItemSelected(item);
   }

   /**
    * The artist entries need an artist id above 0 or a non-empty artist name. The album entry
    * needs an album id above 0, or an artist plus a non-empty album name. For example, a song with
    * no ids, an empty artist and a named album gets only Details.
    */
   @Override
   public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	   boolean hasArtist=false,hasAlbum=false;
	   if (currentSong!=null && (currentSong.getArtistId()>0 || currentSong.getArtist().length()>0)) {
		   hasArtist=true;
	   }
	   if (currentSong!=null && (currentSong.getAlbumId()>0 || (hasArtist && currentSong.getAlbum().length()>0))) {
		   hasAlbum=true;
	   }
	   menu.add(0,9, 0, R.string.details);
	   if (hasArtist) {
		   menu.add(0,10, 0, R.string.albums_by_artist);
		   menu.add(0,11, 0, R.string.songs_by_artist);
	   }
	   if (hasAlbum) {
		   menu.add(0,12, 0, R.string.show_album);
	   }
	   super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean menuItemSelected = handleMenuAction(item.getItemId());
		return menuItemSelected ? true : super.onContextItemSelected(item);
	}

   /**
    * Android builds each dialog once per id. A null dialog falls back to super, as when cases 6,
    * 7, 14 or 15 find nothing to list or the id is unknown. Most cases keep the dialog in a field
    * so that saveState can record it.
    */
   @Override
	protected Dialog onCreateDialog(int id) {
	   Dialog dialog=null;
	   View view;
	   switch (id) {
	   case 1:
		   dialog=Utils.showAboutDialog(this);
		   eulaDialog=dialog;
		   break;
	   case 2:
		   dialog=new AlertDialog.Builder(this)
            .setTitle(R.string.repeat)
            .setSingleChoiceItems(R.array.repeat_options, repeatMode, new PlayModeListener(this))
            .create();
		   repeatDialog=dialog;
		   break;
	   case 3:
		   dialog=new AlertDialog.Builder(this)
	            .setTitle(R.string.playlist_insert_dialog)
	            .setItems(R.array.playlist_insert_options, new InsertSongsListener(this))
	            .create();
		   insertDialog=dialog;
		   break;
	   case 4: {
		   String[] bookmarkOptions=getResources().getStringArray(R.array.bookmark_options);
		   // The first bookmark option gets the queue's title, or the current playlist string, in
		   // place of {name}.
		   bookmarkOptions[0]=bookmarkOptions[0].replace("{name}", getPlaylistTitle());
		   dialog=new AlertDialog.Builder(this)
	            .setTitle(R.string.bookmarks)
	            .setItems(bookmarkOptions, new BookmarksDialogListener(this))
	            .create();
		   bookmarksDialog=dialog;
		   break;
	   }
	   case 5: {
		   view=LayoutInflater.from(this).inflate(R.layout.bookmark_entry, null);
		   BookmarkSaveListener bookmarkListener=new BookmarkSaveListener(this);
		   dialog=new AlertDialog.Builder(this)
	            .setTitle(R.string.save_bookmark)
	            .setView(view)
				.setPositiveButton(R.string.dialog_ok, bookmarkListener)
	            .setNegativeButton(R.string.dialog_cancel, bookmarkListener)
	            .create();
		   saveBookmarkDialog=dialog;
		   break;
	   }
	   case 6: {
		   String[] bookmarks=MyTunesApp.getIndexStore().getSongListNames();
		   if (bookmarks!=null) {
			   BookmarkLoadListener loadBookmarkListener=new BookmarkLoadListener(this, bookmarks);
			   dialog=new AlertDialog.Builder(this)
			            .setTitle(R.string.load_bookmark)
			            .setItems(bookmarks, loadBookmarkListener)
			            .setNegativeButton(R.string.dialog_cancel, loadBookmarkListener)
			            .create();
			   loadBookmarkDialog=dialog;
		   }
		   break;
	   }
	   case 7: {
		   String[] bookmarks=MyTunesApp.getIndexStore().getSongListNames();
		   if (bookmarks!=null) {
			   BookmarkDeleteListener deleteBookmarkListener=new BookmarkDeleteListener(this, bookmarks);
			   dialog=new AlertDialog.Builder(this)
			            .setTitle(R.string.delete_bookmark)
			            .setItems(bookmarks, deleteBookmarkListener)
			            .setNegativeButton(R.string.dialog_cancel, deleteBookmarkListener)
			            .create();
			   deleteBookmarkDialog=dialog;
		   }
		   break;
	   }
	   case 8:
		   dialog=Utils.showErrorDialog(this, new ConfirmDialogListener(this));
		   startupDialog=dialog;
		   break;
	   case 9:
		   dialog=Utils.showExpiredDialog(this);
		   MyTunesApp.setState(2);
		   detailsDialog=dialog;
		   break;
	   case 10:
       	   dialog=Utils.showOptionsDialog(this,this,10,R.layout.help_player);
       	   helpDialog=dialog;
       	   break;
	   case 11: 
		   LayoutInflater inflater=LayoutInflater.from(this);
		   view=inflater.inflate(R.layout.volume_control, null);
           volumeController=new VolumeBalanceListener(this);
           volumeBar=(SeekBar)view.findViewById(R.id.VolumeBar);
           volumeBar.setOnSeekBarChangeListener(volumeController);
           balanceBar=(SeekBar)view.findViewById(R.id.BalanceBar);
           balanceBar.setOnSeekBarChangeListener(volumeController);
           volumeController.bindLabels(view);
           view.findViewById(R.id.VolumeUp).setOnClickListener(volumeController);
           view.findViewById(R.id.VolumeDown).setOnClickListener(volumeController);
           view.findViewById(R.id.BalanceLeft).setOnClickListener(volumeController);
           view.findViewById(R.id.BalanceRight).setOnClickListener(volumeController);
		   dialog=new AlertDialog.Builder(this)
	       	  .setView(view)
	          .setCancelable(true)
	          .create();
		   // The volume dialog closes on a touch outside it. Its bars are filled in
		   // onPrepareDialog each time it opens.
		   dialog.setCanceledOnTouchOutside(true);
		   break;
	   case 12:
           String[] profileOptions=getResources().getStringArray(R.array.profile_options);
           File dir=MyTunesApp.getContext().getFilesDir();
           boolean profilesExist=false;
           File[] files;
           if (dir!=null && dir.exists()) {
               files=dir.listFiles(PlayerProfile.profileFileFilter());
               if (files!=null && files.length>0) {
                   profilesExist=true;
                }
           }
           // without saved profiles only the first option is offered
           if (!profilesExist) {
        	   profileOptions=new String[]{profileOptions[0]};
           }
		   dialog=new AlertDialog.Builder(this)
	            .setTitle(R.string.profiles)
	            .setItems(profileOptions, new ProfilesDialogListener(this))
	            .create();
		   profilesDialog=dialog;
		   break;
	   case 13: 
		   View layout=LayoutInflater.from(this).inflate(R.layout.text_entry, null);
           ProfileSaveListener profileListener=new ProfileSaveListener(this);
		   dialog=new AlertDialog.Builder(this)
	            .setTitle(R.string.save_profile)
	            .setView(layout)
				.setPositiveButton(R.string.dialog_ok, profileListener)
	            .setNegativeButton(R.string.dialog_cancel, profileListener)
	            .create(); 
		   saveProfileDialog=dialog;
		   break;
	   case 14:
           String[] profileNames=listProfileNames();
           if (profileNames!=null) {
        	   ProfileLoadListener loadListener=new ProfileLoadListener(this, profileNames);
		       dialog=new AlertDialog.Builder(this)
			            .setTitle(R.string.load_profile)
			            .setItems(profileNames, loadListener)
			            .setNegativeButton(R.string.dialog_cancel, loadListener)
			            .create();
		       loadProfileDialog=dialog;
           }  
		   break;
	   case 15:
           String[] profiles=listProfileNames();
           if (profiles!=null) {
        	 ProfileDeleteListener deleteListener=new ProfileDeleteListener(this, profiles);
		     dialog=new AlertDialog.Builder(this)
			            .setTitle(R.string.delete_profile)
			            .setItems(profiles, deleteListener)
			            .setNegativeButton(R.string.dialog_cancel, deleteListener)
			            .create();
		     deleteProfileDialog=dialog;
           }
		   break;
	   case 16: 
		   View timerLayout=LayoutInflater.from(this).inflate(R.layout.sleep_timer, null);
		   SleepTimerDialogListener timerListener=new SleepTimerDialogListener(this);
		   AlertDialog.Builder builder=new AlertDialog.Builder(this)
	            .setTitle(R.string.sleep_timer)
	            .setView(timerLayout)
	            .setNegativeButton(R.string.dialog_close, timerListener);
		   // a running timer can be restarted or cancelled
		   if (MyTunesApp.getPlayer().getSleepDeadline()>0) {
			   builder.setPositiveButton(R.string.dialog_restart, timerListener);
			   builder.setNeutralButton(R.string.dialog_cancel, timerListener);
		   } else {
			   builder.setPositiveButton(R.string.dialog_start, timerListener);
		   }
		   dialog=builder.create();
		   // The listener keeps these spinners for reading later. The stored selections,
		   // defaulting to 4, 0 and 0, are the ones saveSleepTimerSettings writes.
		   timerListener.timerSpinner=(Spinner)timerLayout.findViewById(R.id.SpinnerSleepTime);
		   timerListener.intervalSpinner=(Spinner)timerLayout.findViewById(R.id.SpinnerShakeTime);
		   timerListener.stepSpinner=(Spinner)timerLayout.findViewById(R.id.SpinnerFadeTime);
		   SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		   timerListener.timerSpinner.setSelection(prefs.getInt("bdqas462f3", 4));
		   timerListener.intervalSpinner.setSelection(prefs.getInt("qn3oufl0sg", 0));
		   timerListener.stepSpinner.setSelection(prefs.getInt("yaxn0fsxf4", 0));
		   break;
	   default:
		   break;
	   }
	   return dialog==null ? super.onCreateDialog(id) : dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
       if (openDialogState!=null) {
           try {
        	   dialog.onRestoreInstanceState(openDialogState);
           } catch (Exception ex) { }
           openDialogState=null;
       } else if (id==1) {
           Utils.updateAboutDialog(this,dialog);
	   } else if (id==2) {
           ListView listView=((AlertDialog)dialog).getListView();
           if (listView!=null) {
               // Marks the current repeat mode in the single-choice list each time dialog 2 opens.
               listView.setItemChecked(repeatMode,true);
           }  
       } else if (id==11) {
           if (volumeBar!=null) {
               // The volume bar uses the music stream's own scale, so its max and progress are in
               // stream steps, not percent.
               int maxVolume=getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
               int curVolume=getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
               volumeBar.setMax(maxVolume);
               volumeBar.setProgress(curVolume);
               volumeController.updateVolumeLabel(curVolume);
           } 
           if (balanceBar!=null) {
               // The balance runs from 0 to 40, and the starting value of 20 is the centre. It is
               // read first, as for the volume, because setMax reports the bar's old progress.
               int balance=balanceValue;
               balanceBar.setMax(40);
               balanceBar.setProgress(balance);
               volumeController.updateBalanceLabel(balance);
           } 
       }
       super.onPrepareDialog(id, dialog);
	}

   /**
    * The label comes from the last PlayQueue seen in onResult. It falls back to the current
    * playlist string when no label has arrived.
    */
   final String getPlaylistTitle() {
	   return playlistTitle==null ? getString(R.string.current_playlist) : playlistTitle;
   }
   
   /**
    * Shared by the options menu, the context menu and the buttons. It returns false for unknown
    * ids, so the callers hand the item to super. Id 3 opens the song list with request code 1,
    * which onActivityResult checks.
    */
   private boolean handleMenuAction(int menuId) {
	   boolean actionExecuted=true;
	   Intent intent;
       switch (menuId) {
       case 7:
    	   showDialog(1);
    	   break;
       case 15:
    	   showDialog(10);
           break;
       case 2:
           intent=new Intent(this,BrowserView.class);
           intent.putExtra("clear_history",true);
           startActivity(intent);
           break;
       case 3:
           startActivityForResult(new Intent(this,PlaylistView.class),1);
           break;
       case 16:
    	   showDialog(12);
           break;
       case 13:
    	   showDialog(4);
           break;
       case 4:
    	   showDialog(2);
           break;
       case 14:
           if (playerController!=null) {
               playerController.shuffleQueue(true);
           }
           break;
       case 8:
    	   exitApp();
           break;
       case 6:
           startActivity(new Intent(this,PlayerPreferenceView.class));
           break;
       case 17:
    	   downloadArtwork(currentSong,queueVersion,0,true);
           break;
       case 18:
           showDialog(16);
           break;
       case 9:
    	   showItemTagEditor(currentSong);   
    	   break;
       case 10:
    	   showAlbumsByArtist(currentSong);
    	   break;
       case 11:
    	   showSongsByArtist(currentSong);
    	   break;
       case 12:
    	   showSongsByAlbum(currentSong);
    	   break;
       default: actionExecuted=false;
       }
       return actionExecuted;
   }
   
   /**
    * Stops playback, clears the cache and stops the services before finishing the activity.
    */
   private void exitApp() {
	   MyTunesApp.getPlayer().stopPlayback();
	   MyTunesApp.clearCache();
	   MyTunesApp.stopServices();
	   finish();	   
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   if (requestCode==1) {
		   if (resultCode==12) {
			   playerController.savePlaylistQueue();
		   }
	   } else if (requestCode==4) { 
		   // Result 101 for request 4 reloads the current song's details from the index store and
		   // refreshes its text without reloading artwork.
		   if (resultCode==101 && currentSong!=null) {
			   MyTunesApp.getIndexStore().loadSongDetails(currentSong);
			   updateSongInfo(false);
		   }
	   }
	   super.onActivityResult(requestCode, resultCode, data);   
   }
   
   /**
    * Results are dropped unless the activity is resumed. Type 0 carries a PlayQueue snapshot and
    * 99 a playback error. Type 7 rebuilds the layout if the orientation setting changed, and 8
    * re-enables progress updates.
    */
   @Override
   public final void onResult(int messageType, Object result) {
      PlayQueue playQueue;
      if (isResumed()) {
        if (messageType==0) {
          playQueue=(PlayQueue)result;
          songPosition=playQueue.count;
          // The song display is refreshed only when the song object or the queue version differs.
          // A new version with the same song still refreshes the track numbers.
          boolean changed=!(currentSong==playQueue.currentSong && queueVersion==playQueue.version);
          if (changed) {
              songList=playQueue.items;
              currentSong=playQueue.currentSong;
              if (currentSong!=null) {
                  songDuration=playQueue.duration;
                  if (playQueue.items!=null && playQueue.items.size()>0) {
                      // The queue position is zero-based and the display one-based: position 4 in
                      // 12 items shows track 5 of 12. A missing or empty list shows 1 of 1.
                      trackNumber=playQueue.position+1;
                      trackCount=playQueue.items.size();
                  } else {
                      trackNumber=1;
                      trackCount=1;
                  }
                  queueVersion=playQueue.version;
                  updateSongInfo(true);
              }
          }
		  if (playerState!=playQueue.playerState) {
			// On a state change, play is shown selected only for state 2, and the track and time
			// views are made visible again, undoing any blink phase.
			playView.setSelected(playQueue.playerState==2);
			currentTrackView.setVisibility(View.VISIBLE);
		    currentTimeView.setVisibility(View.VISIBLE);
			totalTimeView.setVisibility(View.VISIBLE);
		  }
		  playerState=playQueue.playerState;
          playlistTitle=playQueue.label;
          if (repeatMode!=playQueue.repeatMode) {
              // The icon array has three entries, so repeatMode must be 0, 1 or 2. Any other
              // value throws.
              repeatButton.setImageResource(repeatIcons[playQueue.repeatMode]);
              repeatMode=playQueue.repeatMode;
          }
          if (equalizerButton!=null && equalizerOn!=playQueue.effectsEnabled) {
              equalizerButton.setImageResource(playQueue.effectsEnabled ? R.drawable.b_equalizer_on : R.drawable.b_equalizer_off);    
              equalizerOn=playQueue.effectsEnabled;
          }
          if (updateProgress) {
              progressBar.setProgress(songPosition);
          }
          // while paused the times blink
          if (playerState==3) {
             // Each update in state 3 counts up. At the second, the times flip and the count
             // resets, so their visibility changes every two updates.
             blinkCount++;
             final int hideDelay=2;
             if (blinkCount>=hideDelay) {
        	   timesVisible=!timesVisible;
        	   blinkCount=0;
        	   currentTimeView.setVisibility(timesVisible ? View.VISIBLE : View.INVISIBLE);
        	   totalTimeView.setVisibility(timesVisible ? View.VISIBLE : View.INVISIBLE);
             }
		  }
          currentTimeView.setText(Utils.formatDuration(songPosition));
          // When isTotalTimeShown() is true the full length is shown, otherwise the remaining time is
          // shown. For example, 240000 minus a position of 60000 shows 180000.
          if (playerController.isTotalTimeShown()) {
        	   totalTimeView.setText(Utils.formatDuration(songDuration));
		  } else {
        	   totalTimeView.setText(Utils.formatDuration(songDuration-songPosition));
		  }
          // A sleepRemaining above zero shows the timer area. With a sleepStopRemaining above zero, both
          // values are shown. Otherwise only sleepRemaining is shown in the max field, and the time
          // field is hidden. The two *Shown flags keep visibility calls to actual changes.
          if (playQueue.sleepRemaining>0) {
        	  if (!this.sleepLayoutShown) {
        		sleepTimerLayout.setVisibility(View.VISIBLE);
        		sleepLayoutShown=true;
        	  }
        	  if (playQueue.sleepStopRemaining>0) {
        		  if (!this.sleepTimeShown) {
            		sleepTimeView.setVisibility(View.VISIBLE);
            		sleepTimeShown=true;
        		  }
       	          sleepTimeView.setText(Utils.formatDuration(playQueue.sleepRemaining));
      		      sleepMaxView.setText(Utils.formatDuration(playQueue.sleepStopRemaining));
        	  }  else {
        		  if (sleepTimeShown) {
        			sleepTimeView.setVisibility(View.GONE);
        			sleepTimeShown=false;
        		  }
        		  sleepMaxView.setText(Utils.formatDuration(playQueue.sleepRemaining));
        	  }
          } else if (sleepLayoutShown) {
       		sleepTimerLayout.setVisibility(View.GONE);
       		sleepLayoutShown=false;
          }
          // Artwork for the next song is fetched without animation and without the gapless flag,
          // once for each distinct next song.
          if (playQueue.nextSong!=null && playQueue.nextSong!=lastSong) {
        	  lastSong=playQueue.nextSong;
        	  loadArtwork(lastSong,false,false);
          }
       } else if (messageType==99) {
           playQueue=(PlayQueue)result;
           // A null lastError reports that the file could not be loaded. Any error object reports
           // that it could not be played.
           if (playQueue.lastError==null) {
        	   Utils.showMessageDialog(this,R.string.playback_error,R.string.unable_to_load_file);
           } else {
               Utils.showMessageDialog(this,R.string.playback_error,R.string.unable_to_play_file);
           }
       } else if (messageType==7) {
    	  if (lastOrientation!=MyTunesApp.orientationSetting) {
    	    recreateLayout();
    	  }
       } else if (messageType==8) {
           this.updateProgress=true;
       }
      }
    }

  /**
   * Requires currentSong to be set. Stars show the rating: rating 3 makes stars 0 to 2 visible,
   * and rating 0 hides all five. The progress bar max becomes the duration, so positions set in
   * onResult use the same units. With updateArtwork, artwork loads with animation and the gapless
   * setting.
   */
  void updateSongInfo(boolean updateArtwork) {
	  titleView.setText(currentSong.getTitle());
	  titleView.setSelected(true);
	  if (albumView!=null) {
		  albumView.setText(currentSong.getAlbum());
	  }
	  if (artistView!=null) {
		  artistView.setText(currentSong.getArtist());
	  }
	  if (artistAlbumView!=null) {
		  artistAlbumView.setText(currentSong.getArtistAlbum());
		  artistAlbumView.setSelected(true);
	  }
	  setTextOrHide(yearView,currentSong.getYearString());
	  setTextOrHide(genreView,currentSong.getGenre());
	  setTextOrHide(fileTypeView,currentSong.getFormatLabel());
	  setTextOrHide(bitrateView,currentSong.getBitrateLabel());
	  for (int i=0;i<5;i++) {
	     starViews[i].setVisibility(this.currentSong.getRating()-1>=i ? View.VISIBLE : View.GONE);
	  }
	  String trackText=getString(R.string.track_number).replace("{current}", Integer.toString(trackNumber)).replace("{total}", Integer.toString(trackCount));
	  currentTrackView.setText(trackText);
	  progressBar.setMax(songDuration);
	  if (updateArtwork) {
	     loadArtwork(currentSong,true,PlayerSettings.gapless);
	  }
  }

  /**
   * Null or empty values remove the view with GONE, so the row closes up instead of leaving a
   * blank.
   */
  private static void setTextOrHide(TextView view, String value) {
	  if (value!=null && value.length()>0) {
		      view.setText(value);
		      view.setVisibility(View.VISIBLE);
	  } else {
		      view.setVisibility(View.GONE);
	  }  	  
  }
  
  private void togglePlayPause() {
	  // Only state 2 pauses. Every other state calls play.
	  if (playerState==2) {
		  playerController.pause();
	  } else {		  
		  playerController.play();
	  }
  }
  
  /**
   * Looked up once and reused afterwards.
   */
  final AudioManager getAudioManager() {
	  if (audioManager==null) {
          audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
      }
	  return audioManager;
  }

  /**
   * The record keeps the zero-based track index in position and the playback position in count.
   * Nothing is saved for a null or empty name. The action is tagged save_song_list, which onError
   * handles.
   */
  void saveBookmark(String name, boolean active) {
	  if (name!=null && name.length()>0) {
		  IndexRecord record=new IndexRecord(3,name,active,songList);
		  record.position=trackNumber-1;
		  record.count=songPosition;
		  MyTunesApp.getSearchIndex().runWithProgress(record,this,this,"save_song_list",R.string.saving_bookmark,0);
	  }
  }

  /**
   * Static; it only sends the name to MyTunesPlayerService in a bookmark extra and ignores null or
   * empty names.
   */
  static void loadBookmark(String name) {
	  if (name!=null && name.length()>0) {
		  Intent intent=new Intent(MyTunesApp.getContext(),MyTunesPlayerService.class);
		  intent.putExtra("bookmark", name);
		  MyTunesApp.getContext().startService(intent);
	  }
  }

  /**
   * Queues DeleteSongListTask under the delete_song_list tag with a waiting title and a deleting
   * message. Null or empty names do nothing.
   */
  void deleteBookmark(String name) {
	  String message=null;
	  if (name!=null && name.length()>0) {
		  IndexActions index=MyTunesApp.getSearchIndex();
		  AsyncAction action=new AsyncAction(this,this);
		  DeleteSongListTask task=new DeleteSongListTask(index,name);
		  String title=getString(R.string.waiting);
		  message=getString(R.string.deleting_bookmark);
		  action.executeQueued("delete_song_list",task,title,message,10);
	  }
  }
  
  /**
   * startAnimation only picks the tag. load_artwork results are drawn by onError, while
   * cache_artwork, for which onError has no branch, leaves the screen unchanged.
   */
  private void loadArtwork(Song song,boolean startAnimation,boolean gapless) {
     ArtworkLoadTask task=new ArtworkLoadTask(this,song,gapless);
     AsyncAction action=new AsyncAction(this,this);
     String actionTag=startAnimation ? "load_artwork" : "cache_artwork";
     action.executeNamed(actionTag,task,"Artwork");
  }

  /**
   * Same as the menu download but at offset 0 and with null instead of this as the first callback.
   */
  void requestArtwork(Song song,int version) {
	  downloadArtwork(song,version,0,false);
  }
  
  /**
   * The offset is -1, 0 or 1 from the browse buttons or the menu. startTask decides whether this
   * activity is passed as the first callback.
   */
  private void downloadArtwork(Song song,int version,int offset,boolean startTask) {
	  // artwork can only be searched for with a known artist and title
	  boolean canAdd=song!=null && song.getArtist()!=null && song.getTitle()!=null 
		  	   	 && song.getArtist().length()>0 && song.getTitle().length()>0
		  	   	 && !song.getArtist().equalsIgnoreCase("unknown") && !song.getTitle().equalsIgnoreCase("unknown");
	  if (canAdd) {
		 MyTunesApp.getSearchIndex().downloadArtwork(song,version,offset,startTask ? this : null,this);
	  }	  
  }

  /** Scales the artwork (or the default image) to the views and caches the result. */
  ArtworkItem createArtworkItem(Bitmap bitmap, String key, int position) {
	  // position is what onError compares with the current song id, so callers pass a song id.
	  // Real artwork gets a background scaled to the main layout and its key as label. Without a
	  // bitmap, the default artwork is used with no background. Nothing is cached or returned when
	  // scaling gives null.
	  ArtworkItem item=null;
	  Drawable background;
	  Bitmap scaled;
	  String label;
	  if (bitmap!=null) {
		  background=BitmapUtils.toDrawable(bitmap,mainLayout.getWidth(),mainLayout.getHeight());
		  scaled=BitmapUtils.scaleBitmap(bitmap,artworkView.getWidth(),artworkView.getHeight());
		  label=key;
	  } else {
		  scaled=BitmapUtils.scaleBitmap(defaultArtwork,artworkView.getWidth(),artworkView.getHeight());
		  label="default_image";
		  background=null;
	  }
	  if (scaled!=null) {
		  item=new ArtworkItem(scaled,position,background,label,orientationMode);
		  MyTunesApp.putCacheEntry(item);
	  }
	  return item;
  }

  /**
   * Receives the outcome of every tagged async action, whether it succeeded or failed, and
   * dispatches on the tag in message.
   */
  @Override
  public final void onError(String message, Object result, Exception e) {
    boolean artworkPosted;
    artworkPosted=false;
    if (message.equals("load_artwork")){
    	if (result!=null) {
            ArtworkItem info=(ArtworkItem)result;
    		// artwork for a song that is no longer current is discarded
    		if (currentSong!=null && currentSong.getId()==info.position) {
    	        // A label equal to the one shown is skipped but still counts as posted, so the
    	        // screen keeps its current artwork.
    	        if (this.lastArtworkKey==null || !info.label.equals(this.lastArtworkKey)) {
		   	        if (info.bitmap!=null) {
			   	        artworkView.setImageBitmap(info.bitmap);
			   	        if (info.drawable!=null) {
				   	        mainLayout.setBackgroundDrawable(info.drawable);
			   	        } else {
				   	        mainLayout.setBackgroundResource(R.color.player_background);
			   	        }
			   	        this.lastArtworkKey=info.label;
			   	        if (artworkButtonsLayout!=null) {
			   	        	if (this.artCacheDirPath==null) {
				   	        	File cacheDir=MyTunesApp.getArtCacheDir();
			   	        	    if (cacheDir!=null) {
			   	        	    	artCacheDirPath=cacheDir.getPath();
			   	        	    }
			   	        	}
			   	        	// Only artwork from the art cache directory gets the accept and browse
			   	        	// buttons. Their fade starts after 10 seconds and lasts 1.6 seconds,
			   	        	// and HideAnimationListener receives its events. The fade object is
			   	        	// built once and reused.
			   	        	boolean inArtCache=artCacheDirPath!=null && info.label!=null ? info.label.startsWith(artCacheDirPath) : false;
			   	        	if (inArtCache) {
			   	        		artworkButtonsLayout.setVisibility(View.VISIBLE);
			                    Animation fade=this.fadeAnimation;
			                    if (fade==null) {
			            		  fade=new AlphaAnimation(1.0f,0.0f);
			            		  fade.setDuration(1600);
			            		  fade.setStartOffset(10000);
			            		  fade.setAnimationListener(new HideAnimationListener(this));
			            		  this.fadeAnimation=fade;
			            		}
			   	        		artworkButtonsLayout.startAnimation(fade);
			   	        	} else {
			   	        		artworkButtonsLayout.setVisibility(View.GONE);
			   	        	}
			   	        }
	   	            }
		        }
    	        artworkPosted=true;
    		}
		}
    	// With no usable artwork, the default image and plain background are shown and the buttons
    	// are hidden. The key is forgotten so that the next real artwork is drawn.
    	if (!artworkPosted) {
    		if (defaultArtwork!=null) {
    			artworkView.setImageBitmap(defaultArtwork);
    		}
    		mainLayout.setBackgroundResource(R.color.player_background);
   	        artworkButtonsLayout.setVisibility(View.GONE);
    		this.lastArtworkKey=null;
    	}
    	waitingArtwork=false;
    } else if (message.equals("save_song_list")) {
        if (result!=null) {
            IndexRecord record=(IndexRecord)result;
            // Only records with sourceId 3, as built by saveBookmark, set the controller's
            // playlist name and active flag.
            if (playerController!=null && record.sourceId==3) {
                playerController.setPlaylistName(record.label,record.active);
            }
        }
    } else if (message.equals("check_startup")) {
        if (e==null && result!=null) {
            ViewState viewState=(ViewState)result;
            // An expanded view state opens dialog 9. Otherwise, a pending error report opens
            // dialog 8.
            if (viewState.expanded) {
                showDialog(9);
            } else if (viewState.errorReportPending) {
                showDialog(8);
            }
        }
    } else if (message.equals("eula_processed")) {
	   // Here the flag means accepted: a Boolean true with no error continues startup, and
	   // anything else, including null, exits the app.
	   if (result!=null && e==null) {
		       artworkPosted=((Boolean)result).booleanValue();
	   } else {
	       artworkPosted=false;
	   }
	   if (artworkPosted) {
           checkStartup();
       } else {
	       exitApp();
       }
    } else if (message.equals("startup_message")) {
        checkStartup();
    } else if (message.equals("download_artwork")) {
    	if (e==null && result!=null) {
    		TrackInfo info=(TrackInfo)result;
			if (info!=null) {
				this.playerController.onTrackInfo(info.artworkIndex, info);
			}
    	}
    } else if (message.equals("save_artwork")) {
    	if (e==null && result!=null && result.equals(Boolean.TRUE)) {
    		if (artworkButtonsLayout!=null) {
    			artworkButtonsLayout.setVisibility(View.GONE);
    		}
    		// After a successful save, the cache is cleared and the key forgotten. Every song in
    		// songList with the current song's album id then takes its artwork path.
    		MyTunesApp.clearCache();
    		this.lastArtworkKey=null;
    		if (currentSong!=null && songList!=null) {
    		    int albumId=currentSong.getAlbumId();
    		    for (Object obj : songList) {
    		        Song song=(Song)obj;
				    if (song.getAlbumId()==albumId) {
				        song.setArtworkPath(currentSong.getArtworkPath());
		            }
			    }
    		}
    	} else {
    		showMessage(R.string.save_artwork_error,R.string.unable_to_save_artwork);
    	}
    }

  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
 	  // Gestures on the artwork are used only while areArtworkGesturesEnabled() is true. Returning false lets
 	  // the touch go on to other handlers.
 	  if (view==this.artworkView && playerController.areArtworkGesturesEnabled()) {
 	     return gestureDetector.onTouchEvent(event);
 	  }
 	  return false;
  }

  /**
   * Writes the same keys that dialog 16 reads for its spinner selections. commit writes them
   * synchronously.
   */
  void saveSleepTimerSettings(int sleepTime, int shakeTime, int fadeTime) {
	  SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
	  editor.putInt("bdqas462f3", sleepTime);
	  editor.putInt("qn3oufl0sg", shakeTime);
	  editor.putInt("yaxn0fsxf4", fadeTime);
	  editor.commit();
  }
 
   /**
    * Returns true because GestureDetector reports fling, tap and long press only for gestures
    * whose down event was accepted.
    */
   @Override
   public boolean onDown(MotionEvent e) {
       return true; 
   }
   
   /**
    * Positions are fractions of the artwork size, and the end point must lie between 10% and 90%
    * of its height. Horizontal travel over a quarter of the width changes track. For example, 0.8
    * to 0.5 is leftward by 0.3 and plays the next track unless on the last. Rightward travel plays
    * the previous track unless at the start.
    */
   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	   boolean handled=true;
	   
	   // swipes near the top or bottom edge of the artwork are ignored
	   final double edgeMargin=0.1D;
	   double yFrom=e2.getY()/artworkView.getHeight();
	   if (!(yFrom<edgeMargin) && !(yFrom>(1-edgeMargin))) {
	     double xFrom=e1.getX()/artworkView.getWidth();
	     double xTo=e2.getX()/artworkView.getWidth();
	     float absDelta=0.25f;
	     if ((xFrom-xTo)>absDelta) { 
		   if (!playerController.isLastSong()) {
		     artworkView.startAnimation(nextAnimation);
		     playerController.playNext();
		   }
	     } else if ((xTo-xFrom)>absDelta) {
		   if (!playerController.isAtStart()) {
		     artworkView.startAnimation(prevAnimation);
		     playerController.playPrevious();
		   }
	     } else {
		   handled=false;
	     }
	   } else {
		   handled=false;
	   }
	   return handled;
	}
 
	   /**
	    * Uses the same edge band as a fling. The left 30% seeks backward, the middle stops, and
	    * the right 30% seeks forward, all with mode 1 where taps use 0.
	    */
	   @Override
	   public void onLongPress(MotionEvent e) {
	       double yFrom=e.getY()/artworkView.getHeight();
		   final double edgeMargin=0.1D;
		   if (!(yFrom<edgeMargin) && !(yFrom>(1-edgeMargin))) {
	           double xFrom=e.getX()/artworkView.getWidth();
		       if (xFrom<0.3) {
		           playerController.seekBackward(1);
		       } else if (xFrom<0.7) {
			       playerController.stop();
		       } else {
		    	   playerController.seekForward(1);
		       }
		   }
	   }
	   
	   @Override
	   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		   return false;
	   }

	   @Override
	   public void onShowPress(MotionEvent e) {
	   }

	   // with ignoreFirstTap on, a tap after more than 15 seconds without taps is swallowed
	   @Override
	   public boolean onSingleTapUp(MotionEvent e) {
		  boolean handled=false;
		  long previousTapTime=lastKeyTime;
		  lastKeyTime=SystemClock.uptimeMillis();
		  if (!playerController.shouldIgnoreFirstTap() || MyTunesApp.requestCode.get()!=1 || (lastKeyTime-previousTapTime<=15*1000)) {
			   double edgeMargin=0.1D;
			   double yFrom=e.getY()/artworkView.getHeight();
			   if (!(yFrom < edgeMargin) && !(yFrom > (1-edgeMargin))) {
			       double xFrom=e.getX()/artworkView.getWidth();
				   if (xFrom<0.3) {
					   playerController.seekBackward(0);
				   } else if (xFrom<0.7) {
					   togglePlayPause();
				   } else {
				       playerController.seekForward(0);
				   }
				   handled=true;
			   }
		  }
		  return handled;
	   }
	   
	   /**
	    * Dropping the help dialog reference keeps saveState from recording it after it closes.
	    */
	   @Override
	   public final void onOptionsDialogClosed(int type) {
        if (type==10) {
            this.helpDialog=null;
        }
      }

    @Override
    public final void onNotify(int type) {
        String error="In onNotify: "+type;
    }

  /**
   * Returns the sorted profile names found in the files directory. It returns null when there are
   * none, which makes dialogs 14 and 15 fall back to super.
   */
  private static String[] listProfileNames() {
      String[] profileNames=null;
      File dir=MyTunesApp.getContext().getFilesDir();
      if (dir!=null && dir.exists()) {
    	  File[] files=dir.listFiles(PlayerProfile.profileFileFilter());
          if (files!=null && files.length>0) {
              profileNames=new String[files.length];
              int i=0;
              for (File file : files) {
                  profileNames[i++]=PlayerProfile.profileNameFromFile(file.getName());
              }
              Arrays.sort(profileNames);
          }
      }
      return profileNames;
  }
  
  /**
   * Removes the file built from the profile name in the files directory, if that file exists.
   */
  public static void deleteProfile(String name) {
      File dir=MyTunesApp.getContext().getFilesDir();
      if (dir!=null && dir.exists()) {
    	  File file=new File(dir,PlayerProfile.profileFileName(name));
          if (file.exists()) {
              file.delete();
          }
      }
  }
}
