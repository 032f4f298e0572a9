/*
 * Keeps album and artist artwork in two tiers: a soft-reference LRU map in memory and an SQLite
 * table "image" reached through a lazily opened database. cacheArtwork decodes a picture from an
 * image file or from a song's embedded tag, shrinks it to a button-sized JPEG and writes it with a
 * reused INSERT OR REPLACE statement. getAlbumArt and getArtistArt look in memory first and fall
 * back to the table. cachedAlbums remembers album ids known to be stored, so repeated checks skip
 * the database. After setBatchMode with a value above 1, inserts run inside transactions, and a
 * later call with 1 or less is needed to commit the last batch.
 */
package com.mivivia.mytunes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivivia.android.util.BitmapUtils;
import com.mivivia.android.util.SoftLruMap;
import com.mivivia.music.index.ImageCacheDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;

public final class AlbumArtCache {

    private static final String LOG_TAG = "AlbumArtCache";

    private SQLiteDatabase database = null;
    private SQLiteStatement insertStatement = null;
    /**
     * Compiled on first use by hasAlbumArt and released by close().
     */
    SQLiteStatement existsStatement = null;

    /**
     * Shared by both getters. Keys carry a one-letter prefix ("l" for albums, "a" for artists), so
     * album 7 and artist 7 do not collide.
     */
    public SoftLruMap memoryCache = new SoftLruMap(500, 0, false);
    /**
     * Holds boxed album ids. Ids are added only after a successful insert or a row found in the
     * table, and close() does not clear the set.
     */
    HashSet cachedAlbums = new HashSet();

    /**
     * Counts inserts since the last batch commit. It only matters while batching is true.
     */
    private int pendingCount = 0;
    private boolean inTransaction = false;
    private boolean batching = false;
    private int batchSize = 10;

    public long lastUpdated = 0;

    /**
     * Runs close() when the object is collected, so statements and the database are released even
     * if the owner never called close().
     */
    @Override
    protected final void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Opens the database through the helper on first use. Later calls reuse it until close() nulls
     * the field, after which the next call reopens it.
     */
    public final SQLiteDatabase getDatabase() {
        if (this.database == null) {
            final Context context = MyTunesApp.getContext();
            final ImageCacheDatabaseHelper databaseHelper = new ImageCacheDatabaseHelper(context);
            this.database = databaseHelper.openDatabase();
        }
        return this.database;
    }

    public final void close() {
        // Statements are closed before the database they were compiled against. Nulling the fields
        // makes the lazy compile and open paths rebuild them on next use.
        this.closeStatement();
        if (this.existsStatement != null) {
            this.existsStatement.close();
            this.existsStatement = null;
        }
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }

    private void beginBatchTransaction() {
        this.inTransaction = true;
        this.getDatabase().beginTransaction();
    }

