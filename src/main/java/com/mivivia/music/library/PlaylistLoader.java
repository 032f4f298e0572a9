/*
 * Loads tracks from playlist files (M3U-style line lists and WPL XML) or from files and folders on
 * disk, and saves track lists as playlists. The async entry points wrap the work in Callable tasks
 * run by AsyncAction with progress messages, and those tasks call back into the static loaders
 * here. Each playlist entry is resolved against the playlist's folder, matched to a library song
 * or a FileItem, and kept in file order. Failures are wrapped in an Exception with a message and
 * rethrown undeclared through sneakyThrow.
 */
package com.mivivia.music.library;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.mivivia.android.util.AsyncAction;
import com.mivivia.android.util.ErrorCallback;
import com.mivivia.android.util.TaskHost;
import com.mivivia.android.util.Utils;
import com.mivivia.filebrowser.FileItem;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class PlaylistLoader implements MediaScannerConnection.MediaScannerConnectionClient
{
  private MediaStoreUtil songLibrary = null;
  
  // Playlist files are parsed; other files are loaded alone or, with recursive set, together with their folder.
  public final void loadFile(final File baseFile, final boolean recursive, final boolean indexStore, final String saveName,
      final TaskHost control, final ErrorCallback errorCallback, final MediaStoreUtil store, final String origin)
  {
    Callable<Object> task;
    // The directory test comes first, so a folder whose name looks like a playlist is still loaded
    // as a folder.
    if ((!baseFile.isDirectory()) && MyTunesApp.isPlaylistFile(baseFile.getName())) {
      task = new PlaylistFileTask(this, baseFile, store, indexStore, saveName);
    }
    else {
      task = new LoadFolderTask(this, baseFile, recursive, store, indexStore, saveName);
    }
    // control is dereferenced for the messages, so unlike in createPlaylistAsync it must not be
    // null here.
    new AsyncAction(control, errorCallback).executeSilentlyWithProgress(origin, task, control.getResourceString(R.string.waiting),
        control.getResourceString(R.string.loading_playlist));
  }
  
  public final void loadPlaylistFiles(final File baseFile,
      final TaskHost control, final ErrorCallback errorCallback, final MediaStoreUtil store)
  {
    Callable<Object> task = new PlaylistFilesTask(this, baseFile, store);
    new AsyncAction(control, errorCallback).executeSilentlyWithProgress("load_playlist_files", task,
        control.getResourceString(R.string.waiting), control.getResourceString(R.string.building));
  }
  
  public static ArrayList<MediaItem> loadPlaylist(final File file, final MediaStoreUtil store, final boolean indexStore)
  {
    // The extension is lowercased, so .WPL and .wpl both go to the XML reader; every other
    // extension is read as an M3U-style line list.
    return (Utils.getExtension(file).toLowerCase().equals("wpl"))
        ? readWplPlaylist(file, store, indexStore) : readM3uPlaylist(file, store, indexStore);
  }
  
  @Override
  public final void onMediaScannerConnected()
  {
    // do nothing
  }
  
  @Override
  public final void onScanCompleted(final String path, final Uri uri)
  {
    // do nothing
  }
  
  private static ArrayList<MediaItem> readM3uPlaylist(final File file, final MediaStoreUtil store, final boolean indexStore)
  {
    ArrayList<MediaItem> songList = new ArrayList<MediaItem>();
    BufferedReader reader = null;
    try {
      boolean includesTrackNum = true;
      reader = new BufferedReader(new FileReader(file));
      String line;
      File resolvedFile;
      
      // parse lines
      while ((line = reader.readLine()) != null)
      {
        line = line.trim();
        // Blank lines and lines starting with #, such as M3U #EXTM3U and #EXTINF headers, are
        // skipped, so any title or duration in them is ignored.
        if ((line.length() == 0) || line.startsWith("#"))
        {
          continue;
        }
        resolvedFile = resolvePath(file, line);
        final MediaItem item = findSong(resolvedFile, store, indexStore, includesTrackNum);
        // Entries that match neither an existing file nor a library song are dropped, so the list
        // can be shorter than the file.
        if (item != null)
        {
          // Without indexStore this is always true. With indexStore, once any found item has a
          // negative id, track numbers stay off for the rest of the file.
          includesTrackNum = !indexStore || includesTrackNum && (item.getId() >= 0) ? true : false;
          songList.add(item);
        }
      }
    }
    catch (final Exception e)
    {
      // Any read or lookup failure is wrapped with a message and rethrown unchecked; the finally
      // block still closes the reader.
      throw sneakyThrow(new Exception("Unable to load playlist.", e));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          // A failure while closing is ignored, so it cannot replace the result or an exception
          // already on its way out.
          reader.close();
        }
        catch (final Exception e)
        {
          // ignore
        }
      }
    }
    return songList;
  }
  
  // Reads a WPL (Windows Media XML playlist) file.
  private static ArrayList<MediaItem> readWplPlaylist(final File file, final MediaStoreUtil store, final boolean indexStore)
  {
    ArrayList<MediaItem> songList = new ArrayList<MediaItem>();
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(file));
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(reader);
      // After this first next() the parser normally sits on the root start tag. Its name is kept
      // in termNodeName so the loop stops at that element's end tag, and the loop handles this
      // first event itself.
      xpp.next();
      String curNodeName, termNodeName = xpp.getName();
      int curEventType = xpp.getEventType();
      File resolvedFile;
      
      // isSeqEntry stays true between <seq> and </seq>; only <media> tags met while it is set
      // become entries.
      boolean isSeqEntry = false, isHead = false, includeTrackNums = true;
      String text="";
      curNodeName = "";
      
      while (curEventType != XmlPullParser.END_DOCUMENT)
      {
        if (curEventType == XmlPullParser.START_TAG)
        {
          curNodeName = xpp.getName();
          if (curNodeName.equalsIgnoreCase("seq"))
          {
            isSeqEntry = true;
          }
          else if (curNodeName.equalsIgnoreCase("head"))
          {
            isHead = true;
          }
          else if (isSeqEntry && curNodeName.equalsIgnoreCase("media"))
          {
            // The src attribute is read with no namespace, matching the non-namespace-aware
            // factory; a missing or empty src skips the entry.
            final String urlPath = xpp.getAttributeValue(null, "src");
            if ((urlPath != null) && (urlPath.length() > 0))
            {
              resolvedFile = resolvePath(file, urlPath);
              final MediaItem item = findSong(resolvedFile, store, indexStore, includeTrackNums);
              if (item != null)
              {
                // Same rule as M3U: after one negative-id song, later lookups pass
                // includeTrackNums as false.
                if (indexStore && (item.getId() < 0))
                {
                  includeTrackNums = false;
                }
                songList.add(item);
              }
            }
          }
          text = "";
        } // end of start tag
        else if (curEventType == XmlPullParser.END_TAG)
        {
          if (xpp.getName().equals(curNodeName) && isHead && xpp.getName().equalsIgnoreCase("title"))
          {
            text.length();
          }
          if (xpp.getName().equalsIgnoreCase("seq"))
          {
            isSeqEntry = false;
          }
          else if (curNodeName.equalsIgnoreCase("head"))
          {
            isHead = false;
          }
          // Reaching the root element's end tag stops parsing, so anything after it is never read.
          if (xpp.getName().equals(termNodeName))
          {
            break;
          }
          curNodeName = "";
          text = "";
        }
        else if (curEventType == XmlPullParser.TEXT)
        {
          if (curNodeName.length() > 0)
          {
            text = xpp.getText().trim();
          }
        }
        curEventType = xpp.next();
      } // while
    }
    catch (final Exception e)
    {
      throw sneakyThrow(new Exception("Unable to load playlist.", e));
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (final Exception e)
        {
          // ignore
        }
      }
    }
    return songList;
  } // readWplPlaylist
  
  private static File resolvePath(final File baseFile, final String path)
  {
    // A Windows drive prefix is dropped, so "C:\Music\a.mp3" becomes "\Music\a.mp3"; a bare "C:"
    // of length 2 is left as it is.
    String newPath = (path.length() > 2) && (path.charAt(1) == ':') ? path.substring(2) : path;
    // Both kinds of slash become the platform separator. On Android "\Music\a.mp3" turns into
    // "/Music/a.mp3", which the next test sees as absolute.
    newPath = newPath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    // check for absolute path
    if (newPath.startsWith(File.separator))
    {
      return new File(newPath);
    }
    // Relative paths are joined to the playlist's folder, so "sub\b.mp3" in /sdcard/lists/x.m3u
    // gives /sdcard/lists/sub/b.mp3. A null parent makes File use the path alone.
    return new File(baseFile.getParent(), newPath);
  }
  
  // If the file does not exist, look up library songs with the same file name and narrow them by the names of its parent folders.
  // Without indexStore, a FileItem is returned in place of a library song.
  private static MediaItem findSong(File file, final MediaStoreUtil store, final boolean indexStore, final boolean includeTrackNum)
  {
    if (file.exists())
    {
      // With indexStore, an existing file is looked up in the store with the running track-number
      // flag. Without it, the file is wrapped as a FileItem and the store is not touched.
      return indexStore ? store.findSong(file, includeTrackNum, 0) : new FileItem(file);
    }
    final ArrayList<Song> list = store.getSongs("$_data|" + file.getName(), true);
    if (list != null)
    {
      ArrayList<Song> candidates = list;
      // Narrows the candidates by walking up the missing path's folders. For example, missing
      // /a/Rock/x.mp3 with matches /m/Rock/x.mp3 and /m/Pop/x.mp3: parent "Rock" keeps only the
      // first, and the loop ends at one candidate. A folder name no candidate contains leaves the
      // list unchanged, and the loop ends when the path runs out of parents.
      while ((candidates.size() > 1) && (file != null))
      {
        file = file.getParentFile();
        if (file != null)
        {
          final String matchStr = file.getName();
          final ArrayList<Song> matches = new ArrayList<Song>();
          for (final Song s : candidates)
          {
            // A substring test, so "Rock" also matches a path containing "Rockabilly".
            if (s.getPath().contains(matchStr))
            {
              matches.add(s);
            }
          }
          if (!matches.isEmpty())
          {
            candidates = matches;
          }
        }
      }
      if (candidates.size() > 0)
      {
        // If several candidates still tie, the first in the store's order is taken.
        return indexStore ? candidates.get(0) : new FileItem(candidates.get(0).getPath());
      }
    }
    return null;
  }
  
  public static ArrayList<Song> loadFiles(File baseFile, final boolean recursive, final MediaStoreUtil store)
  {
    final ArrayList<Song> songList = new ArrayList<Song>();
    // With recursive set, a plain file causes its whole containing folder to be loaded rather than
    // just the file.
    if (baseFile.isDirectory() || recursive)
    {
      try
      {
        baseFile = baseFile.isDirectory() ? baseFile : baseFile.getParentFile();
        final LinkedList<File> queue = new LinkedList<File>();
        // Folders are visited breadth-first through this queue; listFiles returns null on an I/O
        // error, and such a folder is skipped.
        queue.add(baseFile);
        File file;
        while (!queue.isEmpty())
        {
          file = queue.removeFirst();
          final File[] children = file.listFiles();
          if (children != null)
          {
            for (final File child : children)
            {
              if (child.isDirectory())
              {
                // Subfolders are queued only when the global includeSubfolders setting is on, so
                // recursive alone does not descend into them.
                if (MyTunesApp.includeSubfolders)
                {
                  queue.add(child);
                }
              }
              else if (MyTunesApp.isAudioFile(child.getName()) && child.exists())
              {
                songList.add(store.getSong(child));
              }
            }
          }
        }
        // Sorted by Song's natural ordering, so the result does not follow the directory listing
        // order.
        Collections.sort(songList);
      }
      catch (final Exception e)
      {
        throw sneakyThrow(new Exception("Unable to load directory.", e));
      }
    }
    else
    {
      try
      {
        if (baseFile.exists())
        {
          songList.add(store.getSong(baseFile));
        }
      }
      catch (final Exception e)
      {
        throw sneakyThrow(new Exception("Unable to load file.", e));
      }
    }
    return songList;
  }
  
  public final void createPlaylistAsync(final String name, final ArrayList<MediaItem> tracks,
      final TaskHost control, final ErrorCallback errorCallback, final MediaStoreUtil store, final String origin)
  {
    AsyncAction action = new AsyncAction(control, errorCallback);
    Callable<Object> task = new CreatePlaylistTask(this, name, tracks, store);
    String waitMessage = null;
    String progressMessage = null;
    // control may be null here, and the task then runs with null wait and progress messages.
    if (control != null)
    {
      waitMessage = control.getResourceString(R.string.waiting);
      progressMessage = control.getResourceString(R.string.building);
    }
    action.executeQueued(origin, task, waitMessage, progressMessage, 0);
  }
  
  public static Playlist createPlaylist(final String name, final ArrayList<MediaItem> tracks, final MediaStoreUtil store)
  {
    Playlist playlist = null;
    try
    {
      // Returns whatever savePlaylist returns; a failure is wrapped with a message and rethrown
      // unchecked.
      playlist = store.savePlaylist(name, tracks);
    }
    catch (final Exception e)
    {
      throw sneakyThrow(new Exception("Unable to create playlist.", e));
    }
    return playlist;
  }
  
  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
  {
    // Erasure makes this cast a no-op, so a checked exception escapes without a throws clause. The
    // RuntimeException return type only lets callers write throw sneakyThrow(...), so the compiler
    // treats that branch as ending.
    throw (T) thrown;
  }
}
