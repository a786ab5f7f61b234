/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player progress,
 * player, player actions) through content URIs and runs query, insert, update, delete and bulk
 * insert against the game database. Each operation first maps the URI to a table name through the
 * shared URI matcher, and query, update and delete add an _id filter for single-item URIs. Calls
 * go through the instrumentation wrapper when the database holder is a real SQLiteDatabase, and
 * through the holder's own methods otherwise. Writes that change rows notify observers of the
 * request URI, and query cursors watch that same URI.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * All instances share one static database helper, so the most recent onCreate decides which helper
 * every instance uses.
 */
public class GameContentProvider extends ContentProvider {

    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Codes 1xx match a whole table, 2xx one row by numeric id and 3xx an update path.
     * getSelection and getSelectionArgs rely on the hundreds digit, so any new code must keep this
     * scheme.
     */
    private static final int ACHIEVEMENT_TABLE = 100;
    private static final int CATEGORY_TABLE = 101;
    private static final int GAME_INFO_TABLE = 102;
    private static final int RULE_ACTIONS_TABLE = 103;
    private static final int PLAYER_PROGRESS_TABLE = 104;
    private static final int PLAYER_TABLE = 105;
    private static final int PLAYER_ACTIONS_TABLE = 106;

    private static final int ACHIEVEMENT_TABLE_ITEM = 200;
    private static final int CATEGORY_TABLE_ITEM = 201;
    private static final int GAME_INFO_TABLE_ITEM = 202;
    private static final int RULE_ACTIONS_TABLE_ITEM = 203;
    private static final int PLAYER_PROGRESS_TABLE_ITEM = 204;
    private static final int PLAYER_TABLE_ITEM = 205;
    private static final int PLAYER_ACTIONS_TABLE_ITEM = 206;

    /**
     * The last digit of each update code matches its table code, 305 for player and 304 for player
     * progress.
     */
    private static final int PLAYER_TABLE_UPDATE = 305;
    private static final int PLAYER_PROGRESS_TABLE_UPDATE = 304;

