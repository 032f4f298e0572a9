/*
 * Callable that lists a directory as sorted FileItem entries. It returns null when the path is
 * missing or is not a directory. Otherwise it adds a parent entry when one exists and every
 * subdirectory with counts of its own folders and files. It adds files only when the options
 * allow, then sorts so the parent comes first, then folders, then files, each group by title.
 */
package com.mivivia.filebrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class DirectoryLister implements Callable
{
	final BrowseOptions options;
	private final File directory;
	private final boolean includeParent;
	
	public DirectoryLister( BrowseOptions options, File directory )
	{
		super();
		this.options = options;
		this.directory = directory;
		this.includeParent = true;
	}
	
	@Override
	public final Object call()
	{
		ArrayList<FileItem> items = null;
		
		if( directory.exists() && directory.isDirectory() )
		{
			final File[] all = directory.listFiles();
			items = new ArrayList<FileItem>();
			
			if( includeParent )
			{
				final File parent = directory.getParentFile();
				if( parent != null )
				{
					final FileItem item = new FileItem( parent, "[..]" );
					items.add( item );
				}
			}
			
			// listFiles gives null on an I/O error, leaving only the parent entry.
			if( all != null )
				for( File f : all )
				{
					final FileItem item = new FileItem( f );
					if( f.isDirectory() )
					{
						final File[] sub = f.listFiles();
						if( sub != null )
						{
							int fileCount = 0, folderCount = 0;
							for( File child : sub )
							{
								if( child.isDirectory() )
								{
									folderCount++;
								}
								else
								{
									fileCount++;
								}
							}
							item.setFolderCount( folderCount );
							item.setFileCount( fileCount );
						}
						
						items.add( item );
					}
					else 
					if( options.showFiles )
					{
						items.add( item );
					}
				}
			
			Collections.sort( items );
		}
		
		return items;
	}
}
