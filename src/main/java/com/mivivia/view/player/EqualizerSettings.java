package com.mivivia.view.player;

import android.app.Activity;

import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class keeps the settings of the equalizer. For example
 * it stores a set of values for each band (up to 7 bands).
 */
public final class EqualizerSettings implements Serializable {
	
	
	/**
	 * Presets are stored with Java serialization. Changing this value or the fields makes existing
	 * files unreadable; readFile then returns null and load falls back.
	 */
	private static final long serialVersionUID = -734544190461246100L;
	
	/** Commonly used frequencies */
	public static final int[] frequencyTable = { 10, 20, 30, 40, 50, 60, 70, 80, 90,  100, 110, 
		120, 130, 140, 150, 160, 170, 180, 190, 200, 300, 
		350, 400, 450, 500, 550, 600, 650, 700, 750, 800, 
		900, 1000, 1200, 1400, 1600, 1800, 2000, 2200, 2400, 
		2600, 2800, 3000, 3000, 3200, 3400, 3600, 3800, 
		4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 
		12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000 
	};
	
	/** The selectable quality values of a band. */
	public static final float[] qualityPresets = {
		0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f
	};
	
	/**
	 * Creates new object with default values.
	 */
	public EqualizerSettings() {
		// "$$MyTunes" names the current-settings file. PresetFilenameFilter hides any file
		// containing it.
		this.name = "$$MyTunes";
		this.sequenceMode = false;
		// Fixed at 7 slots, so bandCount must never exceed 7.
		this.bands = new EqualizerBand[7];
		this.bandCount = 0;
		this.preamp = 0.0f;
		this.enabled = false;
	} // End EqualizerSettings
	
	/**
	 * Marks these settings as enabled and all of their bands as active.
	 */
	public EqualizerSettings activate() {
		
		enabled = true;
		// Walks all 7 slots, not just bandCount, and skips empty slots.
		for (int i = 0; i < 7; i++) {
			if (bands[i] != null) {
				bands[i].active = true;
			}
		}
		// Returns this so that load can end with eqs.activate().
		return this;

	} // End activate
	
	/**
	 * Saves the settings as the current settings.
	 * 
	 * @throws IOException If this operation fails.
	 */
	public void saveToDefault() throws IOException {
		
		// The name field is left unchanged, so the default file keeps the preset's own name
		// inside.
		saveFile("$$MyTunes");
		
	} // End saveToDefault
	
	/**
	 * Saves the settings under their own name and ignores any error.
	 */
	private void saveQuietly() {
		
		// Used by createPresets, where one failed write must not stop the remaining presets.
		try {
			saveFile(this.name);
		} catch (Exception e) {
			// do nothing
		}
		
	} // End saveQuietly
	
	/**
	 * Saves the settings as an equalizer preset.
	 * 
	 * @param presetName The name of the preset.
	 * @throws IOException If this operation fails.
	 */
	public void saveAs(String presetName) throws IOException {
		
		// The name is set before writing so the stored object carries the new name. On a failed
		// write it stays changed anyway.
		this.name = presetName;
		saveFile(presetName);
		
	} // End saveAs
	
	/**
	 * Saves the settings as the current settings or under their own name.
	 * @param asDefault If true, the settings are saved as the current settings.
	 * @return false if the settings could not be saved.
	 */
	public boolean save(boolean asDefault) {
		
		try {
			saveFile(asDefault ? "$$MyTunes" : this.name);
			return true;
		} catch (Exception e) {
			return false;
		}
		
	} // End save
	
	/**
	 * Saves this EQ preset in the local storage of the application.
	 * The name is used to generate the file name.
	 * @param name The name of the preset.
	 * 
	 * @throws IOException If this operation fails.
	 */
	private void saveFile(String name) throws IOException {
	
		// The extension follows this object's sequenceMode, for example "Rock" with sequenceMode
		// false gives "eq_Rock.meq".
		String filename = fileName(sequenceMode, name);

		ObjectOutputStream objOut;
		// MODE_PRIVATE replaces an existing file of the same name.
		objOut = new ObjectOutputStream(MyTunesApp.getContext().openFileOutput(filename, Activity.MODE_PRIVATE));
		try {
			objOut.writeObject(this);
		} finally {
			objOut.close();
		}
		
	} // End saveFile
		
