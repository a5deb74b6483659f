/*
 * Runs the app's main screen: a right-side navigation drawer over a frame holding
 * MainMasterFragment, plus a splash overlay, media-button routing, playback from view intents,
 * Google sign-in, update checks and premium-status polling. Most actions are not carried out here;
 * they are sent as local broadcasts with the action "uiEvent" and an "event" extra, while other
 * components reach this activity through "mainEvent" broadcasts. Both receivers are live only
 * between onStart and onStop. Google sign-in moves mSignInProgress between its default, sign-in
 * and in-progress states across connect, onConnectionFailed, a resolution activity,
 * onActivityResult and onConnected, which trades an OAuth token with the backend on a worker
 * thread. Login and premium flags live in AppConfig and are written both here and by background
 * tasks, and setUpDrawer runs again whenever the login state changes.
 */
package ir.pelretro.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;

import ir.pelretro.app.DataClasses.LoginData;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.DataClasses.UserInfo;
import ir.pelretro.app.DataClasses.updateCheck;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicIntentReceiver;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.analytics.Analytics;
import ir.pelretro.app.fragments.MainMasterFragment;
import ir.pelretro.app.providers.downloads.DownloadService;
import ir.pelretro.app.utils.Prefs;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is its own connection callback and failure listener for the client made in
 * buildGoogleApiClient, so each connect() ends in onConnected or onConnectionFailed.
 */
