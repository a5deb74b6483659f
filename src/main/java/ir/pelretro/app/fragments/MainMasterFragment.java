/*
 * Acts as the app's single hub: screens are swapped into masterFrame by openFragment when a
 * uiEvent asks for one, dialogs are shown in the parent fragment manager, and a player bar and
 * panel mirror MusicService through the controller from MediaMasterControl. Both receivers live
 * only between onStart and onStop, and while started a one-second Handler loop refreshes the seek
 * bar and times. Track changes flow through updateTrackInfo, which fills both bar and panel, shows
 * online-only or local-only controls, asks the backend for the like state when the track id
 * differs from the last one checked, then refreshes the play button and progress. Likes go through
 * NetMan requests, downloads through DownloadManager, and other screens are told things by
 * broadcasting notice uiEvents.
 */
package ir.pelretro.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Success;
import ir.pelretro.app.Main;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.dialogs.BuyDialog;
import ir.pelretro.app.dialogs.LoginDialog;
import ir.pelretro.app.dialogs.NoticeDialog;
import ir.pelretro.app.dialogs.RegisterDialog;
import ir.pelretro.app.dialogs.newPlaylistDialog;
import ir.pelretro.app.dialogs.playlistDialog;
import ir.pelretro.app.providers.DownloadManager;
import ir.pelretro.app.ui.MultiStateImageButton;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

/**
 * Hosts every screen as a child fragment, shows the dialogs the screens ask for over "uiEvent",
 * and holds the player panel, which follows "playerEvent".
 */
public class MainMasterFragment extends Fragment {

    /**
     * Tag given to notice dialogs, so a dismiss event can find the one showing.
     */
    private static final String NOTICE_TAG = "notice";
    /**
     * One shared instance; getInstance creates it lazily and clearState drops it.
     */
    private static MainMasterFragment instance;

    private boolean panelOpen = false;
    /**
     * True from touch start to touch end on the seek bar, so the timer loop does not move the
     * thumb under the user's finger.
     */
    private boolean userSeeking = false;
    /**
     * Id of the track whose like state was last asked for, so it is asked once per track.
     */
    private String likeCheckedId;
    /**
     * Runs progressUpdater; it is posted in onStart and cleared in onStop.
     */
    private Handler handler = new Handler();

    private View playerBar, playerPanel, queueFrame;
    private ImageView barCover, cover;
    private TextView barTitle, barArtist, title, artist, likes, listens, position, duration;
    private ImageButton barPlay, play;
    private View previous, next, download, queue, addToPlaylist;
    private MultiStateImageButton repeat;
    private ToggleButton shuffle, like;
    private SeekBar seekBar;

