/*
 * Lets the user edit a song's title, artist, album, year, track, genre and comment, and writes the
 * changes to the file's tag and to the song entry. The song arrives as an intent extra or is
 * loaded asynchronously from the intent Uri, and that result comes back through onError under
 * "load_songs", which fills the fields. On save, each field is compared with the tag and only the
 * differences are applied, while the matching media store values are collected for a TagSaveTask
 * run by an AsyncAction. getTagData loads the tag lazily into tagData, which TagSaveTask later
 * reads, and GenreListener fills genreEdit from the genre dialog.
 */
package com.mivivia.view.songinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivivia.music.library.Song;
import com.mivivia.music.util.Genres;
import com.mivivia.music.util.TagFile;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.mytunes.Logger;
import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * \brief TagEditor Activity.
 * 
 * Creates editor with music tag views and writes changes to tag.
 *
 */
public class TagEditorView extends MyTunesActivity implements View.OnClickListener, ErrorCallback {

    private TextView headingView = null;
    private EditText titleEdit = null;
    private EditText albumEdit = null;
    private EditText artistEdit = null;
    private EditText yearEdit = null;
    private EditText trackEdit = null;
    private EditText unusedEdit = null;
    /**
     * Package-visible so GenreListener can write the picked genre into it.
     */
    EditText genreEdit = null;
    private EditText commentEdit = null;
    private ImageButton genreSearchButton = null;
    private Button saveButton = null;
    private Button cancelButton = null;
    
    private Uri dataUri = null;
    
	/**
	 * Package-visible because TagSaveTask reads its id, path and media id.
	 */
	Song song = null;
	/**
	 * Stays null until getTagData runs, and TagSaveTask writes the tags only when it has been set.
	 */
	TagFile tagData = null;
    
