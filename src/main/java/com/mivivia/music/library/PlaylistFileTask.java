package com.mivivia.music.library;

import com.mivivia.mytunes.MyTunesApp;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Background job that reads one playlist file through PlaylistLoader.loadPlaylist with indexStore
 * true, so entries come back as library songs. It then optionally loads their details into the
 * index store and saves them under a playlist name.
 */
final class PlaylistFileTask implements Callable<Object>
{
  private final File file;
  private final MediaStoreUtil library;
  private final boolean addToLibrary;
  private final String playlistName;
  
  PlaylistFileTask(final PlaylistLoader p, final File _file, final MediaStoreUtil _library, final boolean _indexStore,
      final String _saveName)
  {
    file = _file;
    library = _library;
    addToLibrary = _indexStore;
    playlistName = _saveName;
  }
  
  @Override
  public final Object call()
  {
    Object results;
    ArrayList<MediaItem> tracks = PlaylistLoader.loadPlaylist(file, library, true);
    results = tracks;
    if (addToLibrary)
    {
      MyTunesApp.getIndexStore().loadDetails(tracks);
    }
    // With a save name, the caller receives savePlaylist's result instead of the item list.
    if (playlistName != null)
    {
      results = library.savePlaylist(playlistName, tracks);
    }
    return results;
  }
}
