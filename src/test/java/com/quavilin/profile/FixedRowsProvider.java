/*
 * A ContentProvider that Robolectric's content resolver can serve for a given authority, returning
 * the rows it was built with for every query. register constructs it and installs it through
 * ShadowContentResolver. query maps the requested projection onto the stored column names row by
 * row, so callers can ask for the columns in any order or subset. Inserts, deletes, updates and
 * type lookups do nothing.
 */
package com.quavilin.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * A device provider (contacts, media) for a test: it answers every query with the same rows, in
 * the columns the query asks for.
 */
final class FixedRowsProvider extends ContentProvider {

    /**
     * Names each position in the row arrays; every row needs a value at each index a column name
     * can match.
     */
    private final String[] columns;
    private final Object[][] rows;

    private FixedRowsProvider(String[] columns, Object[][] rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** Registers the provider under the authority. */
    static void register(String authority, String[] columns, Object[]... rows) {
        // The registration goes straight into Robolectric's resolver, so queries on this authority
        // from the code under test reach this instance.
        ShadowContentResolver.registerProviderInternal(authority, new FixedRowsProvider(columns, rows));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns follow the caller's projection, so an explicit projection is
        // required.
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            final Object[] values = new Object[projection.length];
            // Each requested name is matched against every stored column. A name that is not found
            // stays null, and with duplicate stored names the last match wins. For example,
            // columns {"name","number"} with projection {"number","id"} gives {row[1], null}.
            for (int i = 0; i < projection.length; i++) {
                for (int c = 0; c < columns.length; c++) {
                    if (columns[c].equals(projection[i])) {
                        values[i] = row[c];
                    }
                }
            }
            // Selection, arguments and sort order are ignored, so every query gets all rows in
            // construction order.
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