	/**
	 * Loads the current settings from the local storage of
	 * the application.
	 * @param sequence If true, all settings for sequence mode are loaded.
	 * 
	 * @return The object that keeps the settings.
	 */
	public static EqualizerSettings loadDefault(boolean sequence) {

		return readFile(sequence, "$$MyTunes");

	} // End loadDefault

	/**
	 * Loads the specified settings from the local storage of
	 * the application.
	 * @param sequence If true, all settings for sequence mode are loaded.
	 * @param presetName The name of the preset.
	 * @return The object that keeps the settings.
	 */
	public static EqualizerSettings load(boolean sequence, String presetName) {

		EqualizerSettings eqs = null;
		
		// Lookup order: named file, then the sequence preset from AudioEffectManager, then the
		// default file, then the built-in default. The result is never null.
		eqs = readFile(sequence, presetName);
		
		// Fill the sequence mode preset.
		if (sequence == true && eqs == null) {
			// Only sequence mode asks AudioEffectManager for a preset by name.
			eqs = AudioEffectManager.usePresetByName(presetName);
		}

		if (eqs == null) {
			// Fall back to the default (if presetName was not found).
			eqs = readFile(sequence, "$$MyTunes");
		}

		if (eqs == null) {
			eqs = createDefault(sequence);
		}
		
		// Whatever was stored, the result is enabled with every band active.
		return eqs.activate();

	} // End load
	
	/**
	 * Reads the file from the local storage of the application and
	 * deserializes the object.
	 * @param sequence If true, all settings for sequence mode are loaded.
	 * @param presetName The name of the preset.
	 * @return The loaded settings. May be null.
	 */
	private static EqualizerSettings readFile(boolean sequence, String presetName) {

		EqualizerSettings eqs = null;
		String filename = fileName(sequence, presetName);
		
		try {
			// A missing file, a wrong class or a stream error is logged and gives null, so misses
			// during the load fallback are logged too.
			ObjectInputStream objIn = new ObjectInputStream(MyTunesApp.getContext().openFileInput(filename));
			try {
				eqs = (EqualizerSettings) objIn.readObject();
			} finally {
				objIn.close();
			}
		} catch (Exception e) {
			Logger.logError("EQSettings", "Error loading preset.", e);
		}
		
		return eqs;

	} // End readFile
	
	/**
	 * Returns the name of the preset file for the given preset name.
	 * 
	 * @param sequence If true, the preset will be saved for sequence mode.
	 * @param presetName The name of the preset.
	 * @return The file name.
	 */
	public static String fileName(boolean sequence, String presetName) {
		
		return "eq_" + presetName + (sequence ? ".seq" : ".meq");
		
	} // End fileName

	/**
	 * Extracts the preset name from its filename.
	 */
	public static String extractPresetName(String filename) {
		
		String name = null;
		
		try {
			// Inverse of fileName: drops the 3-character "eq_" prefix and the 4-character
			// extension, so "eq_Pop.meq" gives "Pop". Names shorter than 7 characters, or null,
			// give null.
			name = filename.substring(3, filename.length() - 4).trim();
		} catch (Exception e) {
		}
		return name;
		
	} // End extractPresetName

	
	/**
	 * Creates a copy of this object with the same name, preamp
	 * and bands.
	 */
	public EqualizerSettings copy() {

		// The copy keeps sequenceMode and enabled false. Only the first bandCount slots are
		// copied, and each copied band starts inactive.
		EqualizerSettings eq = new EqualizerSettings();
		
		eq.name = this.name;
		eq.bandCount = this.bandCount;
		eq.preamp = this.preamp;
		
		for (int i = 0; i < this.bandCount; i++) {
			if (this.bands[i] != null) {
				eq.bands[i] = this.bands[i].copy();
			}
		}
		
		return eq;
		
	} // End copy