    /**
     * For example, setBatchMode(50) followed by 120 inserts commits after the 51st and 102nd
     * inserts. The last 18 stay uncommitted until setBatchMode(1) ends the transaction.
     */
    public final void setBatchMode(int batchSize) {
        if (batchSize > 1) {
            this.getDatabase().execSQL("PRAGMA synchronous=OFF");
            this.batchSize = batchSize;
            this.pendingCount = 0;
            this.batching = true;
            this.beginBatchTransaction();
        } else {
            this.batching = false;
            // Also ends a transaction that the database reports as open even when this object's
            // flag is clear.
            if (this.inTransaction || this.getDatabase().inTransaction()) {
                this.endBatchTransaction();
            }
            try {
                this.getDatabase().execSQL("PRAGMA synchronous=NORMAL");
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    private void endBatchTransaction() {
        try {
            // Marking success before endTransaction makes the batch commit instead of roll back.
            // Failures are swallowed, and the flag is cleared regardless.
            this.getDatabase().setTransactionSuccessful();
            this.getDatabase().endTransaction();
        } catch (Exception e) {
            // Ignore.
        }
        this.inTransaction = false;
    }

    public final void closeStatement() {
        if (this.insertStatement != null) {
            this.insertStatement.close();
            this.insertStatement = null;
        }
    }

    /**
     * Synchronized with getArtistArt around the shared map. A miss decodes the stored blob. A null
     * result is not cached, so a later call queries the table again.
     */
    public final synchronized Bitmap getAlbumArt(int albumId) {
        String key = "l" + albumId;
        Bitmap bitmap = (Bitmap)this.memoryCache.get(key);
        if (bitmap == null) {
            bitmap = loadAlbumArt(albumId);
            if (bitmap != null) {
                this.memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public final synchronized Bitmap getArtistArt(int artistId) {
        String key = "a" + artistId;
        Bitmap bitmap = (Bitmap)this.memoryCache.get(key);
        if (bitmap == null) {
            bitmap = loadArtistArt(artistId);
            if (bitmap != null) {
                this.memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns true when the album needed no work or its row was written. Returns false when no
     * picture could be decoded or the insert failed.
     */
    public final boolean cacheArtwork(int albumId, int artistId, int year, String imagePath, String songPath, boolean forceUpdate) {
        boolean saved = true;
        // With forceUpdate, only albums stored during this object's lifetime are skipped, so rows
        // already in the table get replaced. Without it, hasAlbumArt also consults the table.
        if (forceUpdate ? !cachedAlbums.contains(Integer.valueOf(albumId)) : !hasAlbumArt(albumId)) {
            Bitmap bitmap = null;
            if (imagePath != null) {
                // The value "tag" means the artwork is read from songPath's embedded tag. A null
                // songPath leaves bitmap null, so the method returns false.
                if (imagePath.equals("tag")) {
                    // Extract embedded artwork.
                    if (songPath != null) {
                        InputStream imageStream = MyTunesApp.getTagEntry(songPath).tag.getArtworkStream();
                        if (imageStream != null) {
                            bitmap = BitmapUtils.decodeSampledStream(imageStream, 800, 800);
                            // The stream is closed after decoding, whatever the decode returned.
                            try { imageStream.close(); } catch (Exception e) {
                                // Ignore.
                            }
                        }
                    }
                } else {
                    bitmap = BitmapUtils.decodeSampledFile(imagePath, 800, 800);
                }
            }
            if (bitmap != null) {
                // Only this small copy is stored. Both sides are set to buttonSize, so a
                // non-square picture is stretched to a square.
                Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, MyTunesApp.buttonSize, MyTunesApp.buttonSize, true);
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(2560);
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    if (this.insertStatement == null) {
                        // Column order is album id, artist id, year, JPEG bytes, current time in
                        // milliseconds, and a constant 1.
                        this.insertStatement = this.getDatabase().compileStatement("INSERT OR REPLACE INTO image VALUES (?,?,?,?,?,?)");
                    }
                    SQLiteStatement statement = this.insertStatement;
                    // The statement is reused across calls, so old bindings are cleared first.
                    statement.clearBindings();
                    statement.bindLong(1, albumId);
                    statement.bindLong(2, artistId);
                    statement.bindLong(3, year);
                    statement.bindBlob(4, stream.toByteArray());
                    statement.bindLong(5, new Date().getTime());
                    statement.bindLong(6, 1);
                    statement.execute();

                    this.pendingCount++;
                    // pendingCount starts at 0, so with batchSize 10 the commit happens on the
                    // 11th insert and the count restarts.
                    if (this.batching && this.pendingCount > this.batchSize) {
                        // Commit the current batch and start a new one.
                        endBatchTransaction();
                        beginBatchTransaction();
                        this.pendingCount = 0;
                    }
                } catch (Exception e) {
                    Logger.logError(LOG_TAG, "Error saving bitmap.", e);
                    saved = false;
                }
                // Failed inserts are not recorded, so the album is tried again on the next call.
                if (saved) this.cachedAlbums.add(albumId);
            } else {
                saved = false;
            }
        }
        return saved;
    }

    private Bitmap loadAlbumArt(int albumId) {
        Bitmap bitmap = null;
        try {
            // Any database error is swallowed and yields null.
            Cursor cursor = this.getDatabase().query(
                "image",
                new String[] { "data" },
                "album_id = ?",
                new String[] { Integer.toString(albumId) },
                null,
                null,
                null);
            bitmap = decodeCursorBitmap(cursor);
        } catch (Exception e) {
            // Ignore.
        }
        return bitmap;
    }

    private Bitmap loadArtistArt(int artistId) {
        Bitmap bitmap = null;
        try {
            // Sorting by year descending with a limit of 1 returns the artist image from the
            // newest album year.
            Cursor cursor = this.getDatabase().query(
                "image",
                new String[] { "data" },
                "artist_id = ?",
                new String[] { Integer.toString(artistId) },
                null,
                null,
                "year DESC",
                "1");
            bitmap = decodeCursorBitmap(cursor);
        } catch (Exception e) {
            // Ignore.
        }
        return bitmap;
    }

    /**
     * Only the first row is used, and an empty cursor gives null. The cursor is closed here on
     * both paths.
     */
    private static Bitmap decodeCursorBitmap(Cursor cursor) {
        Bitmap bitmap = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                byte[] data = cursor.getBlob(0);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            cursor.close();
        }
        return bitmap;
    }

    /**
     * simpleQueryForLong throws when no row matches. The catch then leaves exists false, so a
     * missing row reads as no artwork.
     */
    private boolean hasAlbumArt(int albumId) {
        boolean exists = cachedAlbums.contains(albumId);
        if (!exists) {
            try {
                if (this.existsStatement == null) {
                    this.existsStatement = this.getDatabase().compileStatement("SELECT row_id FROM image WHERE album_id = ?");
                }
                SQLiteStatement statement = this.existsStatement;
                statement.clearBindings();
                statement.bindLong(1, albumId);
                long rowId = statement.simpleQueryForLong();
                exists = (rowId >= 0);
                if (exists) this.cachedAlbums.add(albumId);
            } catch (Exception e) {
                // Ignore.
            }
        }
        return exists;
    }
}
