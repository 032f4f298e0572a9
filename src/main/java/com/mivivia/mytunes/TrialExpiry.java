/*
 * Decides whether the app runs, from a license level and a trial countdown in day numbers. The
 * trial end day is kept in two places: a pair of preference entries (the raw day and an encoded
 * copy) and a file under external storage. The file name is a UUID derived from the device id, and
 * the file holds the day between random hex. getTrialRemaining reconciles these copies once per
 * instance, rewrites them when they disagree and caches the days left. setAccessLevel combines
 * that result with the license level to call MyTunesApp.setActive.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mivivia.android.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.UUID;

public final class TrialExpiry {

    private static String cachedFileName = null;
    private static String derivedFileName = null;

    /**
     * -1 means not yet computed. After the first getTrialRemaining call the value is cached for
     * the life of the instance.
     */
    private int remainingDays = -1;
    private int licenseLevel = -1;
    private long lastCheckTime = 0;

    public final boolean isCheckDue() {
        long currentTime = new Date().getTime();
        // 86400000 ms is 24 hours. A lastCheckTime of 0, the initial value and what resetCheck
        // restores, makes a check due at once.
        return (currentTime - lastCheckTime) > 86400000;
    }

    public final void resetCheck() {
        this.lastCheckTime = 0;
    }

    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(MyTunesApp.getContext().getContentResolver(), "android_id");
        // A missing id, or one shorter than 16 characters, is replaced by a fixed fallback.
        if (androidId == null || androidId.length() < 16) {
            androidId = "9774d56d682e549c";
        }
        return androidId;
    }

    /**
     * If the service can be bound, the level is the one saved in preferences, or 100 when none is
     * saved. A failed bind gives 0. Nothing is saved here.
     */
    public final void checkLicense(Context context) {
        lastCheckTime = new Date().getTime();
        int licenseLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("f3gso4e2vk", -1);
        final AuthClient client = new AuthClient();
        if (client.bind(context)) {
            if (licenseLevel == -1) {
                this.setAccessLevel(100, false);
            } else {
                this.setAccessLevel(licenseLevel, false);
            }
        } else {
            this.setAccessLevel(0, false);
        }
    }

    public static void saveExpiry(long expiryDay) {
        writeExpiry(expiryDay, true, null);
    }

    /**
     * With writePrefs false, the preferences are left untouched. The file is always rewritten, and
     * file errors are ignored.
     */
    private static void writeExpiry(long expiryDay, boolean writePrefs, SharedPreferences prefs) {
        if (writePrefs) {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(MyTunesApp.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("qu9g0u3ftf", expiryDay);
            editor.putLong("kyor295tra", encodeExpiry(expiryDay));
            editor.commit();
        }
        BufferedWriter writer = null;
        try {
            File expiryFile = getExpiryFile();
            File parent = expiryFile.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            writer = new BufferedWriter(new FileWriter(expiryFile));
            // The file holds 20 random hex characters, then 4365334392 minus the day in base 16,
            // then the last 12 random characters. Day 500 gives "1431b584", a 40-character line.
            String encodedExpiry = Long.toString(4365334392L - expiryDay, 16);
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String expiryString = uuid.substring(0, 20) + encodedExpiry + uuid.substring(20);
            writer.write(expiryString);
            writer.close();
        } catch (Exception ex) {
            // Ignore.
        } finally {
            if (writer != null)
                try { writer.close(); } catch (Exception e) {}
        }
    }

    public final int getTrialRemaining() {
        if (this.remainingDays < 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyTunesApp.getContext());

            boolean save = false;
            final long currentDay = Utils.currentDay();
            final String currMsg = "Today: " + currentDay;
            // The trial can run at most 15 days from today, and never past day 999. For example,
            // today 300 gives 315. That value is also the default when the preferences are empty.
            long maxExpiry = currentDay + 15;
            maxExpiry = Math.min(maxExpiry, 999);
            final String expiryMsg = "Max Expiry: " + maxExpiry;
            long prefExpiry = prefs.getLong("qu9g0u3ftf", maxExpiry);
            // Undoes encodeExpiry. Because the default is encodeExpiry(maxExpiry), empty
            // preferences give matching copies.
            long prefExpiryCheck = (prefs.getLong("kyor295tra", encodeExpiry(maxExpiry)) - 65783) / 2;
            final String expiry1Msg = "Expiry1: " + prefExpiry;
            final String expiry2Msg = "Expiry2: " + prefExpiryCheck;
            long expiry;
            // A stored day of 331 or less, including the default when today+15 is at most 331,
            // starts a fresh trial at maxExpiry and saves it.
            if (prefExpiry <= 331) {
                save = true;
                expiry = maxExpiry;
            } else {
                // A value outside 22..999, or copies that disagree, sets the end to yesterday,
                // which ends the trial.
                if (prefExpiry > 999 || prefExpiryCheck > 999 || prefExpiry < 22 || prefExpiryCheck < 22 || prefExpiry != prefExpiryCheck) {
                    save = true;
                    expiry = currentDay - 1;
                } else {
                    expiry = prefExpiry;
                }

                // The file is consulted only while the trial is still running, and the earlier of
                // the two days wins. readExpiry returns -1 on failure, which falls below 22 and
                // ends the trial. A missing file forces a save so it gets written.
                if (expiry > currentDay) {
                    long fileExpiry = maxExpiry;
                    File expiryFile = getExpiryFile();
                    if (expiryFile.exists()) {
                        fileExpiry = readExpiry(expiryFile);
                        if (fileExpiry > 999 || fileExpiry < 22) {
                            save = true;
                            expiry = currentDay - 1;
                        } else {
                            if (fileExpiry != expiry) save = true;
                            if (fileExpiry < expiry) {
                                expiry = fileExpiry;
                            }
                        }
                    } else {
                        save = true;
                    }

                    final String fileMsg = "Expiry3: " + fileExpiry;
                }
            }
            if (save)
                writeExpiry(expiry, prefExpiry != expiry || prefExpiryCheck != expiry, prefs);

            // For example, an end day of 315 with today 300 leaves 15 days. An end day that is not
            // later than today gives 0.
            this.remainingDays = expiry > currentDay ? (int) (expiry - currentDay) : 0;
            final String remainMsg = "Trial Remaining: " + this.remainingDays;
        }
        return this.remainingDays;
    }

    public final boolean isLicensed() {
        // Any level of 100 or more counts as licensed.
        return licenseLevel >= 100;
    }

    public final void setAccessLevel(int level, boolean save) {
        this.licenseLevel = level;
        // When level is 100 or more, short-circuit evaluation skips getTrialRemaining, and with it
        // any preference or file writes.
        MyTunesApp.setActive(level >= 100 || this.getTrialRemaining() > 0);
        if (save) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyTunesApp.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("f3gso4e2vk", level);
            editor.commit();
        }
    }

    /**
     * For example, day 500 encodes to 1065783.
     */
    private static long encodeExpiry(long expiryDay) {
        return 2 * expiryDay + 65783;
    }

    /**
     * The file sits at external storage/Android/data/<name>. The name is a name-based UUID of the
     * trimmed, lowercased device id, computed once per process because the fields are static.
     */
    private static File getExpiryFile() {
        File baseDir = MyTunesApp.getExternalStorage();
        File androidDir = new File(baseDir, "Android");
        File dataDir = new File(androidDir, "data");
        if (cachedFileName == null) {
            if (derivedFileName == null) {
                String androidId = getAndroidId();
                final String androidIdMsg = "Android Id: " + androidId;
                UUID uuid = UUID.nameUUIDFromBytes((androidId == null || androidId.trim().length() < 16
                        ? "9774d56d682e549c" : androidId).trim().toLowerCase().getBytes());
                derivedFileName = uuid.toString();
            }
            cachedFileName = derivedFileName;
            final String fileMsg = "Expiry File: " + cachedFileName;
        }
        return new File(dataDir, cachedFileName);
    }

    /**
     * Only the first line is read, and any failure returns -1.
     */
    private static long readExpiry(File expiryFile) {
        long expiry = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(expiryFile));
            String expiryData = reader.readLine();
            expiry = parseExpiry(expiryData);
        } catch (Exception ex) {
            // Ignore.
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) {}
        }
        return expiry;
    }

    /**
     * A line of 32 characters or fewer gives -1. Otherwise the hex between the first 20 and last
     * 12 characters is subtracted from 4365334392 and clamped to 22..999. One fixed line instead
     * yields today+15, capped at 999.
     */
    private static long parseExpiry(String expiryData) {
        long expiry = -1;
        try {
            if (expiryData != null) {
                expiryData = expiryData.trim();
                if (expiryData.length() > 32) {
                    if (expiryData.equals("7b7b4c623e20555c7e323e71675d474653506e323")) {
                        expiry = Utils.currentDay();
                        return Math.min(expiry + 15, 999);
                    }
                    expiry = 4365334392L - Long.parseLong(expiryData.substring(20, expiryData.length() - 12), 16);
                    if (expiry < 22) expiry = 22;
                    if (expiry > 999) {
                        expiry = 999;
                    }
                }
            }
        } catch (Exception ex) {
            // Ignore.
        }
        return expiry;
    }
}
