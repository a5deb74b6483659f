/*
 * Gives the app one shared controller over the bound MusicService. getInstance keeps a single
 * instance and replaces its context on every call. startService binds to the service and starts
 * it, and musicService is set only once onServiceConnected fires. Before that, setTracksList and
 * setTrackIndex only store their values, and setTracksQuery parks its query in queryArgs for the
 * connection callback to hand over. Most other MusicController methods forward straight to
 * musicService, so they need the connection first.
 */
package ir.pelretro.app.MediaPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import ir.pelretro.app.DataClasses.QueryArgs;
import ir.pelretro.app.DataClasses.Track;

import java.util.ArrayList;

public class MediaMasterControl implements MusicController {
    //service
    private MusicService musicService;
    /**
     * Created in startService; bindService reuses it, so it relies on startService having set it.
     */
    private Intent playIntent;
    //binding
    private boolean musicBound = false;
    /**
     * Set as soon as a bind is requested, unlike musicBound, which follows the live connection;
     * isBinded and unBindService read this flag.
     */
    private boolean musicBind = false;
    //context and playlist
    private Context mContext;
    private static MediaMasterControl instance = null;
    private ArrayList<Track> tracksList;
    QueryArgs queryArgs;
    int trackIndex;

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicService = binder.getService();
            musicBound = true;
            // hand over a query that was set before the service was connected
            if (queryArgs != null) {
                musicService.setQueryArgs(queryArgs);
                // Cleared so that a later reconnect does not apply the same query again.
                queryArgs = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; musicService still holds the old reference.
            musicBound = false;
        }
    };

    private MediaMasterControl(Context c) {
        mContext = c;
    }

    public static MediaMasterControl getInstance(Context c) {
        if (instance == null)
            instance = new MediaMasterControl(c);
        // The latest caller's context replaces the stored one, so bind, unbind and start use
        // whichever context called last.
        instance.mContext = c;
        return instance;
    }

    public boolean isBinded() {
        return musicBind;
    }

    public void startService() {
        playIntent = new Intent(mContext, MusicService.class);
        // BIND_AUTO_CREATE lets the bind alone create the service; the explicit start keeps it
        // running after every client unbinds.
        bindService();
        mContext.startService(playIntent);
    }

    public void bindService() {
        mContext.bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        musicBind = true;
    }

    public void unBindService() {
        // Unbinds once for each bindService, whether or not the connection callback has fired.
        if (musicBind) {
            mContext.unbindService(musicConnection);
            musicBind = false;
        }
    }

    public MusicService getMusicService() {
        return musicService;
    }

    @Override
    public void playNewTrack() {
        musicService.playNewTrack();
    }

    @Override
    public void togglePlayBack() {
        musicService.togglePlayBack();
    }

    @Override
    public void pause() {
        musicService.pause();
    }

    @Override
    public void next() {
        musicService.next();
    }

    @Override
    public void previous() {
        musicService.previous();
    }

    @Override
    public void setTracksList(ArrayList<Track> tracks) {
        tracksList = tracks;
        // With no connection the list is only stored here; the connection callback hands over
        // queryArgs alone, so the list is never pushed later.
        if (musicService!=null)
            musicService.setTracksList(tracks);
    }

    @Override
    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
        // The same applies to the index: changeTrack runs only while connected and is not replayed
        // on connection.
        if (musicService!=null)
            musicService.changeTrack(trackIndex);
    }

    @Override
    public long getTotalDuration() {
        return musicService.getTotalDuration();
    }

    @Override
    public long getCurrentDuration() {
        // Gives 0 when there is no media player or a call fails, including a null musicService,
        // because the catch absorbs the resulting exception.
        try {
            if (musicService.getMediaPlayer() != null)
                return musicService.getCurrentDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void seekTo(int seekTime) {
        musicService.seekTo(seekTime);
    }

    @Override
    public MusicService.LocalTrack getCurrentTrack() {
        // Gives null before the connection instead of throwing.
        return musicService == null ? null : musicService.getCurrentTrackInfo();
    }

    @Override
    public MusicService.State getPlayerState() {
        return musicService == null ? null : musicService.state;
    }

    @Override
    public boolean willPlayWhenPrepared() {
        return musicService.playWhenPrepared;
    }

    @Override
    public void setRepeat(int repeat) {
        musicService.setRepeat(repeat);
    }

    @Override
    public void setShuffle(boolean shuffle) {
        musicService.setShuffle(shuffle);
    }

    @Override
    public void setTracksQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean shuffle) {
        QueryArgs qa = new QueryArgs();
        qa.uri = uri;
        qa.projection = projection;
        qa.selection = selection;
        qa.selectionArgs = selectionArgs;
        qa.sortOrder = sortOrder;
        qa.shuffle = shuffle;

        // Only the latest pending query is kept; a second call before the connection replaces the
        // first.
        if (musicService == null) queryArgs = qa;
        else musicService.setQueryArgs(qa);
    }

    @Override
    public void scanFile(String file, long id) {
        musicService.scanFile(file, id);
    }

    @Override
    public Cursor getCursor() {
        return musicService.getCursor();
    }

    @Override
    public void setCursor(Cursor cursor) {
        musicService.setCursor(cursor);
    }

    @Override
    public void setqueueTrackIndex() {
        musicService.setQueueTrackIndex();
    }

    @Override
    public ArrayList<Integer> getQueueTrackIndex() {
        return musicService.getQueueTrackIndex();
    }

    @Override
    public ArrayList<ArrayList<String>> data() {
        return musicService.tracksName();
    }

    @Override
    public int currentPos() {
        return musicService.getCurrentPos();
    }

    @Override
    public void clearQueue() {
        musicService.clearQueue();
    }
}