	@Override
	public Object clone() {
		// Returns copy() rather than using Object.clone.
		return copy();
	}
	
	
	/**
	 * Sets values for this object that can be used to initialise
	 * the first equalizer.
	 * @param sequence If true, a preset for for sequence mode will be created.
	 * @return The object that keeps the settings.
	 */
	public static EqualizerSettings createDefault(boolean sequence) {

		EqualizerSettings eq = new EqualizerSettings();
		
		// Flat preset
		eq.name = MyTunesApp.getResourceString(R.string.eq_preset_flat); 
		
		// Copy the configuration of the EQ in the system.
		if (sequence == true) {
			
			// In sequence mode the bands mirror the system's active settings. Without them, the
			// result has no bands and stays disabled.
			eq.sequenceMode = true;
			
			SystemEqualizerSettings systemSettings = AudioEffectManager.getActiveSettings();
			if (systemSettings != null) {
				eq.bandCount = systemSettings.numberOfBands;
				eq.preamp = 0.0f;
				eq.enabled = true;
				for (int i = 0; i < systemSettings.numberOfBands; i++) {
					// numberOfBands must not exceed 7, the size of bands. Each band gets type 0,
					// quality 1.0 and gain 0.
					eq.bands[i] = new EqualizerBand(0, systemSettings.centerFrequencies[i], 1.0f, 0.0f);
				}
				return eq;
			}
			
		} else {
			
			// Normal mode uses a flat curve: seven type-4 bands at fixed centers, all with gain 0.
			eq.bandCount = 7;
			eq.preamp = 0.0f;
			eq.enabled = true;
			eq.bands[0] = new EqualizerBand(4, 60, 2.0f, 0.0f);
			eq.bands[1] = new EqualizerBand(4, 150, 1.5f, 0.0f);
			eq.bands[2] = new EqualizerBand(4, 400, 1.5f, 0.0f);
			eq.bands[3] = new EqualizerBand(4, 1000, 1.5f, 0.0f);
			eq.bands[4] = new EqualizerBand(4, 2400, 1.5f, 0.0f);
			eq.bands[5] = new EqualizerBand(4, 6000, 1.5f, 0.0f);
			eq.bands[6] = new EqualizerBand(4, 15000, 1.5f, 0.0f);
			
		}
		
		return eq;
		
	} // End createDefault
	
	/**
	 * Creates a filename filter, which can be used to
	 * provide a custom list of preset names to the user.
	 * @param sequence If true, the filter accepts only presets for sequence mode.
	 * @return The instance of the filename filter.
	 */
	public static FilenameFilter presetFilter(boolean sequence) {
		return new PresetFilenameFilter(sequence);
	}

