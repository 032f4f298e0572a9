/*
 * File item whose title is the full path instead of the file name.
 */
package com.mivivia.filebrowser;

public final class PathItem extends FileItem
{
	@Override
	public final String getTitle()
	{
		return file.getPath();
	}
	
	public PathItem( String path )
	{
		super( path );
	}
}
