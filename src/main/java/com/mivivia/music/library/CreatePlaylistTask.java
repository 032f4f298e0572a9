/*
 * Callable that saves a named playlist from a list of media items through
 * PlaylistLoader.createPlaylist and returns the resulting Playlist. createPlaylistAsync queues it
 * on an AsyncAction.
 */
package com.mivivia.music.library;

import java.util.ArrayList;
import java.util.concurrent.Callable;

final class CreatePlaylistTask implements Callable<Object>
{
  private final String name;
  private final ArrayList<MediaItem> songList;
  private final MediaStoreUtil library;
  
  CreatePlaylistTask(final PlaylistLoader p, final String _name, final ArrayList<MediaItem> _songList, final MediaStoreUtil _library)
  {
    name = _name;
    songList = _songList;
    library = _library;
  }
  
  @Override
  public final Object call()
  {
    return PlaylistLoader.createPlaylist(name, songList, library);
  }
}
