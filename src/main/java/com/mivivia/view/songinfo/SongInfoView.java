/*
 * Shows one song's details, lets the user rate it, reset its play count, fetch artwork or open the
 * tag editor, and refreshes the views after each change. The song comes from an intent extra in
 * onCreate, or, when the intent carries a Uri, is loaded asynchronously in onResume and delivered
 * to onError with the action "load_songs". Artwork downloads and saves also report back through
 * onError, which changes the song and calls updateViews. updateViews sets hasArtwork, which
 * onResume and onError read to decide whether to start an automatic artwork download. Star taps
 * and the rating dialog share one SongRatingListener, which writes the new rating and calls
 * updateViews again.
 */
package com.mivivia.view.songinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.OptionsDialogListener;
import com.mivivia.android.util.Utils;
import com.mivivia.android.util.BitmapUtils;
import com.mivivia.music.index.SongIndex;
import com.mivivia.music.library.Song;
import com.mivivia.music.util.TrackInfo;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.Logger;

import java.io.File;
import java.io.InputStream;

public class SongInfoView extends MyTunesActivity implements View.OnClickListener, 
													ErrorCallback, OptionsDialogListener {
    
	private TextView titleView = null;
	private TextView albumView = null;
	private TextView artistView = null;
	private TextView timeView = null;
	private TextView yearView = null;
	private TextView trackView = null;
	private TextView filenameView = null;
	private TextView genreView = null;
	private TextView playCountView = null;
	private TextView replayGainView = null;
	private TextView fileTypeView = null;
	private ImageView artworkView = null;
	/**
	 * Holds the five stars in display order, and updateViews lights star i only when the rating is
	 * greater than i.
	 */
	private ImageView[] starViews = null;
	
	/**
	 * Set only when the launching intent has a Uri, and onResume then loads the song from it
	 * because no song was passed.
	 */
	private Uri dataUri = null;
	/**
	 * Package-visible so SongRatingListener can read the current song's id and set its rating.
	 */
	Song song = null;
	private SongRatingListener ratingListener = null;
	
    private LinearLayout replayGainLayout = null;
    private ImageButton acceptButton = null;
    private ImageButton prevImageButton = null;
    private ImageButton nextImageButton = null;
    private LinearLayout artworkButtonsLayout = null;
    
    /**
     * Looked up lazily in updateViews, and artwork whose path starts with this directory makes the
     * accept and browse buttons visible.
     */
    private String artCacheDirectory = null;
    /**
     * Recomputed by every updateViews call, and false lets onResume and onError start an automatic
     * artwork download.
     */
    private boolean hasArtwork = false;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.song_info);
        setCurrentPage("SongDetails.htm");
        
        // Initialize reference to views
        titleView = (TextView)findViewById(R.id.TextTitle);
        albumView = (TextView)findViewById(R.id.TextAlbum);
        artistView = (TextView)findViewById(R.id.TextArtist);
        timeView = (TextView)findViewById(R.id.TextTime);
        trackView = (TextView)findViewById(R.id.TextTrack);
        yearView = (TextView)findViewById(R.id.TextYear);
        filenameView = (TextView)findViewById(R.id.TextFilename);
        genreView = (TextView)findViewById(R.id.TextGenre);
        artworkView = (ImageView)findViewById(R.id.ImageArtwork);
        starViews = new ImageView[]{ (ImageView)findViewById(R.id.ImageStar1), 
        			(ImageView)findViewById(R.id.ImageStar2), 
        			(ImageView)findViewById(R.id.ImageStar3), 
        			(ImageView)findViewById(R.id.ImageStar4), 
        			(ImageView)findViewById(R.id.ImageStar5) };
        playCountView = (TextView)findViewById(R.id.TextPlayCount);
        replayGainView = (TextView)findViewById(R.id.TextReplayGain);
        fileTypeView = (TextView)findViewById(R.id.TextFileType);
        
        // Hidden by updateViews when the full version is off.
        replayGainLayout = (LinearLayout)findViewById(R.id.LayoutReplayGain);
        
        // One listener serves both the star taps, which open dialog 1, and the item picks inside
        // that dialog.
        ratingListener = new SongRatingListener(this);
        // Assign a click listener to each star view.
        for(ImageView imageView: starViews) {
        	imageView.setOnClickListener( ratingListener );
        }
        
        // Artwork buttons
        artworkButtonsLayout = (LinearLayout)findViewById(R.id.LayoutArtworkButtons);
        acceptButton = (ImageButton)findViewById(R.id.ButtonAccept);
        prevImageButton = (ImageButton)findViewById(R.id.ButtonPrevImage);
        nextImageButton = (ImageButton)findViewById(R.id.ButtonNextImage);
        // The artwork buttons are null-checked one by one, because findViewById returns null when
        // the layout has no such id.
        if(acceptButton != null) {
        	acceptButton.setOnClickListener(this);
        }
        if(prevImageButton != null) {
        	prevImageButton.setOnClickListener(this);
        }
        if(nextImageButton != null) {
        	nextImageButton.setOnClickListener(this);
        }
    	        
        // Retrieve information passed to our activity.
        dataUri = getIntent().getData();
        // Sources in order of precedence are the Uri, then a "context_item" key into the app's
        // extras, then serialized "song_data", and with none of these the song stays null and
        // onResume does nothing.
        if(dataUri == null) {
        	// No Uri was passed, there should be at least one extra item.
            String key = getIntent().getStringExtra("context_item");
            if(key != null) {
                // The Song object itself is fetched from the app's in-memory extras by this key,
                // so no copy is built from text.
                song = (Song)MyTunesApp.getExtra(key);
            } else {
	        	String songData = getIntent().getStringExtra("song_data");
	        	if(songData != null) {
	        		song = new Song( songData );
	        	}
            }
        }
        // Default result, which a rating change or an edited tag later replaces with 101.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if(song != null) {
    		// A file size below 1 is taken to mean the details were never loaded, so they are read
    		// from the index before the views are filled.
    		if(song.getFileSize() < 1) {
    			MyTunesApp.getIndexStore().loadSongDetails(song);
    		}
    		updateViews();
    		if(hasArtwork == false && MyTunesApp.fullVersion && MyTunesApp.autoDownloadArtwork) {
    			// Load artwork automatically.
    			browseArtwork(song, 0);
    		}
    	} else if(dataUri != null) {
    		// Request details.
    		if(dataUri.toString().toLowerCase().startsWith( "file:" )) {
    			// File Uri
    			MyTunesApp.getSongLibrary().loadFile(
    					new File(dataUri.getPath()), MyTunesApp.importMissingSongs, this, this, "load_songs");
    		} else {
    			// Content Uri
    			MyTunesApp.getSongLibrary().loadUri(dataUri, this, this, "load_songs");
    		}
    	}
    }
    
    @Override
    protected void onStop() {
    	// Pairs with the saveState call that onError makes before applying a downloaded TrackInfo
    	// to the song.
    	if(song != null) {
    		song.restoreState();
    	}
    	super.onStop();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
        // Dialog 1 is the rating list, where ratingListener takes the picked index as the new
        // rating, and dialog 2 is the help options dialog.
        switch(id) {
        // Show a list of ratings.
        case 1:
            alertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.set_rating)
            .setItems(R.array.rating_list, ratingListener)
            .create();
            break;
            
        case 2:
        	alertDialog = Utils.showOptionsDialog(this, this, 2, 
        			R.layout.help_song_info);
        }
        // Any other dialog id is left to the superclass.
        if(alertDialog == null) {
        	return super.onCreateDialog(id);
        } else {
        	return alertDialog;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// These menu ids match the cases in onOptionsItemSelected, and the artwork download and
    	// tag editing items are added only in the full version.
    	menu.add(0, 5, 0, R.string.set_rating).setIcon( R.drawable.menu_star );
    	menu.add(0, 6, 0, R.string.reset_play_count).setIcon( R.drawable.menu_refresh );
    	if(MyTunesApp.fullVersion) {
    		menu.add(0, 9, 0, R.string.download_artwork).setIcon( R.drawable.menu_artwork );
    		menu.add(0, 7, 0, R.string.edit_tag).setIcon( R.drawable.menu_edit );
    	}
    	menu.add(0, 10, 0, R.string.help).setIcon( R.drawable.menu_help );
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        
        case 5:
        	showDialog(1);
        	break;
        	
        case 6:
        	// Clears both play counters in the database row and in memory, then shows the new
        	// total, and does nothing when no song is loaded.
        	if(song != null) {
	            SongIndex indexStore = MyTunesApp.getIndexStore();
	            int songId = song.getId();
	            indexStore.getDatabase().execSQL(
	            		"UPDATE song SET play_count = 0, local_play_count = 0 WHERE song_id = ?", 
	            		new Object[]{Integer.valueOf(songId)});
	            // The in-memory counters are reset as well, so getTotalPlays reports 0 without a
	            // reload.
	            song.setSecondaryPlays(0);
	            song.setPrimaryPlays(0);
	            if(playCountView != null) {
	            	playCountView.setText( Integer.toString(song.getTotalPlays()) );
	            }
        	}
        	break;
        	
        case 9:
        	if(MyTunesApp.fullVersion) {
        		browseArtwork(song, 0);
        	}
        	break;
        	
        case 7:
    		showItemTagEditor(song);
    		break;
    		
        case 10:
        	showDialog(2);
        	break;
        	    	
        default:
            // Items this activity does not own go to the superclass, and its answer is returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
	/**
	 * The star views use ratingListener instead, so this handler only sees the three artwork
	 * buttons, which it tells apart by comparing view identity.
	 */
	@Override
	public void onClick(View v) {
		// Check which button was pressed.
		if(v.equals(acceptButton)) {
			// Save artwork.
            MyTunesApp.getSearchIndex().saveArtwork(song, this, this);
		} else if(v.equals(prevImageButton)) {
			browseArtwork(song, -1);
		} else if(v.equals(nextImageButton)) {
			browseArtwork(song, 1);
		}
	}
	
	/**
	 * Returns silently unless a song is loaded, its artist and title are non-empty and neither is
	 * "unknown" (in any case). Callers pass offset 0 on load and -1 or +1 from the arrow buttons.
	 */
	private void browseArtwork(Song target, int offset) {
		// Make sure we have artist and album name to download artwork.
        boolean artRequired = song != null && (song.getArtist().length() > 0 && song.getTitle().length() > 0) &&
        						(!song.getArtist().equalsIgnoreCase("unknown") &&
        							!song.getTitle().equalsIgnoreCase("unknown"));
        // An unusable artist or title means no download starts, so this method makes no callback.
        if(!artRequired) {
        	return;
        }
        // Start task to download artwork.
        MyTunesApp.getSearchIndex().downloadArtwork(target, 0, offset, this, this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A child activity started with request code 4 that returns 101 has changed the song, so
    	// that result is passed on to this activity's caller and the views are refreshed.
    	switch(requestCode) {
    	
    	case 4:
    		if(resultCode == 101) {
    			setResult(101);
    			updateViews();
    		}
    		break;
    		
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    final void updateViews() {
    	// Reset first, so a song with no artwork path, or whose image fails to decode, ends up
    	// with the artwork view hidden.
    	hasArtwork = false;
    	if(song != null) {
        titleView.setText(song.getTitle());
        String artworkPath = song.getArtworkPath();
        // A null path skips all artwork handling, and the image view is hidden below.
        if(artworkPath != null) {
        	Bitmap bitmap = null;
			// Check for embedded artwork.
			if(artworkPath.equals("tag")) {
            	InputStream is = MyTunesApp.getTagEntry(song.getPath()).tag.getArtworkStream();
            	if(is != null) {
            		bitmap = BitmapUtils.decodeSampledStream(is, 800, 800);
            		try {
            			// Closed once decoding is done, and a failure to close is ignored because
            			// the bitmap is already built.
            			is.close();
            		} catch(Exception e) {}
            	}
			} else {
				// Load physical file.
            	if((new File( artworkPath )).exists()) {
            		// Taken only when the file exists, and a missing file leaves the bitmap null,
            		// so no artwork is shown.
            		bitmap = BitmapUtils.decodeSampledFile(artworkPath, 800, 800);
            	}
			}
			if(bitmap != null) {
				artworkView.setImageBitmap(bitmap);
				hasArtwork = true;
				// Show artwork buttons?
	            if(artworkButtonsLayout != null) {
	                // Looked up once and then reused on later refreshes.
	                if(artCacheDirectory == null) {
	                    artCacheDirectory = MyTunesApp.getArtCacheDir().getPath();
	                }
	                // For example, an image file inside the art cache shows the accept, previous
	                // and next buttons, while embedded "tag" artwork or a file elsewhere hides
	                // them.
	                artworkButtonsLayout.setVisibility(artworkPath != null && 
	                        artworkPath.startsWith(artCacheDirectory)? View.VISIBLE : View.GONE);
	            }
			}
        }
        artworkView.setVisibility(hasArtwork? View.VISIBLE : View.GONE);
        albumView.setText(song.getAlbum());
        artistView.setText(song.getArtist());
        timeView.setText(Utils.formatDuration(song.getDuration()));
        trackView.setText( Integer.toString( song.getTrackNumber() ) );
        yearView.setText( Integer.toString(song.getYear()) );
        filenameView.setText(song.getPath());
        genreView.setText(song.getGenre());
        
    	int songRating = song.getRating();
    	// Update star image views based on rating.
		for(int i=0; i<5; i++) {
			// For example, a rating of 3 lights stars 0, 1 and 2 and greys out 3 and 4, a rating
			// of 0 or below greys all five, and 5 or more lights all five.
			starViews[i].setImageResource( songRating > i? 
					R.drawable.star : R.drawable.star_gray );
		}
		
		// Update play count
		playCountView.setText( Integer.toString(song.getTotalPlays()) );
		fileTypeView.setText( song.getDetailLabel() );
		
		// Lists the track gain and then the album gain, each only when it is non-zero, and joins
		// them with a comma only if both appear, so when only the album gain is set the text has
		// no leading comma and when both are zero it is empty.
		if(MyTunesApp.fullVersion) {
			// Update replay gain view.
			StringBuilder rg = new StringBuilder();
			if(song.getPreferredGain() != 0) {
				rg.append( song.getPreferredGain() ).append(" db ").append(
						getText(R.string.replay_gain_track));
			}
			if(song.getAlternateGain() != 0) {
				if(rg.length() > 0) {
					rg.append( ", " );
				}
				rg.append( song.getAlternateGain() ).append(" db ").append(
								getText(R.string.replay_gain_album));
			}
			replayGainView.setText(rg.toString());
		} else {
			// Outside the full version the whole replay gain row is hidden, not just emptied.
			replayGainLayout.setVisibility(View.GONE);
		}
    	}
    }
    
	@Override
	public final void onError(String action, Object data, Exception e) {
		// Any callback that arrives while isCreated reports false is dropped.
		if(isCreated() == true) {
			// Successful results also come through here, and a null exception together with
			// non-null data means success.
			if(action.equals("load_songs")) {
				// We were loading songs.
				if(e == null && data != null) {
					song = (Song)data;
					updateViews();
					if(hasArtwork == false && MyTunesApp.autoDownloadArtwork) {
						// Load artwork automatically.
						browseArtwork(song, 0);
					}
				} else {
		            if(e != null) {
		                Logger.logError("SongInfoView", "Unable to load songs.", e);
		            }
					// A reported exception and an empty result both show the same message, but
					// only the exception is logged.
					showMessage(R.string.file_system_error, 
								R.string.unable_to_load_songs);
				}
			} else if(action.equals("download_artwork")) {
				if(e != null) {
                    showMessage( R.string.download_artwork_error, 
                                 R.string.unable_to_download_artwork);
                } else if(data != null) {
                	// Update view.
                	TrackInfo trackInfo = (TrackInfo)data;
                    // Only a found match changes the song, and its previous state is saved first
                    // so the saveState and restoreState pair in onStop has it.
                    if(trackInfo != null && trackInfo.found) {
                    	// Update song and view.
                    	song.saveState();
                    	song.setTitle(trackInfo.title);
                    	song.setArtist(trackInfo.artist);
                    	song.setAlbum(trackInfo.album);
                        // The downloaded image path is set here, and updateViews then shows the
                        // accept and browse buttons when that path lies in the art cache.
                        song.setArtworkPath(trackInfo.image);
                        updateViews();
                    }
                }
			} else if(action.equals("save_artwork")) {
                boolean result = false;
                // Success requires no exception and data equal to Boolean.TRUE, and anything else,
                // including a null result, shows the save error.
                if(e == null && data != null && data.equals(Boolean.TRUE)) {
                	result = true;
                    // Hide artwork buttons.
                    if(artworkButtonsLayout != null) {
                        artworkButtonsLayout.setVisibility(View.GONE);
                    }
                }
                if(!result) {
                    // Display error message.
                    showMessage(R.string.save_artwork_error, 
                    		R.string.unable_to_save_artwork);
                }
			}
		}
	}
    
	/**
	 * Nothing needs to happen when the help dialog closes.
	 */
	@Override
	public final void onOptionsDialogClosed(int dialogId) {}
}
