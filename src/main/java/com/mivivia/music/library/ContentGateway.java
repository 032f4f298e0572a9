/*
 * Defines the content-provider calls the library code makes (query, update and delete, each
 * addressed by Uri); ContentResolverGateway implements them over the Android ContentResolver.
 */
package com.mivivia.music.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface ContentGateway
{
  Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs);
  
  int update(Uri uri, ContentValues values);
  
  int delete(Uri uri, String selection, String[] selectionArgs);
}
