// Stand-in for ActiveAndroid (an ORM not served here): a provider over the model tables,
// content://<authority>/<table>; the subclass names the authority and the configuration.
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.Database;

import java.util.List;

public abstract class ContentProvider extends android.content.ContentProvider {
    /**
     * Abstract in this stub, while ActiveAndroid's provider gives a default authority, the
     * application's package name, so a subclass there need not override it.
     */
    protected abstract String getAuthority();

    protected abstract Configuration getConfiguration();

    @Override
    public boolean onCreate() {
        ActiveAndroid.initialize(getConfiguration());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Gives the directory MIME type for every Uri, even one ending in a row id, where
        // ActiveAndroid's provider gives a single-item type for such a Uri.
        return "vnd.android.cursor.dir/vnd." + getAuthority() + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor cursor;
        synchronized (Database.class) {
            cursor = Database.get().query(table, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.getCount(); // fill the window while the lock is held
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id;
        synchronized (Database.class) {
            id = Database.get().insertOrThrow(table, null, values);
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count;
        synchronized (Database.class) {
            count = Database.get().update(table, values, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count;
        synchronized (Database.class) {
            count = Database.get().delete(table, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // The Uri's first path segment, which must be the table of a configured model.
    private String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!getAuthority().equals(uri.getAuthority()) || segments.isEmpty()
                || !Database.hasTable(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }
}