    /**
     * Set when the activity is recreated from saved state, so the first populateFields call skips
     * filling and keeps the text the framework restored.
     */
    private boolean restoring = false;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_editor);
        
        headingView = (TextView)findViewById(R.id.TextHeading);
        // Get tag field views.
        titleEdit = (EditText)findViewById(R.id.EditTitle);
        albumEdit = (EditText)findViewById(R.id.EditAlbum);
        artistEdit = (EditText)findViewById(R.id.EditArtist);
        yearEdit = (EditText)findViewById(R.id.EditYear);
        trackEdit = (EditText)findViewById(R.id.EditTrackNo);
        genreEdit = (EditText)findViewById(R.id.EditGenre);
        genreSearchButton = (ImageButton)findViewById(R.id.SearchGenre);
        commentEdit = (EditText)findViewById(R.id.EditComment);
        // Get button views.
        saveButton = (Button)findViewById(R.id.ButtonSave);
        cancelButton = (Button)findViewById(R.id.ButtonCancel);
        // Assign click listener to buttons.
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        genreSearchButton.setOnClickListener(this);
     // Set numeric filter for views expecting numbers only.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance();
        // Limits track and year to digits, but an empty field still fails to parse on save, and
        // that failure is logged while the old value is kept.
        trackEdit.setKeyListener(keyListener);
        yearEdit.setKeyListener(keyListener);
        
        // Keep the soft keyboard hidden when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Retrieve information passed to this activity.
        dataUri = getIntent().getData();
        if(dataUri == null) {
        	String songData = getIntent().getStringExtra("TagEditorView_SongData");
        	if(songData != null) {
        		song = new Song( songData );
        	}
        }
        dataUri = getIntent().getData();
        // The "context_item" key wins over serialized song data, and when a Uri is present the
        // song stays null until onResume loads it.
        if(dataUri == null) {
        	// No Uri was passed, there should be at least one extra item.
            String key = getIntent().getStringExtra("context_item");
            if(key != null) {
                song = (Song)MyTunesApp.getExtra(key);
            } else {
	        	String songData = getIntent().getStringExtra("TagEditorView_SongData");
	        	if(songData != null) {
	        		song = new Song( songData );
	        	}
            }
        }
        if(savedInstanceState != null) {
        	// Activity was previously created.
        	restoring = true;
        }
        // Replaced with 101 as soon as a save starts, which tells the caller to refresh.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// A load from the Uri answers through onError, which calls populateFields once the song
    	// arrives.
    	if(song != null) {
    		populateFields();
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
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
        switch(id) {
        
        case 2:
        	// The same sorted array feeds both the list and GenreListener, so the clicked position
        	// always indexes the name the user saw.
        	Collection<String> genres = Genres.getGenreNames();
        	String[] genreArray = genres.toArray(new String[genres.size()]);
        	Arrays.sort(genreArray);
            alertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.select_genre)
            .setItems(genreArray, new GenreListener(this, genreArray))
            .create();
            break;
        }
        if(alertDialog == null) {
        	return super.onCreateDialog(id);
        } else {
        	return alertDialog;
        }
    }
    
    /**
     * Returns the tag data for this song, loading it on first use.
     * @return The tag data for this song.
     */
    private TagFile getTagData() {
    	// Requires a non-null song, and once loaded the entry is reused for every later call.
    	if(tagData == null) {
    		tagData = MyTunesApp.getTagEntry(song.getPath());
    	}
    	return tagData;
    }
    
    /**
     * Writes fields of the song and its tag data to views.
     * 
     * The tag data is loaded and stored as tagData.
     */
    private void populateFields() {
    	// Clears the flag on its first use, so only the first resume after recreation skips
    	// filling and later resumes overwrite the fields from the song.
    	if(restoring) {
    		restoring = false;
    		return;
    	}
    	if(song != null) {
    		TagFile tagFile = getTagData();
            headingView.setText( song.getPath() );
            titleEdit.setText( song.getTitle() );
            artistEdit.setText( song.getArtist() );
            albumEdit.setText( song.getAlbum() );
            yearEdit.setText( Integer.toString( song.getYear() ) );
            genreEdit.setText( song.getGenre() );
            // The comment is the only field read from the tag instead of the song.
            commentEdit.setText( tagFile.tag.getComment() );
            trackEdit.setText( Integer.toString( song.getTrackNumber() ) );
    	}
    }
    
    @Override
	public void onClick(View v) {
		// Check which button was pressed.
		if(v.equals(cancelButton)) {
			finish();
		} else if(v.equals(saveButton)) {
			// Counts the fields whose trimmed text differs from the tag, and each change updates
			// the tag, most also update the song, and artist, album, title, year and track also
			// add a media store column.
			int tagCount = 0;
			String data = null;
			ContentValues tagValues = new ContentValues();
			// Get string from artist view.
			TagFile tagFile = getTagData();
			// Each field has its own try block, so a failure on one field is logged and the
			// remaining fields are still saved.
			try {
				data = artistEdit.getText().toString().trim();
				if(!tagFile.tag.getArtist().equals(data)) {
					// Tag changed!
					tagFile.tag.setArtist(data);
					// Change in song entry too.
					song.setArtist(data);
					tagValues.put( MediaStore.Audio.AudioColumns.ARTIST, data);
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving artist: " + data, e);
			}
			
			try {
				data = albumEdit.getText().toString().trim();
				if(!tagFile.tag.getAlbum().equals(data)) {
					// Tag changed!
					tagFile.tag.setAlbum(data);
					song.setAlbum(data);
					tagValues.put( MediaStore.Audio.AudioColumns.ALBUM, data);
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving album: " + data, e);
			}

			try {
				data = titleEdit.getText().toString().trim();
				if(!tagFile.tag.getTitle().equals(data)) {
					// Tag changed!
					tagFile.tag.setTitle(data);
					song.setTitle(data);
					tagValues.put( MediaStore.Audio.AudioColumns.TITLE, data);
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving title: " + data, e);
			}

			try {
				// A comment change touches only the tag, with no song field and no media store
				// column.
				data = commentEdit.getText().toString().trim();
				if(!tagFile.tag.getComment().equals(data)) {
					// Tag changed!
					tagFile.tag.setComment(data);
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving comment: " + data, e);
			}

			try {
				data = yearEdit.getText().toString().trim();
				// Empty or out-of-range input throws here and leaves the year unchanged.
				int year = Integer.parseInt(data);
				if(tagFile.tag.getYear() != year) {
					// Tag changed!
					tagFile.tag.setYear(year);
					// Change in song entry too.
					song.setYear(year);
					tagValues.put( MediaStore.Audio.AudioColumns.YEAR, Integer.valueOf( year ));
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving year: " + data, e);
			}

			try {
				data = trackEdit.getText().toString().trim();
				int trackNo = Integer.parseInt(data);
				if(tagFile.tag.getTrack() != trackNo) {
					// Tag changed!
					tagFile.tag.setTrack(trackNo);
					// Change in song entry too.
					song.setTrackNumber(trackNo);
					tagValues.put( MediaStore.Audio.AudioColumns.TRACK, Integer.valueOf( trackNo ));
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving track number: " + data, e);
			}
            
			try {
				// A genre change updates the tag and the song but adds no media store column.
				data = genreEdit.getText().toString().trim();
				if(!tagFile.tag.getGenre().equals(data)) {
					// Tag changed!
					tagFile.tag.setGenre(data);
					song.setGenre(data);
					tagCount ++;
				}
			} catch(Exception e) {
				Logger.logError("TagEditorView", "Error saving genre: " + data, e);
			}
			
			// With no changed field nothing is written and the result stays RESULT_OK, while
			// editing only the comment gives a tagCount of 1 and leaves tagValues empty.
			if(tagCount > 0) {
    			setResult(101);
	    		// Runs the save behind a waiting dialog, and a failure reported for
	    		// "save_tag_data" is handled in onError.
	    		new AsyncAction(this, this).execute("save_tag_data", 
	    				new TagSaveTask(this, tagValues), 
	    				getResourceString(R.string.waiting), 
	    				getResourceString(R.string.saving_tag_data));
			}
		} else if(v.equals(genreSearchButton)) {
			showDialog(2);
		}
	}
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState); 
    }
    
	@Override
	public final void onError(String action, Object data, Exception e) {
		if(isCreated() == true) {
			// A successful "save_tag_data" passes through with no effect, and only a successful
			// "load_songs" fills the fields.
			if(e == null && data != null) {
				// We were loading things...
				if(action.equals("load_songs")) {
					song = (Song)data;
					populateFields();
				}
			} else {
				// A null result without an exception still shows the error message for its action,
				// but is not logged.
				if(e != null) {
	                Logger.logError("TagEditorView", "Error processing request " 
	                		+ action + ".", e);
				}
				if(action.equals("load_songs")) {
					showMessage(R.string.file_system_error, 
								R.string.unable_to_load_songs);
				} else if(action.equals("save_tag_data")) {
					showMessage(R.string.save_tag_error, 
								R.string.unable_to_save_tag);
				}
			}
		}
	}
}
