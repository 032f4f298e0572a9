/*
 * Static helpers used across the app: file-name, size and duration formatting; building the
 * message, confirm, about, expired, error and options dialogs; wake lock and keyguard handling;
 * file copying; HTML asset loading; and small parse-or-default routines. The dialog builders wire
 * in the small DialogInterface listener classes. loadPlaylists hands an UpdateTask to AsyncAction
 * and learns the outcome through its ErrorCallback. Several helpers catch exceptions themselves
 * and fall back to an empty string, a default or the value passed in instead of throwing.
 */
package com.mivivia.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivia.mytunes.DebugLongClickListener;
import com.mivivia.mytunes.GenericProgressListener;
import com.mivivia.mytunes.Logger;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;
import com.mivivia.music.library.UpdateTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public final class Utils
{
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");


    /**
     * A null file is treated as an empty name, so the result is an empty string.
     */
    public static String getBaseName(File file) {
        return getBaseName(file == null ? "" : file.getName());
    }


    /**
     * Drops everything up to the last '/' (or, only if there is none, the last '\'), then the
     * extension after the last dot, and trims. For example, "music/My Song.mp3" gives "My Song".
     */
    public static String getBaseName(String name) {
        // A null name throws inside this try, is caught, and ends as an empty string at the final
        // return.
        try {
            int index = name.lastIndexOf('/');
            if (index < 0)
                index = name.lastIndexOf('\\');

            if (index >= 0)
                name = name.substring(index + 1);

            index = name.lastIndexOf('.');
            // index > 0 keeps a leading dot, so ".nomedia" stays whole instead of becoming empty.
            if (index > 0) {
                // extract the filename without the extension
                name = name.substring(0, index);
                return name.trim();
            }
        }
        catch (Exception ex) {
            // ignore
        }

        // no file extension found, just return the whole filename
        return name == null ? "" : name.trim();
    }


    /**
     * The file must not be null; only the String overload catches errors.
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }


    /**
     * Returns the trimmed text after the last dot anywhere in the path. "song.MP3" gives "MP3", a
     * name without a dot gives "", and "dir.v2/file" gives "v2/file". A null path is caught and
     * gives "".
     */
    public static String getExtension(String path) {
        // extract the file extension
        String result = "";
        try {
            int dot = path.lastIndexOf('.');
            if (dot >= 0)
                result = path.substring(dot + 1);
        }
        catch (Exception ex) {
            // ignore
        }

        return result.trim();
    }

    
    /**
     * Utility method to display duration in format m:ss
     */
    
    public static String formatDuration(int duration) {
        // Input is in milliseconds; a negative value is clamped to 0 and prints "0:00".
        if (duration < 0)
            duration = 0;
        
        // rounding to nearest second
        duration = (duration + 500) / 1000;
        
        // Worked example: 125600 ms rounds to 126 s, which is 2 min 6 s and prints "2:06". Minutes
        // are never split into hours, so 3725000 ms prints "62:05".
        int mins = duration / 60;
        int secs = duration % 60;

        return mins + ":" + (secs < 10 ? "0" + secs : secs);
    }


    /**
     * Shows the dialog at once and returns it. The close button's listener does nothing and relies
     * on the AlertDialog closing itself.
     */
    public static Dialog showMessageDialog(Context context, int titleID, int messageID) {
        String title = context.getString(titleID);
        String msg = context.getString(messageID);
        DialogInterface.OnClickListener clickListener = new NoOpClickListener();
        Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton(
                R.string.dialog_close, clickListener).create();
        dialog.show();
        return dialog;
    }


    /**
     * Picks the first unit the size stays below, stepping by 1024, and gives one decimal for KB
     * and up. For example, 1023 gives "1023 Bytes" and 1536 gives "1.5 KB".
     */
    public static String formatSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + " Bytes";
        }
        if (sizeBytes < (1024 * 1024)) {
            return formatDecimal(sizeBytes, 1024) + " KB";
        }
        if (sizeBytes < (1024 * 1024 * 1024)) {
            return formatDecimal(sizeBytes, 1024 * 1024) + " MB";
        }
        return formatDecimal(sizeBytes, 1024 * 1024 * 1024) + " GB";
    }


    /**
     * Rounds a/b half up to one decimal with integer math: 10*a plus b/2, divided by b, then
     * divided by 10 as a float. For a=2621440 and b=1048576 this gives 25, then "2.5". Whole
     * results print with ".0", such as "3.0".
     */
    private static String formatDecimal(long a, long b) {
        return Float.toString((long) (((10 * a * 1L) + b / 2) / b) / 10f);
    }


    /**
     * Shows the dialog immediately. One listener gets both buttons and tells them apart by its
     * which argument: BUTTON_POSITIVE for yes, BUTTON_NEGATIVE for no.
     */
    public static Dialog showConfirmDialog(Context context, String title, String msg,
                                           DialogInterface.OnClickListener clickListener)
    {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(
                R.string.dialog_yes, clickListener).setNegativeButton(R.string.dialog_no,
                clickListener).create();
        dialog.show();
        return dialog;
    }


    /**
     * Returns the dialog without showing it. updateAboutDialog later fills the remaining fields by
     * looking up views in the dialog.
     */
    public static Dialog showAboutDialog(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.about, null);
        final TextView version_view = (TextView) layout.findViewById(R.id.TextVersion);
        ImageView logo = (ImageView) layout.findViewById(R.id.AppLogo);
        
        // get the app version from package
        try {
            // If the package lookup fails, the version view keeps its layout text. Otherwise it
            // reads "<version> <name> <build> <code>".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version_view.setText(new StringBuilder(context.getString(R.string.version)).append(" ").append(
                    pInfo.versionName).append(" ").append(context.getString(R.string.build)).append(" ").append(
                    pInfo.versionCode).toString());
        }
        catch (Exception ex) {
            // ignore
        }

        // The close button dismisses explicitly, and the logo's long-click handler also receives
        // this dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton(
                R.string.dialog_close, new DismissClickListener()).create();
        
        // long click handler on the logo
        logo.setOnLongClickListener(new DebugLongClickListener(context, dialog));
                
        return dialog;
    }


    /**
     * All steps share one try, so the first failure, such as a view not found, leaves the later
     * fields unset without any error shown.
     */
    public static void updateAboutDialog(Context context, Dialog dialog) {
        try {
            TextView last_rebuild_view = (TextView) dialog.findViewById(R.id.TextIndexRebuild);
            String lastRebuildString = context.getString(R.string.no_rebuild);
            // A running rebuild takes precedence over the stored time. A stored time of 0 or less
            // keeps the no-rebuild text.
            if (MyTunesApp.getIndexer().rebuildRunning.get())
                lastRebuildString = context.getString(R.string.in_progress);
            else if (MyTunesApp.lastRebuildTime > 0) {
                // display date in local format
                Date date = new Date(MyTunesApp.lastRebuildTime);
                // The pattern comes from resources, so the date follows the localised format; a
                // new formatter is built on each call.
                SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
                lastRebuildString = dateFormat.format(date);
            }

            last_rebuild_view.setText(new StringBuilder(context.getString(R.string.last_rebuild)).append(" ").append(
                    lastRebuildString).toString());

            TextView license_view = (TextView) dialog.findViewById(R.id.TextLicense);
            TextView market_view = (TextView) dialog.findViewById(R.id.TextMarketLink);
            TextView promo_view = (TextView) dialog.findViewById(R.id.TextProMarketLink);

            int daysLeft = MyTunesApp.getLifecycle().getTrialRemaining();
            
            // display trial period left, link to pro version and purchase
            if (MyTunesApp.getLifecycle().isLicensed()) {
                // full version
                license_view.setText(context.getString(R.string.license_full));
                market_view.setVisibility(View.GONE);
            }
            else {
                market_view.setText(MyTunesApp.getPurchaseLink());
                market_view.setMovementMethod(new SafeMovementMethod());
                // Unlicensed users see the purchase link. A daysLeft of exactly 1 uses the
                // singular string, more days put the count in place of {days}, and 0 or less shows
                // the lite text.
                if (daysLeft == 1)
                    license_view.setText(context.getString(R.string.license_trial_1));
                else if (daysLeft > 0)
                    license_view.setText(context.getString(R.string.license_trial).replace("{days}",
                                                                                           Integer.toString(daysLeft)));
                else
                    license_view.setText(context.getString(R.string.license_lite));
            }

            // The pro link is set whether or not the app is licensed.
            promo_view.setText(MyTunesApp.getProLink());
            promo_view.setMovementMethod(new SafeMovementMethod());

            TextView space_view = (TextView) dialog.findViewById(R.id.TextFreeSpace);
            // The free space is shown through formatSize, so 1610612736 bytes reads "1.5 GB".
            long free_space = MyTunesApp.getFreeSpace();
            space_view.setText(new StringBuilder(context.getString(R.string.free_space)).append(" ").append(
                    formatSize(free_space)).toString());

            // The acknowledgements get clickable links; the changelog below is rendered without
            // link movement.
            loadHtmlAsset(context, (TextView) dialog.findViewById(R.id.TextAcknowledgements), "acknowledgements",
                    true);

            loadHtmlAsset(context, (TextView) dialog.findViewById(R.id.TextChangelog), "startup_message", false);
        }
        catch (Exception ex) {
            // ignore
        }
    }


    /**
     * Returns the dialog unshown. Its close button dismisses it and ignores errors while
     * dismissing.
     */
    public static Dialog showExpiredDialog(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.expired, null);
        TextView market_view = (TextView) layout.findViewById(R.id.TextMarketLink);

        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setPositiveButton(
                R.string.dialog_close, new CloseClickListener()).create();

        market_view.setText(MyTunesApp.getPurchaseLink());
        market_view.setMovementMethod(new SafeMovementMethod());
        return dialog;
    }


    /**
     * Returns the dialog unshown. As in showConfirmDialog, one listener handles yes and no,
     * distinguished by which.
     */
    public static Dialog showErrorDialog(Context context, DialogInterface.OnClickListener clickListener) {
        View layout = LayoutInflater.from(context).inflate(R.layout.unexpected_error, null);
        return new AlertDialog.Builder(context).setView(layout).setPositiveButton(R.string.dialog_yes,
                clickListener).setNegativeButton(R.string.dialog_no, clickListener).create();
    }


    /**
     * Returns the dialog without showing it. Close and cancel both report dialogId to
     * listener; "more" opens help first and then reports it as well.
     */
    public static Dialog showOptionsDialog(Context context, OptionsDialogListener listener, int dialogId,
                                           int layoutID) {
        // The layout is inflated without a parent and becomes the dialog's whole content, with
        // "more" and "close" buttons added below.
        View view = LayoutInflater.from(context).inflate(layoutID, null);

        return new AlertDialog.Builder(context).setView(view).setPositiveButton(R.string.dialog_more,
                new MoreClickListener(context, listener, dialogId)).setNegativeButton(R.string.dialog_close,
                new CallbackClickListener(listener, dialogId)).setOnCancelListener(
                new CancelListener(listener, dialogId)).create();
    }


    /**
     * Syncs the playlists with their files in the background, then reports whether that worked.
     * With showErrors, a failure is also shown to the user.
     */
    public static void loadPlaylists(final Context context, final boolean showErrors, final GenericProgressListener listener) {
        // AsyncAction.finishAction calls this when the task ends, with e null on success. The
        // listener therefore gets true after success and false after a failure, and it must not be
        // null.
        ErrorCallback callback = new ErrorCallback() {
            @Override
            public void onError(String caption, Object message, Exception e) {
                // The error dialog appears only when a failure occurred and the caller asked for
                // errors to be shown.
                if (e != null && showErrors) {
                    showMessageDialog(context, R.string.playlist_error, R.string.unable_to_load_playlists);
                }
                listener.onProgress(e == null);
            }
        };
        // A null controller means no progress dialog and no queue is reported. execute runs the
        // UpdateTask on a new minimum-priority thread. The callback returns on the Handler created
        // here, so the calling thread needs a Looper.
        new AsyncAction(null, callback).execute("load_playlists", new UpdateTask(MyTunesApp.getSongLibrary(), null));
    }


    /**
     * Trims before parsing, so " 42 " gives 42. Null, empty, blank or unparseable input such as
     * "4x" returns def.
     */
    public static int parseIntOrDefault(String s, int def) {
        if (s != null && s.length() > 0) {
            try {
                return Integer.parseInt(s.trim());
            }
            catch (Exception ex) {
                // ignore
            }
        }
        return def;
    }


    /**
     * The literal "<unknown>" counts as missing, just like null or an empty string.
     */
    public static String valueOrDefault(String val, String def) {
        if (val == null || val.length() <= 0 || val.equals("<unknown>"))
            return def;
        return val;
    }


    /**
     * Zero is treated like a negative value and replaced by def.
     */
    public static int positiveOrDefault(int val, int def) {
        if (val <= 0)
            return def;
        return val;
    }


    /**
     * Only Long values are appended raw. Anything else, including Integer, is quoted and escaped
     * as an SQL string literal through its toString. A null value throws.
     */
    public static void appendSqlValue(StringBuilder sql, Object value) {
        if (value instanceof Long) {
            sql.append(value);
        }
        else {
            DatabaseUtils.appendEscapedSQLString(sql, value.toString());
        }
    }


    /**
     * Creates a lock only when none is passed, and acquires it if not already held. It returns the
     * lock so the caller can keep it and pass it back. On an exception the error is logged and
     * whatever lock exists so far is returned.
     */
    public static PowerManager.WakeLock acquireWakeLock(PowerManager.WakeLock wakeLock, int levelAndFlags, String tag) {
        try {
            if (wakeLock == null) {
                Context context = MyTunesApp.getContext();
                PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pManager != null)
                    wakeLock = pManager.newWakeLock(levelAndFlags, tag);
            }

            // The isHeld check stops repeated calls from acquiring a default reference-counted
            // lock again, which would need one release per acquire.
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire();
        }
        catch (Exception ex) {
            Logger.logError("Util", "Error getting wake lock.", ex);
        }
        return wakeLock;
    }


    /**
     * Releases only a held lock, so a null or already released lock leads to no call.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
        catch (Exception ex) {
            Logger.logError("Util", "Error releasing wake lock.", ex);
        }
    }


    /**
     * Follows the same create-if-null pattern as acquireWakeLock but disables on every call, with
     * no state check. The caller keeps the returned lock for reenableKeyguard.
     */
    public static KeyguardManager.KeyguardLock disableKeyguard(KeyguardManager.KeyguardLock keyguardLock, String tag) {
        try {
            if (keyguardLock == null) {
                Context context = MyTunesApp.getContext();
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null)
                    keyguardLock = keyguardManager.newKeyguardLock(tag);
            }

            if (keyguardLock != null)
                keyguardLock.disableKeyguard();
        }
        catch (Exception ex) {
            Logger.logError("Util", "Error disabling keyguard.", ex);
        }
        return keyguardLock;
    }


    /**
     * Needs the same lock object that disableKeyguard returned; a null lock does nothing.
     */
    public static void reenableKeyguard(KeyguardManager.KeyguardLock keyguardLock) {
        try {
            if (keyguardLock != null)
                keyguardLock.reenableKeyguard();
        }
        catch (Exception ex) {
            Logger.logError("Util", "Error enabling keyguard.", ex);
        }
    }


    /**
     * Gives the same epoch-millisecond value as System.currentTimeMillis, read through a new Date.
     */
    public static long currentTimeMillis() {
        return new Date().getTime();
    }
    
    
    /**
     * Copies a file, creating the parent folders of the destination if needed.
     */
    
    public static boolean copyFile(final File src, final File dest) {
        // Returns true only if the whole copy finished without an exception.
        return copyFileInternal(src, dest);
    }

       
    /**
     * Creates the parent folders only when the destination does not yet exist. On any exception it
     * logs and returns false, and the finally block closes both streams in every case.
     */
    private static boolean copyFileInternal(final File src, final File dest)
    {
        boolean done = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            if (!dest.exists())
                dest.getParentFile().mkdirs();

            in = new FileInputStream(src);
            // FileOutputStream truncates an existing destination, so an older file at dest is
            // overwritten, not appended to.
            out = new FileOutputStream(dest);
            
            // read from the specified offset
            long fileOffset = 0;            
            long written = 0;

            if (fileOffset > 0) {
                long skipped = in.skip(fileOffset);
                written += skipped;
            }

            int bytesRead;
            byte[] buffer = new byte[8192];

            // Copies in 8 KB chunks until read returns -1, writing each chunk as read, so dest
            // becomes a full copy of src.
            while ((bytesRead = in.read(buffer)) != -1)
            {
                written += bytesRead;
                if (fileOffset > 0 && written > 1) {
                    // copy up to max bytes
                    int toCopy = (int) (bytesRead - (written - fileOffset - 1));
                    if (toCopy > 0)
                        out.write(buffer, 0, toCopy);
                    break;
                }
                else {
                    // copy whole file
                    if (bytesRead > 0)
                        out.write(buffer, 0, bytesRead);
                }
            }
            // This is reached only after the loop ends without an exception, so a failed read or
            // write leaves done false.
            done = true;
        }
        catch (Exception ex) {
            Logger.logError("Util", "Unable to copy file '" + src.getPath() + "' to '" + dest.getPath() + "'.", ex);
        }
        finally {
            if (in != null)
                try { in.close(); } catch (Exception ex) {}
            if (out != null)
                try { out.close(); } catch (Exception ex) {}
        }

        return done;
    }


    private static final long refDate = 15145;


    /**
     * Counts whole UTC days since the Unix epoch by integer division, then subtracts refDate and
     * adds 3. On epoch day 15145 it returns 3, and the value changes at UTC midnight, not local
     * midnight.
     */
    public static final long currentDay() {
        return ((new Date().getTime() / (1000 * 60 * 60 * 24)) - refDate + 3);
    }

    
    /**
     * Reads the asset line by line, ending each line with '\n', and returns the raw text. It also
     * renders the text as HTML into targetView when one is given. A missing or unreadable asset
     * yields "" and an empty view.
     */
    public static String loadHtmlAsset(Context context, TextView targetView, String assetFile, boolean addLinkMovement) {
        String content = "";
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile)));
            
            // do reading, usually loop until end of file reading
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                buffer.append(line).append('\n');
            content = buffer.toString();
        }
        catch (Exception ex) {
            // ignore
        }
        finally {
            if (reader != null)
            try {
                reader.close();
            }
            catch (Exception ex) {
                // ignore
            }
        }

        if (targetView != null) {
            targetView.setText(Html.fromHtml(content));
            // LinkMovementMethod makes the anchors produced by Html.fromHtml clickable.
            if (addLinkMovement)
                targetView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        return content;
    }
    
    
    /**
     * An empty array gives 0, and a file that does not exist adds 0 because File.length returns 0
     * for it. A null array throws.
     */
    public static long totalLength(File[] files) {
        long ret = 0;
        for (int i = 0; i < files.length; i++)
            ret += files[i].length();
        return ret;
    }
    
    
    /**
     * Splits on commas, then trims and lower-cases each entry, so duplicates collapse: "Rock, Pop
     * ,rock" gives the set {"rock", "pop"}. A null string throws.
     */
    public static HashSet splitToLowerSet(String str) {
        HashSet ret = null;
        
        // split comma delimited list into string array
        String[] array = str.split(",");
        if (array != null) {
            // capacity of 1.5 times the number of elements, at least 3
            ret = new HashSet(Math.max(3, array.length * 3 / 2));
            
            // store trimmed, lower-cased entries
            for (int i = 0; i < array.length; i++)
                ret.add(array[i].trim().toLowerCase());
        }
        
        return ret;
    }
}
