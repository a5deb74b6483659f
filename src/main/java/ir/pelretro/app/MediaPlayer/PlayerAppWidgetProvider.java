/*
 * Draws the player home-screen widget and lets it start the best-selling tracks. On each update,
 * if the shared controller has a connected service and a current track, the service fills the
 * widget with that track's data. Otherwise the photo opens Main and the play button sends a
 * broadcast to PlayBestSellings. That receiver requests the best-sell track list and, if the reply
 * parses to a non-empty array, sets it as the controller's track list with index 0.
 */
package ir.pelretro.app.MediaPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayerAppWidgetProvider extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MusicService musicService = MediaMasterControl.getInstance(context).getMusicService();
        MusicService.LocalTrack currentTrack = MediaMasterControl.getInstance(context).getCurrentTrack();
        RemoteViews rvWidget = new RemoteViews(context.getPackageName(), R.layout.player_appwidget);
        // Both values come from the same singleton; either is null when no service is bound yet or
        // nothing is loaded, which selects the fallback clicks.
        if (musicService != null && currentTrack != null)
            musicService.fillAppWidgetRemoteViewWithSongData(rvWidget, currentTrack);
        else {
            rvWidget.setOnClickPendingIntent(R.id.playerNotificationPhoto,
                    PendingIntent.getActivity(context, 0,
                            new Intent(context, Main.class), 0));

            rvWidget.setOnClickPendingIntent(R.id.notificationPlay,
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(context, PlayBestSellings.class), 0));
        }

        // One RemoteViews is applied to every widget id in a single call.
        appWidgetManager.updateAppWidget(appWidgetIds, rvWidget);

    }

    public static class PlayBestSellings extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The request carries begin 0, total 100 and period CURRENT_WEEK; the listeners run
            // when the reply arrives.
            NetMan.with(context).load("https://api.musicstore.example/service/track/best-sell")
                    .addParameter("begin", 0)
                    .addParameter("total", 100)
                    .addParameter("period", "CURRENT_WEEK")
                    .setListener(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String res) {
                            Track[] temp = MyGson.parse(res, Track[].class);
                            // A null or empty parse leaves playback untouched.
                            if (temp != null && temp.length != 0) {
                                ArrayList<Track> tracks = new ArrayList<>();
                                tracks.addAll(Arrays.asList(temp));
                                MusicController musicController = MediaMasterControl.getInstance(context);
                                // If the service is not connected yet, these two calls only store
                                // the list and index in the controller and do not reach the
                                // service.
                                musicController.setTracksList(tracks);
                                musicController.setTrackIndex(0);
                            }
                        }
                    }).setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }).commit();
        }
    }
}
