/*
 * Checks HttpRetryContentProvider's table and row URIs for insert, query, update and delete
 * through the application's ContentResolver, using oid and data columns. dataOf turns a cursor
 * into each row's data followed by a semicolon, so two rows read as "GET /a;GET /b;".
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private static ContentValues row(long oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    private static String dataOf(Cursor cursor) {
        // try (cursor) closes the cursor passed in once it has been read, so callers need not
        // close it.
        try (cursor) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(cursor.getColumnIndexOrThrow("data"))).append(';');
            }
            return data.toString();
        }
    }

    @Test
    public void keepsRowsByOid() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = HttpRetryContentProvider.getUri("v1").build();

        Uri first = resolver.insert(table, row(1, "GET /a"));
        resolver.insert(table, row(2, "GET /b"));
        // The row URI ends in the supplied oid 1.
        assertEquals(Uri.withAppendedPath(table, "1"), first);

        // Sorting by oid fixes the order of the joined text.
        assertEquals("GET /a;GET /b;", dataOf(resolver.query(table, null, null, null, "oid")));
        assertEquals("GET /a;", dataOf(resolver.query(first, null, null, null, null)));

        ContentValues changed = new ContentValues();
        changed.put("data", "POST /a");
        // The row URI and the data selection must both match, so exactly row 1 changes.
        assertEquals(1, resolver.update(first, changed, "data = ?", new String[] {"GET /a"}));
        assertEquals("POST /a;", dataOf(resolver.query(first, null, null, null, null)));

        assertEquals(1, resolver.delete(Uri.withAppendedPath(table, "2"), null, null));
        assertEquals("POST /a;", dataOf(resolver.query(table, null, null, null, null)));
    }
}
