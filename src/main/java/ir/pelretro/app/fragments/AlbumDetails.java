/*
 * Shows one album's or playlist's tracks in a list, with a header strip for artist, second line
 * and a shuffle button. Online, getTracks, then getAlbum, then getSameGenreAlbums run as network
 * requests tagged with this class. setupUi runs again after each response and returns early until
 * tracks and album are both set. It then fills the header and a MergeAdapter of track rows plus a
 * footer of same-genre albums. Offline, two loaders read MediaStore: id 2 (this fragment's
 * callbacks) returns the track rows and id 3 (albumDataLoader) returns header text; pages 5 and 8
 * read playlist members instead of album tracks. onStop cancels tagged requests and onStart
 * reloads what was interrupted.
 */
package ir.pelretro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Album;
import ir.pelretro.app.DataClasses.MediaMaterial;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.ui.BucketHeaderListAdapter;
import ir.pelretro.app.ui.ReloadView;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AlbumDetails extends Fragment implements LoaderCallbacks<Cursor>, ReloadView.ReloadController {
    public static SharedPreferences prefs;
    /**
     * Offline album pages query track rows with these columns; CustomAdapter reads TITLE, TRACK
     * and DURATION from them, and _ID from column 0.
     */
    public static final String[] trackProjection = {BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TRACK, MediaStore.Audio.AudioColumns.DURATION};
    /**
     * Columns read from the playlists table, both to find the named playlist on page 8 and for the
     * header text on playlist pages.
     */
    String[] playlistProjection = {BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME};
    /**
     * Member columns for playlist pages; ALBUM_ID also builds album-art URIs in setupOfflineUi,
     * and _ID is the member row value removeFromPlaylist deletes by.
     */
    String[] playlistTrackProjection = {
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
    };
    /**
     * Shows the loading or failed state and calls reload() when the user retries.
     */
    ReloadView reloader;
    /**
     * Holds the track rows first and the footer albums after them; stays null until setupAdapter
     * runs.
     */
    MergeAdapter adapter;
    FooterAlbumsAdapter footerAdapter;

    /**
     * Null means not fetched yet; reload() and setupUi request whichever of album and tracks is
     * still null.
     */
    Album album;
    Album[] sameGenre;
    Album[] sameArtist;
    Track[] tracks;

    ListView tracksList;


    /**
     * Album id for album pages and playlist id for page 5; on page 8 it is overwritten with the id
     * of the playlist found by name.
     */
    String id;
    TextView artist, artistAnd;
    TextView secondArtist;
    TextView year;
    ImageView shadeArtist;
    TextView trackCount;
    View dummyCenter;

    /**
     * Each flag is true while its request is in flight and stops a second identical request.
     */
    boolean albumRequestDue = false;
    boolean tracksRequestDue = false;
    // Set when onStop cancels a request in flight, so that onStart asks again.
    boolean requestCancelled = false;

    ImageView albumPhoto;
    LinearLayout albumPhotoContainer;
    View root, photosIndicator, artistIndicator;
    ImageView albumCover1, albumCover2, albumCover3, albumCover4;
    /**
     * True when the list is not a ParallaxListView; the photo then sits in albumPhotoContainer
     * beside the list, and the whole root is revealed instead of only the list.
     */
    boolean land = false;

    MusicController musicController;
    int[] colors = new int[4];
    boolean isAlbumDataSet = false;

    boolean offline;
    CursorLoader cursorLoader, albumDataCursorLoader;
    LoaderManager loaderManager;
    CursorAdapter cAdapter;
    /**
     * Mode from the "page" argument; 5 and 8 switch every offline query to playlist members, and 8
     * looks the playlist up by the R.string.carPlaylist name.
     */
    int page;

    /**
     * Set by enableAutoMeasure: albums per footer row, and how many same-genre albums to request.
     */
    int bucketSize;
    int maxBucketSize;
    /**
     * Set when tracks arrive while no activity is attached, so onActivityCreated builds the
     * adapter and UI later.
     */
    boolean activityWasNull = false;

    /**
     * Header name from albumDataLoader, kept so setupOfflineUi can show it again after the view is
     * rebuilt.
     */
    String artistName;

    Transformation ovalTransformation = new RoundedTransformationBuilder()
            .oval(true)
            .build();


    /**
     * Builds the fragment with its arguments; mode is stored under "page".
     */
    public static AlbumDetails newInstance(String id, boolean offline, int mode) {
        AlbumDetails fragment = new AlbumDetails();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("offline", offline);
        args.putInt("page", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        musicController = MediaMasterControl.getInstance(getActivity());

        // A missing id falls back to "-1".
        id = getArguments().getString("id", "-1");
        offline = getArguments().getBoolean("offline", false);
        page = getArguments().getInt("page");

    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels every request tagged with this class: tracks, album, same-genre and same-artist.
        NetMan.with(getActivity()).cancel(AlbumDetails.class);
        // A cancelled request calls no listener, so its flag is cleared here.
        requestCancelled = tracksRequestDue || albumRequestDue;
        tracksRequestDue = albumRequestDue = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a request interrupted by onStop is repeated; completed responses are already stored
        // in fields.
        if (requestCancelled) {
            requestCancelled = false;
            reload();
        }
    }

    /**
     * Counts the members of the given playlist with a count(*) query and returns the cursor
     * positioned on its single row; the caller reads column 0 and must close it.
     */
    private Cursor getPlaylistSongsNumber(Cursor c, String playlistID) {
        String[] cols = new String[]{
                "count(*)"
        };

        long mCurrentPlaylistId = Long.parseLong(playlistID);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mCurrentPlaylistId);
        Cursor cursor = getActivity().getContentResolver().query(uri, cols, null, null, null);
        cursor.moveToNext();
        return cursor;
    }

    @Override
    public void reload() {
        if (tracks == null) getTracks();
        if (album == null) getAlbum();
    }

    /**
     * Returns the _ID of the first playlist whose name equals the given one exactly, or -1 when
     * there is none or the query returns no cursor.
     */
    public static long getPlaylist(ContentResolver resolver, String name) {
        long id = -1;
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID
                },
                MediaStore.Audio.PlaylistsColumns.NAME + "=?",
                new String[]{
                        name
                },
                null
        );
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        return id;
    }

    /**
     * When no playlist has this name, it inserts one and parses the new id from the last path
     * segment of the returned URI, so ".../playlists/42" gives 42. When one exists, all its
     * members are deleted and its id is returned.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylist(resolver, name);
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
            Uri playlistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            id = Long.parseLong(playlistUri.getLastPathSegment());
        } else {
            Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            resolver.delete(playlistUri, null, null);

        }
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.album_details, container, false);
        // Page 8 needs the named playlist to exist before onCreateLoader reads its first row;
        // createPlaylist runs only when it is missing, so an existing playlist keeps its members.
        if (page == 8)// get carPlaylist or create it
            if (getPlaylist(getActivity().getContentResolver(), getResources().getString(R.string.carPlaylist)) == -1)
                createPlaylist(getActivity().getContentResolver(), getActivity().getResources().getString(R.string.carPlaylist));
        tracksList = (ListView) v.findViewById(R.id.albumTracks);
        reloader = (ReloadView) v.findViewById(R.id.reloader);
        reloader.setCallback(this);

        // The shadow strip holds artist, second line and shuffle; offline pages use a separate
        // layout for it.
        View shadow;
        if (offline)
            shadow = inflater.inflate(R.layout.album_details_shadow_offline, container, false);
        else
            shadow = inflater.inflate(R.layout.album_details_shadow, container, false);

        artist = (TextView) shadow.findViewById(R.id.albumArtist);
        artistIndicator = shadow.findViewById(R.id.albumArtistIndicator);
        artistAnd = (TextView) shadow.findViewById(R.id.albumArtistAnd);
        secondArtist = (TextView) shadow.findViewById(R.id.albumSecondArtist);
        year = (TextView) shadow.findViewById(R.id.albumYear);
        shadeArtist = (ImageView) shadow.findViewById(R.id.albumArtistIndicator);

        // Offline names come from device metadata and are shown in the English font.
        if (offline) {
            Utilities.applyEnglishFont(getActivity(), artist);
            Utilities.applyEnglishFont(getActivity(), year);
        }

        final LinearLayout shadowContainer;

        // Four layouts: album or playlist header, each either as a parallax header in portrait or
        // as fixed views beside the list. The parallax header is made square to the screen width
        // plus 25dp: at 1080px wide and density 3, it is 1080 + 75 = 1155px tall.
        if (page != 5)// if its not offline playlist
            if (tracksList instanceof ParallaxListView) {
                land = false;
                View header = inflater.inflate(R.layout.album_details_header, tracksList, false);
                albumPhoto = (ImageView) header.findViewById(R.id.albumPhoto);
                photosIndicator = header.findViewById(R.id.albumDetailsIndicator);
                // The header was inflated against tracksList, so it carries layout params that can
                // be resized here.
                ViewGroup.LayoutParams lp = header.getLayoutParams();
                int x = getResources().getDisplayMetrics().widthPixels;
                lp.width = x;
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()) + x;
                header.setLayoutParams(lp);
                shadowContainer = (LinearLayout) header.findViewById(R.id.albumDetailsShadowContainer);
                ((ParallaxListView) tracksList).addParallaxedHeaderView(header);
            } else {
                land = true;
                // root is revealed only after data arrives, in setupUi, setupOfflineUi or
                // onLoadFinished.
                root = v.findViewById(R.id.albumDetailsContainer);
                albumPhoto = (ImageView) v.findViewById(R.id.albumPhoto);
                albumPhotoContainer = (LinearLayout) v.findViewById(R.id.albumPhotoContainer);
                photosIndicator = v.findViewById(R.id.albumDetailsIndicator);
                tracksList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                shadowContainer = (LinearLayout) v.findViewById(R.id.albumDetailsShadowContainer);
            }
        else // page ==5
        if (tracksList instanceof ParallaxListView) {
            land = false;
            View header = inflater.inflate(R.layout.playlist_header, tracksList, false);
            albumCover1 = (ImageView) header.findViewById(R.id.playlistCoverImg1);
            albumCover2 = (ImageView) header.findViewById(R.id.playlistCoverImg2);
            albumCover3 = (ImageView) header.findViewById(R.id.playlistCoverImg3);
            albumCover4 = (ImageView) header.findViewById(R.id.playlistCoverImg4);
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int x = getResources().getDisplayMetrics().widthPixels;
            lp.width = x;
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()) + x;
            header.setLayoutParams(lp);
            shadowContainer = (LinearLayout) header.findViewById(R.id.albumDetailsShadowContainer);
            ((ParallaxListView) tracksList).addParallaxedHeaderView(header);
        } else {
            land = true;
            root = v.findViewById(R.id.albumDetailsContainer);
            albumPhoto = (ImageView) v.findViewById(R.id.albumPhoto);
            shadowContainer = (LinearLayout) v.findViewById(R.id.albumDetailsShadowContainer);
            albumPhotoContainer = (LinearLayout) v.findViewById(R.id.albumPhotoContainer);
            photosIndicator = v.findViewById(R.id.albumDetailsIndicator);
            albumPhoto.setImageBitmap(AppConfig.getDefaultCover(getResources()));
            tracksList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }
        // The default cover shows until Picasso replaces it; page 5 in portrait has no albumPhoto.
        if (page != 5)// if its not offline playlist
            albumPhoto.setImageBitmap(AppConfig.getDefaultCover(getResources()));

        // Offline, the controller gets the same query the list uses with shuffle on. Online, it
        // gets a copy of the fetched tracks, shuffle is switched on, and next() starts playback.
        shadow.findViewById(R.id.albumShuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (offline) {
                    // Album pages select tracks by ALBUM_ID, and playlist pages select the members
                    // of playlist id that are music.
                    if (page != 5 && page != 8) {
                        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        String where = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
                        String[] whereArgs = new String[]{id};
                        musicController.setTracksQuery(uri, MusicService.trackProjection, where, whereArgs, null, true);
                    } else {
                        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
                        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";
                        musicController.setTracksQuery(uri, MusicService.playlistTrackProjection, where, null, null, true);
                    }

                } else {
                    ArrayList<Track> tracksList = new ArrayList<Track>();
                    tracksList.addAll(Arrays.asList(tracks));
                    musicController.setTracksList(tracksList);
                    musicController.setShuffle(true);
                    musicController.next();
                }
            }
        });
        // The strip goes into whichever container the branch above chose, header or side layout.
        shadowContainer.addView(shadow);
        // Runs before setupUi because setupUi can start the same-genre request, which sends
        // maxBucketSize as its total.
        enableAutoMeasure(130f);
        setupUi();
        return v;
    }

    /**
     * Sends a local "uiEvent" broadcast asking for the artist fragment of owner number artist in
     * album.owners.
     */
    private void openArtist(int artist) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtra("fragment", Constants.FRAGMENT_ARTIST);
        i.putExtra("artistId", album.owners[artist].id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Runs from onCreateView, usually before the loaders finish. It sets the header art for each
     * page and attaches the cursor adapter only if a load already delivered one.
     */
    private void setupOfflineUi() {
        if (artistName != null)
            artist.setText(artistName);
        if (page != 5 && page != 8)
            Picasso.with(getActivity()).load(CustomAdapter.artUri + id).noPlaceholder().into(albumPhoto);
        else if (page == 5) {
            // One art URI per music member, duplicates kept, so an album with more tracks in the
            // playlist is more likely to be picked. Each of the four slots takes an independent
            // random pick, and the same cover may repeat. An empty playlist leaves the slots
            // unset.
            StringBuilder sb = new StringBuilder();
            ArrayList<String> albumArtLocation = new ArrayList<>();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
            String where = MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1 ";
            Cursor cursor = getActivity().getContentResolver().query(uri, playlistTrackProjection, where, null, null);

            while (cursor.moveToNext()) {
                sb.setLength(0);
                sb.append(CustomAdapter.artUri).append(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                albumArtLocation.add(sb.toString());
            }
            cursor.close();

            if (albumArtLocation.size() != 0) {
                if (!land) {
                    Random r = new Random();
                    int i = r.nextInt(albumArtLocation.size());
                    Picasso.with(getActivity()).load(albumArtLocation.get(i)).placeholder(R.drawable.default_cover).fit().into(albumCover1);
                    i = r.nextInt(albumArtLocation.size());
                    Picasso.with(getActivity()).load(albumArtLocation.get(i)).placeholder(R.drawable.default_cover).fit().into(albumCover2);
                    i = r.nextInt(albumArtLocation.size());
                    Picasso.with(getActivity()).load(albumArtLocation.get(i)).placeholder(R.drawable.default_cover).fit().into(albumCover3);
                    i = r.nextInt(albumArtLocation.size());
                    Picasso.with(getActivity()).load(albumArtLocation.get(i)).placeholder(R.drawable.default_cover).fit().into(albumCover4);
                }
            }
        } else
            Picasso.with(getActivity()).load(R.drawable.img_drawer_playlist_car).into(albumPhoto);

        // In the side layout the photo container is made square by copying its height into its
        // width.
        if (land) {
            ViewGroup.LayoutParams lp = albumPhotoContainer.getLayoutParams();

            lp.width = lp.height;

            albumPhotoContainer.setLayoutParams(lp);
        }

        // Covers a loader that finished before this view existed: the list still has no adapter,
        // so it is attached and shown now.
        if (cAdapter != null)
            if (tracksList.getAdapter() == null) {
                tracksList.setAdapter(cAdapter);
                reloader.setLoaded();
                if (land)
                    root.setVisibility(View.VISIBLE);
                else
                    tracksList.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Opens only the first genre; it does nothing when the album lists none.
     */
    private void openGenre() {
        if (album.genres == null) return;
        if (album.genres.length == 0) return;
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtra("fragment", Constants.FRAGMENT_GENRE);
        i.putExtra("genreName", album.genres[0].name);
        i.putExtra("genreId", album.genres[0].id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    /**
     * Online setup in stages: with tracks missing it requests them and returns, and an empty track
     * array stops here for good. With album missing it requests it and returns. Each response
     * calls setupUi again, so the header below is filled only once both are present.
     */
    private void setupUi() {
        if (offline) {
            setupOfflineUi();
            return;
        } else {
            if (tracks == null) {
                getTracks();
                return;
            } else if (tracks.length == 0)
                return;

            if (album == null) {
                getAlbum();
                return;
            }
        }

        // Does nothing once sameGenre is set; the response fills the footer through setupFooter.
        getSameGenreAlbums();


        // Online, the year view shows the first genre name and opens that genre when tapped;
        // offline it shows a track count instead.
        if (album.genres != null && album.genres.length > 0) {
            year.setText(album.genres[0].name);
        } else {
            year.setVisibility(View.GONE);
        }
        year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGenre();
            }
        });

        // The round artist thumbnail is loaded only when the album has images, using the first
        // owner's image with "/r/40x40" appended.
        if (album.images != null && album.images.length > 0) {
            photosIndicator.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(album.owners[0].artistImage + "/r/40x40").noPlaceholder().transform(ovalTransformation).into(shadeArtist);
        }


        // Three or more owners show only the "and" view with its layout text; exactly two show
        // "and" plus the second name; one hides both. getSubTitle supplies the main artist line.
        if (album.owners.length > 2) {
            artistAnd.setVisibility(View.VISIBLE);
        } else if (album.owners.length == 2) {
            artistAnd.setVisibility(View.VISIBLE);
            secondArtist.setVisibility(View.VISIBLE);
            artistAnd.setText(R.string.and);
            secondArtist.setText(album.owners[1].artisticName);
        } else {
            artistAnd.setVisibility(View.GONE);
            secondArtist.setVisibility(View.GONE);
        }

        artist.setText(album.getSubTitle());

        // Both the artist name and its indicator open the first owner.
        final View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openArtist(0);

            }
        };

        artist.setOnClickListener(ocl);
        artistIndicator.setOnClickListener(ocl);

        secondArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openArtist(1);

            }
        });

        // The main photo uses the album's primary image with "/r/500x500" appended, replacing the
        // default cover set in onCreateView.
        Picasso.with(getActivity()).load(album.primaryImage + "/r/500x500").noPlaceholder().into(albumPhoto);


        if (land) {
            ViewGroup.LayoutParams lp = albumPhotoContainer.getLayoutParams();

            lp.width = lp.height;

            albumPhotoContainer.setLayoutParams(lp);
        }

        albumPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openAlbumPhotos();
            }
        });

        // When the adapter exists, the list is revealed and attached. The footer is refilled first
        // if its bucket size no longer matches the measured one, because setupAdapter creates it
        // with a size of 1.
        if (adapter != null) {
            reloader.setLoaded();
            if (land)
                root.setVisibility(View.VISIBLE);
            else
                tracksList.setVisibility(View.VISIBLE);
            if (footerAdapter.getBucketSize() != bucketSize)
                setupFooter();
            tracksList.setAdapter(adapter);
        } else {
            // Without an adapter the tracks request is started again; its flag blocks a duplicate
            // while one is pending.
            getTracks();
        }
    }

    /**
     * Works only online, after tracks are loaded, and when the album has at least one image; it
     * broadcasts a copy of the image URLs to open the photos fragment.
     */
    private void openAlbumPhotos() {
        String[] images = album.images;
        if (offline) return;
        if (tracks == null) return;
        if (images == null) return;
        if (images.length > 0) {
            Intent i = new Intent("uiEvent");
            i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
            i.putExtra("fragment", Constants.FRAGMENT_ALBUM_PHOTOS);
            i.putExtra("photos", Arrays.copyOf(images, images.length));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }
    }

    /**
     * tracksRequestDue keeps one request in flight and is cleared in both callbacks. When the
     * response arrives with no activity attached, activityWasNull defers adapter and UI setup to
     * onActivityCreated.
     */
    private void getTracks() {
        // While a request is pending, further calls return without doing anything.
        if (!tracksRequestDue) {
            tracksRequestDue = true;

            NetMan.with(getActivity()).load("https://api.beeptunes.com/service/album/album-playlist")
                    .setTag(AlbumDetails.class).addParameter("album", id)
                    .setListener(new Listener<String>() {
                        @Override
                        public void onResponse(String res) {
                            tracksRequestDue = false;

                            // A null parse result counts as a failed load and shows the reload
                            // view.
                            tracks = MyGson.parse(res, Track[].class);
                            if (tracks == null) {
                                reloader.setLoadFailed();
                            } else {
                                // Building the adapter needs the activity for inflaters and
                                // resources, so without one the work is deferred.
                                if (getActivity() != null) {
                                    setupAdapter();
                                    setupUi();
                                } else {
                                    activityWasNull = true;
                                }
                            }
                        }
                    }).setErrorListener(new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    tracksRequestDue = false;
                    reloader.setLoadFailed();
                }
            }).commit();
        }
    }

    /**
     * Track rows come first and the footer second. The footer starts with no albums, a bucket size
     * of 1 and an empty count array, and setupFooter fills it when same-genre albums arrive.
     */
    private void setupAdapter() {
        adapter = new MergeAdapter();

        TracksListAdapter trackListAdapter = new TracksListAdapter(getActivity(), tracks);

        adapter.addAdapter(trackListAdapter);

        footerAdapter = new FooterAlbumsAdapter(getActivity(), new ArrayList<MediaMaterial>(),
                1, new int[]{},
                getResources().getColor(R.color.mainBackground));
        adapter.addAdapter(footerAdapter);
    }

    private void getSameGenreAlbums() {
        if (sameGenre == null) {
            // Random offset from 0 to 4 into the same-genre results: Math.random() of 0.73 gives
            // 3. The request asks for maxBucketSize albums.
            int begin = (int) (Math.random() * 5);

            // There is no error listener, so a failure leaves sameGenre null and the footer empty;
            // a later setupUi asks again.
            NetMan.with(getActivity()).load("https://api.beeptunes.com/service/album/same-genre")
                    .setTag(AlbumDetails.class).addParameter("album", id)
                    .addParameter("begin", begin).addParameter("total", maxBucketSize)
                    .setListener(new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            sameGenre = MyGson.parse(response, Album[].class);

                            setupFooter();
                        }
                    }).commit();
        }
    }

    /**
     * Asks for the first owner's albums, sending an empty artist when owners is null, and refills
     * the footer from the response; it returns at once when sameArtist is already set.
     */
    private void getSameArtistAlbums() {
        if (sameArtist != null) return;

        NetMan.with(getActivity()).load("https://api.beeptunes.com/service/artist/albums")
                .setTag(AlbumDetails.class).addParameter("album", id)
                .addParameter("artist", album.owners != null ? album.owners[0].id : "")
                .addParameter("begin", 0).addParameter("total", maxBucketSize)
                .setListener(new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sameArtist = MyGson.parse(response, Album[].class);
                        setupFooter();
                    }
                }).commit();
    }

    /**
     * Fills the footer with one row of same-genre albums, at most max(bucketSize, 2). With
     * bucketSize 3 and 8 albums, the first 3 are used and countArray is [3]. An empty result
     * returns early and leaves the footer unchanged.
     */
    private void setupFooter() {
        ArrayList<MediaMaterial> materials = new ArrayList<MediaMaterial>();

        int bucketSizeApproximation = bucketSize;

        if (sameGenre != null) {
            int gl = sameGenre.length;

            if (gl == 0) return;

            bucketSizeApproximation = bucketSize > 2 ? bucketSize : 2;
            if (gl > bucketSizeApproximation)
                gl = bucketSizeApproximation;

            materials.addAll(Arrays.asList(sameGenre).subList(0, gl));

            int[] countArray = new int[1];
            countArray[0] = gl;

            // The adapter gets bucketSize, not the approximation: with bucketSize 1 and 5 albums,
            // 2 albums fill two rows of one.
            footerAdapter.refillData(materials, bucketSize, countArray);
        }

    }

    /**
     * Same pattern as getTracks: one request at a time, with the flag cleared in both callbacks
     * and a null parse treated as failure.
     */
    private void getAlbum() {
        if (!albumRequestDue) {
            albumRequestDue = true;

            NetMan.with(getActivity()).load("https://api.beeptunes.com/service/album/info")
                    .setTag(AlbumDetails.class).addParameter("id", id)
                    .setListener(new Listener<String>() {
                        @Override
                        public void onResponse(String res) {
                            albumRequestDue = false;

                            album = MyGson.parse(res, Album.class);
                            if (album == null) {
                                reloader.setLoadFailed();
                            } else {
                                // With album set, setupUi now gets past its album check and fills
                                // the header.
                                setupUi();
                            }
                        }
                    }).setErrorListener(new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    albumRequestDue = false;
                    reloader.setLoadFailed();
                }
            }).commit();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader drops any earlier results and runs both queries again: 2 for the track
        // rows, 3 for the header text.
        if (offline) {
            loaderManager = getLoaderManager();
            loaderManager.restartLoader(2, null, this);
            loaderManager.restartLoader(3, null, albumDataLoader);
        } else if (activityWasNull) {
            // Builds the deferred online UI once, only if no adapter was created meanwhile.
            if (adapter == null) {
                activityWasNull = false;
                setupAdapter();
                setupUi();
            }
        }

        // Online views report a screen named "/album/" plus the id to the app's analytics tracker.
        if (!offline) {
            Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.setScreenName("/album/" + id);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Works in dp. The usable width is the screen width in portrait and the difference between the
     * two sides in landscape. The larger side used for maxBucketSize is max(shorter side,
     * difference). At 800x1280dp portrait, width 800 and max 800 give bucketSize 6 and
     * maxBucketSize 6. If an element does not fit, the results fall back to 1 and 2.
     */
    void enableAutoMeasure(float minBucketElementWidthDip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidthInDip = dm.widthPixels / dm.density;
        float screenHeightInDip = dm.heightPixels / dm.density;

        float y = screenHeightInDip - screenWidthInDip;
        if (y < 0) y = -y;
        float actualWidth = screenWidthInDip <= screenHeightInDip ? screenWidthInDip : y;
        float min = screenHeightInDip < screenWidthInDip ? screenHeightInDip : screenWidthInDip;
        float max = min > y ? min : y;

        if (minBucketElementWidthDip >= actualWidth) {
            bucketSize = 1;
        } else {
            bucketSize = (int) (actualWidth / minBucketElementWidthDip);
        }

        if (minBucketElementWidthDip >= max) {
            maxBucketSize = 2;
        } else {
            maxBucketSize = (int) (max / minBucketElementWidthDip);
        }
    }

    /**
     * Loads the header text. Playlist pages read the playlist row, by name on page 8 or by id on
     * page 5, and other pages read the album row by id with MyMusicList.albumProjection.
     */
    LoaderCallbacks<Cursor> albumDataLoader = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            if (page == 5 || page == 8) {
                Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                String where;
                String[] whereArgs;
                if (page == 8) {               //for playlist car
                    where = "name= ?";
                    whereArgs = new String[]{getActivity().getResources().getString(R.string.carPlaylist)};
                } else {
                    where = MediaStore.Audio.Playlists._ID + " = ?";
                    whereArgs = new String[]{id};
                }
                String sortOrder = null;
                albumDataCursorLoader = new CursorLoader(getActivity(), uri, playlistProjection, where, whereArgs,
                        sortOrder);
            } else {
                Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                String where = MediaStore.Audio.Albums._ID + "=?";
                String[] whereArgs = new String[]{id};
                String sortOrder = null;
                albumDataCursorLoader = new CursorLoader(getActivity(), uri, MyMusicList.albumProjection,
                        where, whereArgs, sortOrder);
            }
            return albumDataCursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor c) {
            // With no cursor or no row, the header keeps the text from the layout.
            if (c == null)
                return;
            if (c.getCount() == 0)
                return;
            c.moveToFirst();
            if (page != 5 && page != 8) {
                artistName = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                artist.setText(artistName);
                // Album pages show the artist and "N Tracks" from the album row.
                String count = c.getInt(c.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS)) + " Tracks";
                year.setText(count);
            } else {

                artistName = c.getString(c.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                artist.setText(artistName);
                String count;
                // Page 8 stores the found playlist id in id so the count query and later member
                // queries use it.
                if (page == 8)   //for playlist car
                    id = "" + c.getLong(c.getColumnIndex(BaseColumns._ID));
                // The member count comes from a separate count(*) query; the cursor from that
                // query is closed right after its value is read.
                Cursor cc = getPlaylistSongsNumber(c, id);
                int songCount = cc.getInt(0);
                cc.close();
                count = songCount + "Track";
                year.setText(count);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            // Clears the name so setupOfflineUi does not show it again after the loader is reset.
            artistName = null;
        }

    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri uri;
        String[] projection;
        String where;
        String[] whereArgs;
        String sortOrder;
        if (page != 5 && page != 8) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = trackProjection;
            where = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
            whereArgs = new String[]{id};
            sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC";
        } else {
            if (page == 8) {  //for car playlist
                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                projection = playlistProjection;
                where = "name= ?";
                whereArgs = new String[]{getActivity().getResources().getString(R.string.carPlaylist)};

                // Page 8 finds the playlist id by name synchronously and reads the first row;
                // onCreateView created the playlist if it was missing.
                Cursor cursor = getActivity().getContentResolver().query(uri, projection, where, whereArgs, null);
                cursor.moveToFirst();
                id = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                cursor.close();
            }
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
            projection = playlistTrackProjection;
            where = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 ";
            whereArgs = null;
            sortOrder = null;
        }

        cursorLoader = new CursorLoader(getActivity(), uri, projection, where, whereArgs, sortOrder);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (cAdapter == null) {
            cAdapter = new CustomAdapter(getActivity(), c, 0);
            tracksList.setAdapter(cAdapter);
            reloader.setLoaded();
            if (land)
                root.setVisibility(View.VISIBLE);
            else
                tracksList.setVisibility(View.VISIBLE);
        } else {
            if (c != null)
                cAdapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (cAdapter != null)
            cAdapter.swapCursor(null);
        cAdapter = null;
    }

    /**
     * Binds offline track rows from a cursor. Column indexes are read once from the first cursor,
     * which holds because later cursors come from the same query.
     */
    private class CustomAdapter extends CursorAdapter {

        final int titleColumn;
        final int trackNumberColumn;
        final int durationColumn;
        /**
         * Left 0 on album pages, where column 0 is _ID in trackProjection; on playlist pages it
         * points to the _id column of the member rows.
         */
        int IdColumn;
        LayoutInflater inflater;
        /**
         * Album art URI prefix; the album id is appended to it.
         */
        static final String artUri = "content://media/external/audio/albumart/";
        StringBuilder sb = new StringBuilder();
        String TrackName;

        public CustomAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
            if (page != 5 && page != 8) {
                titleColumn = c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                trackNumberColumn = c.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK);
                durationColumn = c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            } else {
                titleColumn = c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                trackNumberColumn = c.getColumnIndex(MediaStore.Audio.Playlists.Members.TRACK);
                durationColumn = c.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION);
                IdColumn = c.getColumnIndex(MediaStore.Audio.Media._ID);
            }
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            holder.name.setText(c.getString(titleColumn));
            // Stores this row's id and title for the delete dialog opened by a long press.
            holder.id = c.getLong(IdColumn);
            holder.TrackName = c.getString(titleColumn);
            holder.number.setText(c.getString(trackNumberColumn));
            String duration = c.getString(durationColumn);
            // A null or non-numeric duration throws and is shown as "0:00".
            try {
                holder.duration.setText(Utilities.milliSecondsToTimer(Long.valueOf(duration)));
            } catch (Exception e) {
                holder.duration.setText("0:00");
            }
            Utilities.applyEnglishFont(context, holder.name);
            Utilities.applyEnglishFont(context, holder.number);
            Utilities.applyEnglishFont(context, holder.duration);
            // The cursor position doubles as the index into the identical query given to the
            // controller on click.
            holder.pos = c.getPosition();

            // Rebound on every bind so the listener uses this row's holder.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only a playlist page has member rows to remove.
                    if (page == 5 || page == 8)
                        deleteSongFromPlaylistDialog(holder.id + "", holder.TrackName);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Every row shares the one click listener and gets a holder as its tag.
            View v = inflater.inflate(R.layout.track_row_offline, parent, false);
            ViewHolder holder = new ViewHolder(v);
            v.setOnClickListener(ocl);
            v.setTag(holder);
            return v;
        }

        /**
         * Gives the controller the same query the list shows and the tapped position, so the index
         * points to the same track. On playlist pages, exceptions from this call are caught and
         * ignored.
         */
        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((ViewHolder) v.getTag()).pos;

                Uri uri;
                String where;
                String[] whereArgs = null;
                String sortOrder;

                if (page != 5 && page != 8) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    where = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
                    whereArgs = new String[]{id};
                    sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC";
                    musicController.setTracksQuery(uri, MusicService.trackProjection, where, whereArgs, sortOrder, false);
                    musicController.setTrackIndex(pos);
                } else {
                    try {
                        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
                        where = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";
                        musicController.setTracksQuery(uri, MusicService.playlistTrackProjection, where, whereArgs, null, false);
                        musicController.setTrackIndex(pos);
                    } catch (Exception e) {

                    }
                }
            }
        };

        private class ViewHolder {
            TextView name;
            TextView number;
            TextView duration;
            int pos;
            long id;
            String TrackName;

            public ViewHolder(View v) {
                name = (TextView) v.findViewById(R.id.trackName);
                number = (TextView) v.findViewById(R.id.trackNumber);
                duration = (TextView) v.findViewById(R.id.trackDuration);
            }
        }

        /**
         * Deletes the member row whose Members._ID equals audioId from the given playlist.
         */
        public void removeFromPlaylist(ContentResolver resolver, int audioId,
                                       long playlistID) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    playlistID);

            String where = MediaStore.Audio.Playlists.Members._ID + "=?";
            String[] whereArgs = new String[]{
                    audioId + ""
            };
            resolver.delete(uri, where, whereArgs);
        }

        /**
         * Asks for confirmation. On OK it deletes the member from playlist id and shows a toast
         * naming the song; the CursorLoader watches its content, so the list updates through
         * onLoadFinished.
         */
        private void deleteSongFromPlaylistDialog(final String audioID, final String toastText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeFromPlaylist(getActivity().getContentResolver(), Integer.parseInt(audioID), Long.parseLong(id));
                    sb.setLength(0);
                    sb.append(getActivity().getString(R.string.song)).append(" \"").append(toastText).append("\" ").append(getActivity().getString(R.string.songDeletedFromPlaylist));
                    Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                }
            }).setMessage(R.string.noticeDeleteSongFromPlaylist).create().show();
        }
    }

    /**
     * Online track rows, each with a listen bar scaled to the most played track.
     */
    public class TracksListAdapter extends BaseAdapter {

        Activity context;
        Track[] tracks;
        LayoutInflater inflater;
        /**
         * Starts at 1 so the progress division never divides by zero; with all counts at 0, every
         * bar shows 0.
         */
        int maxListenCount = 1;

        public TracksListAdapter(Activity c, Track[] t) {
            context = c;
            tracks = t;
            inflater = context.getLayoutInflater();


            for (int i = 0; i < tracks.length; i++) {

                if (tracks[i].listens > maxListenCount)
                    maxListenCount = tracks[i].listens;
            }
        }

        @Override
        public int getCount() {
            return tracks.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every real position is enabled; -1 is never passed here.
            return position != -1;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.track_row, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) v.findViewById(R.id.trackName);
                holder.listenCount = (TextView) v.findViewById(R.id.trackListenCount);
                holder.number = (TextView) v.findViewById(R.id.trackNumber);
                holder.listenProgress = (ProgressBar) v.findViewById(R.id.trackListenProgress);

                v.setTag(holder);

                v.setOnClickListener(ocl);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Track t = tracks[pos];

            holder.pos = pos;

            // Rows are numbered by position plus 1, not by a track field.
            holder.number.setText(String.valueOf(pos + 1));
            holder.listenCount.setText(String.valueOf(t.listens));
            holder.name.setText(t.name);
            // Listens as a percentage of the maximum: 30 listens with a maximum of 120 gives 25.
            int progress = t.listens * 100 / maxListenCount;

            holder.listenProgress.setProgress(progress);
            return v;
        }

        /**
         * Gives the controller a copy of all tracks and the tapped index.
         */
        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = ((ViewHolder) v.getTag()).pos;
                ArrayList<Track> tracksList = new ArrayList<Track>();
                tracksList.addAll(Arrays.asList(tracks));
                musicController.setTracksList(tracksList);
                musicController.setTrackIndex(pos);
            }
        };

        private class ViewHolder {
            TextView name;
            TextView number;
            TextView listenCount;
            ProgressBar listenProgress;
            int pos;
        }

    }


    /**
     * Footer grid of related albums under one header; headerIds has a single entry, so getHeader
     * works only for position 0.
     */
    public class FooterAlbumsAdapter extends BucketHeaderListAdapter<MediaMaterial> {
        LayoutInflater inflater;
        public static final int POSITION_SAME_ARTIST = 0;
        public static final int POSITION_SAME_GENRE = 1;
        final int[] headerIds = new int[]{
                R.string.sameGenreAlbums,
        };
        StringBuilder sb = new StringBuilder();

        public FooterAlbumsAdapter(Activity ctx, List<MediaMaterial> elements,
                                   Integer bktSize, int[] countArray, int bucketColor) {
            super(ctx, elements, bktSize, countArray, bucketColor);
            inflater = ctx.getLayoutInflater();

            bucketSize = bktSize;
        }

        @Override
        protected View getBucketElement(int position,
                                        MediaMaterial media, View convertView) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                // A bucket size of 1 uses the list row layout, and any other size uses the grid
                // cell.
                if (bucketSize == 1)
                    v = inflater.inflate(R.layout.album_list_item, null);
                else
                    v = inflater.inflate(R.layout.album_grid_item, null);

                v.setOnClickListener(ocl);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.title.setText(media.getTitle());
            holder.subTitle.setText(media.getSubTitle());
            holder.contentIntent = media.getContentIntent();
            holder.media = media;
            sb.setLength(0);
            sb.append(media.getImageUrl());
            sb.append("/r/240x240");
            // Picasso shows the default cover until the image with "/r/240x240" appended loads.
            Picasso.with(AlbumDetails.this.getActivity()).load(sb.toString()).placeholder(R.drawable.default_cover).fit().into(holder.image);
            return v;
        }

        @Override
        protected View getHeader(int position, View convertView) {
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.grid_view_headers, null);
            }

            RelativeLayout rv = (RelativeLayout) v.findViewById(R.id.header);
            // The header is tinted and its tap target opens the album's first genre.
            rv.setBackgroundColor(getResources().getColor(R.color.sameGenreAlbumsColor));
            TextView title = (TextView) v.findViewById(R.id.gridHeader);
            View clickie = v.findViewById(R.id.gridHeaderClickie);
            title.setText(headerIds[position]);
            clickie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGenre();
                }
            });

            return v;
        }

        private OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ((ViewHolder) v.getTag()).contentIntent;

                // An intent whose "message" extra is "playbackToggle" plays that item alone as a
                // one-track list; the item is cast to Track for this. Any other intent is
                // broadcast locally.
                if (i.getStringExtra("message") != null && i.getStringExtra("message").equals("playbackToggle")) {
                    MusicController musicController = MediaMasterControl.getInstance(getActivity());
                    Track t = (Track) ((ViewHolder) v.getTag()).media;
                    ArrayList<Track> tracks = new ArrayList<Track>();
                    tracks.add(t);
                    musicController.setTracksList(tracks);
                    musicController.setTrackIndex(0);

                } else
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

            }
        };

        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView subTitle;

            Intent contentIntent;
            MediaMaterial media;

            public ViewHolder(View v) {
                image = (ImageView) v.findViewById(R.id.listAlbumPhoto);
                title = (TextView) v.findViewById(R.id.listAlbumName);
                subTitle = (TextView) v.findViewById(R.id.listAlbumArtist);
            }
        }
    }

}
