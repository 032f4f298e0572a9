/*
 * Implements ContentGateway by forwarding each call to the application's ContentResolver, and
 * treats a null Uri on update or delete as zero affected rows.
 */
package com.mivivia.music.library;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mivivia.mytunes.MyTunesApp;

public final class ContentResolverGateway implements ContentGateway
{
  private ContentResolver resolver = null;
  
  public ContentResolverGateway()
  {
    // Taken from MyTunesApp's context at construction, so that context must already exist when a
    // gateway is created.
    resolver = MyTunesApp.getContext().getContentResolver();
  }
  
  @Override
  public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs)
  {
    return resolver.query(uri, projection, selection, selectionArgs, null); // do not set sort order
  }
  
  @Override
  public final int update(final Uri uri, final ContentValues values)
  {
    // Selection and its arguments are passed as null, so the update applies to every row the Uri
    // itself addresses.
    return (uri == null) ? 0 : resolver.update(uri, values, null, null);
  }
  
  @Override
  public final int delete(final Uri uri, final String selection, final String[] selectionArgs)
  {
    return (uri == null) ? 0 : resolver.delete(uri, selection, selectionArgs);
  }
}
