/*
 * Handles a tap on a Parse push notification by recording the app-open event, reading an optional
 * "uri" field from the push JSON, and choosing what to launch. Album, artist and track links open
 * Main with extras naming the target. Any other URI becomes a generic view intent. With no URI,
 * the activity reported by the base receiver is opened.
 */
package ir.pelretro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
    private static final String TAG = CustomParsePushBroadcastReceiver.class.getSimpleName();

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        // Stays null when the JSON lacks "uri" or fails to parse, which later selects the default
        // activity.
        String uriString = null;
        try {
            JSONObject pushJsonData = new JSONObject(intent.getStringExtra("com.parse.Data"));
            uriString = pushJsonData.optString("uri", null);
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSONException when receiving push data: ", e);
        }
        Class<? extends Activity> cls = getActivity(context, intent);

        Intent activityIntent;
        // Only URIs containing one of the three album, artist or track markers are routed inside
        // the app; matching is by substring, not exact host comparison.
        if (uriString != null && (uriString.contains("beeptunes.com/album") || uriString.contains("beeptunes.com/artist") || uriString.contains("beeptunes.com/track"))) {
            Uri uri = Uri.parse(uriString);
            List<String> pathSegments = uri.getPathSegments();
            // For a URI whose path is /album/123 the segments are ["album","123"], so path is
            // "album" and id below is "123".
            String path = pathSegments.get(0);
            activityIntent = new Intent(context, Main.class);
            // With a single segment there is no id, so Main opens without fragment extras.
            if (pathSegments.size() > 1) {
                String id = pathSegments.get(1);
                switch (path) {
                    case "album":
                        activityIntent.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                        activityIntent.putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS);
                        activityIntent.putExtra("id", id);
                        break;
                    case "artist":
                        activityIntent.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                        activityIntent.putExtra("fragment", Constants.FRAGMENT_ARTIST);
                        activityIntent.putExtra("artistId", id);
                        break;
                    case "track":
                        activityIntent.setAction(Intent.ACTION_VIEW);
                        activityIntent.setData(uri);
                        activityIntent.putExtra("id", id);
                        break;
                }
            }
        } else if (uriString != null) {
            activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        } else {
            activityIntent = new Intent(context, cls);
        }
        // Copied after the switch, so a push extra with the same key, such as "id", replaces the
        // value set above.
        activityIntent.putExtras(intent.getExtras());
        // A new-task flag is required to start an activity from a receiver's non-activity context;
        // clear-top finishes activities above an existing instance.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }
}
