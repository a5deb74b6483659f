/*
 * Stores download rows in one SQLite table and serves them at CONTENT_URI and its numeric row
 * uris. Query, update and delete pass through where(), which turns a row uri into an id filter;
 * insert accepts only the collection uri. Every write that changes at least one row notifies
 * CONTENT_URI, and every query cursor watches that same uri, so the downloads list and
 * DownloadService's observer both react to any change. Delete reads the matching rows' file paths
 * first, then removes the rows, then the files.
 */
package ir.pelretro.app.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the downloads table in SQLite behind {@link Downloads#CONTENT_URI} (and its "/#" rows).
 * Every change is notified on CONTENT_URI, so the list's loader and DownloadService see it.
 * Deleting a row also deletes its file.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TABLE = "downloads";
    /**
     * ALL matches the collection uri "my_downloads", ONE a row uri such as "my_downloads/7".
     */
    private static final int ALL = 1, ONE = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(Downloads.AUTHORITY, "my_downloads", ALL);
        matcher.addURI(Downloads.AUTHORITY, "my_downloads/#", ONE);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The database file is "downloads.db" at schema version 1.
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column defaults mean a row inserted without these values starts pending, with
            // zero byte counts and visible in the downloads list.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.COLUMN_URI + " TEXT, "
                    + Downloads.COLUMN_TITLE + " TEXT, "
                    + Downloads.COLUMN_DESCRIPTION + " TEXT, "
                    + Downloads.COLUMN_DATA + " TEXT, "
                    + Downloads.COLUMN_STATUS + " INTEGER DEFAULT " + Downloads.STATUS_PENDING + ", "
                    + Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " INTEGER DEFAULT 1, "
                    + Downloads.COLUMN_NOTIFICATION_PACKAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A row uri narrows the selection to that row's id.
     */
    private String where(Uri uri, String selection) {
        switch (matcher.match(uri)) {
            case ALL:
                return selection;
            case ONE:
                String byId = Downloads._ID + "=" + ContentUris.parseId(uri);
                // For example ".../my_downloads/7" with selection "status=?" becomes "_id=7 AND
                // (status=?)". The parentheses keep an OR in the caller's selection from escaping
                // the id filter.
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private void notifyChange() {
        // The collection uri is notified even for a single-row change, and cursors watch that uri
        // too.
        getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        // A cursor from a row uri is still told about changes to any row.
        c.setNotificationUri(getContext().getContentResolver(), Downloads.CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == ONE ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are created only through the collection uri; the provider assigns the id.
        if (matcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite reports a failed insert as -1. The caller gets null and no notification is sent;
        // DownloadManager.enqueue turns the null back into -1.
        if (id == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        // An update whose status guard matched no row sends no notification, so DownloadService's
        // own guarded writes that miss do not wake its worker.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        ArrayList<String> files = new ArrayList<String>();
        // The paths are read with the same where and arguments as the delete, before the rows are
        // gone.
        Cursor c = db.query(TABLE, new String[]{Downloads.COLUMN_DATA}, where, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    files.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        int count = db.delete(TABLE, where, selectionArgs);
        for (String path : files) {
            // The result of File.delete is ignored, so a file that is already missing is not an
            // error.
            new File(path).delete();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }
}
