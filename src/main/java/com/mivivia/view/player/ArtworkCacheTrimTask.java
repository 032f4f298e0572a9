/*
 * Keeps the artwork cache directory under a size cap after a file at path is added. A running
 * total is kept in the image database's lastUpdated field. It is rebuilt from a directory scan
 * when unset, and again when it passes 10 MB. If the scan confirms the cap is exceeded, files are
 * deleted in LastModifiedComparator order until the scanned total drops under 9 MB.
 */
package com.mivivia.view.player;

import com.mivivia.android.util.LastModifiedComparator;
import com.mivivia.android.util.Utils;
import com.mivivia.mytunes.AlbumArtCache;
import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.Arrays;

final class ArtworkCacheTrimTask implements Runnable {
    final PlayerBackgroundProcessor processor;
    
    private final String path;

    ArtworkCacheTrimTask(PlayerBackgroundProcessor processor, String path) {
        super();
        this.processor = processor;
        this.path = path;
    }

    @Override
    public final void run() {
        try {
            final AlbumArtCache cache = MyTunesApp.getImageDb();

            File[] files = null;
            long usage = 0;

            long length = new File(path).length();

            // A total below 1 means there is no running total yet, so the directory is scanned
            // once and the new file's length is added.
            if (cache.lastUpdated < 1) {
                files = MyTunesApp.getArtCacheDir().listFiles();
                usage = Utils.totalLength(files);
                cache.lastUpdated = usage + length;
            } else {
                cache.lastUpdated += length;
            }

            String msg = "Artwork storage size: " + cache.lastUpdated;
            if (cache.lastUpdated > 10 * 1024 * 1024) {
                // usage is still 0 when only the running total was incremented, so a real scan
                // checks the total before anything is deleted.
                if (usage < 1) {
                    files = MyTunesApp.getArtCacheDir().listFiles();
                    usage = Utils.totalLength(files);
                    cache.lastUpdated = usage + length;
                }

                if (cache.lastUpdated > 10 * 1024 * 1024) {
                    // delete the oldest files until usage drops below 9 MB
                    Arrays.sort(files, new LastModifiedComparator());
                    int count = files.length;
                    for (int i = 0; i < count; i++) {
                        final File file = files[i];
                        msg = "Deleting artwork file: " + file.getName();

                        final long fileSize = file.length();
                        usage -= fileSize;

                        file.delete();

                        // Example: the scan finds 10.5 MB, so usage starts there. Deleting a 1 MB
                        // file and then a 0.6 MB file leaves 8.9 MB, which is stored as the new
                        // total, and the loop returns.
                        if (usage < 9 * 1024 * 1024) {
                            cache.lastUpdated = usage;
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }
}
