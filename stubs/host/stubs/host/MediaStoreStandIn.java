// Stand-in for Android's MediaStore audio provider (authority "media", external volume) on SQLite, for Robolectric runs.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Serves audio media, albums, artists, an artist's albums, playlists and their members (joined
 * with their media), and album art files. Inserted media may carry "artist" and "album" names,
 * which are turned into artist and album rows. Every change notifies content://media/external/audio,
 * the notification uri of every cursor it returns.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final Uri AUDIO_ROOT = Uri.parse("content://media/external/audio");

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10, MEMBER_ID = 11, ALBUM_ART = 12;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * segment accepts any volume name, and every volume reads and writes this one
        // database, so internal and external media are not kept apart as they are in Android's own
        // MediaStore provider.
        matcher.addURI(AUTHORITY, "*/audio/media", MEDIA);
        matcher.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        matcher.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        matcher.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        matcher.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        matcher.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        matcher.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        matcher.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        matcher.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        matcher.addURI(AUTHORITY, "*/audio/playlists/#/members/#", MEMBER_ID);
        matcher.addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, artist_id, album_id,"
            + " track, duration, is_music, date_added, date_modified";

    private SQLiteOpenHelper helper;

    /**
     * Creates the provider and registers it under "media" for the running Robolectric test.
     */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, AUTHORITY);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "mediastore_standin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE,"
                    + " artist_id INTEGER, album_art TEXT)");
            db.execSQL("CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist_id INTEGER,"
                    + " album_id INTEGER, track INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                    + " is_music INTEGER DEFAULT 1, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER)");
            db.execSQL("CREATE VIEW audio AS SELECT audio_meta._id AS _id, "
                    + AUDIO_COLUMNS.replaceAll("(\\w+)", "audio_meta.$1 AS $1")
                    + ", artists.artist AS artist, albums.album AS album FROM audio_meta"
                    + " LEFT JOIN artists ON audio_meta.artist_id = artists._id"
                    + " LEFT JOIN albums ON audio_meta.album_id = albums._id");
            db.execSQL("CREATE VIEW album_info AS SELECT albums._id AS _id, albums.album AS album,"
                    + " albums.album_art AS album_art, albums.artist_id AS artist_id, artists.artist AS artist,"
                    + " count(audio_meta._id) AS numsongs FROM albums"
                    + " JOIN audio_meta ON audio_meta.album_id = albums._id"
                    + " LEFT JOIN artists ON albums.artist_id = artists._id GROUP BY albums._id");
            db.execSQL("CREATE VIEW artist_info AS SELECT artists._id AS _id, artists.artist AS artist,"
                    + " count(DISTINCT audio_meta.album_id) AS number_of_albums,"
                    + " count(audio_meta._id) AS number_of_tracks FROM artists"
                    + " JOIN audio_meta ON audio_meta.artist_id = artists._id GROUP BY artists._id");
            db.execSQL("CREATE VIEW audio_playlists_members AS SELECT audio_playlists_map._id AS _id,"
                    + " audio_playlists_map.audio_id AS audio_id, audio_playlists_map.playlist_id AS playlist_id,"
                    + " audio_playlists_map.play_order AS play_order, " + AUDIO_COLUMNS + ", artist, album"
                    + " FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Where a uri's reads and writes go, with the selection its path adds.
     */
    private static class Target {
        String read;
        String write;
        String where;
        String[] args = new String[0];
        String defaultOrder;

        Target(String read, String write) {
            this.read = read;
            this.write = write;
        }

        Target by(String clause, String value) {
            where = where == null ? clause : where + " AND " + clause;
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = value;
            return this;
        }

        String selection(String selection) {
            if (TextUtils.isEmpty(selection)) return where;
            return where == null ? selection : where + " AND (" + selection + ")";
        }

        String[] selectionArgs(String[] selectionArgs) {
            if (selectionArgs == null) return args;
            String[] all = Arrays.copyOf(args, args.length + selectionArgs.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static Target target(Uri uri) {
        java.util.List<String> p = uri.getPathSegments();
        switch (matcher.match(uri)) {
            case MEDIA:
                return new Target("audio", "audio_meta");
            case MEDIA_ID:
                return new Target("audio", "audio_meta").by("_id=?", p.get(3));
            case ALBUMS:
                return new Target("album_info", null);
            case ALBUM_ID:
                return new Target("album_info", null).by("_id=?", p.get(3));
            case ARTISTS:
                return new Target("artist_info", null);
            case ARTIST_ID:
                return new Target("artist_info", null).by("_id=?", p.get(3));
            case ARTIST_ALBUMS:
                return new Target("album_info", null)
                        .by("_id IN (SELECT album_id FROM audio_meta WHERE artist_id=?)", p.get(3));
            case PLAYLISTS:
                return new Target("playlists", "playlists");
            case PLAYLIST_ID:
                return new Target("playlists", "playlists").by("_id=?", p.get(3));
            case MEMBERS:
                Target members = new Target("audio_playlists_members", "audio_playlists_map").by("playlist_id=?", p.get(3));
                members.defaultOrder = "play_order, _id";
                return members;
            case MEMBER_ID:
                return new Target("audio_playlists_members", "audio_playlists_map")
                        .by("playlist_id=?", p.get(3)).by("_id=?", p.get(5));
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(AUDIO_ROOT, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor c = helper.getReadableDatabase().query(t.read, projection, t.selection(selection),
                t.selectionArgs(selectionArgs), null, null, TextUtils.isEmpty(sortOrder) ? t.defaultOrder : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), AUDIO_ROOT);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == MEDIA_ID ? "audio/*" : null;
    }

    /**
     * The id of the row of table whose column holds value, added when missing.
     */
    private static long idFor(SQLiteDatabase db, String table, String column, String value) {
        Cursor c = db.query(table, new String[]{"_id"}, column + "=?", new String[]{value}, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    /**
     * Turns "artist", "album" and "album_art" names into artist_id and album_id.
     */
    private static void resolveNames(SQLiteDatabase db, ContentValues values) {
        String artist = values.getAsString("artist");
        String album = values.getAsString("album");
        String art = values.getAsString("album_art");
        values.remove("artist");
        values.remove("album");
        values.remove("album_art");
        if (artist != null) {
            values.put("artist_id", idFor(db, "artists", "artist", artist));
        }
        if (album != null) {
            String albumId = String.valueOf(idFor(db, "albums", "album", album));
            // The album's artist is that of its first track.
            if (artist != null) {
                db.execSQL("UPDATE albums SET artist_id=? WHERE _id=? AND artist_id IS NULL",
                        new Object[]{values.getAsLong("artist_id"), albumId});
            }
            if (art != null) {
                db.execSQL("UPDATE albums SET album_art=? WHERE _id=?", new Object[]{art, albumId});
            }
            values.put("album_id", Long.parseLong(albumId));
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (matcher.match(uri)) {
            case MEDIA:
                resolveNames(db, values);
                if (!values.containsKey("date_added")) values.put("date_added", now);
                id = db.insert("audio_meta", null, values);
                break;
            case PLAYLISTS:
                values.put("date_added", now);
                values.put("date_modified", now);
                id = db.insert("playlists", null, values);
                break;
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("audio_playlists_map", null, values);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        if (id == -1) return null;
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Cannot update " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        if (t.write.equals("audio_meta")) resolveNames(db, values);
        int count = db.update(t.write, values, t.selection(selection), t.selectionArgs(selectionArgs));
        if (count > 0) notifyChange();
        return count;
    }

    /**
     * Deleting media or playlists also drops the playlist members that pointed at them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Cannot delete " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(t.write, t.selection(selection), t.selectionArgs(selectionArgs));
        db.delete("audio_playlists_map", "audio_id NOT IN (SELECT _id FROM audio_meta)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)", null);
        if (count > 0) notifyChange();
        return count;
    }

    /**
     * Album art: the image file the album row names.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != ALBUM_ART) throw new FileNotFoundException(uri.toString());
        String path = null;
        Cursor c = helper.getReadableDatabase().query("albums", new String[]{"album_art"}, "_id=?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
        try {
            if (c.moveToFirst()) path = c.getString(0);
        } finally {
            c.close();
        }
        if (path == null) throw new FileNotFoundException("No album art for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
