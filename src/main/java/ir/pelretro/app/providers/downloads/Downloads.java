/*
 * Holds the constants that DownloadManager, DownloadProvider and DownloadService share for the
 * downloads table: the provider authority and uri, the column names, and the status codes stored
 * in COLUMN_STATUS.
 */
package ir.pelretro.app.providers.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the app's downloads provider: its URI, columns and status codes.
 */
public final class Downloads implements BaseColumns {

    public static final String AUTHORITY = "ir.pelretro.app.downloads";
    /**
     * Row uris append the id, as in ".../my_downloads/7", and the provider matches them with
     * "my_downloads/#".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATA = "_data";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
    public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";

    /**
     * Codes below 200 mean a download is still in progress or waiting, 200 means success, and
     * codes from 400 up are failures.
     */
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_WAITING_TO_RETRY = 194;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_QUEUED_FOR_WIFI = 196;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    private Downloads() {
    }

    /**
     * Client (4xx) and server (5xx) failures, including the local error codes above.
     */
    public static boolean isStatusError(int status) {
        // For example, 404 and 495 return true, while 200 and 193 return false. DownloadService
        // uses this check to decide whether an HTTP response code can be stored as the status.
        return status >= 400 && status < 600;
    }
}
