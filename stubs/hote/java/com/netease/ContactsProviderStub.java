/*
 * Stand-in for Android's contacts provider (authority com.android.contacts) under Robolectric:
 * its phone rows, one per number, answered for the columns asked and sorted by sort_key.
 */
package com.netease;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    /** Rows as {contact_id, display_name, sort_key, data1 (number), data2 (type)}. */
    public static final List<Object[]> ROWS = new ArrayList<>();

    /** The phone's contacts: two people with one name, numbers with spaces, a name starting with a digit. */
    public static void fill() {
        ROWS.clear();
        ROWS.add(new Object[]{5, "Li", "Li", "138 0000 0000", 2});
        ROWS.add(new Object[]{9, "Li", "Li", "139 1111 2222", 2});
        ROWS.add(new Object[]{9, "Li", "Li", "+33 6 12 34 56 78", 1});
        ROWS.add(new Object[]{3, "Zhang Wei", "zhang wei", "150 0000 1111", 2});
        ROWS.add(new Object[]{7, "8 Ball", "8 ball", "555 0100", 3});
    }

    static final String[] COLUMNS = {"contact_id", "display_name", "sort_key", "data1", "data2"};

    @Override public boolean onCreate() { return true; }

    /**
     * Every query gets all rows: the uri, selection and selectionArgs are ignored, and rows are
     * sorted only when sortOrder is exactly "sort_key". Android's contacts provider filters by the
     * selection and takes any SQL ORDER BY.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        List<Object[]> rows = new ArrayList<>(ROWS);
        if ("sort_key".equals(sortOrder)) rows.sort(Comparator.comparing(r -> String.valueOf(r[2])));
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes here change nothing and give null or 0, unlike Android's contacts provider, which
     * stores them.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
