/*
 * Plays music in the background from one of two queues: an online list of Track objects, whose
 * stream URLs are fetched from a web service before each play, or an offline queue read from
 * MediaStore through a CursorLoader. Bound clients (through MusicBinder), notification, widget and
 * headset intents (through onStartCommand) and audio-focus callbacks call into playNewTrack, play,
 * pause, next, previous and stop. playNewTrack resets the MediaPlayer, sets its data source and
 * calls prepareAsync; onPrepared then marks the state PREPARED and starts playback through play.
 * The state they share is the State field, the offline flag, which picks between tracks/trackIndex
 * and the cursor c with its queueTrackIndex order, and one reused LocalTrack for the current item.
 * Changes are reported through local "playerEvent" broadcasts, the foreground notification, the
 * app widgets and the lock-screen RemoteControlClient.
 */
package ir.pelretro.app.MediaPlayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.DataClasses.QueryArgs;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.Main;
import ir.pelretro.app.R;
import ir.pelretro.app.providers.DownloadManager;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MusicFocusable, Loader.OnLoadCompleteListener<Cursor> {

	/**
	 * Prefix for a MediaStore album-art content URI; an album id is appended to it, as in
	 * tracksName.
	 */
	static final String ALBUM_ART_URI = "content://media/external/audio/albumart/";

	enum AudioFocus {
		NoFocusNoDuck,    // we don't have audio focus, and can't duck
		NoFocusCanDuck,   // we don't have focus, but can play at a low volume (ducking)
		Focused           // we have full audio focus
	}
	/**
	 * The volume we set the media player to when we lose audio focus, but are allowed to reduce the
	 * volume instead of stopping playback.
	 */
	public final static float DUCK_VOLUME = 0.15f;

	/**
	 * Lifecycle of the current item: playNewTrack sets PREPARING, onPrepared sets PREPARED, play
	 * moves PREPARED or PAUSED to PLAYING, pause moves PLAYING to PAUSED, and stop sets STOPPED.
	 */
	public enum State {
		STOPPED,
		PREPARING,
		PREPARED,
		PAUSED,
		PLAYING
	}
	
	/**
	 * Column set for offline queries of single tracks. DATA is deliberately first: getCurrentTrack
	 * tells this layout apart from playlist rows by checking that DATA is at column index 0.
	 */
	public final static String[] trackProjection = new String[]{
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID
	};
	/**
	 * Column set for playlist member queries; here DATA is not at index 0, so getCurrentTrack
	 * reads these rows through its playlist branch.
	 */
	public final static String[] playlistTrackProjection = new String[]{
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.ALBUM_ID
	};
	/**
	 * Intent actions handled in onStartCommand; the notification and widget buttons send them
	 * through the PendingIntents built in setupIntents.
	 */
	static final String ACTION_TOGGLE_PLAYBACK = "ir.pelretro.app.ACTION_TOGGLE_PLAYBACK";
	static final String ACTION_PLAY = "ir.pelretro.app.ACTION_PLAY";
	static final String ACTION_PAUSE = "ir.pelretro.app.ACTION_PAUSE";
	static final String ACTION_STOP = "ir.pelretro.app.ACTION_STOP";
	static final String ACTION_NEXT = "ir.pelretro.app.ACTION_NEXT";
	static final String ACTION_PREVIOUS = "ir.pelretro.app.ACTION_PREVIOUS";
	static final String ACTION_CLOSE = "ir.pelretro.app.ACTION_CLOSE";
	/**
	 * Repeat modes stored in repeat: NONE stops after the last item, ALL wraps to the first, and
	 * ONE replays the current item on completion.
	 */
	static final int REPEAT_NONE = 0;
	static final int REPEAT_ALL = 1;
	static final int REPEAT_ONE = 2;
	/**
	 * Two headset toggles closer together than this many milliseconds count as a double tap and
	 * skip to the next track.
	 */
	static final long HEADSET_SKIP_INTERVAL = 1000;
	static final long EPOCH_TIME = 0;
	/**
	 * Opens Main with the "openPlayer" extra when the notification body is tapped.
	 */
	PendingIntent pendInt;

	PendingIntent playInt;
	PendingIntent nextInt;
	PendingIntent prevInt;
	PendingIntent closeInt;

	/**
	 * Online queue, used while offline is false; trackIndex selects its current entry.
	 */
	private ArrayList<Track> tracks;
	/**
	 * Package-private and read directly by other classes of this package, so changes to the state
	 * transitions affect them too.
	 */
	State state = State.STOPPED;
	/**
	 * Cleared by togglePlayBack while PREPARING; onPrepared then stops instead of starting. stop
	 * sets it back to true.
	 */
	public boolean playWhenPrepared = true;
	private MediaPlayer player = null;
	AudioFocusHelper mAudioFocusHelper = null;
	private final IBinder musicBind = new MusicBinder();
	private int trackIndex = 0;
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	/**
	 * One instance reused for every call of getCurrentTrack, so each caller receives the same
	 * object, overwritten on the next call.
	 */
	LocalTrack lt = new LocalTrack();
	private ComponentName mMediaButtonReceiverComponent;
	WifiManager.WifiLock mWifiLock;
	private RemoteControlClient mRemoteControlClientCompat;
	AudioManager mAudioManager;
	StringBuilder sb = new StringBuilder();
	Random rand = new Random();
	private long lastToggleTime = EPOCH_TIME;
	/**
	 * False only when play paused because audio focus was lost, which lets onGainedAudioFocus
	 * resume; a user toggle sets it true so focus gain does not restart playback.
	 */
	boolean hasUserPaused = true;
	int repeat = REPEAT_NONE;
	/**
	 * Offline queue cursor, positioned on the current row; it is replaced by onLoadComplete and
	 * setCursor, and closed by resetLoader.
	 */
	Cursor c;
	boolean shuffle = false;
	/**
	 * Selects the queue in use: true after setQueryArgs (cursor), false after setTracksList (track
	 * list).
	 */
	boolean offline = false;
	/**
	 * Records whether the loaded cursor was built for shuffle mode; next and previous requery when
	 * it no longer matches shuffle.
	 */
	boolean cursorShuffled = false;
	/**
	 * Set once the RemoteControlClient supports position reporting and seeking (API 18 and up); it
	 * decides whether playback states carry a position.
	 */
	boolean remoteSeekAvailable = false;
	/**
	 * Makes onLoadComplete start playing the first usable row once; it is cleared after that use.
	 */
	boolean needToPlayAfterLoad = false;
	QueryArgs queryArgs;
	DownloadManager mDownloadManager;
	SharedPreferences prefs;
	CursorLoader cursorLoader;
	boolean queueChanged = false;//Change via Shuffle Different length or changing cursor or recalling Shuffle or Shuffling cursors
	boolean isRandomNumberCreated = false;
	ArrayList<Integer> queueTrackIndex = new ArrayList<Integer>();//Keep the indexes
	int currentCursorPosition;//keep the current cursor position in arraylist after recalling Setting playning queue
	Handler handler = new Handler();
	// Picasso holds a target only weakly, so the lock-screen art's target is kept here.
	Target mTarget;


	/**
	 * Bound clients receive a MusicBinder, whose getService returns this instance for direct
	 * method calls.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return musicBind;
	}

	/**
	 * Returning false means onRebind is not called when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	/**
	 * Removing the app from the recents list ends playback and releases the player and loader.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		letItEnd();
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not recreate the service after killing it to
	 * redeliver a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
					// Example: a toggle at time T stores T; a second press 600 ms later is under
					// 1000 ms and skips to the next track. lastToggleTime then drops to 0, so a
					// third press is far past the interval and toggles again.
					boolean isHeadSet = intent.getBooleanExtra("headset", false);
					if (isHeadSet) {
						long timeSinceLastToggle = System.currentTimeMillis() - lastToggleTime;
						if (timeSinceLastToggle < HEADSET_SKIP_INTERVAL) {
							next();
							lastToggleTime = EPOCH_TIME; // restart double tap counter
						} else {
							togglePlayBack();
							lastToggleTime = System.currentTimeMillis();
						}
					} else {
						togglePlayBack();
					}
				} else if (action.equals(ACTION_PLAY)) {
					// With "playOnly" set, the toggle runs only from a paused-looking state, so
					// this action can start playback but never pause it.
					if (!intent.getBooleanExtra("playOnly", false) || isInPauseState())
						togglePlayBack();
				} else if (action.equals(ACTION_PAUSE)) {
					pause();
				} else if (action.equals(ACTION_NEXT)) {
					next();
				} else if (action.equals(ACTION_PREVIOUS)) {
					previous();
				} else if (action.equals(ACTION_CLOSE)) {
					// Close removes the notification, clears the lock-screen metadata and releases
					// the player; playNewTrack later builds a new player through initMediaPlayer.
					stopForeground(true);
					stop(false);
					if (mRemoteControlClientCompat != null) {
						mRemoteControlClientCompat.editMetadata(true).clear();
					}
					if (player != null) player.release();
					player = null;
				} else if (action.equals(ACTION_STOP)) {
					stop(true);
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Builds the player and helpers. The play and download qualities are read from preferences
	 * only once per process, guarded by AppConfig.qualitiesSet, with "64" as the default.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		initMediaPlayer();
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!AppConfig.qualitiesSet) {
			AppConfig.playQuality = prefs.getString("playQuality", "64");
			AppConfig.downloadQuality = prefs.getString("downloadQuality", "64");
			AppConfig.qualitiesSet = true;
		}
		setupIntents();
	}


	/**
	 * All four service PendingIntents use request code 0 but different actions; intents with
	 * different actions do not match each other, so each button keeps its own PendingIntent.
	 */
	private void setupIntents() {
		Intent notIntent = new Intent(this, Main.class);
		notIntent.putExtra("openPlayer", true);
		pendInt = PendingIntent.getActivity(this, 0,
				notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent pi = new Intent(ACTION_PLAY);
		playInt = PendingIntent.getService(this, 0,
				pi, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent ni = new Intent(ACTION_NEXT);
		nextInt = PendingIntent.getService(this, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent bi = new Intent(ACTION_PREVIOUS);
		prevInt = PendingIntent.getService(this, 0, bi, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent ci = new Intent(ACTION_CLOSE);
		closeInt = PendingIntent.getService(this, 0, ci, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Releases the player, the loader with its cursor, the remote control registration and audio
	 * focus.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		resetLoader();
		if (mRemoteControlClientCompat != null)
			mAudioManager.unregisterRemoteControlClient(mRemoteControlClientCompat);
		if (mAudioFocusHelper != null)
			mAudioFocusHelper.abandonFocus();
	}

	/**
	 * Unregisters this listener before closing the cursor so the old loader does not deliver into
	 * a queue that is being replaced; abandon and reset then drop its data. Errors there are only
	 * logged, and the loader field is cleared only when they do not occur.
	 */
	private void resetLoader() {
		if (cursorLoader != null) {
			if (cursorLoader.isStarted()) {
				cursorLoader.unregisterListener(this);
			}
			if (cursorIsUsable()) {
				c.close();
			}
			try {
				cursorLoader.abandon();
				cursorLoader.reset();
				cursorLoader = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends playback completely: loader, foreground notification, lock-screen metadata and player
	 * are all dropped.
	 */
	private void letItEnd() {
		resetLoader();
		stopForeground(true);
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat.editMetadata(true).clear();
		}
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Requests focus only when not already holding it; mAudioFocus stays as it was if the request
	 * is refused.
	 */
	void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;
		// restart media player with new focus settings
		if (state == State.PLAYING || (state == State.PAUSED && !hasUserPaused))
			play();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (player != null && player.isPlaying())
			play();
	}

	public MediaPlayer getMediaPlayer() {
		return player;
	}

	/**
	 * Creates the player once, with a partial wake lock and the listeners of this class, and then
	 * resets it to the idle state, the only state in which MediaPlayer accepts setDataSource.
	 */
	private void initMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();

			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
		}

		player.reset();
	}

	@SuppressLint("NewApi")
	private void initRemoteControlIfNeeded() {
		if (mRemoteControlClientCompat == null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(mMediaButtonReceiverComponent);
			mRemoteControlClientCompat = new RemoteControlClient(
					PendingIntent.getBroadcast(this, 0, intent, 0 /* flags */));
			RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
			// Position reporting and seeking listeners exist only from API 18; on older versions
			// remoteSeekAvailable stays false and states are sent without a position.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				remoteSeekAvailable = true;
				mRemoteControlClientCompat.setOnGetPlaybackPositionListener(
						new RemoteControlClient.OnGetPlaybackPositionListener() {
							@Override
							public long onGetPlaybackPosition() {
								return player != null ? player.getCurrentPosition() : 0;
							}
						}
				);
				mRemoteControlClientCompat.setPlaybackPositionUpdateListener(
						new RemoteControlClient.OnPlaybackPositionUpdateListener() {
							@Override
							public void onPlaybackPositionUpdate(long newPositionMs) {
								if (player != null) {
									player.seekTo((int) newPositionMs);
									mRemoteControlClientCompat.setPlaybackState(
											RemoteControlClient.PLAYSTATE_PLAYING, newPositionMs,
											1.0f);
								}
							}
						}
				);
			}
			mRemoteControlClientCompat.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
							RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
							RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
							RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
							RemoteControlClient.FLAG_KEY_MEDIA_STOP |
							RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Asks the media scanner to index one file. An id of -1 re-runs the current offline query; any
	 * other id names a download record whose description receives the album id of the scanned
	 * file.
	 */
	public void scanFile(String file, final long id) {
		String[] paths = new String[]{file};
		MediaScannerConnection.scanFile(this, paths,
				null, new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// An id of -1 marks a scan started by an empty query result. The query is
						// retried only when the scanner indexed the file. The retry is
						// posted to the main thread because it rebuilds the loader, and the queue
						// and cursor fields are used from there.
						if (uri == null) return;
						if (id == -1) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (queryArgs != null) {
										setQueryArgs(queryArgs);
									}
								}
							});
						} else {
							if (uri != null)
								new UpdateDownloadDB(uri, id).execute();
						}
					}

				});
	}

	/**
	 * Reads the album id of the scanned MediaStore entry off the main thread and stores it as
	 * "a:<albumId>" in the download record; example: album 42 gives "a:42".
	 */
	private class UpdateDownloadDB extends AsyncTask<Void, Void, Long> {
		final String[] projection = new String[]{MediaStore.Audio.Media.ALBUM_ID};
		Uri uri;
		long id;

		public UpdateDownloadDB(Uri uri, long id) {
			this.uri = uri;
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Returns -1 when the query fails, returns no cursor or returns no row; the exception is
		 * swallowed and onPostExecute then writes nothing.
		 */
		@Override
		protected Long doInBackground(Void... params) {
			Cursor cur = null;
			try {
				cur = getContentResolver().query(uri, projection, null, null, null);
				cur.moveToNext();
				return cur.getLong(cur.getColumnIndex(projection[0]));
			} catch (Exception e) {

			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			return (long) -1;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (result != -1) {
				try {
					// The DownloadManager is created lazily and kept in the service field for
					// later updates.
					if (mDownloadManager == null) {
						mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
					}
					mDownloadManager.updateDescription("a:" + result, id);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Switches to the online queue and resets shuffle, repeat and the offline query; the caller
	 * sets trackIndex through changeTrack.
	 */
	public void setTracksList(ArrayList<Track> tracksList) {
		tracks = tracksList;
		offline = false;
		shuffle = false;
		repeat = REPEAT_NONE;
		queryArgs = null;
	}

	/**
	 * Online items first broadcast the change and fetch full track info, and requestTrack then
	 * sets the data source; offline items use the file path directly. In both cases the player
	 * prepares asynchronously and onPrepared starts playback.
	 */
	public void playNewTrack() {
		initMediaPlayer();
		initRemoteControlIfNeeded();
		LocalTrack t = getCurrentTrack();
		if (t != null) {
			state = State.PREPARING;
			if (!t.offline) {
				broadcastNewTrack(false);
				requestTrack(trackIndex, t.id);
			} else {
				// Cancels any online track-info request still pending under this class's tag, so
				// its response does not replace an offline item.
				NetMan.with(this).cancel(MusicService.class);
				try {
					player.setDataSource(t.data);
				} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
					Toast.makeText(this, R.string.errorCantPlayMedia, Toast.LENGTH_SHORT).show();
					stop(true);
					e.printStackTrace();
					return;
				}
				player.prepareAsync();
				tryToGetAudioFocus();
				updateNotification(true);
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
				broadcastNewTrack(false);
			}
		}
	}

	/**
	 * Fetches full info for one online track and writes it into tracks at index, so
	 * getCurrentTrack can pick a stream URL by quality. Failures and unparsable responses stop
	 * playback with a toast.
	 */
	private void requestTrack(final int index, String id) {
		// Pending requests carrying the tag set below are cancelled first, so a quick skip leaves
		// only the newest lookup queued.
		NetMan.with(this).cancel(MusicService.class);
		NetMan.with(this).load("https://api.beeptunes.com/service/track/info")
				.addParameter("id", id)
				.setTag(MusicService.class)
				.setListener(new Response.Listener<String>() {
					@Override
					public void onResponse(String res) {
						Track t = MyGson.parse(res, Track.class);
						if (t == null) {
							stop(true);
							Toast.makeText(MusicService.this, R.string.errorCantPlay, Toast.LENGTH_SHORT).show();
						} else {
							tracks.set(index, t);
							LocalTrack l = getCurrentTrack();
							try {
								// The player may have been released since the request (by onError
								// or ACTION_CLOSE), so it is rebuilt before setting the data
								// source.
								if (player == null) {
									initMediaPlayer();
									state = State.PREPARING;
									broadcastNewTrack(false);
								}
								player.setDataSource(l.data);
							} catch (Exception e) {
								e.printStackTrace();
								stop(true);
								Toast.makeText(MusicService.this, R.string.errorCantPlay, Toast.LENGTH_SHORT).show();
								return;
							}
							player.prepareAsync();
							tryToGetAudioFocus();
							updateNotification(true);
							mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
						}
					}
				}).setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				stop(true);
				Toast.makeText(MusicService.this, R.string.errorCantPlay, Toast.LENGTH_SHORT).show();
			}
		}).commit();
	}

	private boolean cursorIsUsable() {
		return c != null && !c.isClosed();
	}

	/**
	 * Fills the shared LocalTrack from the cursor row (offline) or from tracks at trackIndex
	 * (online); returns null without a usable cursor or a track list.
	 */
	private LocalTrack getCurrentTrack() {
		if (offline) {
			if (!cursorIsUsable()) return null;
			lt.offline = true;
			lt.position = c.getPosition();
			lt.id = "";
			// DATA at column 0 means the trackProjection layout; otherwise the row is read as a
			// playlist member row.
			if (c.getColumnIndex(MediaStore.Audio.Media.DATA) == 0) {
				lt.id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)) + "";
				lt.data = c
						.getString(c
								.getColumnIndex(MediaStore.Audio.Media.DATA));
				lt.name = c
						.getString(c
								.getColumnIndex(MediaStore.Audio.Media.TITLE));
				lt.album = c
						.getString(c
								.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				lt.artist = c
						.getString(c
								.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				lt.albumId = String.valueOf(c.getLong(c
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
				lt.longArtistId = c.getLong(c
						.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

				lt.image = "content://media/external/audio/albumart/"
						+ lt.albumId;
			} else {
				lt.id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members._ID)) + "";
				lt.data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				lt.name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				lt.album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				lt.artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				lt.albumId = String.valueOf(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
				lt.longArtistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
				lt.image = "content://media/external/audio/albumart/" + lt.albumId;
			}
			return lt;
		}
		if (tracks == null) {
			return null;
		}
		Track t = tracks.get(trackIndex);

		lt.listens = t.listens;
		lt.likes = t.likes;

		lt.offline = false;

		// Stream URL by quality, with previewPath (l64HttpPath, else previewHttpPath) as fallback.
		// Example: quality "320" and a null hqHttpPath plays l64HttpPath; any value other than
		// "128" or "320" also uses previewPath.
		String quality = AppConfig.playQuality;
		String previewPath = t.l64HttpPath == null ? t.previewHttpPath : t.l64HttpPath;

		if (quality.equals("128")) {
			lt.data = t.lqHttpPath == null ? previewPath : t.lqHttpPath;
		} else if (quality.equals("320")) {
			lt.data = t.hqHttpPath == null ? previewPath : t.hqHttpPath;
		} else {
			lt.data = previewPath;
		}

		quality = AppConfig.downloadQuality;
		if (quality.equals("128")) {
			lt.download = t.lqHttpPath == null ? previewPath : t.lqHttpPath;
		} else if (quality.equals("320")) {
			lt.download = t.hqHttpPath == null ? previewPath : t.hqHttpPath;
		} else {
			lt.download = previewPath;
		}

		// Marks the track as premium when a 128 path is present.
		lt.premium = t.lqHttpPath != null;

		// like() and listen() count on the list's current Track, which track info replaces
		lt.track = t;
		// metadata is refreshed only when the track changes
		if (t.id.equals(lt.id)) return lt;

		lt.name = t.name;
		lt.album = t.album.name;
		lt.artist = t.owners == null ? "" : t.owners[0].artisticName;
		lt.albumId = t.album.id;
		lt.artistId = t.owners == null ? "0" : t.owners[0].id;
		lt.image = t.primaryImage;
		lt.id = t.id;
		lt.englishName = t.englishName;
		return lt;
	}

	/**
	 * Stops but keeps the player for reuse; playWhenPrepared is reset so the next prepare starts
	 * playing. The foreground notification is removed on every call.
	 */
	public void stop(boolean updateNotification) {
		playWhenPrepared = true;
		if (player != null) {
			player.stop();
		}
		state = State.STOPPED;
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}
		stopForeground(true);
		broadcastEvent("stopped");
	}

	/**
	 * Only acts while the player is actually playing; the remote control client exists by then,
	 * since playback only starts after playNewTrack or requestTrack has set it up.
	 */
	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			state = State.PAUSED;
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}

	/**
	 * Applies the current focus first: without focus it pauses and returns, with ducking allowed
	 * it plays at DUCK_VOLUME, otherwise at full volume. It then resumes from PAUSED, starts from
	 * PREPARED, or begins a new track when the player is idle.
	 */
	public void play() {
		if (player == null) return;
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			if (player.isPlaying()) {
				pause();
				hasUserPaused = false;
				broadcastEvent("playbackToggle");
			}
			Log.d("FOCUS", "NO, NO");
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
			player.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
			Log.d("FOCUS", "NO, YES");
		} else {
			player.setVolume(1.0f, 1.0f); // we can be loud
			Log.d("FOCUS", "YES, YES");
		}
		if ((!player.isPlaying() && state == State.PAUSED) || state == State.PREPARED) {
			State preState = state;
			state = State.PLAYING;
			player.start();
			if (!remoteSeekAvailable) {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			} else {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING,
						player.getCurrentPosition(), 1.0f);
			}
			// A start from PREPARED skips the toggle broadcast because onPrepared has already sent
			// "prepared".
			if (preState != State.PREPARED) {
				broadcastEvent("playbackToggle");
			}
		} else if (!player.isPlaying()) {
			playNewTrack();
		}
	}

	/**
	 * PLAYING pauses, PAUSED resumes with a focus request, STOPPED starts the current track;
	 * during PREPARING it only flips playWhenPrepared, which onPrepared later reads.
	 */
	public void togglePlayBack() {
		if (state == State.PLAYING) {
			pause();
			hasUserPaused = true;
		} else if (state == State.PREPARING) {
			if (playWhenPrepared) {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			} else {
				mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
			}
			playWhenPrepared = !playWhenPrepared;
		} else if (state == State.PAUSED) {
			tryToGetAudioFocus();
			play();
			updateNotification(false);
			return;
		} else if (state == State.STOPPED) {
			playNewTrack();
			return;
		}
		updateNotification(false);
		broadcastEvent("playbackToggle");
	}

	/**
	 * Picks any index in the track list, possibly the current one again.
	 */
	private int getNextRandTrack() {
		return rand.nextInt(tracks.size());
	}

	/**
	 * Offline with a queue order, it moves to the next queue slot and wraps to slot 0 only under
	 * REPEAT_ALL, otherwise doing nothing at the end. Without an order, a cursor loaded for the
	 * other shuffle mode is requeried and played after loading.
	 */
	public void next() {
		if (offline) {
			if (!cursorIsUsable()) return;
			if (queueChanged) {
				if (currentCursorPosition + 1 < queueTrackIndex.size()) {
					c.moveToPosition(queueTrackIndex.get(currentCursorPosition + 1));
					currentCursorPosition = currentCursorPosition + 1;
					playNewTrack();
				} else {
					if (repeat == REPEAT_ALL) {
						currentCursorPosition = 0;
						c.moveToPosition(queueTrackIndex.get(currentCursorPosition));
						playNewTrack();
					}
				}
				return;
			}
			if ((shuffle && !cursorShuffled) || (cursorShuffled && !shuffle)) {
				requery();
				return;
			}
			// At the end, shuffle wraps to the first row while non-shuffle stays on the last row
			// and replays it.
			if (!c.moveToNext()) {
				if (shuffle) c.moveToFirst();
				else c.moveToLast();
			}
		} else {
			if (tracks == null) {
				return;
			}
			if (shuffle) {
				trackIndex = getNextRandTrack();
			} else {
				// Clamped at the end: with 5 tracks at index 4, the index becomes 5, equals the
				// size and returns to 4, so the last track restarts.
				trackIndex = trackIndex + 1;
				if (trackIndex == tracks.size()) {
					trackIndex--;
				}
			}
		}

		playNewTrack();
	}


	public void previous() {
		if (offline) {
			if (!cursorIsUsable()) return;
			// At slot 0 the slot stays 0 and the first queued row replays.
			if (queueChanged) {
				if (currentCursorPosition - 1 >= 0)
					currentCursorPosition = currentCursorPosition - 1;
				c.moveToPosition(queueTrackIndex.get(currentCursorPosition));
				playNewTrack();
				return;
			}
			if ((shuffle && !cursorShuffled) || (cursorShuffled && !shuffle)) {
				requery();
				return;
			}
			if (!c.moveToPrevious()) {
				if (shuffle) c.moveToLast();
				else c.moveToFirst();
			}
		} else {
			if (tracks == null) {
				return;
			}
			// Clamped at 0, so previous on the first track restarts it.
			trackIndex = trackIndex - 1 < 0 ? 0 : trackIndex - 1;
		}

		playNewTrack();
	}

	/**
	 * Sets both the online index and the offline queue slot. Offline nothing plays here;
	 * setQueryArgs later reads trackIndex as the starting row when shuffle is off.
	 */
	public void changeTrack(int index) {
		trackIndex = index;
		currentCursorPosition = index;
		if (!offline) {
			playNewTrack();
		}
	}

	/**
	 * Returns 0 outside PLAYING, PAUSED and PREPARED, states in which MediaPlayer reports no valid
	 * duration.
	 */
	public long getTotalDuration() {

		if (player != null
				&& (state == State.PLAYING || state == State.PAUSED || state == State.PREPARED))
			return player.getDuration();
		return 0;
	}

	public long getCurrentDuration() {
		if (state == State.PLAYING || state == State.PAUSED)
			return player.getCurrentPosition();
		return 0;
	}

	/**
	 * The lock screen learns the new position only when remote seeking is available.
	 */
	public void seekTo(int progress) {
		if (player == null) return;
		player.seekTo(progress);
		if (remoteSeekAvailable) {
			mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING,
					progress, 1.0f);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = State.PREPARED;
		Intent i = new Intent("playerEvent");
		i.putExtra("message", "prepared");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		if (remoteSeekAvailable) {
			mRemoteControlClientCompat.editMetadata(false)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, player.getDuration())
					.apply();
		}
		if (!playWhenPrepared) {
			stop(false);
		} else {
			play();
			if (!offline) {
				logListen(trackIndex);
			}
		}
	}

	@SuppressLint("NewApi")
	private void updateNotification(final boolean remoteUpdateRequired) {
		Notification n;
		NotificationCompat.Builder ncb = new NotificationCompat.Builder(this);
		LocalTrack t = getCurrentTrack();
		if (t == null) {
			return;
		}
		sb.setLength(0);
		sb.append(getString(R.string.headphonePlaying)).append("\n").append(t.artist).append(" - ").append(t.name);
		n = ncb
				.setContentIntent(pendInt).setOngoing(true)
				.setPriority(Notification.PRIORITY_HIGH).setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.notification_small_icon)
				.setContentTitle(getString(R.string.headphonePlaying))
				.setContentText(t.name)
				.setTicker(sb.toString())
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.build();
		RemoteViews rvBig = new RemoteViews(getPackageName(), R.layout.player_notification_big);
		fillNotificationRemoteViewWithSongData(rvBig, t, n);
		RemoteViews rvSmall = new RemoteViews(getPackageName(), R.layout.player_notification_small);
		fillNotificationRemoteViewWithSongData(rvSmall, t, n);
		RemoteViews rvWidget = (new RemoteViews(getPackageName(), R.layout.player_appwidget));
		fillAppWidgetRemoteViewWithSongData(rvWidget, t);
		n.contentView = rvSmall;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n.bigContentView = rvBig;
		}
		//lock screen
		if (remoteUpdateRequired) {
			mRemoteControlClientCompat.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
							t.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
							t.album)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
							t.name).apply();
		}
		String lockScreenImage = t.image;
		if (!t.offline) {
			// Online art is requested in the screen's aspect ratio. Example: 1920x1080 gives f =
			// 1.777..., so the suffix is "/c/300x533".
			float h = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			float w = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			float f = h / w;
			lockScreenImage = t.image + "/c/300x" + (int) (300 * f);
		}
		mTarget = new Target() {
			@Override
			public void onPrepareLoad(Drawable drawable) {
				if (remoteUpdateRequired) {
					mRemoteControlClientCompat.editMetadata(false).putBitmap(
							RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
							BitmapFactory.decodeResource(getResources(), R.drawable.default_cover)).apply();
				}
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// Stored as a copy with the bitmap's own config, or ARGB_8888 when getConfig
				// returns null for an unsupported config.
				if (remoteUpdateRequired && bitmap != null) {
					Bitmap copy = bitmap.copy(bitmap.getConfig() != null
							? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
					mRemoteControlClientCompat.editMetadata(false).putBitmap(
							RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
							copy).apply();
				}
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {

			}
		};
		Picasso.with(this).load(lockScreenImage).into(mTarget);

		updateAppWidgets(rvWidget);

		// startForeground with the same id each time replaces the notification rather than adding
		// a new one.
		startForeground(0x0001, n);
	}

	private void updateAppWidgets(RemoteViews rvWidget) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, PlayerAppWidgetProvider.class));
		appWidgetManager.updateAppWidget(appWidgetIds, rvWidget);
	}

	/**
	 * Text and buttons are set at once; the cover is loaded into the notification's image view
	 * afterwards.
	 */
	private void fillNotificationRemoteViewWithSongData(RemoteViews rv, LocalTrack t, Notification n) {
		fillRemoteViewWithSongData(rv, t);

		Picasso.with(this).load(getCoverImage(t)).into(rv, R.id.playerNotificationPhoto, 1, n);
	}

	/**
	 * Tapping the widget's cover opens Main.
	 */
	void fillAppWidgetRemoteViewWithSongData(RemoteViews rv, LocalTrack t) {
		fillRemoteViewWithSongData(rv, t);
		rv.setOnClickPendingIntent(R.id.playerNotificationPhoto,
				PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0));
		Picasso.with(this).load(getCoverImage(t)).into(rv, R.id.playerNotificationPhoto,
				AppWidgetManager.getInstance(this).getAppWidgetIds(
						new ComponentName(this, PlayerAppWidgetProvider.class)));
	}

	/**
	 * Online art gets a "/r/200x200" size suffix; offline art keeps its album-art content URI.
	 */
	private String getCoverImage(LocalTrack t) {
		String image = t.image;
		if (!t.offline) {
			image += "/r/200x200";
		}
		return image;
	}

	private void fillRemoteViewWithSongData(RemoteViews rv, LocalTrack t) {
		rv.setTextViewText(R.id.playerNotificationTitle, t.name);
		rv.setOnClickPendingIntent(R.id.notificationNext, nextInt);
		rv.setOnClickPendingIntent(R.id.notificationPrevious, prevInt);
		rv.setOnClickPendingIntent(R.id.notificationPlay, playInt);
		rv.setOnClickPendingIntent(R.id.notificationClose, closeInt);
		// The play button shows the pause icon while playing, or while preparing with playback
		// still wanted.
		if (!isInPauseState()) {
			rv.setImageViewResource(R.id.notificationPlay, R.drawable.btn_pause);
		} else {
			rv.setImageViewResource(R.id.notificationPlay, R.drawable.btn_play);
		}
		rv.setTextViewText(R.id.playerNotificationArtist, t.artist);
	}

	/**
	 * Tells listeners of "playerEvent" that the current item changed; playNewTrack always passes
	 * false for the premium check.
	 */
	private void broadcastNewTrack(boolean shouldCheckPremium) {
		Intent broadcastIntent = new Intent("playerEvent");
		broadcastIntent.putExtra("message", "trackChange");
		broadcastIntent.putExtra("shouldCheckPremium", shouldCheckPremium);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private void broadcastEvent(String message) {
		Intent broadcastIntent = new Intent("playerEvent");
		broadcastIntent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports a listen of the online track at index to the web service; the response is only
	 * logged.
	 */
	private void logListen(int index) {
		NetMan.with(this).load("https://api.beeptunes.com/service/track/listen-log")
				.addParameter("id", tracks.get(index).id)
				.setListener(new Response.Listener<String>() {
					@Override
					public void onResponse(String res) {
						Log.d("LISTEN_LOG", res);
					}
				}).commit();
	}

	/**
	 * True unless playing, or preparing with playWhenPrepared still set. Example: PREPARING with
	 * playWhenPrepared false counts as paused.
	 */
	private boolean isInPauseState() {
		return state != State.PLAYING
				&& (state != State.PREPARING || !playWhenPrepared);
	}

	/**
	 * Returns the shared LocalTrack with the current shuffle and repeat modes added, or null when
	 * the active queue has no data.
	 */
	public LocalTrack getCurrentTrackInfo() {
		if (!offline && tracks == null) {
			return null;
		}
		if (offline && c == null) {
			return null;
		}
		LocalTrack lt = getCurrentTrack();
		if (lt == null) return null;
		lt.shuffle = shuffle;
		lt.repeat = repeat;
		return lt;
	}

	public void setRepeat(int repeatMode) {
		repeat = repeatMode;

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (repeat == REPEAT_ONE) {
			playNewTrack();
		} else if (shuffle) {
			next();
		} else {
			if (offline) {
				if (!cursorIsUsable()) return;
				if (!queueChanged) {
					if (!c.moveToNext()) {
						if (repeat == REPEAT_ALL) {
							c.moveToFirst();
							playNewTrack();
						} else {
							// The cursor is kept on the last row so a later play restarts that
							// track instead of leaving the cursor past the end.
							c.moveToLast();
							stop(true);
						}
					} else {
						playNewTrack();
					}
				} else {
					if (currentCursorPosition + 1 < queueTrackIndex.size()) {
						c.moveToPosition(queueTrackIndex.get(currentCursorPosition + 1));
						currentCursorPosition = currentCursorPosition + 1;
						playNewTrack();
					} else {
						if (repeat == REPEAT_ALL) {
							currentCursorPosition = 0;
							c.moveToPosition(queueTrackIndex.get(currentCursorPosition));
							playNewTrack();
						}
					}
				}
			} else {
				if (trackIndex != tracks.size() - 1) {
					next();
				} else if (repeat == REPEAT_ALL) {
					trackIndex = 0;
					playNewTrack();
				} else {
					stop(true);
				}
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("MediaPlayer", "ERROR");
		Toast.makeText(this, R.string.errorPlay, Toast.LENGTH_SHORT).show();
		stop(true);
		player.release();
		player = null;
		return false;
	}

	/**
	 * Starts an offline queue from a MediaStore query: the queue order and old loader are dropped,
	 * and a new loader delivers to onLoadComplete, which starts playback. Shuffle resets
	 * trackIndex to 0 so the shuffled order covers every row.
	 */
	public void setQueryArgs(QueryArgs args) {
		queueChanged = true;
		queueTrackIndex = new ArrayList<Integer>();
		queryArgs = args;
		offline = true;
		shuffle = args.shuffle;
		resetLoader();

		cursorLoader = new CursorLoader(getApplicationContext(),
				queryArgs.uri, queryArgs.projection,
				queryArgs.selection, queryArgs.selectionArgs, queryArgs.sortOrder);
		if (shuffle) {
			trackIndex = 0;
		}
		cursorShuffled = shuffle;
		cursorLoader.registerListener(1, this);
		cursorLoader.startLoading();
		needToPlayAfterLoad = true;
		repeat = REPEAT_NONE;
	}

	/**
	 * Reloads the same query, ordered randomly by SQLite's Random() when shuffle is on or by the
	 * original sort order otherwise, and plays from the first row after loading.
	 */
	private void requery() {
		resetLoader();
		cursorLoader = new CursorLoader(getApplicationContext(),
				queryArgs.uri, queryArgs.projection,
				queryArgs.selection, queryArgs.selectionArgs,
				shuffle ? "Random()" : queryArgs.sortOrder);
		cursorShuffled = shuffle;
		cursorLoader.registerListener(1, this);
		cursorLoader.startLoading();
		needToPlayAfterLoad = true;
	}


	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cur) {
		// One delivery per query: later changes of the MediaStore leave the queue as it is.
		loader.stopLoading();
		if (cur == null) {
			return;
		}
		if (cur.getCount() == 0) {
			if (queryArgs == null) return;
			if (queryArgs.selectionArgs == null) return;
			scanFile(queryArgs.selectionArgs[0], -1);
			return;
		}
		c = null;
		c = cur;
		c.moveToFirst();
		do {
			queueTrackIndex.add(c.getPosition());
		} while (c.moveToNext());
		// Positions on the row given by trackIndex; in shuffle mode the rows from here to the end
		// are collected, which is every row when setQueryArgs reset trackIndex to 0.
		c.moveToPosition(trackIndex);
		if (shuffle) {
			queueTrackIndex = new ArrayList<Integer>();
			do {
				queueTrackIndex.add(c.getPosition());
			} while (c.moveToNext());
			// The current row is now the first shuffled slot, and currentCursorPosition points at
			// it.
			Collections.shuffle(queueTrackIndex);
			c.moveToPosition(queueTrackIndex.get(0));
			currentCursorPosition = 0;

		}
		if (needToPlayAfterLoad) {
			needToPlayAfterLoad = false;
			playNewTrack();
		}
	}

	public Cursor getCursor() {
		return c;
	}

	/**
	 * Appends new rows to a playing offline queue by merging the cursors, without moving the
	 * current row; without a cursor the new one becomes the queue as is. Exceptions are swallowed,
	 * leaving the queue unchanged from that point.
	 */
	public void setCursor(Cursor cursor) {
		try {
			if (c != null) {
				queueChanged = true;// it is for keeping current Order
				// The queue slot in currentCursorPosition stays; the cursor keeps its row.
				int row = c.getPosition();

				cursor.moveToFirst();
				int size = c.getCount();
				do {
					// Offsets the new rows by the old cursor's row count so they address their
					// own rows of the MergeCursor. Example: 10 rows and 3 new rows add 10, 11
					// and 12.
					queueTrackIndex.add(cursor.getPosition() + size);
				} while (cursor.moveToNext());
				cursor.moveToFirst();
				c = new MergeCursor(new Cursor[]{c, cursor});
				c.moveToPosition(row);
			} else {
				c = cursor;
				c.moveToFirst();
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Offline, turning shuffle on keeps the current row in slot 0 and shuffles the rest. Example:
	 * [0,1,2,3] playing row 2 becomes [2,3,0,1] or another order starting at 2. Turning it off
	 * sorts the slots back to row order.
	 */
	public void setShuffle(boolean enabled) {
		shuffle = enabled;
		int cuurentIndexNumber;
		if (offline) {
			if (shuffle) {
				cuurentIndexNumber = queueTrackIndex.get(getCurrentPos());
				// The argument is an Integer, so this removes the first slot equal to that row
				// number instead of removing by slot index.
				queueTrackIndex.remove(queueTrackIndex.get(getCurrentPos()));
				Collections.shuffle(queueTrackIndex);
				queueTrackIndex.add(0, cuurentIndexNumber);
				queueChanged = true;// it is for keeping current Order
			} else {
				Collections.sort(queueTrackIndex);
			}
		} else queueChanged = false;
	}

	/**
	 * Finds the queue slot holding the cursor's row, the playing track. Example: queue [4,1,7] with
	 * the cursor on row 7 is at slot 2; after sorting to [1,4,7] the slot is 2 again. Falls back to
	 * slot 0 when the row is gone.
	 */
	public void setQueueTrackIndex() {
		queueChanged = true;
		currentCursorPosition = 0;
		for (int i = 0; i < queueTrackIndex.size(); i++) {
			if (c.getPosition() == queueTrackIndex.get(i)) {
				currentCursorPosition = i;
				break;
			}
		}
	}

	/**
	 * Builds the identity order 0..n-1 lazily when the queue is empty, then puts the cursor back
	 * where it was.
	 */
	public ArrayList<Integer> getQueueTrackIndex() {
		// Precondition: c is non-null and, when the queue is empty, has at least one row, since
		// the do-while reads the first row before checking.
		int currentPosition = c.getPosition();
		if (queueTrackIndex.size() == 0) {
			queueTrackIndex = new ArrayList<Integer>();
			c.moveToFirst();
			do {
				queueTrackIndex.add(c.getPosition());
			} while (c.moveToNext());
			c.moveToPosition(currentPosition);

		}
		return queueTrackIndex;
	}

	/**
	 * Returns three parallel lists in cursor row order: titles, album names and album-art URIs.
	 * The cursor must be non-null and non-empty, and its position is restored afterwards.
	 */
	public ArrayList<ArrayList<String>> tracksName() {
		ArrayList<String> trackName = new ArrayList<String>();
		ArrayList<String> AlbumName = new ArrayList<String>();
		ArrayList<String> albumPicture = new ArrayList<String>();
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

		String image;

		int currentPosition = c.getPosition();
		c.moveToFirst();
		do {
			trackName.add(c
					.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			AlbumName.add(c
					.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
			image = ALBUM_ART_URI
					+ c.getString(c
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			albumPicture.add(image);
		} while (c.moveToNext());
		c.moveToPosition(currentPosition);
		data.add(trackName);
		data.add(AlbumName);
		data.add(albumPicture);

		return data;
	}

	/**
	 * Returns the queue slot holding the cursor's current row, or the queue size when no slot
	 * does. Example: queue [4,1,7] with the cursor on row 1 gives 1.
	 */
	public int getCurrentPos() {
		int cursorPos = c.getPosition();
		int i;
		for (i = 0; i < queueTrackIndex.size(); i++)
			if (queueTrackIndex.get(i) == cursorPos) break;

		return i;
	}

	/**
	 * Drops the queue order and the cursor reference without closing the cursor.
	 */
	public void clearQueue() {
		queueTrackIndex = new ArrayList<Integer>();
		c = null;
		currentCursorPosition = 0;
	}

	public class MusicBinder extends Binder {
		/**
		 * Hands bound clients in this package the running service instance.
		 */
		MusicService getService() {
			return MusicService.this;
		}
	}

	/**
	 * Snapshot of the current item, shared between calls; track points at the online Track, so
	 * like and listen also change the counts stored in the track list.
	 */
	public class LocalTrack {
		public String name;
		public String album;
		public String artist;
		public String data;
		public String download;
		public String image;
		public int position;
		public String id;
		public String artistId;
		public String albumId;
		public long longArtistId;
		public Track track;
		public String englishName;
		public boolean shuffle;
		public int repeat;
		public boolean offline;
		public int listens;
		public int likes;
		public boolean premium;

		/**
		 * Changes the shared Track's like count by one and mirrors the new count locally.
		 */
		public void like(boolean isLiked) {
			if (isLiked) {
				track.likes++;
			} else {
				track.likes--;
			}
			likes = track.likes;
		}

		/**
		 * Increments both the local and the Track listen count and returns the local count.
		 */
		public int listen() {
			listens++;
			track.listens++;
			return listens;
		}
	}
}
