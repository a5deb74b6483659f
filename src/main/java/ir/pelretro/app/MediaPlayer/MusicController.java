/*
 * Defines the playback operations the app calls on MediaMasterControl, which passes them to
 * MusicService. They cover transport and seeking, state and duration queries, and ways to fill the
 * queue from a track list, an index or a content query. The rest cover repeat and shuffle, file
 * scanning, cursor access and queue inspection.
 */
package ir.pelretro.app.MediaPlayer;

import android.database.Cursor;
import android.net.Uri;

import ir.pelretro.app.DataClasses.Track;

import java.util.ArrayList;

public interface MusicController {
    void playNewTrack();
    void pause();
    void togglePlayBack();
    void next();
    void previous();
    void seekTo(int seekTime);
    MusicService.LocalTrack getCurrentTrack();
    MusicService.State getPlayerState();
    long getCurrentDuration();
    long getTotalDuration();
    boolean willPlayWhenPrepared();
    void setTracksList(ArrayList<Track> tracksList);
    void setTrackIndex(int trackIndex);
    void setTracksQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean shuffle);
    void setRepeat(int repeat);
    void setShuffle(boolean shuffle);
    void scanFile(String file, long id);
    Cursor getCursor();
    void setCursor(Cursor cursor);
    void setqueueTrackIndex();
    ArrayList<Integer> getQueueTrackIndex();
    ArrayList<ArrayList<String>> data();
    int currentPos();
    void clearQueue();
}
