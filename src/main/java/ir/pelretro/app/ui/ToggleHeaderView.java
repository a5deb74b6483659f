/*
 * A RelativeLayout header that inflates toggle_header_view and can fade its toggle into view. It
 * also carries a static helper that switches off the global moreButtons setting, both in memory
 * and in the default shared preferences, so the change survives restarts.
 */
package ir.pelretro.app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.R;

public class ToggleHeaderView extends RelativeLayout {
    View toggleView;

    public ToggleHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ToggleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ToggleHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.toggle_header_view, this, true);
        toggleView = findViewById(R.id.gridHeaderToggle);
    }

    public void showToggle() {
        // Fades from alpha 0 to 1 over 500 ms. The start value is forced, so a toggle that is
        // already visible flashes from transparent again.
        ObjectAnimator oa = ObjectAnimator.ofFloat(toggleView, "alpha", 0, 1);
        oa.setDuration(500);
        oa.start();
    }

    public static void letGoOfMoresForever(Context context) {
        // The guard makes the preference write happen only when the flag is still on. Repeated
        // calls after the first do nothing.
        if (AppConfig.moreButtons) {
            AppConfig.moreButtons = false;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("moreButtons", false).apply();
        }
    }
}
