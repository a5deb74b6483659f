package ir.pelretro.app.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ir.pelretro.app.DataClasses.QueryArgs;
import ir.pelretro.app.providers.downloads.Downloads;

/**
 * The app's own download manager: requests and controls go into the downloads provider as rows,
 * and DownloadService carries them out.
 */
public class DownloadManager {

    private final ContentResolver mResolver;
    private final String mPackageName;
    private boolean mAccessAllDownloads = false;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /**
     * Without it, the controls below only act on downloads this package enqueued.
     */
    public void setAccessAllDownloads(boolean accessAllDownloads) {
        mAccessAllDownloads = accessAllDownloads;
    }

    /**
     * A request to fetch uri into a file under the public music folder.
     */
    public static class Request {
        private final Uri mUri;
        private String mTitle;
        private String mDescription;
        private File mDestination;

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * The downloads list reads "u:" + a cover url here.
         */
        public Request setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            mDestination = new File(Environment.getExternalStoragePublicDirectory(dirType), subPath);
            return this;
        }

        /**
         * Without a set destination the file is named after the title, with a number added when
         * that name is taken.
         */
        File getDestination() {
            if (mDestination != null) {
                return mDestination;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            String name = mTitle != null ? mTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim() : "";
            if (name.length() == 0) {
                name = "download";
            }
            // The extension follows the url's file name, as in ".../123.wav".
            String last = mUri.getLastPathSegment();
            String ext = last != null && last.matches(".*\\.[A-Za-z0-9]{2,4}") ? last.substring(last.lastIndexOf('.')) : ".mp3";
            File file = new File(dir, name + ext);
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, name + "-" + i + ext);
            }
            return file;
        }
    }

    public static class Query {
        private boolean mOnlyIncludeVisibleInDownloadsUi = false;

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyIncludeVisibleInDownloadsUi = value;
            return this;
        }

        /**
         * Newest first, with the columns the downloads list binds.
         */
        public QueryArgs getQueryArgs() {
            QueryArgs args = new QueryArgs();
            args.uri = Downloads.CONTENT_URI;
            args.projection = new String[]{Downloads._ID, Downloads.COLUMN_TITLE, Downloads.COLUMN_STATUS,
                    Downloads.COLUMN_TOTAL_BYTES, Downloads.COLUMN_CURRENT_BYTES, Downloads.COLUMN_DATA,
                    Downloads.COLUMN_DESCRIPTION};
            if (mOnlyIncludeVisibleInDownloadsUi) {
                args.selection = Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + "!=0";
            }
            args.sortOrder = Downloads._ID + " DESC";
            return args;
        }
    }

    /**
     * Adds the request as a pending row and returns its id. DownloadService picks it up.
     */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_URI, request.mUri.toString());
        values.put(Downloads.COLUMN_TITLE, request.mTitle);
        values.put(Downloads.COLUMN_DESCRIPTION, request.mDescription);
        values.put(Downloads.COLUMN_DATA, request.getDestination().getAbsolutePath());
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        values.put(Downloads.COLUMN_NOTIFICATION_PACKAGE, mPackageName);
        Uri row = mResolver.insert(Downloads.CONTENT_URI, values);
        return row == null ? -1 : ContentUris.parseId(row);
    }

    /**
     * Updates the row with id when its status is one of the given ones (any, if none is given).
     */
    private int update(long id, ContentValues values, int... fromStatus) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[fromStatus.length + (mAccessAllDownloads ? 0 : 1)];
        for (int i = 0; i < fromStatus.length; i++) {
            where.append(i == 0 ? "(" : " OR ").append(Downloads.COLUMN_STATUS).append("=?");
            args[i] = String.valueOf(fromStatus[i]);
        }
        if (fromStatus.length > 0) {
            where.append(')');
        }
        if (!mAccessAllDownloads) {
            where.append(where.length() > 0 ? " AND " : "").append(Downloads.COLUMN_NOTIFICATION_PACKAGE).append("=?");
            args[fromStatus.length] = mPackageName;
        }
        return mResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values,
                where.length() > 0 ? where.toString() : null, args);
    }

    private static ContentValues status(int status) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, status);
        return values;
    }

    /**
     * A pending or running download stops and keeps its partial file.
     */
    public void pauseDownload(long id) {
        update(id, status(Downloads.STATUS_PAUSED_BY_APP), Downloads.STATUS_PENDING, Downloads.STATUS_RUNNING);
    }

    /**
     * A paused or waiting download goes back to pending and continues from its partial file.
     */
    public void resumeDownload(long id) {
        update(id, status(Downloads.STATUS_PENDING), Downloads.STATUS_PAUSED_BY_APP,
                Downloads.STATUS_WAITING_TO_RETRY, Downloads.STATUS_WAITING_FOR_NETWORK,
                Downloads.STATUS_QUEUED_FOR_WIFI);
    }

    /**
     * A finished or failed download starts again from the first byte.
     */
    public void restartDownload(long id) {
        ContentValues values = status(Downloads.STATUS_PENDING);
        values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
        values.put(Downloads.COLUMN_TOTAL_BYTES, 0);
        update(id, values);
    }

    /**
     * Deletes the row; the provider deletes its file and a running download stops.
     */
    public int remove(long id) {
        if (mAccessAllDownloads) {
            return mResolver.delete(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), null, null);
        }
        return mResolver.delete(ContentUris.withAppendedId(Downloads.CONTENT_URI, id),
                Downloads.COLUMN_NOTIFICATION_PACKAGE + "=?", new String[]{mPackageName});
    }

    public void updateDescription(String description, long id) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_DESCRIPTION, description);
        update(id, values);
    }
}