    // uri matcher loaded with mapping of uris to IDs (above) for fast queries
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Each table registers a base path and an item path whose trailing # matches only a
        // numeric segment. For example, game/achievements/5 resolves to ACHIEVEMENT_TABLE_ITEM.
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("achievements"), ACHIEVEMENT_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("achievements"), ACHIEVEMENT_TABLE_ITEM);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("categories"), CATEGORY_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("categories"), CATEGORY_TABLE_ITEM);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("game_info"), GAME_INFO_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("game_info"), GAME_INFO_TABLE_ITEM);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("rule_actions"), RULE_ACTIONS_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("rule_actions"), RULE_ACTIONS_TABLE_ITEM);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("player_progress"), PLAYER_PROGRESS_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("player_progress"), PLAYER_PROGRESS_TABLE_ITEM);
        // Only player progress and player get an update path. It resolves to the same table under
        // a separate code, so getType can tell the two apart.
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getUpdateBasePath("player_progress"), PLAYER_PROGRESS_TABLE_UPDATE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("player"), PLAYER_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("player"), PLAYER_TABLE_ITEM);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getUpdateBasePath("player"), PLAYER_TABLE_UPDATE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getBasePath("player_actions"), PLAYER_ACTIONS_TABLE);
        uriMatcher.addURI("com.pelnenix.apptEKZnXh1VP.game.provider", getItemBasePath("player_actions"), PLAYER_ACTIONS_TABLE_ITEM);
    }

    /* Base path/url segment for the table a content provider instance syncs with. */
    private static String getBasePath(String tablePath) { return "game/" + tablePath + "/"; }

    /* Base path/url segment for one item in the table a content provider instance syncs with. */
    private static String getItemBasePath(String tablePath) { return getBasePath(tablePath) + "#"; }

    /**
     * Update paths put "update" before the table name, so they never collide with a base or item
     * path.
     */
    private static String getUpdateBasePath(String tablePath) { return "game/update/" + tablePath + "/"; }

    /**
     * Whole-table URI built from the authority and base path; insert reuses it to build row URIs.
     */
    public static Uri getUri(String tablePath) { return Uri.parse("content://com.pelnenix.apptEKZnXh1VP.game.provider/" + getBasePath(tablePath)); }
    public static Uri getUpdateUri(String tablePath) { return Uri.parse("content://com.pelnenix.apptEKZnXh1VP.game.provider/" + getUpdateBasePath(tablePath)); }

    /**
     * Helper giving access to the game database.
     */
    private static GameDatabaseHelper database;

    /**
     * Initialize the game database helper used by this ContentProvider.
     *
     * @return always FALSE.
     */
    @Override
    public boolean onCreate() {
        /* Return value indicates whether provider was successfully loaded */
        //OPT - let it lay on its side forever, what is the cost? comapred to accidental rerun and slowdown
        //TODO: is this onCreate getting called to many time? or twice? or whatever - whats the penalty
        database = new GameDatabaseHelper(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Unknown URIs throw here before the database is opened.
        String tableName = getTableName(uri);
        // For an item URI this appends the id condition. For example, game/player/7 with selection
        // "name = ?" and args ["Ann"] becomes "(name = ?) AND (_id = ?)" with args ["Ann", "7"].
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        // A writable handle is used even though this only reads.
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor;

        // The holder is cast through Object so it can be tested against SQLiteDatabase. A real
        // SQLiteDatabase goes through the instrumentation wrapper, and any other holder runs its
        // own query with the same arguments.
        if(!((Object) db instanceof SQLiteDatabase)){
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI lets the cursor hear about later writes, since every
                // write method notifies the URI it was called with.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;  //TODO: test cursor life cycle in this CP
    }


    @Override
    public String getType(Uri uri) {
        // Only the two update URIs have a type; every other URI, including known table and item
        // URIs, yields null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_TABLE_UPDATE:
                return "playerUpdateType";
            case PLAYER_PROGRESS_TABLE_UPDATE:
                return "playerProgressUpdateType";
            default:
                return null; // TODO ensure this works for all Uri types provided above
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        long id;

        if(!((Object) db instanceof SQLiteDatabase)){
            id = db.insert(tableName, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        }

        // Uri.EMPTY, not null, is returned when the insert gives a negative id, and no change is
        // announced then.
        Uri rowUri = Uri.EMPTY;
        if(id >= 0) {
            // The row URI is built from the table name, not the request URI. Inserting through
            // game/update/player/ with new id 12 therefore yields the game/player/12 URI.
            rowUri = ContentUris.withAppendedId(getUri(tableName), id);

            notifyChange(uri);
        }

        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rows = 0;

        // A failing delete is logged and counts as zero rows, so the caller gets 0 instead of an
        // exception and no notification is sent.
        try {
            if(!((Object) db instanceof SQLiteDatabase)){
                rows = db.delete(tableName, selection, selectionArgs);
            } else {
                rows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if(rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String tableName = getTableName(uri);
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rows = 0;

        if(!((Object) db instanceof SQLiteDatabase)){
            rows = db.update(tableName, values, selection, selectionArgs);
        } else {
            rows = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
        }

        // Observers are told only when at least one row changed.
        if(rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // No id filter is applied here, so an item URI inserts into its table exactly like the
        // base URI.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rows = 0;

        /* begin transaction */
        db.beginTransaction();
        // All rows go into one transaction. endTransaction in the finally block commits only if
        // setTransactionSuccessful was reached, so an exception from insertOrThrow rolls back the
        // whole batch and propagates to the caller.
        try {
            for (ContentValues row : values){

                long tableId;
                if(!((Object) db instanceof SQLiteDatabase)){
                    tableId = db.insertOrThrow(tableName, null, row);
                } else {
                    tableId = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, row);
                }

                // A negative id ends the loop early; rows inserted before it stay counted.
                if(tableId < 0){
                    /* stop inserting further rows */
                    break;
                }

                ++rows;
            }

            /* commit the data if the inserts went through */
            if (rows >= 0) {
                /* mark database transaction as complete */
                db.setTransactionSuccessful();

                /* notify observers of the change */
                notifyChange(uri);
            }
        } finally {
            /* end database transaction - rolls back if it wasn't marked successful */
            db.endTransaction();
        }
        // Count of rows inserted before the loop ended. An empty array commits an empty
        // transaction, still notifies, and returns 0.
        return rows;
    }

    /**
     * Maps a content uri to the name of its table.
     *
     * @throws IllegalArgumentException if the uri is not known
     */
    private String getTableName(Uri uri) {
        // Item and update codes fall through to the same name as their whole-table code. Anything
        // unmatched throws here, before any database access.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENT_TABLE:
            case ACHIEVEMENT_TABLE_ITEM:
                return "achievements";
            case CATEGORY_TABLE:
            case CATEGORY_TABLE_ITEM:
                return "categories";
            case GAME_INFO_TABLE:
            case GAME_INFO_TABLE_ITEM:
                return "game_info";
            case RULE_ACTIONS_TABLE:
            case RULE_ACTIONS_TABLE_ITEM:
                return "rule_actions";
            case PLAYER_PROGRESS_TABLE:
            case PLAYER_PROGRESS_TABLE_ITEM:
            case PLAYER_PROGRESS_TABLE_UPDATE:
                return "player_progress";
            case PLAYER_TABLE:
            case PLAYER_TABLE_ITEM:
            case PLAYER_TABLE_UPDATE:
                return "player";
            case PLAYER_ACTIONS_TABLE:
            case PLAYER_ACTIONS_TABLE_ITEM:
                return "player_actions";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /* An item uri (2xx) limits the rows to the one whose _id ends the uri. */
    private static String getSelection(Uri uri, String selection) {
        // Integer division picks out the 2xx item codes. Update codes give 3 and NO_MATCH (-1)
        // gives 0, so neither gets an id filter. With a null selection the result is just the id
        // condition.
        return uriMatcher.match(uri) / 100 == 2 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // Must stay in step with getSelection. The last path segment is appended after any caller
        // arguments, matching the placeholder added at the end of the selection.
        return uriMatcher.match(uri) / 100 == 2
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}) : selectionArgs;
    }

    private ContentResolver getContentResolver() {
        // Without a context there is no resolver, and callers then skip notification or cursor
        // registration.
        if (getContext() == null) {
            return null;
        }

        return getContext().getContentResolver();

    }

    private void notifyChange(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A null observer means no observer is excluded from the notice. A
                // ConcurrentModificationException is swallowed, so the write still returns its
                // result.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException e) {
                // ignored, the change is simply not propagated
            }
        }
    }
}
