/*
 * Drives GameContentProvider through the application's ContentResolver under Robolectric. The
 * tests check returned URIs, counts and rows, and the change notifications the shadow resolver
 * records. Each test expects the first row of a table to get id 1, so it depends on starting from
 * empty tables. Helpers build string-valued ContentValues, list the notified URIs in order and
 * count query rows.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the arguments as key, value, key, value and stores each value as its String.valueOf
     * text; values("_id", 1, "name", "again") gives _id "1" and name "again". An odd argument
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private List<Uri> notifiedUris() {
        return shadowOf(resolver).getNotifiedUris().stream()
                .map((ShadowContentResolver.NotifiedUri notified) -> notified.uri).collect(Collectors.toList());
    }

    private int count(Uri uri, String selection, String... selectionArgs) {
        try (Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertReturnsRowUriInEveryTableAndEmptyOnFailure() {
        // Each pair is a table and one of its columns, so the loop inserts a first row, id 1, into
        // every table created for game.db.
        String[][] rows = {
                {"categories", "name"}, {"achievements", "category_id"}, {"game_info", "value"},
                {"rule_actions", "action"}, {"player", "name"}, {"player_progress", "progress"},
                {"player_actions", "player_id"},
        };
        for (String[] row : rows) {
            Uri uri = GameContentProvider.getUri(row[0]);
            assertEquals(Uri.parse("content://com.pelnenix.apptEKZnXh1VP.game.provider/game/" + row[0] + "/1"),
                    resolver.insert(uri, values(row[1], 1)));
            assertTrue(notifiedUris().contains(uri));
        }

        // Clearing the earlier notifications lets the isEmpty check below see only the failing
        // insert.
        shadowOf(resolver).getNotifiedUris().clear();
        // The loop already put _id 1 into player, so this insert breaks the primary key; the
        // provider is expected to return Uri.EMPTY and notify nothing.
        assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("player"), values("_id", 1, "name", "again")));
        assertTrue(notifiedUris().isEmpty());
    }

    @Test
    public void queryByTableOrItemUriReturnsTheSelectedRowsAndWatchesTheRequestUri() {
        Uri players = GameContentProvider.getUri("player");
        resolver.insert(players, values("name", "ann"));
        resolver.insert(players, values("name", "bob"));
        resolver.insert(players, values("name", "bob"));

        assertEquals(3, count(players, null));
        // Ids 1 to 3 follow insert order, and id 2 is the first bob, so the row URI plus name =
        // bob leaves one row; row 3, also bob, is excluded by its id.
        Uri item = Uri.withAppendedPath(players, "2");
        try (Cursor cursor = resolver.query(item, new String[] {"name"}, "name = ?", new String[] {"bob"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("bob", cursor.getString(0));
            // The cursor watches the row URI it was queried with, not the table URI.
            assertEquals(item, cursor.getNotificationUri());
        }
    }

    @Test
    public void bulkInsertCommitsAllRowsOrRollsAllBack() {
        Uri actions = GameContentProvider.getUri("player_actions");
        assertEquals(2, resolver.bulkInsert(actions, new ContentValues[] {values("action", "run"), values("action", "jump")}));
        assertEquals(2, count(actions, null));
        assertTrue(notifiedUris().contains(actions));

        // The second row reuses _id 1 from the batch above, so the batch throws; a swim count of 0
        // shows the first row was rolled back as well.
        ContentValues[] failing = {values("action", "swim"), values("_id", 1, "action", "duplicate")};
        assertThrows(SQLiteException.class, () -> resolver.bulkInsert(actions, failing));
        assertEquals(0, count(actions, "action = ?", "swim"));
    }

    @Test
    public void updateThroughTableAndUpdateUris() {
        Uri players = GameContentProvider.getUri("player");
        Uri progress = GameContentProvider.getUri("player_progress");
        resolver.insert(players, values("name", "ann"));
        resolver.insert(progress, values("player_id", 1, "progress", 10));

        // Only ann exists, so a null selection changes exactly one row.
        assertEquals(1, resolver.update(players, values("name", "amy"), null, null));
        resolver.insert(players, values("name", "bob"));
        assertEquals(1, resolver.update(Uri.withAppendedPath(players, "2"), values("name", "bo"), null, null));
        Uri playerUpdate = GameContentProvider.getUpdateUri("player");
        // The update URIs accept ordinary selections, are notified themselves (checked below), and
        // getType gives each its own type string.
        assertEquals(1, resolver.update(playerUpdate, values("name", "eve"), "name = ?", new String[] {"amy"}));
        Uri progressUpdate = GameContentProvider.getUpdateUri("player_progress");
        assertEquals(1, resolver.update(progressUpdate, values("progress", 50), "player_id = ?", new String[] {"1"}));

        assertEquals(1, count(players, "name = ?", "eve"));
        assertEquals(1, count(progress, "progress = ?", "50"));
        assertTrue(notifiedUris().containsAll(List.of(players, playerUpdate, progressUpdate)));
        assertEquals("playerUpdateType", resolver.getType(playerUpdate));
        assertEquals("playerProgressUpdateType", resolver.getType(progressUpdate));
    }

    @Test
    public void deleteRemovesRowsAndSwallowsDatabaseErrors() {
        Uri categories = GameContentProvider.getUri("categories");
        resolver.insert(categories, values("name", "a"));
        resolver.insert(categories, values("name", "b"));
        resolver.insert(categories, values("name", "c"));
        shadowOf(resolver).getNotifiedUris().clear();

        // An unknown column is an SQLite error; the provider is expected to return 0 and send no
        // notification instead of throwing.
        assertEquals(0, resolver.delete(categories, "no_such_column = 1", null));
        assertTrue(notifiedUris().isEmpty());

        assertEquals(1, resolver.delete(categories, "name = ?", new String[] {"a"}));
        assertTrue(notifiedUris().contains(categories));
        // Row 3 is c, so after deleting a and c only b remains.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(categories, "3"), null, null));
        assertEquals(1, count(categories, null));
    }

    @Test
    public void unknownUriIsRefused() {
        // A table name the provider does not map must fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }
}
