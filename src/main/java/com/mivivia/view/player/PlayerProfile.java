/*
 * Serializable set of player settings, stored per name in the app-private file profile_<name>.dat
 * through Java object serialization. saveProfile writes this object, and loadProfile reads one
 * back, returning null and logging on any failure. profileNameFromFile and ProfileFileFilter
 * reverse and match the same naming.
 */
package com.mivivia.view.player;

import android.content.Context;

import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class PlayerProfile implements Serializable {
    /**
     * Fixed so that files written earlier still deserialize while later field changes stay
     * compatible.
     */
    private static final long serialVersionUID = -6924644345880291879L;

    /**
     * These initializers apply only to new objects. A deserialized profile whose file lacks a
     * field gets 0, false or null for it, because Java serialization does not run this class's
     * initializers.
     */
    public int forwardStepShort = 0;
    public int forwardStepLong = 0;
    public int backStepShort = 0;
    public int replayGainMode = 0;
    public int backStepLong = 0;
    public int orientation = 0;

    public int preampIndex = 5;
    public int volumePercent = 96;
    public int screenDimMode = 5;
    public int buttonDimMode = 2;
    public int screenOption = -1;
    public int trackChangeWindowSeconds = 12000;

    public boolean shuffleOn = false;
    public int repeatMode = 0;

    public boolean autoPlayEnabled = true;
    public boolean rememberLast = true;
    public boolean overlapEnabled = true;
    public boolean showLyrics = false;
    public boolean fadeEnabled = false;
    public int overlapMs = 3000;
    public boolean crossfadeEnabled = false;
    public boolean gaplessEnabled = false;
    public boolean statsEnabled = false;
    public boolean keepScreenOn = true;
    public boolean effectsEnabled = false;

    public EqualizerSettings equalizer = null;

    public boolean gapless = false;

    public boolean loopPlaylist = false;
    public boolean randomize = false;
    public boolean resumeLast = false;
    public boolean autoOff = true;

    public final void saveProfile(String name) throws IOException {
        final String filename = profileFileName(name);
        // MODE_PRIVATE replaces any existing file of the same name.
        final FileOutputStream fileOut = MyTunesApp.getContext().openFileOutput(filename,
                Context.MODE_PRIVATE);
        final ObjectOutputStream out = new ObjectOutputStream(fileOut);

        // If writeObject throws, the file is closed and the exception goes to the caller.
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Returns null for a missing file, a file that does not hold a PlayerProfile, or any read
     * error; callers must handle null.
     */
    public static PlayerProfile loadProfile(String name) {
        PlayerProfile profile = null;

        try {
            final String filename = profileFileName(name);
            final FileInputStream fileIn = MyTunesApp.getContext().openFileInput(filename);
            final ObjectInputStream in = new ObjectInputStream(fileIn);
            try {
                profile = (PlayerProfile) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            Logger.logError("Profile", "Error loading profile.", ex);
        }

        return profile;
    }

    public static String profileFileName(String name) {
        return PROFILE_PREFIX + name + ".dat";
    }

    public static String profileNameFromFile(String filename) {
        String name = null;

        try {
            // Strips the prefix and the four-character .dat suffix, so profile_Car.dat gives Car.
            // A name too short for both makes substring throw, and null is returned.
            name = filename.substring(PROFILE_PREFIX.length(), filename.length() - 4).trim();
        } catch (Exception ex) {

        }

        return name;
    }

    public static FilenameFilter profileFileFilter() {
        return new ProfileFileFilter();
    }

    private static final String PROFILE_PREFIX = "profile_";
}
