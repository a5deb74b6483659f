/*
 * Runs one worker thread that repeatedly picks the oldest pending row, claims it with an update to
 * running that only succeeds while the row is still pending, and streams its url into the row's
 * file. When no row is pending, the worker waits on lock until kick() sets wake; kick comes from
 * the provider observer, onStartCommand and onDestroy. During a transfer every write to the row
 * requires its status to still be running. A pause, restart or removal from DownloadManager
 * therefore makes the next write match nothing, and the transfer stops. Finished files go to the
 * music service on the main thread.
 */
package ir.pelretro.app.providers.downloads;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ir.pelretro.app.MediaPlayer.MediaMasterControl;

/**
 * Runs pending downloads one at a time on a worker thread. It watches the downloads provider, so
 * a new, resumed or restarted row wakes it, and a pause or removal stops the running transfer at
 * its next progress update.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * This is in milliseconds; the read loop converts it to nanoseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private final Object lock = new Object();
    /**
     * Guarded by lock. The worker clears it before each pass, so a change that arrives during a
     * pass sets it again and the worker skips the wait.
     */
    private boolean wake = false;
    /**
     * This is volatile because onDestroy writes it on the main thread while the worker reads it in
     * its loops.
     */
    private volatile boolean stopped = false;
    private Thread worker;
    private Handler mainHandler;

    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // kick only touches lock-guarded state, so it can run on whatever thread delivers the
            // change.
            kick();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // A download left running by an earlier process is taken up again.
        ContentValues pending = new ContentValues();
        pending.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        // This runs before the observer is registered and the worker starts, so none of this
        // process's own transfers can be reset by it.
        getContentResolver().update(Downloads.CONTENT_URI, pending, Downloads.COLUMN_STATUS + "=?",
                new String[]{String.valueOf(Downloads.STATUS_RUNNING)});
        // Passing true also covers notifications on row uris, although the provider only notifies
        // the collection uri.
        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, observer);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, TAG);
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        kick();
        // START_STICKY lets the system recreate the service after a kill. onCreate then sets
        // running rows back to pending.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is set before kick(), so a waiting worker wakes, sees it and leaves its loop.
        stopped = true;
        getContentResolver().unregisterContentObserver(observer);
        kick();
        super.onDestroy();
    }

    private void kick() {
        synchronized (lock) {
            wake = true;
            lock.notifyAll();
        }
    }

    private void work() {
        while (!stopped) {
            synchronized (lock) {
                // Clearing wake before the query means a change made during the query or download
                // sets it again, so the following wait returns at once.
                wake = false;
            }
            if (!downloadNextPending()) {
                synchronized (lock) {
                    while (!wake && !stopped) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the worker thread.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when no row is pending.
     */
    private boolean downloadNextPending() {
        long id;
        String url, path;
        long current;
        Cursor c = getContentResolver().query(Downloads.CONTENT_URI,
                new String[]{Downloads._ID, Downloads.COLUMN_URI, Downloads.COLUMN_DATA, Downloads.COLUMN_CURRENT_BYTES},
                Downloads.COLUMN_STATUS + "=?", new String[]{String.valueOf(Downloads.STATUS_PENDING)},
                Downloads._ID + " ASC");
        // A null cursor is treated as if nothing were pending.
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            id = c.getLong(0);
            url = c.getString(1);
            path = c.getString(2);
            current = c.getLong(3);
        } finally {
            c.close();
        }
        Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
        // Claiming by a guarded update skips a row that was paused or removed between the query
        // and now. The claim itself notifies the observer, so the worker makes one more pass
        // afterwards.
        if (getContentResolver().update(row, values, Downloads.COLUMN_STATUS + "=?",
                new String[]{String.valueOf(Downloads.STATUS_PENDING)}) == 1) {
            download(row, url, new File(path), current);
        }
        // This returns true even when the claim failed, so the worker queries again instead of
        // waiting.
        return true;
    }

    /**
     * Updates the row only while it is still running. False means it was paused, restarted or
     * removed meanwhile.
     */
    private boolean updateRunning(Uri row, ContentValues values) {
        return getContentResolver().update(row, values, Downloads.COLUMN_STATUS + "=?",
                new String[]{String.valueOf(Downloads.STATUS_RUNNING)}) == 1;
    }

    private boolean progress(Uri row, long current, long total) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_CURRENT_BYTES, current);
        values.put(Downloads.COLUMN_TOTAL_BYTES, total);
        return updateRunning(row, values);
    }

    private void finish(Uri row, int status) {
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_STATUS, status);
        // If the row is no longer running, for example after a pause, its status is left as the
        // control set it.
        updateRunning(row, values);
    }

    /**
     * A removed row's partial file is deleted; a paused one records all it wrote, so the resume
     * continues from the file's end.
     */
    private void stoppedByControl(Uri row, File file, long written) {
        Cursor c = getContentResolver().query(row, new String[]{Downloads._ID}, null, null, null);
        boolean exists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        // A missing row means it was removed, so the file written so far is deleted.
        if (!exists) {
            file.delete();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.COLUMN_CURRENT_BYTES, written);
        // The update matches only a paused row. A restarted row keeps its zeroed counts, so the
        // next download() starts from byte 0.
        getContentResolver().update(row, values, Downloads.COLUMN_STATUS + "=?",
                new String[]{String.valueOf(Downloads.STATUS_PAUSED_BY_APP)});
    }

    private void download(Uri row, String url, File file, long current) {
        // A partial file of the recorded length is continued with a Range request.
        if (current <= 0 || file.length() != current) {
            current = 0;
        }
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            // A 200 response carries the whole file, so the offset is dropped. A 206 is accepted
            // only when a range was asked for. Any other code becomes the status: a 4xx or 5xx
            // code such as 404 is stored as it is, and other codes such as 304 are stored as
            // STATUS_UNHANDLED_HTTP_CODE.
            if (code == HttpURLConnection.HTTP_OK) {
                current = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL || current == 0) {
                finish(row, Downloads.isStatusError(code) ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE);
                return;
            }
            long length = conn.getContentLength();
            // A length of -1 means the server did not send one, and a total of 0 means unknown.
            // For example, resuming at 40000 with 60000 bytes sent gives a total of 100000.
            long total = length < 0 ? 0 : current + length;
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try {
                // The stream appends only when resuming. FileOutputStream reports an unopenable
                // file as FileNotFoundException, which is an IOException.
                out = new FileOutputStream(file, current > 0);
            } catch (IOException e) {
                finish(row, Downloads.STATUS_FILE_ERROR);
                return;
            }
            // This first write publishes the total and checks that the row is still running before
            // any of the body is read.
            if (!progress(row, current, total)) {
                out.close();
                stoppedByControl(row, file, current);
                return;
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            long lastUpdate = System.nanoTime();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                // The row is written at most once every 250 ms. Once the service is stopping, the
                // check runs after every buffer.
                if (System.nanoTime() - lastUpdate >= PROGRESS_INTERVAL * 1000000L || stopped) {
                    lastUpdate = System.nanoTime();
                    if (stopped || !progress(row, current, total)) {
                        out.close();
                        // When the service is stopping, the row is still running, so
                        // stoppedByControl writes nothing. The next onCreate sets the row back to
                        // pending.
                        stoppedByControl(row, file, current);
                        return;
                    }
                }
            }
            out.close();
            // For example, with a total of 100000 and a stream that ended at 90000, the 90000 is
            // recorded and the row fails with STATUS_HTTP_DATA_ERROR.
            if (total > 0 && current != total) {
                progress(row, current, total);
                finish(row, Downloads.STATUS_HTTP_DATA_ERROR);
                return;
            }
            ContentValues values = new ContentValues();
            values.put(Downloads.COLUMN_CURRENT_BYTES, current);
            values.put(Downloads.COLUMN_TOTAL_BYTES, current);
            values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_SUCCESS);
            // Success is written only while the row is still running. Otherwise the pause or
            // removal is handled like a stop during the transfer.
            if (updateRunning(row, values)) {
                scan(file.getAbsolutePath(), ContentUris.parseId(row));
            } else {
                stoppedByControl(row, file, current);
            }
        } catch (IOException e) {
            Log.d(TAG, "download failed: " + e);
            // Connect, read and write failures all end as STATUS_HTTP_DATA_ERROR, if the row is
            // still running.
            finish(row, Downloads.STATUS_HTTP_DATA_ERROR);
        } finally {
            if (out != null) {
                try {
                    // This closes the stream on the early returns and exceptions. Closing a
                    // FileOutputStream that is already closed has no effect.
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The music service indexes the finished file and stores its album id in the description. It
     * runs on the main thread, where the service's scan callback starts its AsyncTask.
     */
    private void scan(final String path, final long id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaMasterControl control = MediaMasterControl.getInstance(getApplicationContext());
                // Without a bound music service the file is not scanned, and the row's description
                // is left unchanged.
                if (control.getMusicService() != null) {
                    control.scanFile(path, id);
                }
            }
        });
    }
}
