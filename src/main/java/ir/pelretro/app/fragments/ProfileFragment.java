/*
 * Shows the user's membership: name, email and remaining subscription time, fetched with a network
 * request each time the fragment resumes. The request is tagged with this class, so onStop can
 * cancel it before it writes into the views. The buy view broadcasts a local "uiEvent" for the
 * hosting screen to handle, and onActivityCreated reports a "/profile" screen view to the app's
 * analytics tracker.
 */
package ir.pelretro.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.pelretro.app.DataClasses.UserInfo;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class ProfileFragment extends Fragment {

	TextView daysRemain, name, email, profileBuyText;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Context c = getActivity();
		View v = inflater.inflate(R.layout.profile_fragment, container, false);
		daysRemain = (TextView) v.findViewById(R.id.profileDaysRemaining);
		name = (TextView) v.findViewById(R.id.profileName);
		email = (TextView) v.findViewById(R.id.profileEmail);
		profileBuyText = (TextView) v.findViewById(R.id.profileBuyText);
		View buy = v.findViewById(R.id.profileBuy);
		// Only the email field gets the English font.
		Utilities.applyEnglishFont(c, email);

		buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent("uiEvent");
				// The receiver of "uiEvent" interprets the event code 6 and dialog code 4.
				i.putExtra("event", 6).putExtra("dialog", 4);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels by the same tag set in loadData, so a late response cannot update views after
		// the fragment stops.
		NetMan.with(getActivity()).cancel(ProfileFragment.class);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("/profile");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void loadData() {
		NetMan.with(getActivity()).load("https://api.headphone.example/radiology/membership/user-headphone-info-by-millis/").setTag(ProfileFragment.class).setListener(new Response.Listener<String>() {
			@Override
			public void onResponse(String res) {
				Log.d("membership data", res);
				UserInfo ud = MyGson.parse(res, UserInfo.class);
				// Zero remaining means no subscription, and the buy text asks to buy; any other
				// value is formatted and the text asks to renew.
				if (ud.totalHeadphoneDaysRemain == 0) {
					daysRemain.setText(R.string.noSubscription);
					profileBuyText.setText(R.string.buySubscription);
				} else {
					daysRemain.setText(getRemainingTimeText(ud.totalHeadphoneDaysRemain));
					profileBuyText.setText(R.string.renewSubscription);
				}
				// A missing name part becomes empty, so two null names give a single space.
				String s = (ud.firstName != null ? ud.firstName : "") + " " + (ud.lastName != null ? ud.lastName : "");
				name.setText(s);
				email.setText(ud.email);
			}
		}).commit();
	}

	/**
	 * 
	 * @param remainingTimeInMillis
	 * @return Remaining Time text in form of days Remaining or minutes Remaining
	 */
	private String getRemainingTimeText(long remainingTimeInMillis) {

		// The argument is treated as milliseconds. 90,000,000 is 1,500 minutes, or 1 full day, so
		// it shows "1" days; 3,600,000 is under one day, so it shows "60" minutes.
		return ((remainingTimeInMillis / 1000 / 60 / 60 / 24) < 1) ? remainingTimeInMillis / 1000 / 60 + " " + getString(R.string.minutesRemaining) : remainingTimeInMillis / 1000 / 60 / 60 / 24 + " "
				+ getString(R.string.daysRemaining);

	}
}
