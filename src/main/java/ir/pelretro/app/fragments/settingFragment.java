/*
 * Runs a settings screen where the user picks a play quality ("64" or "128") and a download
 * quality ("64", "128" or "320"), stored as strings in the default SharedPreferences and copied
 * into the static AppConfig fields. Each choice is drawn by sibling views: a selected view, an
 * "Off" view that can be tapped to select it, and for the higher tiers a "Disable" view; which one
 * is visible encodes the state. onResume calls loadUserData, which sets visibilities from prefs
 * and, when logged in, fetches membership info to set isPremium. isPremium gates the higher tiers
 * in the one shared click listener, which also opens the store page, the system app-details
 * screen, or the about screen via a local broadcast.
 */
package ir.pelretro.app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.UserInfo;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class settingFragment extends Fragment {

	TextView notLoggedinOrNetwork, appVersion, qualityName, qualityNumber;
	RelativeLayout showInSystemSetting, aboutUs, headphoneVersion;
	/**
	 * Views for each quality option, grouped as selected / "Off" (unselected, tappable) /
	 * "Disable" (shown when not logged in); only the medium and high tiers have a Disable view.
	 */
	View lowPlayQuality, mediumPlayQuality, lowDownloadQuality, mediumDownloadQuality, highDownloadQuality, lowPlayQualityOff, lowDownloadQualityOff, mediumPlayQualityOff,
			mediumDownloadQualityOff, highDownloadQualityOff, mediumPlayQualityDisable, mediumDownloadQualityDisable, highDownloadQualityDisable;
	/**
	 * Stays false until the membership request succeeds, so taps on 128/320 show the premium
	 * dialog until then.
	 */
	boolean isPremium = false;
	SharedPreferences prefs;
	/**
	 * Recreated on every click and committed at the end of that click.
	 */
	SharedPreferences.Editor qualityEditor;
	private static String playQuality,downloadQuality;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing keys default to "64", so a fresh install starts on the lowest tier for both play
		// and download.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		AppConfig.playQuality = prefs.getString("playQuality", "64");
		AppConfig.downloadQuality = prefs.getString("downloadQuality", "64");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.setting, container, false);
		findComponents(v);
		// Must run after findComponents because it reads child TextViews of the option views found
		// there.
		correctText();

		// Hides the Disable and Off views until onResume calls loadUserData, which sets the real
		// state.
		setDisableButtonsStatus(View.INVISIBLE);
		setOffButtonsStatus(View.INVISIBLE);

		headphoneVersion.setOnClickListener(ocl);
		lowPlayQuality.setOnClickListener(ocl);
		mediumPlayQuality.setOnClickListener(ocl);
		lowDownloadQuality.setOnClickListener(ocl);
		mediumDownloadQuality.setOnClickListener(ocl);
		highDownloadQuality.setOnClickListener(ocl);
		lowPlayQualityOff.setOnClickListener(ocl);
		lowDownloadQualityOff.setOnClickListener(ocl);
		mediumPlayQualityOff.setOnClickListener(ocl);
		mediumDownloadQualityOff.setOnClickListener(ocl);
		highDownloadQualityOff.setOnClickListener(ocl);
		aboutUs.setOnClickListener(ocl);
		showInSystemSetting.setOnClickListener(ocl);
		mediumPlayQualityDisable.setOnClickListener(ocl);
		mediumDownloadQualityDisable.setOnClickListener(ocl);
		highDownloadQualityDisable.setOnClickListener(ocl);

		try {
			// If the package lookup throws, the exception is swallowed and the text keeps its
			// layout value.
			appVersion.setText(getString(R.string.versionOfApp)+" "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Sends one screen-view hit under "/prefs" each time the view is created.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("/prefs");
		t.send(new HitBuilders.AppViewBuilder().build());
		return v;
	}
	
	
	
	private void loadUserData()
	{
		// Logged out: medium/high selected views and all Off views are hidden and Disable views
		// shown; the low selected views are left as they were.
		if (!AppConfig.loggedIn) {
			setOnButtonsStatus(View.INVISIBLE);
			setOffButtonsStatus(View.INVISIBLE);
			setDisableButtonsStatus(View.VISIBLE);

		} else 
		{
			// GONE, unlike INVISIBLE, also removes the Disable views from layout.
			setDisableButtonsStatus(View.GONE);
			// Any stored value other than "64" shows medium as selected, e.g. "128".
			if (prefs.getString("playQuality", "64").equals("64")) {
				mediumPlayQuality.setVisibility(View.INVISIBLE);
				mediumPlayQualityOff.setVisibility(View.VISIBLE);
				lowPlayQuality.setVisibility(View.VISIBLE);
				lowPlayQualityOff.setVisibility(View.INVISIBLE);
			}
			else {
				mediumPlayQuality.setVisibility(View.VISIBLE);
				mediumPlayQualityOff.setVisibility(View.INVISIBLE);
				lowPlayQualityOff.setVisibility(View.VISIBLE);
				lowPlayQuality.setVisibility(View.INVISIBLE);
			}
			// Three-way check: "64" selects low, "128" selects medium, anything else (e.g. "320")
			// selects high.
			if (prefs.getString("downloadQuality", "64").equals("64")){
				lowDownloadQuality.setVisibility(View.VISIBLE);
				lowDownloadQualityOff.setVisibility(View.INVISIBLE);
				mediumDownloadQuality.setVisibility(View.INVISIBLE);
				mediumDownloadQualityOff.setVisibility(View.VISIBLE);
				highDownloadQualityOff.setVisibility(View.VISIBLE);
				highDownloadQuality.setVisibility(View.INVISIBLE);
			}
			else if(prefs.getString("downloadQuality", "64").equals("128")){
				lowDownloadQuality.setVisibility(View.INVISIBLE);
				lowDownloadQualityOff.setVisibility(View.VISIBLE);
				mediumDownloadQuality.setVisibility(View.VISIBLE);
				mediumDownloadQualityOff.setVisibility(View.INVISIBLE);
				highDownloadQualityOff.setVisibility(View.VISIBLE);
				highDownloadQuality.setVisibility(View.INVISIBLE);
			}
			else{
				lowDownloadQualityOff.setVisibility(View.VISIBLE);
				lowDownloadQuality.setVisibility(View.INVISIBLE);
				mediumDownloadQualityOff.setVisibility(View.VISIBLE);
				mediumDownloadQuality.setVisibility(View.INVISIBLE);
				highDownloadQuality.setVisibility(View.VISIBLE);
				highDownloadQualityOff.setVisibility(View.INVISIBLE);
			}
			setDisableButtonsStatus(View.GONE);
			// Asynchronous; the listeners below run later, after this method has returned and the
			// visibilities above are already shown.
			NetMan.with(getActivity()).load("http://api.music-service.example/radiology/membership/user-headphone-info").setListener(new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					UserInfo ud = MyGson.parse(response,UserInfo.class);
					// Example: totalHeadphoneDaysRemain of 0 gives isPremium false and resets the
					// AppConfig values to "64", while the stored prefs and the visible selection
					// stay unchanged.
					if(ud.totalHeadphoneDaysRemain > 0){
						isPremium = true;
					}
					else{
						isPremium = false;
						AppConfig.playQuality="64";
						AppConfig.downloadQuality = "64";
					}
					// A successful response hides the not-logged-in/network notice; an error shows
					// it.
					notLoggedinOrNetwork.setVisibility(View.GONE);
				}
			}).setErrorListener(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					notLoggedinOrNetwork.setVisibility(View.VISIBLE);
				}
			}).commit();
		}
	}
	
	
	
	
	
	
	/**
	 * Single listener for every tappable row; the view id picks the action.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Re-reads prefs so the editor below is fresh; commit runs for every click, even ids
			// that put nothing.
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			qualityEditor = prefs.edit();
			switch (view.getId()) {
			// Tapping the already-selected low play view only re-stores "64" and changes no
			// visibility.
			case R.id.playQaulity64:
				AppConfig.playQuality = "64";
				qualityEditor.putString("playQuality", "64");
				break;
			// These views were made non-clickable in findComponents, but setting a click listener
			// makes a view clickable again, so these cases do run.
			case R.id.playQaulity128Disable:
			case R.id.downloadQuality320Disable:
			case R.id.downloadQuality128Disable:
				noPremiumDialogShow();
				break;
			case R.id.playQaulity64Off:
				AppConfig.playQuality = "64";
				qualityEditor.putString("playQuality", "64");
				lowPlayQuality.setVisibility(View.VISIBLE);
				lowPlayQualityOff.setVisibility(View.INVISIBLE);
				mediumPlayQualityOff.setVisibility(View.VISIBLE);
				mediumPlayQuality.setVisibility(View.INVISIBLE);
				break;
			case R.id.downloadQuality64Off:
				AppConfig.downloadQuality = "64";
				qualityEditor.putString("downloadQuality", "64");
				mediumDownloadQuality.setVisibility(View.INVISIBLE);
				highDownloadQuality.setVisibility(View.INVISIBLE);
				lowDownloadQuality.setVisibility(View.VISIBLE);
				lowDownloadQualityOff.setVisibility(View.INVISIBLE);
				mediumDownloadQualityOff.setVisibility(View.VISIBLE);
				highDownloadQualityOff.setVisibility(View.VISIBLE);
				break;
			case R.id.playQaulity128Off:
				// Only a premium user can switch to 128; otherwise the premium dialog is requested
				// instead.
				if(isPremium) {
					AppConfig.playQuality = "128";
					qualityEditor.putString("playQuality", "128");
					lowPlayQuality.setVisibility(View.INVISIBLE);
					lowPlayQualityOff.setVisibility(View.VISIBLE);
					mediumPlayQualityOff.setVisibility(View.INVISIBLE);
					mediumPlayQuality.setVisibility(View.VISIBLE);
				}
				else noPremiumDialogShow();
				
				break;
			case R.id.downloadQuality128Off:
				if(isPremium) {
					AppConfig.downloadQuality = "128";
					qualityEditor.putString("downloadQuality", "128");
					lowDownloadQuality.setVisibility(View.INVISIBLE);
					highDownloadQuality.setVisibility(View.INVISIBLE);
					mediumDownloadQualityOff.setVisibility(View.INVISIBLE);
					mediumDownloadQuality.setVisibility(View.VISIBLE);
					lowDownloadQualityOff.setVisibility(View.VISIBLE);
					highDownloadQualityOff.setVisibility(View.VISIBLE);
				}
				else noPremiumDialogShow();
				break;
			// Selecting 320 shows the high selected view and the Off views of both other tiers.
			case R.id.downloadQuality320off:
				if(isPremium) {
					AppConfig.downloadQuality = "320";
					qualityEditor.putString("downloadQuality", "320");
					lowDownloadQuality.setVisibility(View.INVISIBLE);
					highDownloadQualityOff.setVisibility(View.INVISIBLE);
					highDownloadQuality.setVisibility(View.VISIBLE);
					mediumDownloadQuality.setVisibility(View.INVISIBLE);
					lowDownloadQuality.setVisibility(View.INVISIBLE);
					lowDownloadQualityOff.setVisibility(View.VISIBLE);
					mediumDownloadQualityOff.setVisibility(View.VISIBLE);
				}
				else noPremiumDialogShow();
				break;
			// setPackage limits the intent to the store app named here, so it opens the app's
			// details page only in that app.
			case R.id.appVersionLayout:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("bazaar://details?id=ir.pelretro.app"));
				intent.setPackage("com.farsitel.bazaar");
				startActivity(intent);

				break;
			case R.id.showHeadphoneInSettingLayout:
				// Opens the system app-details screen for this package.
				startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ir.pelretro.app")));
				break;
			case R.id.aboutUsLayout:
				// Asks whatever receiver listens for "uiEvent" through LocalBroadcastManager to
				// open the about screen.
				Intent i = new Intent("uiEvent");
				i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", Constants.FRAGMENT_ABOUT_US);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				break;
			}
			// commit writes synchronously; for non-quality taps the edit is empty.
			qualityEditor.commit();
		}
	};
	/**
	 * Requests the premium-needed message through the same "uiEvent" local broadcast; the numeric
	 * extras are read by that receiver.
	 */
	private void noPremiumDialogShow() {
		Intent i = new Intent("uiEvent");
		i.putExtra("event", 6).putExtra("dialog", 1).putExtra("mode", 5).putExtra("messageId", R.string.needsPremium);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Reloading here refreshes state and re-fetches membership every time the screen returns
		// to the foreground.
		loadUserData();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the selected views of the medium and high tiers; the low tiers are not touched.
	 */
	private void setOnButtonsStatus(int status) {
		mediumPlayQuality.setVisibility(status);
		mediumDownloadQuality.setVisibility(status);
		highDownloadQuality.setVisibility(status);
	}

	/**
	 * Sets every Off view, low tiers included.
	 */
	private void setOffButtonsStatus(int status) {
		lowPlayQualityOff.setVisibility(status);
		lowDownloadQualityOff.setVisibility(status);
		mediumPlayQualityOff.setVisibility(status);
		mediumDownloadQualityOff.setVisibility(status);
		highDownloadQualityOff.setVisibility(status);
	}

	/**
	 * Sets the three Disable views of the medium and high tiers.
	 */
	private void setDisableButtonsStatus(int status) {
		mediumPlayQualityDisable.setVisibility(status);
		mediumDownloadQualityDisable.setVisibility(status);
		highDownloadQualityDisable.setVisibility(status);
	}

	/**
	 * Every option view contains the same qualityName/qualityNumber children, so this overwrites
	 * their text per tier; the low-tier views keep the text from their layout.
	 */
	private void correctText() {
		qualityName = (TextView) mediumPlayQuality.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumPlayQuality.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) mediumDownloadQuality.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumDownloadQuality.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) highDownloadQuality.findViewById(R.id.qualityName);
		qualityNumber = (TextView) highDownloadQuality.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType3);
		qualityNumber.setText(R.string.qualityNumber3);
		qualityName = (TextView) mediumDownloadQualityDisable.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumDownloadQualityDisable.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) highDownloadQualityDisable.findViewById(R.id.qualityName);
		qualityNumber = (TextView) highDownloadQualityDisable.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType3);
		qualityNumber.setText(R.string.qualityNumber3);
		qualityName = (TextView) mediumPlayQualityDisable.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumPlayQualityDisable.findViewById(R.id.qualityNumber);
		// Only the two medium play views (Disable and Off) get the 12.5sp name size.
		qualityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) mediumPlayQualityOff.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumPlayQualityOff.findViewById(R.id.qualityNumber);
		qualityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) mediumDownloadQualityOff.findViewById(R.id.qualityName);
		qualityNumber = (TextView) mediumDownloadQualityOff.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType2);
		qualityNumber.setText(R.string.qualityNumber2);
		qualityName = (TextView) highDownloadQualityOff.findViewById(R.id.qualityName);
		qualityNumber = (TextView) highDownloadQualityOff.findViewById(R.id.qualityNumber);
		qualityName.setText(R.string.qualityType3);
		qualityNumber.setText(R.string.qualityNumber3);
	}

	/**
	 * Looks up every field used elsewhere; it must run before any other method touches these
	 * views.
	 */
	private void findComponents(View v) {
		showInSystemSetting = (RelativeLayout) v.findViewById(R.id.showHeadphoneInSettingLayout);
		aboutUs = (RelativeLayout) v.findViewById(R.id.aboutUsLayout);
		appVersion = (TextView) v.findViewById(R.id.appVersion);
		notLoggedinOrNetwork = (TextView) v.findViewById(R.id.settingNotSignedInOrInternet);
		lowPlayQuality = v.findViewById(R.id.playQaulity64);
		mediumPlayQuality = v.findViewById(R.id.playQaulity128);
		lowDownloadQuality = v.findViewById(R.id.downloadQuality64);
		mediumDownloadQuality = v.findViewById(R.id.downloadQuality128);
		highDownloadQuality = v.findViewById(R.id.downloadQuality320);
		lowPlayQualityOff = v.findViewById(R.id.playQaulity64Off);
		mediumPlayQualityOff = v.findViewById(R.id.playQaulity128Off);
		lowDownloadQualityOff = v.findViewById(R.id.downloadQuality64Off);
		mediumDownloadQualityOff = v.findViewById(R.id.downloadQuality128Off);
		highDownloadQualityOff = v.findViewById(R.id.downloadQuality320off);
		mediumPlayQualityDisable = v.findViewById(R.id.playQaulity128Disable);
		// Overridden later, because setOnClickListener in onCreateView makes these views clickable
		// again.
		mediumPlayQualityDisable.setClickable(false);
		mediumDownloadQualityDisable = v.findViewById(R.id.downloadQuality128Disable);
		mediumDownloadQualityDisable.setClickable(false);
		highDownloadQualityDisable = v.findViewById(R.id.downloadQuality320Disable);
		highDownloadQualityDisable.setClickable(false);
		headphoneVersion = (RelativeLayout) v.findViewById(R.id.appVersionLayout);
	}

}