    /**
     * Returns the same fragment on every call until clearState sets it back to null.
     */
    public static MainMasterFragment getInstance() {
        if (instance == null)
            instance = new MainMasterFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment system adds the returned view.
        View v = inflater.inflate(R.layout.main_master, container, false);
        playerBar = v.findViewById(R.id.playerBar);
        playerPanel = v.findViewById(R.id.playerPanel);
        queueFrame = v.findViewById(R.id.playerQueueFrame);
        barCover = (ImageView) v.findViewById(R.id.playerBarCover);
        cover = (ImageView) v.findViewById(R.id.playerCover);
        barTitle = (TextView) v.findViewById(R.id.playerBarTitle);
        barArtist = (TextView) v.findViewById(R.id.playerBarArtist);
        title = (TextView) v.findViewById(R.id.playerTitle);
        artist = (TextView) v.findViewById(R.id.playerArtist);
        likes = (TextView) v.findViewById(R.id.playerLikes);
        listens = (TextView) v.findViewById(R.id.playerListens);
        position = (TextView) v.findViewById(R.id.playerPosition);
        duration = (TextView) v.findViewById(R.id.playerDuration);
        barPlay = (ImageButton) v.findViewById(R.id.playerBarPlay);
        play = (ImageButton) v.findViewById(R.id.playerPlay);
        previous = v.findViewById(R.id.playerPrevious);
        next = v.findViewById(R.id.playerNext);
        download = v.findViewById(R.id.playerDownload);
        queue = v.findViewById(R.id.playerQueue);
        addToPlaylist = v.findViewById(R.id.playerAddToPlaylist);
        repeat = (MultiStateImageButton) v.findViewById(R.id.playerRepeat);
        shuffle = (ToggleButton) v.findViewById(R.id.playerShuffle);
        like = (ToggleButton) v.findViewById(R.id.playerLike);
        seekBar = (SeekBar) v.findViewById(R.id.playerSeekBar);

        // One state per repeat mode of MusicService: none, all, one.
        repeat.setDrawables(new int[]{R.color.repeatNone, R.color.repeatAll, R.color.repeatOne});
        // Starts at the none state until a track's own repeat mode is applied in updateTrackInfo.
        repeat.setState(0);
        // All these buttons share one listener that tells them apart by view id.
        for (View b : new View[]{playerBar, v.findViewById(R.id.playerClose), barPlay, play, previous, next,
                repeat, shuffle, like, download, queue, addToPlaylist})
            b.setOnClickListener(ocl);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Track titles may be Latin text, so they get a Latin typeface while keeping bold or
        // italic.
        Utilities.applyEnglishFont(getActivity(), barTitle);
        Utilities.applyEnglishFont(getActivity(), title);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only fills an empty frame, so a recreated view keeps the child screen the fragment
        // manager restored.
        if (getChildFragmentManager().findFragmentById(R.id.masterFrame) == null) {
            // A launch intent that names a fragment (a push) is opened once, in place of home.
            Intent sticky = Main.stickyFragmentIntent;
            Main.stickyFragmentIntent = null;
            // Home is used when there is no launch intent or when it names no known fragment.
            // Neither is put on the back stack, so back never returns to an empty frame.
            if (sticky == null || !openFragment(sticky, false))
                getChildFragmentManager().beginTransaction().replace(R.id.masterFrame, HomeTab.newInstance()).commit();
        }
        // Applies the stored panel state to the freshly created views.
        showPanelState();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(uiEventReceiver, new IntentFilter("uiEvent"));
        lbm.registerReceiver(playerEventReceiver, new IntentFilter("playerEvent"));
        // Events sent while stopped were missed, so the track shown is refreshed on every start.
        updateTrackInfo();
        // Starts the once-per-second refresh; onStop removes it so it stops running in the
        // background.
        handler.post(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(uiEventReceiver);
        lbm.unregisterReceiver(playerEventReceiver);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * SearchFragment starts voice recognition through this fragment, so the result is handed on
     * to the screen that is showing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen in masterFrame gets the result; dialogs and the queue do not.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.masterFrame);
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity goes back out: the next activity gets a new hub.
     */
    public void clearState() {
        // Also resets the panel and like state and drops the singleton, so getInstance builds a
        // new fragment next time.
        AppConfig.clearAssets();
        panelOpen = false;
        likeCheckedId = null;
        instance = null;
    }

    public void panelIsGoingToBeOpen() {
        panelOpen = true;
        showPanelState();
    }

    /**
     * Returns true only when it actually closed the panel, false when it was already closed.
     */
    public boolean closePanelIfOpen() {
        if (!panelOpen)
            return false;
        panelOpen = false;
        showPanelState();
        return true;
    }

    private void showPanelState() {
        // Views do not exist before onCreateView, so a call then only updates the flag.
        if (playerPanel == null)
            return;
        playerPanel.setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        // Closing the panel also removes the queue fragment and hides its frame.
        if (!panelOpen)
            showQueue(false);
    }

    private BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("event", 0)) {
                case Constants.EVENT_OPEN_FRAGMENT:
                    // The panel covers the screens, so it is closed first for the new screen to be
                    // seen.
                    closePanelIfOpen();
                    openFragment(intent, true);
                    break;
                case Constants.EVENT_SHOW_DIALOG:
                    showDialog(intent);
                    break;
                case Constants.EVENT_DISMISS_DIALOG:
                    // Looked up in the parent fragment manager under NOTICE_TAG, where showDialog
                    // puts notices; without one the event does nothing.
                    Fragment notice = getFragmentManager().findFragmentByTag(NOTICE_TAG);
                    if (notice != null)
                        ((NoticeDialog) notice).dismiss();
                    break;
            }
        }
    };

    /**
     * Ids may come as a String or a number, depending on the sender.
     */
    private static String stringExtra(Intent intent, String key) {
        // Reads the extra whatever its type, e.g. an Integer 42 and a String "42" both give "42";
        // with no extras, or without the key, gives null.
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns false when the intent names no fragment that can be opened.
     */
    private boolean openFragment(Intent intent, boolean addToBackStack) {
        FragmentManager fm = getChildFragmentManager();
        Fragment f;
        // A missing "fragment" extra reads as -1, which hits default and returns false without a
        // transaction.
        switch (intent.getIntExtra("fragment", -1)) {
            case Constants.FRAGMENT_DOWNLOADS:
                Fragment showing = fm.findFragmentById(R.id.masterFrame);
                // When My Music is already showing, only its tab switches to 1, so a second copy
                // is not stacked; no transaction is made.
                if (showing instanceof MyMusicFragment) {
                    ((MyMusicFragment) showing).changeTab(1);
                    return true;
                }
                f = MyMusicFragment.newInstance(1);
                break;
            case Constants.FRAGMENT_LIST:
                f = AlbumListFragment.newInstance(intent.getStringExtra("url"), intent.getStringExtra("title"),
                        intent.getStringExtra("param"), intent.getStringExtra("paramValue"),
                        intent.getIntExtra("contentType", 0), intent.getIntExtra("color", 0));
                break;
            case Constants.FRAGMENT_SEARCH:
                f = SearchFragment.newInstance();
                break;
            case Constants.FRAGMENT_ALBUM_DETAILS:
                f = AlbumDetails.newInstance(stringExtra(intent, "id"), intent.getBooleanExtra("offline", false),
                        intent.getIntExtra("page", 0));
                break;
            case Constants.FRAGMENT_ARTIST:
                f = ArtistFragment.newInstance(stringExtra(intent, "artistId"));
                break;
            case Constants.FRAGMENT_HOME:
                f = HomeTab.newInstance();
                break;
            case Constants.FRAGMENT_MYMUSIC_GRID:
                // The artist id is read as a long here, unlike FRAGMENT_ARTIST, which reads it as
                // text; it defaults to 0.
                f = MyMusicGrid.newInstance(4, intent.getLongExtra("artistId", 0), R.color.headphoneColor,
                        intent.getStringExtra("artistName"));
                break;
            case Constants.FRAGMENT_ALBUM_PHOTOS:
                f = AlbumPhotosFragment.newInstance(intent.getStringArrayExtra("photos"));
                break;
            case Constants.FRAGMENT_PREFERENCES:
                f = new settingFragment();
                break;
            case Constants.FRAGMENT_ABOUT_US:
                f = new AboutFragment();
                break;
            case Constants.FRAGMENT_PROFILE:
                f = new ProfileFragment();
                break;
            case Constants.FRAGMENT_MYMUSIC:
                f = new MyMusicFragment();
                break;
            case Constants.FRAGMENT_GENRE:
                f = GenreFragment.newInstance(intent.getStringExtra("genreName"), stringExtra(intent, "genreId"));
                break;
            case Constants.FRAGMENT_GENRE_LIST:
                f = GenreListFragment.newInstance();
                break;
            case Constants.FRAGMENT_ALBUMS_OF_GENRE:
                // Same screen as FRAGMENT_GENRE, but the name is read from the "title" extra.
                f = GenreFragment.newInstance(intent.getStringExtra("title"), stringExtra(intent, "genreId"));
                break;
            default:
                return false;
        }
        FragmentTransaction ft = fm.beginTransaction().replace(R.id.masterFrame, f);
        // Screens opened by a uiEvent go on the back stack; the launch intent passes false and
        // replaces home outright.
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
        return true;
    }

    private void showDialog(Intent intent) {
        DialogFragment d;
        String tag = null;
        switch (intent.getIntExtra("dialog", 0)) {
            case Constants.DIALOG_NOTICE:
                int mode = intent.getIntExtra("mode", 0);
                // Update notices take the message as a String extra; every other mode takes a
                // resource id.
                if (mode == Constants.NOTICE_RECOMMEND_UPDATE || mode == Constants.NOTICE_FORCE_UPDATE)
                    d = NoticeDialog.newInstance(intent.getStringExtra("messageId"), intent.getStringExtra("uri"), mode);
                else if (mode == Constants.NOTICE_INTENT)
                    d = NoticeDialog.newInstance(intent.getIntExtra("messageId", 0), mode, intent.getBundleExtra("innerIntent"));
                else
                    d = NoticeDialog.newInstance(intent.getIntExtra("messageId", 0), intent.getStringExtra("uri"), mode,
                            intent.getBooleanExtra("cancelable", true));
                // Only notices are tagged, so EVENT_DISMISS_DIALOG closes a notice and leaves
                // other dialogs open.
                tag = NOTICE_TAG;
                break;
            case Constants.DIALOG_REGISTER:
                d = RegisterDialog.newInstance(intent.getBundleExtra("args"));
                break;
            case Constants.DIALOG_LOGIN:
                d = LoginDialog.newInstance(intent.getBundleExtra("args"));
                break;
            case Constants.DIALOG_BUY:
                d = BuyDialog.newInstance();
                break;
            case Constants.LIST_OF_PLAYLISTS:
                d = playlistDialog.newInstance(intent.getLongExtra("trackId", 0), intent.getIntExtra("page", 0));
                break;
            case Constants.NEW_PLAYLIST:
                d = newPlaylistDialog.newInstance(intent.getLongExtra("trackId", 0), intent.getIntExtra("page", 0));
                break;
            default:
                // Unknown dialog ids are ignored without showing anything.
                return;
        }
        d.show(getFragmentManager(), tag);
    }

    // Player panel

    private MusicController controller() {
        // Fetched on every call instead of being kept in a field.
        return MediaMasterControl.getInstance(getActivity());
    }

    /**
     * Null until the service is bound and has a track.
     */
    private MusicService.LocalTrack current() {
        return controller().getCurrentTrack();
    }

    private BroadcastReceiver playerEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("trackChange".equals(message)) {
                updateTrackInfo();
                MusicService.LocalTrack lt = current();
                // The premium notice is only sent when the sender asks for it, the new track is
                // premium and the user is not.
                if (intent.getBooleanExtra("shouldCheckPremium", false) && lt != null && lt.premium
                        && !AppConfig.isPremiumUSer)
                    sendNotice(5, R.string.needsPremium);
            } else if ("prepared".equals(message)) {
                MusicService.LocalTrack lt = current();
                // The service logs a listen of an online track that goes on to play.
                if (lt != null && !lt.offline && controller().getPlayerState() != MusicService.State.STOPPED)
                    lt.listen();
                updateTrackInfo();
            } else if ("download".equals(message)) {
                download();
            } else {
                updatePlayState();
            }
        }
    };

    private void updateTrackInfo() {
        if (playerBar == null)
            return;
        MusicService.LocalTrack lt = current();
        if (lt == null) {
            // No track: the whole bar is hidden and the panel fields keep their old values.
            playerBar.setVisibility(View.GONE);
            return;
        }
        playerBar.setVisibility(View.VISIBLE);
        barTitle.setText(lt.name);
        title.setText(lt.name);
        barArtist.setText(lt.artist);
        artist.setText(lt.artist);
        String image = lt.image;
        if (image != null && !lt.offline)
            image += "/r/200x200";
        Picasso.with(getActivity()).load(image).placeholder(R.drawable.default_cover).into(barCover);
        Picasso.with(getActivity()).load(image).placeholder(R.drawable.default_cover).into(cover);
        likes.setText(getString(R.string.playerLikes, lt.likes));
        listens.setText(getString(R.string.playerListens, lt.listens));
        // Likes, listens and downloads are for online tracks; the queue and playlists for local ones.
        int online = lt.offline ? View.GONE : View.VISIBLE;
        int offline = lt.offline ? View.VISIBLE : View.GONE;
        likes.setVisibility(online);
        listens.setVisibility(online);
        like.setVisibility(online);
        download.setVisibility(online);
        queue.setVisibility(offline);
        addToPlaylist.setVisibility(offline);
        // The queue button is hidden for online tracks, so an open queue is closed too.
        if (!lt.offline)
            showQueue(false);
        repeat.setState(lt.repeat);
        shuffle.setChecked(lt.shuffle);
        // Only online tracks, and only when the id differs from the last one checked, so each
        // track change makes at most one request.
        if (!lt.offline && !lt.id.equals(likeCheckedId))
            checkLikeState(lt);
        updatePlayState();
        updateProgress();
    }

    /**
     * Shows play while paused, stopped, or preparing a track that will not start by itself.
     */
    private void updatePlayState() {
        if (play == null)
            return;
        MusicService.State state = controller().getPlayerState();
        // Counts as paused when the state is null, or anything but playing, except preparing with
        // autoplay; e.g. PREPARING with willPlayWhenPrepared false shows play.
        boolean paused = state == null || (state != MusicService.State.PLAYING
                && (state != MusicService.State.PREPARING || !controller().willPlayWhenPrepared()));
        int drawable = paused ? R.drawable.btn_play : R.drawable.btn_pause;
        play.setImageResource(drawable);
        barPlay.setImageResource(drawable);
    }

    private void updateProgress() {
        if (seekBar == null || current() == null)
            return;
        long total = controller().getTotalDuration();
        long now = controller().getCurrentDuration();
        // Durations are in milliseconds, cast to int for the seek bar.
        seekBar.setMax((int) total);
        if (!userSeeking)
            seekBar.setProgress((int) now);
        position.setText(Utilities.milliSecondsToTimer(now));
        duration.setText(Utilities.milliSecondsToTimer(total));
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every 1000 ms until onStop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags change the label, so it shows the target time while the thumb moves.
            if (fromUser)
                position.setText(Utilities.milliSecondsToTimer(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
            // The seek happens once, on release, to the position where the thumb was dropped.
            if (current() != null)
                controller().seekTo(seekBar.getProgress());
        }
    };

    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Opening and closing the panel work without a track; every other button below needs
            // one.
            if (id == R.id.playerBar) {
                panelIsGoingToBeOpen();
                return;
            } else if (id == R.id.playerClose) {
                closePanelIfOpen();
                return;
            }
            MusicService.LocalTrack lt = current();
            if (lt == null)
                return;
            if (id == R.id.playerBarPlay || id == R.id.playerPlay) {
                // The icon is refreshed at once instead of waiting for a player event.
                controller().togglePlayBack();
                updatePlayState();
            } else if (id == R.id.playerPrevious) {
                controller().previous();
            } else if (id == R.id.playerNext) {
                controller().next();
            } else if (id == R.id.playerRepeat) {
                // moveToNextState returns the new state, which is passed as the repeat mode.
                controller().setRepeat(repeat.moveToNextState());
            } else if (id == R.id.playerShuffle) {
                // A ToggleButton has already flipped when onClick runs, so isChecked is the new
                // value.
                controller().setShuffle(shuffle.isChecked());
            } else if (id == R.id.playerLike) {
                processLikeRequest(lt);
            } else if (id == R.id.playerDownload) {
                if (AppConfig.isPremiumUSer)
                    download();
                else
                    sendNotice(Constants.NOTICE_DOWNLOAD, R.string.needsPremium);
            } else if (id == R.id.playerQueue) {
                // Toggles the queue: shown when hidden, removed when shown.
                showQueue(queueFrame.getVisibility() != View.VISIBLE);
            } else if (id == R.id.playerAddToPlaylist) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.LIST_OF_PLAYLISTS)
                        .putExtra("trackId", Long.parseLong(lt.id)).putExtra("page", 2);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        }
    };

    private void sendNotice(int mode, int messageId) {
        Intent i = new Intent("uiEvent");
        // Same notice shape InApp broadcasts; the mode and message pick what the notice shows.
        i.putExtra("event", 6).putExtra("dialog", 1).putExtra("mode", mode).putExtra("messageId", messageId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * The play queue of local playback, over the cover.
     */
    private void showQueue(boolean show) {
        // Before the view exists nothing can be shown or hidden.
        if (queueFrame == null)
            return;
        FragmentManager fm = getChildFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.playerQueueFrame);
        // Adds only when no queue fragment is present and removes only when one is, so repeated
        // calls change nothing.
        if (show && shown == null)
            fm.beginTransaction().add(R.id.playerQueueFrame, new queueDialog()).commit();
        else if (!show && shown != null)
            fm.beginTransaction().remove(shown).commit();
        queueFrame.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void download() {
        MusicService.LocalTrack lt = current();
        // Only online tracks that carry a download address are queued; anything else returns
        // silently.
        if (lt == null || lt.offline || lt.download == null)
            return;
        Context c = getActivity();
        new DownloadManager(c.getContentResolver(), c.getPackageName()).enqueue(
                new DownloadManager.Request(Uri.parse(lt.download)).setTitle(lt.name).setDescription("u:" + lt.image));
        Toast.makeText(c, R.string.download_queued, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the backend whether the user likes the track (null: the current one). Main calls it
     * after a login.
     */
    public void checkLikeState(MusicService.LocalTrack track) {
        if (track == null)
            track = current();
        if (like == null || track == null || track.offline)
            return;
        // Recorded before the request, so a reply for an older track can be told apart below.
        likeCheckedId = track.id;
        // Logged out: shown as not liked, without a request.
        if (!AppConfig.loggedIn) {
            like.setChecked(false);
            return;
        }
        final String id = track.id;
        // Disabled until the reply or error comes back, so the user cannot toggle a half-known
        // state.
        like.setEnabled(false);
        NetMan.with(getActivity()).load(Constants.URL_USER_HAS_LIKED_TRACK).addParameter("track", id)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Success s = MyGson.parse(res, Success.class);
                        // Applied only while the same track is still the last checked; the button
                        // is re-enabled either way.
                        if (id.equals(likeCheckedId))
                            like.setChecked(s != null && s.success);
                        like.setEnabled(true);
                    }
                }).setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        like.setEnabled(true);
                    }
                }).commit();
    }

    private void processLikeRequest(final MusicService.LocalTrack lt) {
        if (!AppConfig.loggedIn) {
            // Undoes the toggle the click just made, since nothing is sent while logged out.
            like.toggle();
            sendNotice(Constants.NOTICE_LOGIN, R.string.functionNeedsLogin);
            return;
        }
        // The button's new checked state is what the user asked for.
        final boolean liked = like.isChecked();
        final String id = lt.id;
        like.setEnabled(false);
        NetMan.with(getActivity()).load(liked ? Constants.URL_TRACK_LIKE : Constants.URL_TRACK_UNLIKE)
                .addParameter("id", id)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Success s = MyGson.parse(res, Success.class);
                        if (s != null && s.success) {
                            if (id.equals(lt.id)) {
                                // Only on success is the track's like state and count changed and
                                // the count label redrawn.
                                lt.like(liked);
                                likes.setText(likes.getResources().getString(R.string.playerLikes, lt.likes));
                            }
                        } else
                            like.setChecked(!liked);
                        like.setEnabled(true);
                    }
                }).setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        like.setChecked(!liked);
                        like.setEnabled(true);
                        // The fragment may be detached by the time the error comes, so the toast
                        // needs an activity check.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.errorGeneral, Toast.LENGTH_SHORT).show();
                    }
                }).commit();
    }
}
