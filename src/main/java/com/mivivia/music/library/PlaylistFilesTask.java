package com.mivivia.music.library;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Reads one playlist file with indexStore false, so each entry comes back as a FileItem for its
 * path rather than a library song, and returns that list without saving it.
 */
final class PlaylistFilesTask implements Callable<Object>
{
  private final File file;
  private final MediaStoreUtil library;
  
  PlaylistFilesTask(final PlaylistLoader p, final File _file, final MediaStoreUtil _library)
  {
    file = _file;
    library = _library;
  }
  
  @Override
  public final Object call()
  {
    return PlaylistLoader.loadPlaylist(file, library, false);
  }
}
