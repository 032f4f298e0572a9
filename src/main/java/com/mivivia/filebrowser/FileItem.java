/*
 * Media item wrapping a file or directory for the file browser. The constructor derives an icon
 * from the directory flag, the name and the platform's extension-to-MIME map. It also sets a sort
 * rank that puts the parent entry, named "[..]", before directories and directories before files;
 * compareTo orders by that rank and then by lowercase title. getLabel shows a directory's folder
 * and file counts, which the lister fills in, or a file's size.
 */
package com.mivivia.filebrowser;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.mivivia.android.util.Utils;
import com.mivivia.music.library.MediaItem;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

import java.io.File;
import java.io.Serializable;

public class FileItem extends MediaItem implements Serializable, Comparable
{
	protected File file = null;
	protected String name = "";
	private int folderCount = 0;
	private int fileCount = 0;
	/**
	 * Rank used by compareTo: 100 for the parent entry, 10 for directories, 0 otherwise.
	 */
	protected int sortOrder = 0;
	/**
	 * Icon resource, which getMediaType also returns as the item's type.
	 */
	protected int iconRes = R.drawable.b_album;
	
	// Higher sort order comes first, then the titles ignoring case
	@Override
	public int compareTo( Object o )
	{
		final FileItem item = (FileItem) o;
		if( sortOrder > item.sortOrder )
		{
			return -1;
		}
		if( sortOrder < item.sortOrder )
		{
			return 1;
		}
		
		// Example: "beta" against "Alpha" compares "beta" with "alpha", so Alpha sorts first.
		final String title1 = getTitle().toLowerCase(), title2 = item.getTitle().toLowerCase();
		return title1.compareTo( title2 );
	}
	
	@Override
	public String getTitle()
	{
		return name;
	}
	
	protected FileItem()
	{		
	}
	
	public FileItem( File file, String name )
	{
		this.file = file;
		this.name = name;
		// Both derived fields read name and file, so they must follow the assignments above.
		iconRes = computeIconResource();
		sortOrder = isParentEntry() ? 100 : (file.isDirectory() ? 10 : 0);
	}
	
	public FileItem( String pathname )
	{
		this( new File( pathname ) );
	}
	
	public FileItem( File file )
	{		
		this( file, file.getName() );
	}
	
	
	public final File getFile()
	{
		return file;
	}
	
	public final void setFile( File file )
	{
		this.file = file;
	}
	
	
	public final void setFolderCount( int count )
	{
		folderCount = count;
	}
	
	public final int getFileCount()
	{
		return fileCount;
	}
	
	public final void setFileCount( int count )
	{
		fileCount = count;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
		
	
	@Override
	public final Uri getUri()
	{
		return Uri.fromFile( file );
	}
	
	@Override
	public final String getLabel()
	{
		final String result;
		
		if( file.isDirectory() )
		{
			if( isParentEntry() )
			{
				result = MyTunesApp.parentDirLabel;
			}
			else
			{
				final int count = folderCount + fileCount;
				// A directory with no counted entries, or with counts never set, shows the empty
				// label.
				if( count <= 0 )
				{
					result = MyTunesApp.emptyLabel;
				}
				else
				{
					final StringBuilder sb = new StringBuilder();
					// Example: 2 folders and 1 file give "2", the plural directory label, " / 1"
					// and the singular file label.
					if( folderCount > 0 )
					{						
						sb.append( folderCount ).append( ' ' );
						if( folderCount == 1 )
						{
							sb.append( MyTunesApp.directoryLabel );
						}
						else
						{
							sb.append( MyTunesApp.directoriesLabel );
						}
					}
					if( fileCount > 0 )
					{
						if( sb.length() > 0 )
						{
							sb.append( " / " );
						}
						sb.append( fileCount ).append( ' ' );
						if( fileCount == 1 )
						{
							sb.append( MyTunesApp.fileLabel );
						}
						else
						{
							sb.append( MyTunesApp.filesLabel );
						}
					}
					
					result = sb.toString();
				}
			}
		}
		else
		{
			result = Utils.formatSize( file.length() );
		}
		
		return result;
	}
	
	
	public final int computeIconResource()
	{
		int res = R.drawable.b_song;
		
		// Directories are checked first, so a folder named like an audio file still gets a folder
		// icon.
		if( file.isDirectory() )
		{
			if( isParentEntry() )
			{
				res = R.drawable.folder_back;
			}
			else
			{
				res = R.drawable.folder;
			}
		}
		else if( MyTunesApp.isAudioFile( name ) )
		{
			//default
		}
		else if( MyTunesApp.isPlaylistFile( name ) )
		{
			res = R.drawable.b_playlist;
		}
		else
		{
			// Names that are neither audio nor playlist files fall back to their MIME type; audio
			// MIME types keep the song icon.
			final String ext = Utils.getExtension( name ).toLowerCase();
			final MimeTypeMap mapper = MimeTypeMap.getSingleton();
			final String mimeType = mapper.getMimeTypeFromExtension( ext );
			
			iconByMimeType:
			{
				if( mimeType != null )
				{
					if( mimeType.startsWith( "audio/" ) )
					{
						break iconByMimeType;
					}
					else if( mimeType.startsWith( "image/" ) )
					{
						res = R.drawable.image;
						break iconByMimeType;
					}
					else if( mimeType.startsWith( "video/" ) )
					{
						res = R.drawable.video;
						break iconByMimeType;
					}
					else if( mimeType.startsWith( "text/" ) )
					{
						res = R.drawable.text;
						break iconByMimeType;
					}
					else if( mimeType.contains( "android" ) )
					{
						res = R.drawable.android;
						break iconByMimeType;
					}
					else
					{
						final String msg = "Mime Type: " + mimeType;
					}
				}
				
				// Reached when there is no MIME type or it matches none of the cases above.
				res = R.drawable.storage;
			}
		}
		
		return res;
	}
	
	private boolean isParentEntry()
	{
		return name.equals( "[..]" );
	}
	
	@Override
	public final int getMediaType()
	{
		return this.iconRes;
	}
	
	@Override
	public final String getSubtitle()
	{
		return null;
	}

	@Override
	public final int getRating()
	{
		return 0;
	}

	@Override
	public final boolean hasChildren()
	{
		// Only directories have children; a null file gives false.
		return file != null ? file.isDirectory() : false;
	}
	
	/**
	 * Recomputes the icon rather than reading iconRes; folders, audio files and playlists count as
	 * playable, while the parent entry's folder_back icon does not.
	 */
	public final boolean isPlayableContent()
	{
		final var res = computeIconResource();
		return res == R.drawable.folder || res == R.drawable.b_song || res == R.drawable.b_playlist;
	}
}
