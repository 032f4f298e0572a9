/*
 * Background job that loads songs from a file or folder through PlaylistLoader.loadFiles. If
 * asked, it then loads their details into the app's index store and saves them under a playlist
 * name. loadFile creates it for anything that is not a playlist file.
 */
package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

final class LoadFolderTask implements Callable<Object>
{
  private final File file;
  private final boolean recursive;
  private final MediaStoreUtil library;
  private final boolean addToLibrary;
  private final String playlistName;
  
  LoadFolderTask(final PlaylistLoader p, final File _file, final boolean _recursive, final MediaStoreUtil _library,
      final boolean _indexStore, final String _saveName)
  {
    file = _file;
    recursive = _recursive;
    library = _library;
    addToLibrary = _indexStore;
    playlistName = _saveName;
  }
  
  @Override
  public final Object call()
  {
    Object results;
    ArrayList<Song> tracks = PlaylistLoader.loadFiles(file, recursive, library);
    results = tracks;
    if (addToLibrary)
    {
      MyTunesApp.getIndexStore().loadDetails(tracks);
    }
    if (playlistName != null)
    {
      // With a save name, the returned object is whatever savePlaylist returns instead of the
      // track list, so the result type depends on playlistName.
      results = library.savePlaylist(playlistName, tracks);
    }
    return results;
  }
}
