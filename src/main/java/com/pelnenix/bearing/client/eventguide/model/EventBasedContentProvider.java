/*
 * Maps content URIs onto one SQLite table with an integer oid key and a data text column, stored
 * in a database file named after the table. A subclass supplies the table and key names. onCreate
 * only builds the open helper, so the table is made on the first read or write. Query, update and
 * delete pass each URI through getSelection and getSelectionArgs, which add an oid condition when
 * the URI names one row. Every successful change notifies observers of the request URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Keeps the rows of one table, getTableName(), keyed by getOidColumn(), in the provider's own
 * database. content://authority/apiVersion/path is the whole table; one more segment, an oid,
 * names one row.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private SQLiteOpenHelper openHelper;

    public static Uri.Builder getUri(String authority, String apiVersion, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(apiVersion).appendPath(path);
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    @Override
    public boolean onCreate() {
        // The file name comes from getTableName, so each subclass keeps its own database; onCreate
        // below runs on the first getReadableDatabase or getWritableDatabase call.
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because oid is INTEGER PRIMARY KEY, it is the rowid, so the id that insert
                // returns is the oid value itself.
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " INTEGER PRIMARY KEY, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the request URI, whether table or row, so the cursor hears of changes notified
        // for that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so a negative result yields null and sends
        // no notification.
        long oid = openHelper.getWritableDatabase().insert(getTableName(), null, values);
        if (oid < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, oid);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = openHelper.getWritableDatabase().update(getTableName(), values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = openHelper.getWritableDatabase().delete(getTableName(),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    /* The oid of a row uri, the segment after apiVersion/path, or null for the table uri. */
    private static String getOid(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 2 ? segments.get(2) : null;
    }

    private String getSelection(Uri uri, String selection) {
        // For a row URI, the caller selection data = ? becomes (data = ?) AND (oid = ?); with a
        // null selection only the oid clause is left.
        return getOid(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        String oid = getOid(uri);
        // The oid goes after the caller's arguments, matching where getSelection puts its
        // placeholder; changing either order would bind the wrong values.
        return oid == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {oid});
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
