package ir.pelretro.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import java.util.HashMap;

/**
 * The app's Application: loads the stored settings, starts Parse (for push) and hands out one
 * analytics Tracker per TrackerName.
 */
public class MyApplication extends Application {

    // Placeholders, like Constants.TAPSELL_1_HOUR_ACCOUNT_ID: the real keys are not part of the code.
    private static final String ANALYTICS_TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";
    private static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.loadConfig(this);
        Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_TRACKING_ID));
        }
        return trackers.get(trackerId);
    }
}
