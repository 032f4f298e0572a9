/*
 * Lets the user edit the player's equalizer, which has up to seven bands, each with a gain slider
 * and plus and minus buttons. It also offers dialogs to save, load and delete named presets and to
 * pick band frequencies and widths. reload reads the active settings and the preset from the
 * player's getEqualizer, keeps a copy for Cancel and derives the slider scale. updateViews then
 * pushes that preset into the widgets. Slider moves write back into that same preset object, and
 * the engine is refreshed when a drag ends, when the settings dialog is confirmed, and on pause.
 * Saved presets live as files in the app's files directory.
 */
package com.mivivia.view.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as click listener for the top-row buttons and as change listener for all seven gain bars;
 * the per-band plus and minus buttons use the inner listeners instead.
 */
public class EqualizerView extends MyTunesActivity implements android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Ids of the managed dialogs built in onCreateDialog and refilled in onPrepareDialog.
	 */
	private static final int DIALOG_SAVE_PRESET = 1;
	private static final int DIALOG_LOAD_PRESET = 2;
	private static final int DIALOG_DELETE_PRESET = 3;
	private static final int DIALOG_SETTINGS = 4;
	
	/**
	 * Default limits, used only to size the scale until reload replaces gainSteps and dbRange from
	 * the active settings.
	 */
	private static final int STD_MIN_GAIN = -12;
	private static final int STD_MAX_GAIN = 12;
	
	/**
	 * Per-band widget arrays: entry i belongs to preset.bands[i], and only the first
	 * preset.bandCount are shown.
	 */
	private TextView[] freqLabels = new TextView[7];
	private TextView[] valueLabels = new TextView[7];
	SeekBar[] gainSeekBars = new SeekBar[7];
	/**
	 * True while updateViews moves the bars in code, so onProgressChanged does not write those
	 * positions back into the preset. It starts true, so nothing is written before the first
	 * updateViews.
	 */
	private boolean suppressListener = true;
    ImageButton enableButton = null;
    private ImageButton saveButton = null;
    private ImageButton loadButton = null;
    private ImageButton deleteButton = null;
    private ImageButton cancelButton = null;
    private ImageButton settingsButton = null;
    private ImageButton backButton = null;
    
    protected Dialog savePresetDialog = null;
	protected Dialog loadPresetDialog = null;
	protected Dialog deletePresetDialog = null;
	private TextView minGainLabel = null;
	private TextView midGainLabel = null;
	private TextView maxGainLabel = null;
	
	ImageButton[] minusButtons = new ImageButton[7];
	ImageButton[] plusButtons = new ImageButton[7];
    /**
     * Limits and capabilities of the active equalizer (gain range, per-band frequency ranges,
     * adjustable flags, factory preset names), read in reload.
     */
    protected SystemEqualizerSettings settings = null;
    /**
     * The object the sliders edit; originalPreset below is the copy taken at reload that Cancel
     * hands back.
     */
    EqualizerSettings preset = null;
    private EqualizerSettings originalPreset = null;
    /**
     * Slider maximum, with two steps per dB so one step is 0.5 dB; with the defaults, 12*2 -
     * (-12)*2 = 48 steps over 24 dB.
     */
    private int gainSteps = STD_MAX_GAIN * 2 - STD_MIN_GAIN * 2;
    private float dbRange = STD_MAX_GAIN - STD_MIN_GAIN;
    protected Dialog settingsDialog = null;
    /**
     * Spinners of the settings dialog, looked up again each time it is prepared and read by
     * EqualizerDialogListener.
     */
    Spinner[] widthSpinners = new Spinner[7];
    Spinner[] freqSpinners = new Spinner[7];
    /**
     * Scratch value: position of the entry to select in the frequency spinner being filled, or -1
     * for none.
     */
    private int selectedFreqIndex = -1;
    /**
     * The same ids name the band panes in both the main layout and the settings dialog layout.
     */
    private int[] bandIds = new int[] { 
    		R.id.band1, R.id.band2, R.id.band3, R.id.band4, R.id.band5, R.id.band6, R.id.band7
    };

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// API 9 and later may follow the sensor to either landscape side; older versions get fixed
		// landscape.
		if(MyTunesApp.hasApi9)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.equalizer);
        setCurrentPage("UsingPlayer.htm");
        
    	valueLabels[0] = (TextView) findViewById(R.id.value1);
    	valueLabels[1] = (TextView) findViewById(R.id.value2);
    	valueLabels[2] = (TextView) findViewById(R.id.value3);
    	valueLabels[3] = (TextView) findViewById(R.id.value4);
    	valueLabels[4] = (TextView) findViewById(R.id.value5);
    	valueLabels[5] = (TextView) findViewById(R.id.value6);
    	valueLabels[6] = (TextView) findViewById(R.id.value7);
    	
    	freqLabels[0] = (TextView) findViewById(R.id.freq1);
    	freqLabels[1] = (TextView) findViewById(R.id.freq2);
    	freqLabels[2] = (TextView) findViewById(R.id.freq3);
    	freqLabels[3] = (TextView) findViewById(R.id.freq4);
    	freqLabels[4] = (TextView) findViewById(R.id.freq5);
    	freqLabels[5] = (TextView) findViewById(R.id.freq6);
    	freqLabels[6] = (TextView) findViewById(R.id.freq7);
    	
    	gainSeekBars[0] = (SeekBar) findViewById(R.id.gain1);
    	gainSeekBars[1] = (SeekBar) findViewById(R.id.gain2);
    	gainSeekBars[2] = (SeekBar) findViewById(R.id.gain3);
    	gainSeekBars[3] = (SeekBar) findViewById(R.id.gain4);
    	gainSeekBars[4] = (SeekBar) findViewById(R.id.gain5);
    	gainSeekBars[5] = (SeekBar) findViewById(R.id.gain6);
    	gainSeekBars[6] = (SeekBar) findViewById(R.id.gain7);
    	
        minGainLabel = (TextView) findViewById(R.id.minGain);
        midGainLabel = (TextView) findViewById(R.id.midGain);
        maxGainLabel = (TextView) findViewById(R.id.maxGain);

    	minusButtons[0] = (ImageButton) findViewById(R.id.ButtonMinus1);
    	minusButtons[1] = (ImageButton) findViewById(R.id.ButtonMinus2);
    	minusButtons[2] = (ImageButton) findViewById(R.id.ButtonMinus3);
    	minusButtons[3] = (ImageButton) findViewById(R.id.ButtonMinus4);
    	minusButtons[4] = (ImageButton) findViewById(R.id.ButtonMinus5);
    	minusButtons[5] = (ImageButton) findViewById(R.id.ButtonMinus6);
    	minusButtons[6] = (ImageButton) findViewById(R.id.ButtonMinus7);

    	plusButtons[0] = (ImageButton) findViewById(R.id.ButtonPlus1);
    	plusButtons[1] = (ImageButton) findViewById(R.id.ButtonPlus2);
    	plusButtons[2] = (ImageButton) findViewById(R.id.ButtonPlus3);
    	plusButtons[3] = (ImageButton) findViewById(R.id.ButtonPlus4);
    	plusButtons[4] = (ImageButton) findViewById(R.id.ButtonPlus5);
    	plusButtons[5] = (ImageButton) findViewById(R.id.ButtonPlus6);
    	plusButtons[6] = (ImageButton) findViewById(R.id.ButtonPlus7);

    	// Every bar, visible or not, reports to onProgressChanged, which finds its band by
    	// matching the bar.
    	for(int index = 0; index < 7; index++)
    	{
    		gainSeekBars[index].setOnSeekBarChangeListener(this);
    	}
    	
        enableButton = (ImageButton) findViewById(R.id.ButtonOn);
        saveButton = (ImageButton) findViewById(R.id.ButtonSave);
        loadButton = (ImageButton) findViewById(R.id.ButtonLoad);
        deleteButton = (ImageButton) findViewById(R.id.ButtonDelete);
        cancelButton = (ImageButton) findViewById(R.id.ButtonCancel);
        settingsButton = (ImageButton) findViewById(R.id.ButtonSettings);
        backButton = (ImageButton) findViewById(R.id.ButtonBack);
        
        enableButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        loadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        
    	// One listener of each kind serves all seven bands by comparing the clicked view with the
    	// button arrays.
    	BandIncrementListener incListener = new BandIncrementListener();
    	BandDecrementListener decListener = new BandDecrementListener();
    	
    	for(int index = 0; index < 7; index++)
    	{
    		minusButtons[index].setOnClickListener(decListener);
    		plusButtons[index].setOnClickListener(incListener);
    	}
    	
    	enableButton.setSelected(MyTunesApp.getPlayer().areEffectsEnabled());
        // Must follow the widget lookups, because updateViews writes into all of them.
        reload();
	}

	protected void onResume()
	{
		super.onResume();
		// Sets the app's paused flag while this screen is in front. onPause clears it only when
		// the screen is on, so a pause caused by the screen turning off leaves it set.
		MyTunesApp.setPaused(true);
	}
		
	protected void onPause()
	{
		super.onPause();
		// Applies changes that no drag end has pushed yet, such as plus and minus steps, before
		// leaving.
		MyTunesApp.getPlayer().refreshEngine(true);
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null && pm.isScreenOn()) 
        	MyTunesApp.setPaused(false);
	}
	
	protected void onStop()
	{
		super.onStop();
	}
	
    /**
     * Copies settings and preset into the widgets: scale labels, bar maximums, which band panes
     * show, each bar position and its frequency and value labels.
     */
    final void updateViews()
    {
    	suppressListener = true;
    	setTitle(settings.enabled ? R.string.equalizer_title_system : R.string.equalizer_title);
    	setGainText(minGainLabel, 0);
    	// The scale labels show the gain at progress 0, the midpoint and the top; with 48 steps
    	// they read -12.0dB, 0.0dB and +12.0dB.
    	setGainText(midGainLabel, gainSteps / 2);
    	setGainText(maxGainLabel, gainSteps);
    	settingsButton.setVisibility(settings.frequenciesAdjustable || settings.widthsAdjustable ? View.VISIBLE : View.GONE);
    	
    	for(int index = 0; index < 7; index++)
    	{
    		// setMax comes before setProgress below, so positions are not clamped to an older
    		// maximum.
    		gainSeekBars[index].setMax(gainSteps);
    	}
    	
    	for(int index = 0; index < 7; index++)
    	{
    		findViewById(bandIds[index]).setVisibility(index < preset.bandCount ? View.VISIBLE : View.GONE);
    	}
    	
    	for(int index = 0; index < preset.bandCount; index++)
    	{
    		// A missing band is drawn at 0 dB with a 0Hz label.
    		if(preset.bands[index] == null)
    		{
    			gainSeekBars[index].setProgress(gainToProgress(0));
    			setFreqText(freqLabels[index], 0);
    		}
    		else
    		{
    			gainSeekBars[index].setProgress(gainToProgress(preset.bands[index].gain));
    			setFreqText(freqLabels[index], preset.bands[index].frequency);
    		}
    		// The label is built from the bar's position, so it shows the gain after snapping to a
    		// step: on a -12..12 range, 3.2 dB becomes progress 30 and reads +3.0dB.
    		setGainText(valueLabels[index], gainSeekBars[index].getProgress());
    	}
    	suppressListener = false;
    }
    
	/**
	 * Writes the gain for a bar position with one decimal and a plus sign above zero, for example
	 * +1.5dB, 0.0dB or -6.0dB.
	 */
	private void setGainText(TextView gainLabel, int progress)
	{
		float value = progressToGain(progress);
    	gainLabel.setText((value > 0 ? "+" : "") + Float.toString(value) + "dB");
	}
	
	private static void setFreqText(TextView freqLabel, int value)
	{
		freqLabel.setText(formatFrequency(value));
	}
	
	/**
	 * Below 1000 gives whole Hz and exact thousands give whole KHz; other values are rounded to
	 * one decimal of KHz, so 250 gives 250Hz, 2000 gives 2KHz and 2250 gives 2.3KHz.
	 */
	private static String formatFrequency(int value)
	{
    	String freq = "";
    	if(value < 1000)
    		freq = Integer.toString(value) + "Hz";
    	else if(value % 1000 == 0)
    		freq = Integer.toString(value / 1000) + "KHz";
    	else
    		freq = Float.toString(Math.round(value / 100.0F) / 10.0F) + "KHz";
    	return freq;
	}
	
	/**
	 * Undoes formatFrequency by stripping the KHz or Hz suffix, so 1.5KHz gives 1500 and 250Hz
	 * gives 250. Any failure, including a null string, leaves the result at -1.
	 */
	static int parseFrequency(String freqString)
	{
		int freq = -1;
		try
		{
			if(freqString.endsWith("KHz"))
				freq = (int)(Float.parseFloat(freqString.substring(0, freqString.length() - 3)) * 1000.0F);
			else
				freq = (int)Float.parseFloat(freqString.substring(0, freqString.length() - 2));
		}
		catch(Exception ex){}
		return freq;
	}
	
	/**
	 * Position measured from settings.minLevel and truncated toward zero; on a -12..12 range, 3 dB
	 * gives 15 / 24 * 48 = 30.
	 */
	private int gainToProgress(float gain)
	{
		return (int)((gain - settings.minLevel) / dbRange * gainSteps);
	}
	
	/**
	 * Converts back to dB in tenths, taking half of dbRange off so the midpoint is 0 dB: with 48
	 * steps over 24 dB, progress 30 gives round(150 - 120) / 10 = 3.0.
	 */
	private float progressToGain(int progress)
	{
		return Math.round((((float)progress / (float)gainSteps * dbRange * 10.0F) - (dbRange * 5.0F))) / 10.0F;
	}

	///////////////////////////////////////////////////////////////////////////////
	//	Dialogs
	///////////////////////////////////////////////////////////////////////////////
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// Builds each dialog the first time its id is shown; the activity keeps it and calls
    	// onPrepareDialog before every showing, so per-show content is set there.
    	Dialog dialog = null;
    	final LayoutInflater inflater = LayoutInflater.from(this);
    	View v;
    	switch(id)
    	{
    	case DIALOG_SAVE_PRESET:
    		v = inflater.inflate(R.layout.text_entry, null);
    		// One listener serves both buttons; it acts only on the positive one.
    		final PresetSaveListener saveListener = new PresetSaveListener();
    		final EditText presetNameText = (EditText)v.findViewById(R.id.EditText);
            // Limits names to letters, digits and spaces.
            presetNameText.setFilters(new InputFilter[]{ new PresetNameFilter() });
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.save_preset_dialog)
    			.setView(v)
    			.setPositiveButton(R.string.dialog_ok, saveListener)
    			.setNegativeButton( R.string.dialog_cancel, saveListener)
    			.create();
    		savePresetDialog = dialog;
    		break;
    	case DIALOG_LOAD_PRESET:
    		// Load lists factory presets together with saved files, while delete lists only saved
    		// files.
    		String[] presets = listPresets(true);
            // With no presets at all no dialog is built, and the base implementation answers
            // instead.
            if(presets != null)
            {
            	PresetLoadListener loadListener = new PresetLoadListener(presets);
            	dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.load_preset)
            		.setItems(presets, loadListener)
            		.setNegativeButton( R.string.dialog_cancel, loadListener)
            		.create();
            	loadPresetDialog = dialog;
            }
    		break;
    	case DIALOG_DELETE_PRESET:
    		presets = listPresets(false);
            if(presets != null)
            {
            	PresetDeleteListener deleteListener = new PresetDeleteListener(presets);
            	dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.delete_preset)
            		.setItems(presets, deleteListener)
            		.setNegativeButton( R.string.dialog_cancel, deleteListener)
            		.create();
            	deletePresetDialog = dialog;
            }
    		break;
    	case DIALOG_SETTINGS:
    		// Only built when at least one of frequency or width can be changed, matching when
    		// updateViews shows the settings button.
    		if(settings.frequenciesAdjustable || settings.widthsAdjustable)
    		{
	    		v = inflater.inflate(R.layout.eq_advanced_settings, null);
	    		EqualizerDialogListener settingsListener = new EqualizerDialogListener();
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.eq_settings_dialog)
	    			.setView(v)
	    			.setPositiveButton(R.string.dialog_ok, settingsListener)
	    			.setNegativeButton(R.string.dialog_cancel, settingsListener)
	    			.setCancelable(true)
	    			.setOnCancelListener(settingsListener)
	    			.create();
	    		settingsDialog = dialog;
    		}
    		break;
    	}
    	return dialog == null ? super.onCreateDialog(id) : dialog;
    }
    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	// Runs before every showing, so dialog contents follow the current preset.
    	switch (id) 
    	{
    	case DIALOG_SAVE_PRESET:
    		try
    		{
    			EditText nameText = (EditText)dialog.findViewById(R.id.EditText);
    			if(nameText != null)
    			{
    				// Prefills the current preset's name unless it is empty or the special
    				// $$MyTunes name, and selects it so typing replaces it.
    				nameText.setText(preset.name.length() > 0  && !preset.name.equals("$$MyTunes") ? preset.name : "");
    				nameText.selectAll();
    			}
    		}
    		catch(Exception ex){}
    		break;
    	case DIALOG_SETTINGS:
    		// Any exception stops preparing the rest of this dialog and is swallowed, leaving
    		// later spinners as they were last set.
    		try
    		{
		    	// Hides band rows beyond the preset's band count, as the main screen does.
		    	View[] bandPanes = new View[7];
		    	bandPanes[0] = dialog.findViewById(R.id.band1);
		    	bandPanes[1] = dialog.findViewById(R.id.band2);
		    	bandPanes[2] = dialog.findViewById(R.id.band3);
		    	bandPanes[3] = dialog.findViewById(R.id.band4);
		    	bandPanes[4] = dialog.findViewById(R.id.band5);
		    	bandPanes[5] = dialog.findViewById(R.id.band6);
		    	bandPanes[6] = dialog.findViewById(R.id.band7);
		    	
		    	for(int index = 0; index < 7; index++)
		    	{
		    		bandPanes[index].setVisibility(index < preset.bandCount ? View.VISIBLE : View.GONE);
		    	}
		    	
		    	// The width column heading shows only when widths can be changed.
		    	dialog.findViewById(R.id.widthH).setVisibility(settings.widthsAdjustable ? View.VISIBLE : View.GONE);
		    	
		    	widthSpinners[0] = (Spinner)dialog.findViewById(R.id.width1);
		    	widthSpinners[1] = (Spinner)dialog.findViewById(R.id.width2);
		    	widthSpinners[2] = (Spinner)dialog.findViewById(R.id.width3);
		    	widthSpinners[3] = (Spinner)dialog.findViewById(R.id.width4);
		    	widthSpinners[4] = (Spinner)dialog.findViewById(R.id.width5);
		    	widthSpinners[5] = (Spinner)dialog.findViewById(R.id.width6);
		    	widthSpinners[6] = (Spinner)dialog.findViewById(R.id.width7);
    	    	// Only the first bandCount spinners are set; those of hidden bands keep older
    	    	// contents.
    	    	for(int index = 0; index < preset.bandCount; index++)
    	    	{
    	    		if(settings.widthsAdjustable)
    	    		{
    	    			widthSpinners[index].setVisibility(View.VISIBLE);
    	    			float width = preset.bands[index].quality;
    	    			
    	    			// Select the first width preset that covers the band's width
    	    			int selection = 0;
    	    			// Assumes qualityPresets is ascending. The 0.01 tolerance absorbs float
    	    			// error. A width above every preset selects the last one.
    	    			for(selection = 0; selection < EqualizerSettings.qualityPresets.length; selection++)
    	    			{
    	    				if(width <= EqualizerSettings.qualityPresets[selection] + 0.01)
    	    					break;
    	    			}
    	    			if(selection >= EqualizerSettings.qualityPresets.length)
    	    				selection = EqualizerSettings.qualityPresets.length - 1;
    	    			widthSpinners[index].setSelection(selection);
    	    		}
    	    		else
    	    		{
    	    			widthSpinners[index].setVisibility(View.GONE);
    	    		}
    	    	}
		
    	    	freqSpinners[0] = (Spinner)dialog.findViewById(R.id.freq1);
    	    	freqSpinners[1] = (Spinner)dialog.findViewById(R.id.freq2);
    	    	freqSpinners[2] = (Spinner)dialog.findViewById(R.id.freq3);
    	    	freqSpinners[3] = (Spinner)dialog.findViewById(R.id.freq4);
    	    	freqSpinners[4] = (Spinner)dialog.findViewById(R.id.freq5);
    	    	freqSpinners[5] = (Spinner)dialog.findViewById(R.id.freq6);
    	    	freqSpinners[6] = (Spinner)dialog.findViewById(R.id.freq7);
    	    	
    			final int[] frequencyTable = EqualizerSettings.frequencyTable;
                for(int index = 0; index < preset.bandCount; index++)
                {
                	// Each band's range and centre come from settings, indexed by band.
                	final int bottom = settings.minFrequencies[index];
                	final int top = settings.maxFrequencies[index];
                	final int center = settings.centerFrequencies[index];

                	// Offer the band's center frequency plus the table frequencies within its range
                	ArrayList<String> freqs = new ArrayList<String>();
                	// Centers and table entries are scaled by 1000 to compare against the band's
                	// minFrequencies and maxFrequencies. Assumes frequencyTable is ascending. Example: with
                	// table 125, 250, 500, center 300 and range 200000..400000, the list is 250Hz,
                	// 300Hz (selected), 500Hz.
                	int freq = center * 1000;
                	// Reset for each band, so the selection below reflects only this band's list.
                	selectedFreqIndex = -1;
                	for(int freqIndex = 0; freqIndex < frequencyTable.length; freqIndex++)
                	{
                		int freqLevel = frequencyTable[freqIndex] * 1000;
                		if(freqLevel >= freq)
                		{
							freqs.add(formatFrequency(center));

							selectedFreqIndex = freqs.size() - 1;

                			if(freqLevel > freq)
	                			freqs.add(formatFrequency(frequencyTable[freqIndex]));
                			// Raising freq past every table value makes sure the centre is
                			// inserted only once; later entries fall through to the range checks.
                			freq = 99999999;
                		}
                		else if(freqLevel >= bottom && freqLevel <= top)
                			freqs.add(formatFrequency(frequencyTable[freqIndex]));
                		else if(freqLevel > top)
                			break;
                	}

                	// A new adapter per showing, so the list always follows the current settings.
                	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                			android.R.layout.simple_spinner_item, freqs);
                	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                	freqSpinners[index].setAdapter(adapter);
                	// If the centre lies above every table entry it is never listed, the index
                	// stays -1 and the spinner keeps its default selection.
                	if(selectedFreqIndex >= 0)
						freqSpinners[index].setSelection(selectedFreqIndex);
                }
    		}
    		catch(Exception ex){}
            break;
    	}
    	super.onPrepareDialog(id, dialog);
    }

	/////////////////////////////////////////////////////////////////////////////
	//	Listeners
	/////////////////////////////////////////////////////////////////////////////
	
	//	Gain
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Ignored while updateViews moves the bars; otherwise each change, from a drag or from the
		// plus and minus buttons, updates the label, stores the band's gain and marks the band
		// active.
		if(!suppressListener)
		{
	    	for(int index = 0; index < 7; index++)
	    	{
	    		if(gainSeekBars[index].equals(seekBar))
	    		{
	    			setGainText(valueLabels[index], progress);
	    			// A null band gets only the label update.
	    			if(preset.bands[index] != null)
	    			{
	    				preset.bands[index].gain = progressToGain(progress);
	    				preset.bands[index].active = true;
	    			}
	    			break;
	    		}
	    	}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// The engine is refreshed once when a drag ends, not on every step during it.
		MyTunesApp.getPlayer().refreshEngine(true);
	}

	//	Any
	
	public void onClick(View v)
	{
		// Dispatches by comparing the clicked view with each top-row button.
		if(v.equals(enableButton))
		{
			PlaybackController player = MyTunesApp.getPlayer();
			boolean enabled = !player.areEffectsEnabled();
			// The new state is the inverse of areEffectsEnabled, saved with saveEffectsEnabled and
			// mirrored on the button.
			player.setEffectsEnabled(enabled);
			player.saveEffectsEnabled();
			enableButton.setSelected(enabled);
		}
		else if(v.equals(saveButton))
		{
			// The save dialog is kept between showings; onPrepareDialog refills its name field
			// each time.
			showDialog(DIALOG_SAVE_PRESET);
		}
		else if(v.equals(loadButton))
		{
			// Built afresh each time, so saved and deleted presets show.
			removeDialog(DIALOG_LOAD_PRESET);
			showDialog(DIALOG_LOAD_PRESET);
		}
		else if(v.equals(deleteButton))
		{
			// Also rebuilt each time, so a preset deleted earlier no longer shows.
			removeDialog(DIALOG_DELETE_PRESET);
			showDialog(DIALOG_DELETE_PRESET);
		}
		else if(v.equals(cancelButton))
		{
            showToast(R.string.discarding_changes, Toast.LENGTH_SHORT);
			// Hands the copy taken at the last reload back to the player; reload then re-reads it
			// and copies it again, so Cancel reverts to the state at the last reload, which may be
			// a preset loaded since the screen opened.
			MyTunesApp.getPlayer().setEqualizer(originalPreset);
			reload();
		}
		else if(v.equals(settingsButton))
		{
			showDialog(DIALOG_SETTINGS);
		}
		else if(v.equals(backButton))
		{
			finish();
		}
	}
	
	//	Other
	
	final void reload()
	{
        // Re-reads settings and the player's preset, takes the copy that Cancel restores and
        // rescales the bars before redrawing.
        settings = AudioEffectManager.getActiveSettings();
		preset = MyTunesApp.getPlayer().getEqualizer();
        originalPreset = preset.copy();
        // The range is cut to whole dB before doubling, with 0.01 absorbing float error, so a
        // range of 23.999 still counts as 24 and gives 48 steps.
        gainSteps = (int)(settings.maxLevel - settings.minLevel + 0.01) * 2;
        dbRange = settings.maxLevel - settings.minLevel;
        updateViews();
	}
	
    private String[] listPresets(boolean includeFactory)
    {
    	// First counts factory names and matching files to size the array, then fills factory
    	// names ahead of file names.
    	int numPresets = 0;
    	if(includeFactory && settings.presetNames != null)
			numPresets += settings.presetNames.length;
		
		File dir = MyTunesApp.getContext().getFilesDir();
		File[] contents = null;
		if(dir != null && dir.exists())
		{
			// Only files that match the filter for the current AudioEffectManager.enabled value
			// are listed.
			contents = dir.listFiles(EqualizerSettings.presetFilter(AudioEffectManager.enabled));
			if(contents != null && contents.length > 0)
				numPresets += contents.length;
		}

		// Returns null rather than an empty array, which makes onCreateDialog build no dialog.
		if(numPresets <= 0)
			return null;
		
		String[] strings = new String[numPresets];
		int index = 0;
		if(includeFactory && settings.presetNames != null)
		{
			for(int i = 0; i < settings.presetNames.length; i++, index++)
			{
				strings[index] = settings.presetNames[i];
			}
		}
		if(contents != null && contents.length > 0)
		{
			for(File f : contents)
			{
				strings[index] = EqualizerSettings.extractPresetName(f.getName());
				index++;
			}
		}
		// Sorted in String order, where capitals come before lower case, and duplicates are kept.
		// The listeners get this same sorted array, so a clicked position maps to the name shown
		// there.
		Arrays.sort(strings);
		return strings;
    }

    // Loading a preset also switches the equalizer on
    void loadPreset(String presetName)
    {
    	MyTunesApp.getPlayer().loadEqualizer(presetName);
    	// Reloading makes the preset just loaded the one that Cancel returns to.
    	reload();
    	PlaybackController player = MyTunesApp.getPlayer();
    	if(!player.areEffectsEnabled())
    	{
    		player.setEffectsEnabled(true);
    		player.saveEffectsEnabled();
    		enableButton.setSelected(true);
    	}
    }
    
    /**
     * Deletes the saved file named for presetName under the naming for the current
     * AudioEffectManager.enabled value; a missing directory or file does nothing, and the result
     * of delete is not checked.
     */
    public static void deletePreset(String presetName)
    {
    	File dir = MyTunesApp.getContext().getFilesDir();
		if(dir != null && dir.exists())
		{
			File file = new File(dir, EqualizerSettings.fileName(AudioEffectManager.enabled, presetName));
			if(file.exists())
				file.delete();
		}
    }

	/**
	 * Handles both buttons of the save dialog; only the positive one saves.
	 */
	private class PresetSaveListener implements android.content.DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				EditText nameText = (EditText)savePresetDialog.findViewById(R.id.EditText);
				String presetName = nameText.getText().toString();
				// An empty name closes the dialog with no save and no message.
				if(presetName == null || presetName.length() == 0)
					return;
				File dir = MyTunesApp.getContext().getFilesDir();
				if(dir == null || !dir.exists())
					return;
			
				// The name is set on the live preset before saving, so it stays renamed even when
				// the save fails.
				preset.name = presetName;
				if(!preset.save(false))
		        {
		        	final AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerView.this);
		        	// The special $$MyTunes name gets its own failure message.
		        	builder.setMessage(presetName.equals("$$MyTunes") ? R.string.unable_to_save_current_settings : R.string.unable_to_save_preset)
		        		.setPositiveButton(R.string.dialog_ok, null)
		        		.show();
		        }
			}
		}
	}

	/**
	 * Accepts an insertion only if every character is a letter, digit or space. Returning null
	 * keeps the input as typed, and returning an empty string drops the whole insertion, so
	 * pasting My-Preset inserts nothing.
	 */
	private class PresetNameFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			for(int i = start; i < end; i++)
			{
				char c = source.charAt(i);
				if(!Character.isLetterOrDigit(c) && c != ' ')
					return "";
			}
			return null;
		}
	}
	
    /**
     * For list items, which is the clicked position in presets; the Cancel button arrives as the
     * negative BUTTON_NEGATIVE and is ignored.
     */
    class PresetLoadListener implements android.content.DialogInterface.OnClickListener
    {
    	String[] presets;
    	
    	public PresetLoadListener(String[] names)
    	{
    		presets = names;
    	}
    	
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_NEGATIVE)
				return;

			loadPreset(presets[which]);
		}
    	
    }

    /**
     * Same position rule as PresetLoadListener, but deletes the chosen saved preset file.
     */
    class PresetDeleteListener implements android.content.DialogInterface.OnClickListener
    {
    	String[] presets;
    	
    	public PresetDeleteListener(String[] presets)
    	{
    		this.presets = presets;
    	}

		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_NEGATIVE)
				return;
 
    		// The toast names the preset whether or not a file was found.
    		deletePreset(presets[which]);

            Toast.makeText(EqualizerView.this, getString(R.string.delete_preset_toast1) + " \"" + presets[which]  + 
            		"\"" + getString(R.string.delete_preset_toast2), Toast.LENGTH_LONG).show();
		}
		
    }

    /**
     * Applies the settings dialog on OK: each shown band's width and frequency are taken from its
     * spinners, and only values that differ mark the band active. Cancel and dismissal change
     * nothing.
     */
    class EqualizerDialogListener implements android.content.DialogInterface.OnClickListener,
    	android.content.DialogInterface.OnCancelListener
    {
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == DialogInterface.BUTTON_NEGATIVE)
				return;
			
			for(int index = 0; index < preset.bandCount; index++)
			{
				int width = widthSpinners[index].getSelectedItemPosition();
				// The spinner position indexes qualityPresets directly, so the spinner's entries
				// must be in the same order as that array.
				// The width spinners are set and shown only while settings.widthsAdjustable.
				if(settings.widthsAdjustable && preset.bands[index].quality != EqualizerSettings.qualityPresets[width])
				{
					preset.bands[index].quality = EqualizerSettings.qualityPresets[width];
					preset.bands[index].active = true;
				}
				String freqString = (String)freqSpinners[index].getSelectedItem();
				// The frequency is recovered by parsing the selected label, so 1.5KHz gives 1500.
				int freq = parseFrequency(freqString);
				if(freq != preset.bands[index].frequency)
				{
					preset.bands[index].frequency = freq;
					preset.bands[index].active = true;
				}
			}
			// Refreshes the engine, then redraws so the main screen's frequency labels match.
			MyTunesApp.getPlayer().refreshEngine(true);
			updateViews();
		}

		public void onCancel(DialogInterface dialog)
		{
			
		}
    }
        
    /**
     * Moves the matching band's bar one step up, which is 0.5 dB at two steps per dB. setProgress
     * then goes through onProgressChanged, which stores the gain; at the top of the scale nothing
     * happens, and the engine is not refreshed here.
     */
    private class BandIncrementListener implements View.OnClickListener
    {

		public void onClick(View v)
		{
			for(int index = 0; index < 7; index++)
			{
				if(plusButtons[index].equals(v))
				{
					SeekBar seekBar = gainSeekBars[index];
					if(seekBar.getProgress() < seekBar.getMax())
					{
						seekBar.setProgress(seekBar.getProgress() + 1);
						break;
					}
				}
			}
		}

    }
    
    /**
     * Mirrors BandIncrementListener: one step down, nothing at progress 0.
     */
    private class BandDecrementListener implements View.OnClickListener
    {

		public void onClick(View v)
		{
			for(int index = 0; index < 7; index++)
			{
				if(minusButtons[index].equals(v))
				{
					SeekBar seekBar = gainSeekBars[index];
					if(seekBar.getProgress() > 0)
					{
						seekBar.setProgress(seekBar.getProgress() - 1);
						break;
					}
				}
			}
		}

    }

}