public class Main extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    /**
     * Backing list of DrawerAdapter. setUpDrawer clears and refills it in place, so the adapter
     * and the click listener always read the current entries.
     */
    private ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    private InApp inApp;
    private SharedPreferences prefs;
    /**
     * Null until onResumeFragments runs, and again after the back button exits or after onDestroy,
     * so every use below checks it or tolerates a failure.
     */
    private MainMasterFragment main;
    /**
     * Records a request to open the player panel that arrived while main was still null.
     * onResumeFragments acts on it and clears it.
     */
    private boolean shallOpenPanel = false;
    /**
     * Bundle with "eventId" and "subEventId" to replay as a uiEvent once Google sign-in succeeds.
     * executeGoAfterEvent and finishGoogleSignInProcess clear it.
     */
    private Bundle toGoAfterArgs;
    GoogleCloudMessaging gcm;
    /* Google SignIn */
    private static final String TAG = "UpdateCheck";
    private static final String GSIGNIN_TAG = "GOOGLE SIGN IN";
    /**
     * Request code for the sign-in resolution activity. onActivityResult ignores results that
     * carry any other code.
     */
    private static final int RC_SIGN_IN = 0;
    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    // A flag indicating that a PendingIntent is in progress and prevents
    // us from starting further intents.
    private int mSignInProgress;

    // Used to store the PendingIntent most recently returned by Google Play
    // services until the user clicks 'sign in'.
    private PendingIntent mSignInIntent;

    // Used to store the error code most recently returned by Google Play services
    // until the user clicks 'sign in'.
    private int mSignInError;

    /**
     * Bundle key under which onSaveInstanceState stores mSignInProgress.
     */
    private static final String SAVED_PROGRESS = "sign_in_progress";

    // Possible states for the user's sign in status.
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;
    /**
     * Static, so the value outlives recreation of the activity within the same process and the
     * splash fades out only once per process.
     */
    private static boolean isSplashHandled = false;

    /**
     * Fragment requested by the launch intent, or -1 for none. This field and stickyFragmentIntent
     * are public static so other classes can read them.
     */
    public static int fragmentToGo = -1;
    public static Intent stickyFragmentIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerList = (ListView) findViewById(R.id.drawerList);
        // Starts the music service through the shared controller before anything below asks it to
        // play.
        MediaMasterControl.getInstance(this).startService();
        // The one-time check runs on the default serial AsyncTask executor. The minute-by-minute
        // check never returns, so it goes on THREAD_POOL_EXECUTOR to keep it from holding the
        // serial executor forever.
        new CheckPremiumUser().execute();
        new CheckPremiumUserFrequently().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Must be set before any call to logout, purchaseSuccessful or the sign-in callbacks,
        // since they all write through prefs.
        prefs = AppConfig.prefs;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ComponentName mReceiver = new ComponentName(this, MusicIntentReceiver.class);

        // Sends hardware media-button presses, such as headset buttons, to MusicIntentReceiver.
        audioManager.registerMediaButtonEventReceiver(mReceiver);

        setUpDrawer();
        inApp = new InApp();

        // main is still null at this point, so a playback intent found here only sets
        // shallOpenPanel. The panel opens later in onResumeFragments.
        checkIntentForPlayer(getIntent());

        fragmentToGo = getIntent().getIntExtra("fragment", -1);
        if (fragmentToGo != -1)
            stickyFragmentIntent = new Intent(getIntent());

        startService(new Intent(this, DownloadService.class));
    }

    /**
     * Runs on every onResume. The drawer is locked closed first and unlocked either at once
     * (splash already done) or when the fade ends. On the first resume that is a 2000 ms delay
     * plus a 250 ms fade, so the drawer stays locked for about 2.25 s.
     */
    private void handleSplash() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final View splashRoot = findViewById(R.id.splashRoot);
        final ImageView splashPhoto = (ImageView) findViewById(R.id.splashPhoto);
        final ImageView splashLogo = (ImageView) findViewById(R.id.splashLogo);
        if (isSplashHandled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            splashPhoto.setImageResource(R.drawable.splash);
            splashLogo.setImageResource(R.drawable.logotype);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setDuration(250);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            splashRoot.setVisibility(View.GONE);
                            // The splash drawables are released once the overlay is hidden, so
                            // their images are not kept in memory for the rest of the activity's
                            // life.
                            splashLogo.setImageDrawable(null);
                            splashPhoto.setImageDrawable(null);
                            isSplashHandled = true;
                        }
                    });
                    splashRoot.startAnimation(anim);
                }
            }, 2000);
        }
    }

    /**
     * Creates InApp if needed and initialises it. mainEventReceiver calls this before each
     * purchase.
     */
    public void initInApp() {
        if (inApp == null)
            inApp = new InApp();
        inApp.initIfNeeded(this);
    }

    /**
     * Builds eight entries in either login state: six fixed ones, then two that depend on
     * AppConfig.loggedIn. With the header inserted at row 6, the drawer shows rows 0–5 fixed, row
     * 6 header, and rows 7–8 the login-dependent pair.
     */
    private void setUpDrawer() {
        drawerItems.clear();
        drawerItems.add(new DrawerItem(getString(R.string.home), R.drawable.img_drawer_home, Constants.DRAWER_HOME));
        drawerItems.add(new DrawerItem(getString(R.string.genres), R.drawable.ic_genres_black_24dp, Constants.DRAWER_GENRES));
        drawerItems.add(new DrawerItem(getString(R.string.podcasts), R.drawable.ic_podcast_black_24dp, Constants.DRAWER_PODCASTS));
        drawerItems.add(new DrawerItem(getString(R.string.myMusic), R.drawable.img_drawer_mymusic, Constants.DRAWER_MYMUSIC));
        drawerItems.add(new DrawerItem(getString(R.string.search), R.drawable.img_drawer_search, Constants.DRAWER_SEARCH));
        drawerItems.add(new DrawerItem(getString(R.string.settings), R.drawable.img_drawer_settings, Constants.DRAWER_SETTINGS));
        // DRAWER_LOGIN is used by both Logout and Login; the click handler tells them apart by
        // AppConfig.loggedIn.
        if (AppConfig.loggedIn) {
            drawerItems.add(new DrawerItem(getString(R.string.profile), R.drawable.img_drawer_profile, Constants.DRAWER_PROFILE));
            drawerItems.add(new DrawerItem(getString(R.string.logout), R.drawable.img_drawer_logout, Constants.DRAWER_LOGIN));
        } else {
            drawerItems.add(new DrawerItem(getString(R.string.login), R.drawable.img_drawer_login, Constants.DRAWER_LOGIN));
            // The code of this entry is the literal 3, which case 3 in drawerClickListener
            // matches.
            drawerItems.add(new DrawerItem(getString(R.string.headphoneSubscription), R.drawable.img_drawer_purchase, 3));
        }

        // Resource 0 is never used because getView inflates its own layouts. Header position 6
        // puts the profile header right after the six fixed entries.
        drawerList.setAdapter(new DrawerAdapter(this, 0, 6));
        drawerList.setOnItemClickListener(drawerClickListener);
    }

    AdapterView.OnItemClickListener drawerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos is an adapter row, not a list index. Going through getItem applies the header
            // offset, so row 7 returns drawerItems[6].
            DrawerItem drawerItem = ((DrawerItem) drawerList.getAdapter().getItem(pos));
            int code = drawerItem.code;
            Analytics.sendEvent(Main.this, "Drawer", drawerItem.title);
            // Drawer codes are not fragment ids: each item opens its own FRAGMENT_* id.
            switch (code) {
                case Constants.DRAWER_HOME:
                    sendOpenFragmentIntent(Constants.FRAGMENT_HOME);
                    break;
                case Constants.DRAWER_MYMUSIC:
                    sendOpenFragmentIntent(Constants.FRAGMENT_MYMUSIC);
                    break;
                case Constants.DRAWER_SEARCH:
                    sendOpenFragmentIntent(Constants.FRAGMENT_SEARCH);
                    break;
                case 3:
                    // A logged-out user gets a dialog broadcast with the buyNeedsLogin message
                    // instead of the purchase dialog that sendShowDialogIntent(4) opens for a
                    // logged-in user.
                    if (!AppConfig.loggedIn) {
                        Intent i = new Intent("uiEvent");
                        i.putExtra("event", 6).putExtra("dialog", 1).putExtra("mode", 4)
                                .putExtra("messageId", R.string.buyNeedsLogin);
                        LocalBroadcastManager.getInstance(Main.this).sendBroadcast(i);
                    } else
                        sendShowDialogIntent(4);
                    break;
                case Constants.DRAWER_PROFILE:
                    sendOpenFragmentIntent(Constants.FRAGMENT_PROFILE);
                    break;
                case Constants.DRAWER_LOGIN:
                    if (AppConfig.loggedIn)
                        logout();
                    else {
                        sendShowDialogIntent(Constants.DIALOG_LOGIN);
                    }
                    break;
                case Constants.DRAWER_SETTINGS:
                    sendOpenFragmentIntent(Constants.FRAGMENT_PREFERENCES);
                    break;
                case Constants.DRAWER_GENRES: {
                    Intent i = new Intent("uiEvent");
                    i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                    i.putExtra("fragment", Constants.FRAGMENT_GENRE_LIST);
                    LocalBroadcastManager.getInstance(Main.this).sendBroadcast(i);
                }
                break;
                case Constants.DRAWER_PODCASTS: {
                    Intent i = new Intent("uiEvent");
                    i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                    i.putExtra("fragment", Constants.FRAGMENT_ALBUMS_OF_GENRE);
                    // Podcasts open as the album list of a fixed genre id, titled with the
                    // podcasts string.
                    i.putExtra("genreId", 59871482);
                    i.putExtra("title", getString(R.string.podcasts));
                    LocalBroadcastManager.getInstance(Main.this).sendBroadcast(i);
                }
                break;
            }
            // Runs after every click, including codes that no case matches.
            drawerLayout.closeDrawers();
        }
    };

    private void sendOpenFragmentIntent(int fragment) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtra("fragment", fragment);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The extras are merged after "event", so an "event" key inside extras would replace
     * EVENT_OPEN_FRAGMENT. onNewIntent passes the full extras of the incoming intent here.
     */
    private void sendOpenFragmentIntent(Bundle extras) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendShowDialogIntent(int dialog) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
        i.putExtra("dialog", dialog);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Plus.API is required because onConnected reads the account name through Plus.AccountApi. The
     * email scope matches the scope of the token requested there.
     */
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(new Scope(Scopes.EMAIL))
                .build();
    }

    /**
     * Shows drawerItems with one extra, non-clickable header row at headerPosition. Its getCount,
     * getItem, getItemViewType and isEnabled must all agree on that single offset row.
     */
    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        int headerPosition;
        LayoutInflater inflater;
        static final int HEADER = 0;
        static final int ITEM = 1;


        public DrawerAdapter(Context context, int resource, int headerPosition) {
            super(context, resource, drawerItems);
            this.headerPosition = headerPosition;
            inflater = getLayoutInflater();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int pos) {
            // Only the single row at headerPosition uses the header layout; the two view types
            // reported by getViewTypeCount must stay in step with this.
            return (pos == headerPosition) ? HEADER : ITEM;
        }

        @Override
        public DrawerItem getItem(int position) {
            // The header row at headerPosition (6) shifts the rows below it back by one into
            // drawerItems. With eight items getCount is 9: rows 0–5 map to items 0–5, row 6 is the
            // header, and row 8 maps to item 7.
            return (position < headerPosition) ? super.getItem(position) : super.getItem(position - 1);
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public boolean isEnabled(int pos) {
            // The header row cannot be clicked, so onItemClick never receives headerPosition.
            return pos != headerPosition;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v;
            // The header ignores convertView and inflates profile_header anew each time it is
            // bound.
            if (getItemViewType(pos) == HEADER) {
                v = inflater.inflate(R.layout.profile_header, parent, false);
            } else {
                v = convertView;
                if (v == null) {
                    v = inflater.inflate(R.layout.drawer_item, parent, false);
                }
                // Row 3 holds drawerItems[3], the "my music" entry, and gets its own background.
                if (pos == 3) {
                    DrawerItem d = getItem(pos);
                    LinearLayout drawerLayout = (LinearLayout) v.findViewById(R.id.drawerItemLayout);
                    drawerLayout.setBackgroundResource(R.drawable.music_archive_drawer);
                    ImageView photo = (ImageView) v.findViewById(R.id.drawerItemPhoto);
                    TextView title = (TextView) v.findViewById(R.id.drawerItemTitle);
                    photo.setImageResource(d.drawable);
                    title.setText(d.title);
                } else {
                    DrawerItem d = getItem(pos);
                    // Resetting the background to 0 is needed because a recycled view may come
                    // from row 3 and still carry that background.
                    v.findViewById(R.id.drawerItemLayout).setBackgroundResource(0);
                    ImageView photo = (ImageView) v.findViewById(R.id.drawerItemPhoto);
                    TextView title = (TextView) v.findViewById(R.id.drawerItemTitle);
                    photo.setImageResource(d.drawable);
                    title.setText(d.title);

                }
            }
            return v;
        }
    }

    /**
     * Immutable drawer entry. code is the drawer action that drawerClickListener switches on, not
     * a fragment id.
     */
    private class DrawerItem {
        public final int code;
        public final String title;
        public final int drawable;

        public DrawerItem(String title, int drawable, int code) {
            this.code = code;
            this.title = title;
            this.drawable = drawable;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // The receivers are registered here and removed in onStop, so "mainEvent" and "uiEvent"
        // broadcasts sent while the activity is stopped are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mainEventReceiver, new IntentFilter("mainEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(uiEventReceiver, new IntentFilter("uiEvent"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uiEventReceiver);
        // Also ends any Google sign-in in progress: the client is disconnected and discarded, and
        // the pending go-after args are dropped.
        finishGoogleSignInProcess(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds only when bound, matching isBinded. The service itself keeps running, since
        // onResume starts it again with startService.
        if (MediaMasterControl.getInstance(this).isBinded())
            MediaMasterControl.getInstance(this).unBindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, MusicService.class);
        // Calling startService on a service that is already running only delivers another start
        // command, so this is repeated on every resume.
        startService(i);
        handleSplash();
        // The update check runs on every resume, which is why sendForceOrRecommendDialog first
        // dismisses the dialog shown on an earlier resume.
        sendUpdateRequest();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragments are ready here, unlike in onCreate, so main is taken at this point. A pending
        // shallOpenPanel is handled only after main is in mainFrame.
        main = MainMasterFragment.getInstance();
        // The launch flag is consumed, so a later resume leaves the panel as the user left it.
        if (getIntent().getBooleanExtra("openPlayer", false)) {
            getIntent().removeExtra("openPlayer");
            main.panelIsGoingToBeOpen();
        }
        if (!(getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof MainMasterFragment))
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, main, "MAIN").commit();
        if (shallOpenPanel) {
            shallOpenPanel = false;
            main.panelIsGoingToBeOpen();
        }
    }

    /**
     * Raises both play and download quality from "64" to "128" and keeps any other stored value.
     * For example, play "64" and download "128" become "128" and "128". The change is written both
     * to prefs and to AppConfig, then confirmed in a dialog.
     */
    private void purchaseSuccessful() {
        SharedPreferences.Editor e = prefs.edit();
        if (!AppConfig.qualitiesSet) { // Load the stored qualities if they are not set yet
            AppConfig.playQuality = prefs.getString("playQuality", "64");
            AppConfig.downloadQuality = prefs.getString("downloadQuality", "64");
            AppConfig.qualitiesSet = true;
        }
        if (AppConfig.playQuality.equals("64")) {
            e.putString("playQuality", "128");
            AppConfig.playQuality = "128";
        }
        if (AppConfig.downloadQuality.equals("64")) {
            e.putString("downloadQuality", "128");
            AppConfig.downloadQuality = "128";
        }
        e.commit();
        new AlertDialog.Builder(this).setMessage(R.string.purchaseSuccessful).setNegativeButton(R.string.ok, null).create().show();
    }

    private boolean checkIntentForPlayer(Intent intent) {
        if (intent == null || intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_VIEW))
            return false;
        String data = intent.getDataString();
        if (data.startsWith("file://")) {
            MediaMasterControl.getInstance(this).setTracksQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MusicService.trackProjection, "_data=?",
                    new String[]{intent.getData().getPath()}, null, false);
            // Index 0 is the first and only row expected for a query on one exact file path.
            MediaMasterControl.getInstance(this).setTrackIndex(0);
            if (main == null)
                shallOpenPanel = true;
            else
                main.panelIsGoingToBeOpen();
            return true;
        }
        if (intent.hasExtra("id")) {
            NetMan.with(this)
                    .load("https://api.app-backend.example/service/track/info")
                    .addParameter("id", intent.getStringExtra("id"))
                    .setListener(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String res) {
                            // A null result covers a response that cannot be parsed into a Track.
                            Track t = MyGson.parse(res, Track.class);
                            if (t == null) {
                                Toast.makeText(Main.this, R.string.errorCantPlay, Toast.LENGTH_SHORT).show();
                            } else {
                                ArrayList<Track> tracks = new ArrayList<Track>();
                                tracks.add(t);
                                MediaMasterControl.getInstance(Main.this).setTracksList(tracks);
                                MediaMasterControl.getInstance(Main.this).setTrackIndex(0);
                                if (main == null) {
                                    shallOpenPanel = true;
                                } else {
                                    main.panelIsGoingToBeOpen();
                                }
                            }
                        }
                    })
                    .setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(Main.this, R.string.errorCantPlay, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Playback intents win: when one is handled, no fragment navigation or panel request is
        // processed for this intent.
        if (checkIntentForPlayer(intent))
            return;
        int fragment = intent.getIntExtra("fragment", -1);
        // The intent's extras, including "fragment" and any arguments, are forwarded unchanged as
        // an open-fragment uiEvent.
        if (fragment != -1)
            sendOpenFragmentIntent(intent.getExtras());
        if (intent != null && intent.getBooleanExtra("openPlayer", false) && main != null)
            main.panelIsGoingToBeOpen();
    }

    private BroadcastReceiver mainEventReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing "event" reads as 0, which no case matches, so such broadcasts are ignored.
            int event = intent.getIntExtra("event", 0);
            switch (event) {
                case 1:
                    // initInApp runs before a purchase so inApp exists and is initialised. Cases 8
                    // and 7 use the instance created in onCreate without calling it.
                    initInApp();
                    inApp.purchaseItem(Main.this, intent.getExtras().getString("id"));
                    break;
                case 8:
                    inApp.cancelPurchase();
                    break;
                case 13:
                    purchaseSuccessful();
                    break;
                case Constants.EVENT_LOGIN_SUCCESS:
                    login();
                    break;
                case Constants.EVENT_LOGOUT:
                    logout();
                    break;
                case Constants.EVENT_GOOGLE_SIGNIN:
                    initGoogleSignInProcess(intent.getBundleExtra("args"));
                    break;
                case 7:
                    inApp.resumeUnresolvedPurchase(Main.this);
                    break;
                case Constants.EVENT_UNAUTHORIZED:
                    // An unauthorized response first dismisses any open dialog, then clears the
                    // login and shows the notice, so the notice is not hidden behind a stale
                    // dialog.
                    sendDialogDismissBroadcast();
                    logout();
                    showNotice(R.string.unauthorized);
                    break;

            }
        }
    };
    BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the uiEvent broadcasts, only EVENT_TOGGLE_MENU is handled here. It opens or
            // closes the right-side drawer.
            if (intent.getIntExtra("event", 0) == Constants.EVENT_TOGGLE_MENU)
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    drawerLayout.openDrawer(Gravity.RIGHT);
        }
    };

    private void showNotice(int messageId) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
        i.putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("messageId", messageId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Clears the login and premium flags and the stored token and email. A null value passed to
     * putString removes the key. Request headers are then applied again and the drawer is rebuilt,
     * so it shows Login and subscription entries again.
     */
    private void logout() {
        AppConfig.loggedIn = false;
        AppConfig.isPremiumUSer = false;
        prefs.edit().putString("loginToken", null).putString("loginEmail", null).commit();
        AppConfig.applyLoginHeaders(this);
        Toast.makeText(this, R.string.loggedOut, Toast.LENGTH_LONG).show();
        setUpDrawer();
    }

    /**
     * Only flips the flag and reapplies headers. Storing the token is up to the caller, as
     * onConnected does with Prefs.saveLoginData before calling this.
     */
    private void login() {
        AppConfig.loggedIn = true;
        AppConfig.applyLoginHeaders(this);
        try {
            // Any exception here, including one from main being null, is swallowed so the toast
            // and drawer rebuild still happen.
            main.checkLikeState(null);
        } catch (Exception e) {
        }
        Toast.makeText(this, R.string.loginSuccessful, Toast.LENGTH_LONG).show();
        setUpDrawer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inApp != null)
            inApp.letItEnd(true);
        // Drops the reference so a later activity instance takes a fresh one from
        // MainMasterFragment.getInstance.
        main = null;
    }

    /**
     * Back is used up in this order: close the drawer, close the player panel, pop one child
     * fragment, and only then clear main's state and leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (main == null || !main.closePanelIfOpen()) {
            if (main != null && main.getChildFragmentManager().getBackStackEntryCount() > 0)
                main.getChildFragmentManager().popBackStackImmediate();
            else {
                if (main != null)
                    main.clearState();
                main = null;
                super.onBackPressed();
            }
        }
    }

    //Google Sign In Handling

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_PROGRESS, mSignInProgress);
    }

    /**
     * Without usable Play services, the pending dialog is dismissed and a notice with a store link
     * for Play services is shown instead. Otherwise the args are kept for after sign-in, one
     * client is reused across attempts, and STATE_SIGN_IN makes a connection failure try a
     * resolution.
     */
    public void initGoogleSignInProcess(Bundle args) {
        Log.d(GSIGNIN_TAG, "Initiating Google sign in process");
        int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (avail != ConnectionResult.SUCCESS) {
            sendDialogDismissBroadcast();
            Intent i = new Intent("uiEvent");
            i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("messageId", R.string.gmsUnavailable)
                    .putExtra("uri", "market://details?id=com.google.android.gms")
                    .putExtra("mode", Constants.NOTICE_MARKET);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            return;
        }
        toGoAfterArgs = args;
        if (mGoogleApiClient == null) {
            // Create the Google API Client with access to Plus
            mGoogleApiClient = buildGoogleApiClient();
        }
        mSignInProgress = STATE_SIGN_IN;
        Log.d(GSIGNIN_TAG, "Connecting...");
        mGoogleApiClient.connect();
    }

    /**
     * onStop passes false, so only explicit endings of a sign-in are logged. Disconnect is called
     * only on a connected client, while the reference is dropped in every case.
     */
    public void finishGoogleSignInProcess(boolean log) {
        if (log)
            Log.d(GSIGNIN_TAG, "Finishing sign in process");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = null;
        toGoAfterArgs = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(GSIGNIN_TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());

        // Worked case: a first failure in STATE_SIGN_IN stores the resolution and starts it, which
        // sets STATE_IN_PROGRESS. A further failure during that resolution leaves the stored
        // intent and error untouched.
        if (mSignInProgress != STATE_IN_PROGRESS) {
            // Store the sign in error unless a resolution is already running.
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            if (mSignInProgress == STATE_SIGN_IN) {
                // Sign in error was the result of an explicit sign in request,
                // so try to resolve the error.
                resolveSignInError();
            }
        }
        onSignedOut();
    }

    /**
     * Handle a connection error. Attempts to resolve the error automatically.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            // We have an intent which will allow our user to sign in or
            // resolve an error.  For example if the user needs to
            // select an account to sign in with, or if they need to consent
            // to the permissions your app is requesting.

            Log.d(GSIGNIN_TAG, "Resolving errors...");

            try {
                // Send the pending intent that we stored on the most recent
                // OnConnectionFailed callback.  This will allow the user to
                // resolve the error currently preventing our connection to
                // Google Play services.
                mSignInProgress = STATE_IN_PROGRESS;
                // The result comes back in onActivityResult with RC_SIGN_IN.
                startIntentSenderForResult(mSignInIntent.getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i(GSIGNIN_TAG, "Sign in intent could not be sent: "
                        + e.getLocalizedMessage());
                // The intent was canceled before it was sent.  Attempt to connect to
                // get an updated ConnectionResult.
                Log.d(GSIGNIN_TAG, "Reconnecting...");
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            // No resolution available: give up and tell the user.
            Log.e(GSIGNIN_TAG, "Errors can't be resolved.");
            mSignInProgress = STATE_DEFAULT;
            sendDialogDismissBroadcast();
            sendDialogIntent(R.string.errorCantGSignIn);
        }
    }

    public void onSignedOut() {
    }

    /**
     * With RESULT_OK the whole process starts again with the saved go-after args, so the next
     * connect can reach onConnected. Any other result code ends the attempt with the error notice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN)
            return;
        // A resolved error connects again (STATE_SIGN_IN); a cancelled one ends as an unresolvable one.
        if (resultCode == RESULT_OK) {
            initGoogleSignInProcess(toGoAfterArgs);
        } else {
            mSignInProgress = STATE_DEFAULT;
            sendDialogDismissBroadcast();
            sendDialogIntent(R.string.errorCantGSignIn);
        }
    }

    //Google API Client Callbacks

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(GSIGNIN_TAG, "Connected!");
        // Read here, as onStop may drop the client before the thread runs.
        final String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = GoogleAuthUtil.getToken(Main.this, accountName, "oauth2:" + Scopes.EMAIL);
                    Log.d(GSIGNIN_TAG, "Token received");
                    Log.d(GSIGNIN_TAG, "Sending token to server...");
                    NetMan.with(Main.this)
                            .load("https://api.app-backend.example/service/user/google-signin/")
                            .addParameter("accessToken", token)
                            .setListener(new Response.Listener<String>() {
                                @Override
                                public void onResponse(String res) {
                                    LoginData response = MyGson.parse(res, LoginData.class);
                                    sendDialogDismissBroadcast();
                                    mSignInProgress = STATE_DEFAULT;
                                    // Success needs both a parsed response and its result flag.
                                    // Only then is the login data saved, login applied and the
                                    // go-after event replayed, in that order, so the replayed
                                    // event sees the logged-in state.
                                    if (response != null && response.result) {
                                        Prefs.saveLoginData(prefs, response);
                                        login();
                                        executeGoAfterEvent();
                                    } else {
                                        Log.e(GSIGNIN_TAG, "Server return no success, login failed!");
                                        sendDialogIntent(R.string.errorCantGSignIn);
                                    }
                                    // Runs after both success and failure, so the client and the
                                    // go-after args are released once the server has answered.
                                    finishGoogleSignInProcess(true);
                                }
                            })
                            .setErrorListener(new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(GSIGNIN_TAG, "Can't connect to server, login failed!");
                                    mSignInProgress = STATE_DEFAULT;
                                    sendDialogDismissBroadcast();
                                    sendDialogIntent(R.string.errorCantGSignIn);
                                    finishGoogleSignInProcess(true);
                                }
                            })
                            .commit();
                } catch (IOException | GoogleAuthException e) {
                    e.printStackTrace();
                    // Ends on the main thread as an unreachable server does.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSignInProgress = STATE_DEFAULT;
                            sendDialogDismissBroadcast();
                            sendDialogIntent(R.string.errorCantGSignIn);
                            finishGoogleSignInProcess(true);
                        }
                    });
                }
            }

        };
        Thread t = new Thread(r);
        t.start();
    }

    public void sendDialogDismissBroadcast() {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_DISMISS_DIALOG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public void sendDialogIntent(int messageId) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("messageId", messageId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Reconnects the same client when it still exists. After finishGoogleSignInProcess the field
     * is null and nothing happens.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    /**
     * Bundle.getInt returns 0 for a missing key. For EVENT_SHOW_DIALOG, subEventId is sent under
     * "dialog". For example, eventId EVENT_SHOW_DIALOG with subEventId DIALOG_LOGIN reopens the
     * login dialog after sign-in. The args are cleared so the event fires once.
     */
    private void executeGoAfterEvent() {
        if (toGoAfterArgs != null) {
            int eventId = toGoAfterArgs.getInt("eventId");
            int subEventId = toGoAfterArgs.getInt("subEventId");
            String subEvent = null;
            if (eventId == Constants.EVENT_SHOW_DIALOG)
                subEvent = "dialog";
            Intent i = new Intent("uiEvent");
            i.putExtra("event", eventId).putExtra(subEvent, subEventId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            toGoAfterArgs = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public void sendForceOrRecommendDialog(String massage, boolean isCanclable) {
        // The dialog of an earlier resume gives way to this one.
        if (dialog != null)
            dialog.dismiss();
        // OK opens this app's details page in the store app given by setPackage.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(isCanclable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("bazaar://details?id=ir.pelretro.app"));
                        i.setPackage("com.farsitel.bazaar");
                        startActivity(i);
                    }
                })
                .setMessage(massage);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(isCanclable);
        // onKey gets both the down and the up event of each back press. Starting at 2, the first
        // press's down shows the exit toast (2→1) and its up takes the counter to 0. The second
        // press then sends the user to the home screen, and every later press does the same.
        if (!isCanclable)
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (isbackPressed == 2) {
                            Toast.makeText(getApplicationContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
                            isbackPressed--;
                        } else if (isbackPressed == 1) {
                            isbackPressed--;
                        } else {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    // Returning false leaves the key to the dialog's own handling, which does not
                    // close a dialog built as not cancelable.
                    return false;
                }
            });
        dialog.show();
    }

    /**
     * Countdown for back presses on a non-cancelable update dialog. It is kept per activity
     * instance and is not reset when a new dialog is shown.
     */
    int isbackPressed = 2;
    /**
     * Most recently shown update dialog, kept so the next one can dismiss it.
     */
    AlertDialog dialog;

    private void sendUpdateRequest() {
        Log.i("response", "" + NetMan.with(this)
                .load("https://api.app-backend.example/service/application-versions/latest-version/")
                .addParameter("currentVersionNumber", "000")
                .addParameter("productType", 3)
        );
        NetMan.with(Main.this)
                .load("https://api.app-backend.example/service/application-versions/latest-version/")
                .addParameter("currentVersionNumber", "000")
                .addParameter("productType", "3")
                .setListener(new Response.Listener<String>() {


                    @Override
                    public void onResponse(String response) {
                        updateCheck uc = MyGson.parse(response, updateCheck.class);
                        if (uc != null) {
                            // Thresholds arrive as strings and are parsed on each comparison. With
                            // force "10" and recommend "15": version 10 gets the forced dialog,
                            // version 12 the recommended one, and version 15 none. An unknown
                            // version (-1) gets neither.
                            if (getVersionCode() != -1 && getVersionCode() <= Integer.parseInt(uc.minVersionToForceUpdate))
                                sendForceOrRecommendDialog(uc.forceUpdateDescription, false);
                            else if (getVersionCode() != -1 && getVersionCode() < Integer.parseInt(uc.minVersionToRecommendedUpdate))
                                sendForceOrRecommendDialog(uc.recommendedUpdateDescription, true);
                        }

                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("CheckUpdateStateError", "" + error);
                    }
                })
                .commit();
    }

    String[] playlistProjection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};


    /**
     * Every minute, while logged in, fetches headphone membership info. It sets
     * AppConfig.isPremiumUSer to true when days remain, and to false on a request error. The loop
     * has no exit, and an interrupt only prints its trace.
     */
    private class CheckPremiumUserFrequently extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            for (; ; ) {
                try {
                    Thread.sleep(1 * 60 * 1000);
                    if (AppConfig.loggedIn)
                        call(getApplicationContext());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        private void call(Context context) {
            NetMan.with(context).load("https://api.app-backend.example/radiology/membership/user-headphone-info").setListener(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    UserInfo ud = MyGson.parse(response, UserInfo.class);
                    assert ud != null;
                    // Premium means at least one remaining day. A value of 0 or less turns it off.
                    AppConfig.isPremiumUSer = ud.totalHeadphoneDaysRemain > 0;
                }
            }).setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppConfig.isPremiumUSer = false;
                }
            }).commit();
        }
    }

    /**
     * One-time check when the activity is created. A logged-out user is marked non-premium at
     * once. Otherwise it makes up to three requests, each followed by a 1 s wait, and stops at the
     * first answer.
     */
    private class CheckPremiumUser extends AsyncTask {

        /**
         * Written by the response callbacks and read by doInBackground after each wait. It stays
         * null until a successful response arrives.
         */
        Boolean isSPremiumUser = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            if (!AppConfig.loggedIn) {
                AppConfig.isPremiumUSer = false;
                return false;
            }
            for (int i = 0; i <= 2; i++) {
                try {
                    call(getApplicationContext());
                    Thread.sleep(1000);
                    // Worked case: if the first response arrives after 1.5 s, the first check
                    // still sees null, a second request is sent, and the second check after 2 s
                    // takes the first answer. When all three checks see null,
                    // AppConfig.isPremiumUSer is left as it was.
                    if (isSPremiumUser != null) {
                        AppConfig.isPremiumUSer = isSPremiumUser;
                        break;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private void call(Context context) {
            NetMan.with(context).load("https://api.app-backend.example/radiology/membership/user-headphone-info").setListener(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    UserInfo ud = MyGson.parse(response, UserInfo.class);
                    assert ud != null;
                    isSPremiumUser = ud.totalHeadphoneDaysRemain > 0;
                }
            }).setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error keeps the value null, so the loop sends another request instead of
                    // stopping.
                    isSPremiumUser = null;
                }
            }).commit();

        }

    }

    /**
     * Returns -1 when the package lookup fails. sendUpdateRequest treats -1 as unknown and shows
     * no update dialog.
     */
    private int getVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        return pInfo.versionCode;
    }
}
