// Stand-in for Android's media scanner: a Robolectric shadow of MediaScannerConnection that indexes files into MediaStoreStandIn.
package stubs.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Register with {@code @Config(shadows = MediaScannerStandIn.class)}. scanFile reads each audio
 * file's tags (ID3v1 title, artist, album, track; duration of a PCM WAV or a constant bit rate
 * MP3), falls back to the file name for the title, the folder name for the album and
 * "&lt;unknown&gt;" for the artist, and a cover.jpg, folder.jpg or AlbumArt.jpg beside it as album
 * art. It calls back at once with the media uri, or with null when the file is gone (its row is
 * then removed) or is not audio.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "m4a", "aac", "ogg", "flac"};
    private static final String[] ART_NAMES = {"cover.jpg", "folder.jpg", "AlbumArt.jpg"};
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = index(context.getContentResolver(), path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /**
     * Adds or refreshes the file's audio row and returns its uri.
     */
    public static Uri index(ContentResolver resolver, String path) {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if (!file.isFile() || !java.util.Arrays.asList(AUDIO_EXTENSIONS).contains(ext)) {
            resolver.delete(media, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, ext.equals("mp3") ? "audio/mpeg" : "audio/" + ext);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.TITLE, dot < 0 ? name : name.substring(0, dot));
        values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
        File dir = file.getAbsoluteFile().getParentFile();
        values.put(MediaStore.Audio.Media.ALBUM, dir == null ? "<unknown>" : dir.getName());
        try {
            readTags(file, ext, values);
        } catch (IOException e) {
            // the names above stay
        }
        for (String art : ART_NAMES) {
            File cover = new File(dir, art);
            if (cover.isFile()) {
                values.put(MediaStore.Audio.AlbumColumns.ALBUM_ART, cover.getAbsolutePath());
                break;
            }
        }
        Cursor c = resolver.query(media, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        long id = -1;
        if (c != null) {
            if (c.moveToFirst()) id = c.getLong(0);
            c.close();
        }
        if (id != -1) {
            Uri row = Uri.withAppendedPath(media, String.valueOf(id));
            resolver.update(row, values, null, null);
            return row;
        }
        return resolver.insert(media, values);
    }

    private static void readTags(File file, String ext, ContentValues values) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long length = f.length();
            byte[] head = new byte[(int) Math.min(length, 65536)];
            f.readFully(head);
            if (ext.equals("wav")) {
                // PCM WAV: byte rate at 28, then the "data" chunk's size gives the length.
                if (head.length >= 44 && new String(head, 0, 4, "US-ASCII").equals("RIFF")) {
                    long byteRate = le(head, 28);
                    for (long i = 12; i + 8 <= head.length; i += 8 + le(head, (int) i + 4)) {
                        if (new String(head, (int) i, 4, "US-ASCII").equals("data") && byteRate > 0) {
                            values.put(MediaStore.Audio.Media.DURATION, le(head, (int) i + 4) * 1000 / byteRate);
                            break;
                        }
                    }
                }
                return;
            }
            if (!ext.equals("mp3")) return;
            long audioEnd = length;
            if (length >= 128) {
                byte[] tag = new byte[128];
                f.seek(length - 128);
                f.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                    audioEnd -= 128;
                    putText(values, MediaStore.Audio.Media.TITLE, tag, 3);
                    putText(values, MediaStore.Audio.Media.ARTIST, tag, 33);
                    putText(values, MediaStore.Audio.Media.ALBUM, tag, 63);
                    // ID3v1.1: a zero byte before the track number
                    if (tag[125] == 0 && tag[126] != 0) values.put(MediaStore.Audio.Media.TRACK, tag[126] & 0xff);
                }
            }
            int start = 0;
            if (head.length >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
            }
            // The first Layer III frame header gives the bit rate.
            for (int i = start; i + 2 < head.length; i++) {
                if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe6) == 0xe2) {
                    int index = (head[i + 2] & 0xf0) >> 4;
                    int kbps = index == 15 ? 0 : ((head[i + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[index];
                    if (kbps > 0) values.put(MediaStore.Audio.Media.DURATION, (audioEnd - i) * 8 / kbps);
                    break;
                }
            }
        } finally {
            f.close();
        }
    }

    private static long le(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static void putText(ContentValues values, String column, byte[] tag, int at) throws IOException {
        int end = at;
        while (end < at + 30 && tag[end] != 0) end++;
        String text = new String(tag, at, end - at, "ISO-8859-1").trim();
        if (text.length() > 0) values.put(column, text);
    }
}
