/*
 * Unlike Android's MediaStore, query ignores selection, arguments and sort order, and insert,
 * update and delete change nothing.
 */
package es.welledex.vidente.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for Android's media store, which Robolectric lacks. Registered for the authority
 * "media", it answers a query on content://media/external/video/media or .../audio/media with the
 * video or audio files found under the external storage directory, told apart by the MIME type
 * of their names, in the one column asked for.
 */
public class MediaStoreProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
	{
		final MatrixCursor cursor=new MatrixCursor(columns);
		addFiles(cursor, Environment.getExternalStorageDirectory(), uri.getPathSegments().get(1)+"/");
		return cursor;
	}

	private static void addFiles(MatrixCursor cursor, File dir, String type)
	{
		final File[] entries=dir.listFiles();
		if(entries==null) return;
		for(File file: entries)
		{
			final String mime=URLConnection.guessContentTypeFromName(file.getName());
			if(file.isDirectory())
				addFiles(cursor, file, type);
			else if(mime!=null && mime.startsWith(type))
				cursor.addRow(new Object[]{file.getPath()});
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
