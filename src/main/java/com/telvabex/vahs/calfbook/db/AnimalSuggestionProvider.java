/*
 * Provides read-only search suggestions over the animal table. query takes the last URI path
 * segment, matches it anywhere inside dangleTag, and returns the columns under the names that
 * SearchManager expects. The insert, update, delete and type methods do nothing.
 */
package com.telvabex.vahs.calfbook.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class AnimalSuggestionProvider extends ContentProvider {

    public static final String AUTHORITY = "com.telvabex.vahs.calfbook.db.AnimalSuggestionProvider";

    private CalfBookSQLiteHelper helper;

    @Override
    public boolean onCreate() {
        // This provider builds its own helper instance rather than borrowing the shared one from
        // OpenHelperManager.
        helper = new CalfBookSQLiteHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("animal");
        // Text 1 shows the dangle tag, text 2 shows the CCIA tag, and the row id is passed as
        // intent data, so choosing a suggestion hands over the animal's id.
        String[] columns = new String[] { BaseColumns._ID,
                "dangleTag AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                "cciaTag AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA };
        SQLiteDatabase db = helper.getReadableDatabase();
        // A last segment of "A12" gives "%A12%", which matches any dangleTag containing A12. The
        // value is bound as an argument, but any % or _ inside it still act as LIKE wildcards.
        String filter = "%" + uri.getLastPathSegment() + '%';
        String sel = "dangleTag LIKE ?";
        Cursor c = qb.query(db, columns, sel, new String[] { filter }, null, null, "dangleTag");
        // The cursor is registered on the request URI, so notifications on that URI reach anyone
        // observing it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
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
