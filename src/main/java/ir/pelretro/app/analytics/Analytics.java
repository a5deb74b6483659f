/*
 * Sends analytics event hits through the application's app tracker. The application context must
 * be a MyApplication or the cast throws ClassCastException. This overload also sets a label; the
 * one below sends only category and action.
 */
package ir.pelretro.app.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.pelretro.app.MyApplication;

public class Analytics {

	public static void sendEvent(Context context, String category, String action, String label) {
        Tracker tr = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        tr.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		
	}

	public static void sendEvent(Context context, String category, String action) {
        Tracker tr = ((MyApplication)context.getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        tr.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

}
