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
     * Fixed so saved profiles still read back after fields are added. Changing it makes older
     * files fail to load, and loadProfile then returns null.
     */
    private static final long serialVersionUID = -6924644345880291879L;

    public int crossfadeMode = 0;
    public int crossfadeSeconds = 0;
    public int gaplessMode = 0;
    public int replayGainMode = 0;
    public int eqPresetIndex = 0;
    public int eqBandIndex = 0;

    public int startVolume = 5;
    public int sampleRateKbps = 96;
    public int bufferSeconds = 5;
    public int fadeOutSteps = 2;
    public int sessionId = -1;
    public int bufferSize = 12000;

    public boolean stereoWidening = false;
    public int outputOffset = 0;

    public boolean autoResume = true;
    public boolean autoUpdate = true;
    public boolean fullScreen = true;
    public boolean showLyrics = false;
    public boolean scrobbleEnabled = false;
    public int timeoutMillis = 3000;
    public boolean shuffleOnLoad = false;
    public boolean repeatAll = false;
    public boolean muteOnCall = false;
    public boolean keepScreenOn = true;
    public boolean showNotification = false;

    /**
     * Written along with the profile, so when set it must be Serializable or saveProfile throws.
     */
    public EqualizerSettings equalizer = null;

    public boolean loudnessNormalize = false;

    public boolean visualizerEnabled = false;
    public boolean headsetPause = false;
    public boolean lockScreenArt = false;
    public boolean dimOnIdle = true;

    public final void saveProfile(String name) throws IOException {
        final String filename = profileFileName(name);
        // MODE_PRIVATE replaces any existing file with the same name.
        final FileOutputStream fileOut = MyTunesApp.getContext().openFileOutput(filename,
                Context.MODE_PRIVATE);
        final ObjectOutputStream out = new ObjectOutputStream(fileOut);

        out.writeObject(this);
        // If writeObject throws, the exception goes to the caller and close is not reached.
        out.close();
    }

    /**
     * Returns null on any failure, such as a missing file or an incompatible class. The error is
     * logged.
     */
    public static PlayerProfile loadProfile(String name) {
        PlayerProfile profile = null;

        try {
            final String filename = profileFileName(name);
            final FileInputStream fileIn = MyTunesApp.getContext().openFileInput(filename);
            final ObjectInputStream in = new ObjectInputStream(fileIn);
            profile = (PlayerProfile) in.readObject();
            in.close();
        } catch (Exception ex) {
            Logger.logError("Profile", "Error loading profile.", ex);
        }

        return profile;
    }

    public static String profileFileName(String name) {
        // The name is used as given: "Rock" gives profile_Rock.dat.
        return PROFILE_PREFIX + name + ".dat";
    }

    public static String profileNameFromFile(String filename) {
        String name = null;

        try {
            // Strips the prefix and the four-character ".dat": profile_Rock.dat gives Rock. A null
            // or too-short name gives null.
            name = filename.substring(PROFILE_PREFIX.length(), filename.length() - 4).trim();
        } catch (Exception ex) {

        }

        return name;
    }

    public static FilenameFilter profileFileFilter() {
        return new ProfileFileFilter();
    }

    /**
     * Must match the prefix hard-coded in ProfileFileFilter.
     */
    private static final String PROFILE_PREFIX = "profile_";
}