	/**
	 * Creates some pre-defined presets.
	 */
	public static void createPresets() {
		
		// Classical Music Preset
		EqualizerSettings csm = new EqualizerSettings();
		csm.name = MyTunesApp.getResourceString(R.string.eq_preset_classical);
		csm.bandCount = 7;
		csm.preamp = 0.0f;
		csm.enabled = true;
		csm.bands[0] = new EqualizerBand(4, 60, 2.0f, 0.0f);
		csm.bands[1] = new EqualizerBand(4, 150, 1.5f, 0.0f);
		csm.bands[2] = new EqualizerBand(4, 400, 1.5f, 0.0f);
		csm.bands[3] = new EqualizerBand(4, 1000, 1.5f, 0.0f);
		csm.bands[4] = new EqualizerBand(4, 2400, 1.5f, -1.5f);
		csm.bands[5] = new EqualizerBand(4, 6000, 1.5f, -3.0f);
		csm.bands[6] = new EqualizerBand(4, 15000, 1.5f, -5.0f);
		
		// Presets are stored under their localized names, so the file names depend on the language
		// at creation time.
		csm.saveQuietly();
		
		// Pop Music Preset
		EqualizerSettings pop = new EqualizerSettings();
		pop.name = MyTunesApp.getResourceString(R.string.eq_preset_pop);
		pop.bandCount = 7;
		pop.preamp = 0.0f;
		pop.enabled = true;
		pop.bands[0] = new EqualizerBand(4, 60, 2.0f, -1.0f);
		pop.bands[1] = new EqualizerBand(4, 150, 1.5f, 0.0f);
		pop.bands[2] = new EqualizerBand(4, 400, 1.5f, 1.5f);
		pop.bands[3] = new EqualizerBand(4, 1000, 1.5f, 3.0f);
		pop.bands[4] = new EqualizerBand(4, 2400, 1.5f, 0.0f);
		pop.bands[5] = new EqualizerBand(4, 6000, 1.5f, -2.0f);
		pop.bands[6] = new EqualizerBand(4, 15000, 1.5f, -2.0f);
		
		pop.saveQuietly();

		// Rock Music Preset
		EqualizerSettings rck = new EqualizerSettings();
		rck.name = MyTunesApp.getResourceString(R.string.eq_preset_rock);
		rck.bandCount = 7;
		rck.preamp = 0.0f;
		rck.enabled = true;
		rck.bands[0] = new EqualizerBand(4, 60, 2.0f, 4.0f);
		rck.bands[1] = new EqualizerBand(4, 150, 1.5f, 2.0f);
		rck.bands[2] = new EqualizerBand(4, 400, 1.5f, -3.0f);
		rck.bands[3] = new EqualizerBand(4, 1000, 1.5f, -5.0f);
		rck.bands[4] = new EqualizerBand(4, 2400, 1.5f, -3.0f);
		rck.bands[5] = new EqualizerBand(4, 6000, 1.5f, 2.0f);
		rck.bands[6] = new EqualizerBand(4, 15000, 1.5f, 4.0f);

		rck.saveQuietly();

		// Live Music Preset
		EqualizerSettings liv = new EqualizerSettings();
		liv.name = MyTunesApp.getResourceString(R.string.eq_preset_live);
		liv.bandCount = 7;
		liv.preamp = 0.0f;
		liv.enabled = true;
		liv.bands[0] = new EqualizerBand(4, 60, 2.0f, -3.0f);
		liv.bands[1] = new EqualizerBand(4, 150, 1.5f, -1.0f);
		liv.bands[2] = new EqualizerBand(4, 400, 1.5f, 0.0f);
		liv.bands[3] = new EqualizerBand(4, 1000, 1.5f, 2.0f);
		liv.bands[4] = new EqualizerBand(4, 2400, 1.5f, 2.0f);
		liv.bands[5] = new EqualizerBand(4, 6000, 1.5f, 2.0f);
		liv.bands[6] = new EqualizerBand(4, 15000, 1.5f, 0.0f);

		liv.saveQuietly();
		
		// Techno Music Preset
		EqualizerSettings tch = new EqualizerSettings();
		tch.name = MyTunesApp.getResourceString(R.string.eq_preset_techno);
		tch.bandCount = 7;
		tch.preamp = 0.0f;
		tch.enabled = true;
		tch.bands[0] = new EqualizerBand(4, 60, 2.0f, 2.0f);
		tch.bands[1] = new EqualizerBand(4, 150, 1.5f, 1.0f);
		tch.bands[2] = new EqualizerBand(4, 400, 1.5f, -1.0f);
		tch.bands[3] = new EqualizerBand(4, 1000, 1.5f, -3.0f);
		tch.bands[4] = new EqualizerBand(4, 2400, 1.5f, -1.0f);
		tch.bands[5] = new EqualizerBand(4, 6000, 1.5f, 1.0f);
		tch.bands[6] = new EqualizerBand(4, 15000, 1.5f, 2.0f);
		
		tch.saveQuietly();
		
		// Create/Edit EQ default
		EqualizerSettings.createDefault(false).saveQuietly();

	} // End createPresets
	
	
	/** The name of the preset */
	public String name = "$$MyTunes";
	
	/** 
	 * Indicates whether the preset can be loaded for sequence mode or not.
	 * Otherwise it can only be loaded for the normal equalizer.
	 */
	public boolean sequenceMode = false;
	
	/** The settings of the bands (maximum of 7). */
	public EqualizerBand[] bands = new EqualizerBand[7];
	
	/** The number of active bands to be used. */
	public int bandCount = 0;
	
	/** The level of pre amplification. */
	public float preamp = 0.0f;
	
	/** The flag indicating whether the equalizer is enabled or disabled. */
	public boolean enabled = false;

} // End EqualizerSettings
