/*
 * Shows one artist's page: a header with a round photo, a blurred background, the name, a like
 * toggle with its count and a collapsible biography, above a list of the artist's creations
 * grouped by role. onCreateView builds the views and calls setViews, which fetches the artist when
 * none is held. Once the artist arrives, setViews fills the header, checks the like state and
 * loads the creations, whose parsed result feeds setupAdapter. Only the artist request and the
 * like requests carry the class tag, so onStop cancels just those, and onStart asks for the artist
 * again if its request was cut off. ReloadView shows load failures and calls back into reload,
 * which re-runs setViews.
 */
package ir.pelretro.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Artist;
import ir.pelretro.app.DataClasses.CreationsByRole;
import ir.pelretro.app.DataClasses.MediaMaterial;
import ir.pelretro.app.DataClasses.Success;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.pelretro.app.ui.BucketHeaderListAdapter;
import ir.pelretro.app.ui.ExpandableLayout;
import ir.pelretro.app.ui.ReloadView;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ArtistFragment extends Fragment implements ReloadView.ReloadController {

    /**
     * Width handed to the adapter's enableAutoMeasure, both when the adapter is first built and
     * when an existing adapter is reattached to a recreated list.
     */
    private static final int BUCKET_WIDTH = 230;
    CustomAdapter adapter;
    ListView albumsList;
    Artist artist;
    ImageView artistImage;
    TextView artistName;
    ImageView background;
    TextView biography;
    ExpandableLayout biographyRoot;
    /**
     * Cache of the blurred crop of the photo; while it is set, later photo loads reuse it instead
     * of blurring again, and it is null when the blur failed.
     */
    Bitmap blurredPhoto;
    ToggleButton btnLike;
    CreationsByRole creations;
    View header;
    String id;
    TextView likeCount;
    ReloadView reloader;
    boolean expanded = true;
    /**
     * Set when the creations arrive while no activity is attached; onActivityCreated then builds
     * the adapter it could not build at that time.
     */
    boolean activityWasNull = false;
    // artistLoading: the artist request is in flight. artistCancelled: onStop cancelled it, and
    // onStart asks again unless a new view already did.
    boolean artistLoading, artistCancelled;
    /**
     * Records whether the pending request is a like or an unlike, so the response handlers know
     * which state to confirm or roll back and which way to move the count.
     */
    private boolean lastLikeWasActuallyALike = true;
    int[] colors = new int[4];

    /**
     * The id goes into the arguments bundle under "id", where onCreateView reads it back, so it
     * survives the fragment being recreated by the system.
     */
    public static ArtistFragment newInstance(String id) {
        ArtistFragment f = new ArtistFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The header is inflated on its own, with no parent, so it can be added to the list as a
        // scrolling header row rather than placed in the layout.
        this.header = inflater.inflate(R.layout.artist_fragment_header, null);
        this.artistImage = (ImageView) this.header.findViewById(R.id.artistPhoto);
        this.background = (ImageView) this.header.findViewById(R.id.artistBackground);
        this.artistName = (TextView) this.header.findViewById(R.id.artistName);
        this.biography = (TextView) this.header.findViewById(R.id.artistBiography);
        this.biographyRoot = (ExpandableLayout) this.header.findViewById(R.id.biographyRoot);
        this.btnLike = (ToggleButton) this.header.findViewById(R.id.btnLike);
        this.likeCount = (TextView) this.header.findViewById(R.id.likeCount);
        this.btnLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processLikeRequest();
            }
        });
        this.biographyRoot.setOnExpandListener(new ExpandableLayout.OnExpandListener() {

            @Override
            public void onExpand(View handle, View content) {
                ((Button) handle).setText(R.string.less);
            }

            @Override
            public void onCollapse(View handle, View content) {
                ((Button) handle).setText(R.string.more);
            }
        });
        View v = inflater.inflate(R.layout.artist_fragment, null);
        this.albumsList = (ListView) v.findViewById(R.id.artistAlbums);
        // The header is added here, before setViews gives the list any adapter.
        this.albumsList.addHeaderView(this.header);
        this.reloader = (ReloadView) v.findViewById(R.id.reloader);
        this.reloader.setCallback(this);
        // Read before setViews, because getArtist and the later requests send this id as a
        // parameter.
        this.id = getArguments().getString("id");
        // A fresh view starts its own fetch through setViews, so a stale cancelled flag must not
        // make onStart fetch a second time.
        this.artistCancelled = false;
        setViews();
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels by tag, which drops a pending artist request and a pending like request; the
        // like-state and creations requests carry no tag and keep running.
        NetMan.with(getActivity()).cancel(ArtistFragment.class);
        // Example: stopping while the artist request is in flight gives artistLoading true, so
        // artistCancelled becomes true and the next onStart calls getArtist again; stopping after
        // it finished leaves both false.
        this.artistCancelled = this.artistLoading;
        this.artistLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.artistCancelled) {
            this.artistCancelled = false;
            getArtist();
        }
    }

    /**
     * Callback from ReloadView; with an artist already held it only redraws the header, and it
     * refetches the creations only if no adapter was built.
     */
    public void reload() {
        setViews();
    }

    /**
     * Marks the request as in flight so onStop can tell whether cancelling it cut off a load; both
     * the response handler and the error handler clear the flag.
     */
    private void getArtist() {
        this.artistLoading = true;
        NetMan.with(getActivity()).load("https://api.musicstore.example/service/artist/info").setTag(ArtistFragment.class)
                .addParameter("id", this.id).setListener(new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        ArtistFragment.this.artistLoading = false;
                        ArtistFragment.this.artist = MyGson.parse(res, Artist.class);
                        // A response that does not parse into an Artist is handled like a network
                        // error, by showing the reload view's failed state.
                        if (ArtistFragment.this.artist == null) {
                            ArtistFragment.this.reloader.setLoadFailed();
                        } else {
                            ArtistFragment.this.setViews();
                        }
                    }
                }).setErrorListener(new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ArtistFragment.this.artistLoading = false;
                        ArtistFragment.this.reloader.setLoadFailed();
                    }
                }).commit();
    }

    /**
     * Either starts a fetch, when no artist is held, or renders the held artist; getArtist's
     * success path calls back here, so the second branch runs once the data is in.
     */
    private void setViews() {
        if (this.artist == null) {
            getArtist();
        } else {
            this.reloader.setLoaded();
            this.albumsList.setVisibility(View.VISIBLE);
            this.artistName.setText(this.artist.artisticName);
            this.likeCount.setText(this.artist.likeCount + "");
            checkLikeState();
            // Without a biography the collapsible block keeps whatever visibility the layout gives
            // it.
            if (this.artist.biography != null) {
                this.biographyRoot.setVisibility(View.VISIBLE);
                this.biography.setText(this.artist.biography + "\n\n");
            }
            // The oval transformation crops the fitted photo, or the default picture, into a
            // circle.
            Transformation circle = new RoundedTransformationBuilder().oval(true).build();
            if (this.artist.artistImage == null) {
                Picasso.with(getActivity()).load(R.drawable.default_user).fit()
                        .transform(circle).into(this.artistImage);
            } else {
                Picasso.with(getActivity()).load(this.artist.artistImage).fit()
                        .transform(circle).into(this.artistImage, new Callback() {

                            @Override
                            public void onSuccess() {
                                // The blur runs only once per fragment and needs an attached
                                // activity for its RenderScript context and a drawable to read; in
                                // every other case the cached blur is shown, which is null if no
                                // blur has been made yet.
                                if (ArtistFragment.this.blurredPhoto == null && ArtistFragment.this.getActivity() != null
                                        && ArtistFragment.this.artistImage.getDrawable() != null) {
                                    // The cast relies on Picasso having set a BitmapDrawable on
                                    // the view.
                                    new BlurAct(((BitmapDrawable) ArtistFragment.this.artistImage
                                            .getDrawable()).getBitmap(), ArtistFragment.this
                                                    .getActivity()).execute();
                                } else {
                                    ArtistFragment.this.background
                                            .setImageBitmap(ArtistFragment.this.blurredPhoto);
                                }
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
            // With no adapter the creations are fetched and the adapter is built in setupAdapter;
            // with one, as after the view was recreated, the existing adapter is put on the new
            // list.
            if (this.adapter == null) {
                loadAlbumList();
            } else {
                this.adapter.enableAutoMeasure(BUCKET_WIDTH);
                this.albumsList.setAdapter(this.adapter);
            }
        }
    }

    /**
     * Runs only for a logged-in user; the button stays disabled and dimmed until the answer comes
     * back. A missing or unparsable answer, or success false, shows it unchecked, and a network
     * error leaves its checked state unchanged.
     */
    private void checkLikeState() {
        if (AppConfig.loggedIn) {
            this.btnLike.setEnabled(false);
            this.btnLike.setAlpha(0.3f);
            NetMan.with(getActivity()).load("https://api.musicstore.example/service/artist/user-has-liked")
                    .addParameter("artist", this.id).setListener(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String res) {
                            Success s = MyGson.parse(res, Success.class);
                            if (s == null || !s.success) {
                                ArtistFragment.this.btnLike.setChecked(false);
                            } else {
                                ArtistFragment.this.btnLike.setChecked(true);
                            }
                            ArtistFragment.this.btnLike.setAlpha(1.0f);
                            ArtistFragment.this.btnLike.setEnabled(true);
                        }

                    }).setErrorListener(new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ArtistFragment.this.btnLike.setAlpha(1.0f);
                            ArtistFragment.this.btnLike.setEnabled(true);
                        }
                    }).commit();
        }
    }

    /**
     * A ToggleButton flips its checked state before calling the click listener, so isChecked here
     * is the state the user asked for: checked sends a like, unchecked an unlike.
     */
    private void processLikeRequest() {
        if (AppConfig.loggedIn) {
            this.btnLike.setEnabled(false);
            this.btnLike.setAlpha(0.3f);
            // Cancelling the class tag drops any earlier like request and also a pending artist
            // request.
            NetMan.with(getActivity()).cancel(ArtistFragment.class);
            String url;
            if (this.btnLike.isChecked()) {
                this.lastLikeWasActuallyALike = true;
                url = "https://api.musicstore.example/service/artist/like";
            } else {
                this.lastLikeWasActuallyALike = false;
                url = "https://api.musicstore.example/service/artist/unlike";
            }
            NetMan.with(getActivity()).load(url).addParameter("id", this.id).setTag(ArtistFragment.class)
                    .setListener(new Response.Listener<String>() {

                        @Override
                        public void onResponse(String res) {
                            Log.d("LIKE_REQUEST", res);
                            Success s = MyGson.parse(res, Success.class);
                            // On success the toggle is set to the requested state and the local
                            // count moves by one without a refetch; for example, a count of 10
                            // becomes 11 after a like and 9 after an unlike.
                            if (s.success) {
                                ArtistFragment.this.btnLike
                                        .setChecked(ArtistFragment.this.lastLikeWasActuallyALike);
                                if (ArtistFragment.this.lastLikeWasActuallyALike) {
                                    ArtistFragment.this.artist.likeCount++;
                                } else {
                                    ArtistFragment.this.artist.likeCount--;
                                }
                                ArtistFragment.this.likeCount
                                        .setText(ArtistFragment.this.artist.likeCount + "");
                                // Only likes are sent to analytics, labelled with the artist id.
                                if (ArtistFragment.this.lastLikeWasActuallyALike) {
                                    Tracker tr = ((MyApplication) ArtistFragment.this.getActivity()
                                            .getApplication())
                                                    .getTracker(
                                                            MyApplication.TrackerName.APP_TRACKER);
                                    tr.send(new HitBuilders.EventBuilder()
                                            .setCategory("social").setAction("like artist")
                                                    .setLabel(ArtistFragment.this.id).build());
                                }
                            } else {
                                // A refused request puts the toggle back to the state it had
                                // before the click.
                                ArtistFragment.this.btnLike
                                        .setChecked(!ArtistFragment.this.lastLikeWasActuallyALike);
                            }
                            ArtistFragment.this.btnLike.setAlpha(1.0f);
                            ArtistFragment.this.btnLike.setEnabled(true);
                        }
                    }).setErrorListener(new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ArtistFragment.this.btnLike
                                    .setChecked(!ArtistFragment.this.lastLikeWasActuallyALike);
                            ArtistFragment.this.btnLike.setAlpha(1.0f);
                            ArtistFragment.this.btnLike.setEnabled(true);
                            if (ArtistFragment.this.getActivity() != null) {
                                Toast.makeText(ArtistFragment.this.getActivity(),
                                        R.string.errorGeneral, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).commit();
        } else {
            // Not logged in: toggling again undoes the flip the click made, then a local broadcast
            // asks the hosting UI to show the login notice dialog.
            this.btnLike.toggle();
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new Intent("uiEvent").putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE)
                            .putExtra("mode", Constants.NOTICE_LOGIN).putExtra("messageId",
                                    R.string.functionNeedsLogin));
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Finishes the adapter setup that setupAdapter put off because no activity was attached
        // when the creations arrived.
        if (this.activityWasNull) {
            this.activityWasNull = false;
            setupAdapter();
        }
        // Sends a screen view named "/artist/" plus the id each time the activity is created for
        // this fragment.
        Tracker t = ((MyApplication) getActivity().getApplication())
                .getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("/artist/" + this.id);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * createMaterials is called before materials and countArray are handed to the adapter; without
     * an activity the work is put off by setting activityWasNull.
     */
    private void setupAdapter() {
        if (getActivity() != null) {
            this.creations.createMaterials();
            this.adapter = new CustomAdapter(getActivity(), this.creations.materials,
                    this.creations.countArray);
            this.adapter.enableAutoMeasure(BUCKET_WIDTH);
            this.albumsList.setAdapter(this.adapter);
            return;
        }
        this.activityWasNull = true;
    }

    /**
     * This request has no tag, so onStop does not cancel it; an unparsable response or an error
     * shows the reload view's failed state.
     */
    private void loadAlbumList() {
        NetMan.with(getActivity()).load("https://api.musicstore.example/service/artist/creations-by-role")
                .addParameter("artist", this.id).setListener(new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        ArtistFragment.this.creations = MyGson.parse(res,
                                CreationsByRole.class);
                        if (ArtistFragment.this.creations == null) {
                            ArtistFragment.this.reloader.setLoadFailed();
                        } else {
                            ArtistFragment.this.setupAdapter();
                        }
                    }
                }).setErrorListener(new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ArtistFragment.this.reloader.setLoadFailed();
                    }
                }).commit();
    }

    /**
     * Blurs the centre of the artist photo off the UI thread and shows it as the header
     * background.
     */
    private class BlurAct extends AsyncTask<Void, Void, Bitmap> {

        Bitmap blurrable;
        Context context;

        public BlurAct(Bitmap toBeBlurred, Context context) {
            this.blurrable = toBeBlurred;
            this.context = context;
        }

        protected Bitmap doInBackground(Void... params) {
            // Crops the centre half in each direction; for example, an 800x600 photo gives w 200
            // and h 150, so the crop starts at (200,150) and is 400x300.
            int w = this.blurrable.getWidth() / 4;
            int h = this.blurrable.getHeight() / 4;
            Bitmap zone = Bitmap.createBitmap(this.blurrable, w, h, w * 2, h * 2);
            Bitmap blurred = null;
            try {
                RenderScript rs = RenderScript.create(this.context);
                Allocation alloc = Allocation.createFromBitmap(rs, zone);
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, alloc.getElement());
                // ScriptIntrinsicBlur accepts radii from above 0 up to 25.
                blur.setRadius(12.0f);
                blur.setInput(alloc);
                blurred = Bitmap.createBitmap(zone.getWidth(), zone.getHeight(), zone.getConfig());
                Allocation outAlloc = Allocation.createFromBitmap(rs, blurred);
                blur.forEach(outAlloc);
                outAlloc.copyTo(blurred);
                rs.destroy();
            } catch (Exception e) {
            } finally {
                // The crop is only blur input, so it is recycled whether or not the blur
                // succeeded.
                if (zone != null) {
                    zone.recycle();
                }
            }
            return blurred;
        }

        /**
         * Runs on the UI thread. A null result is stored too, which clears the background and lets
         * the next photo load try the blur again.
         */
        protected void onPostExecute(Bitmap blurred) {
            ArtistFragment.this.blurredPhoto = blurred;
            if (blurred != null) {
                ArtistFragment.this.background.setImageBitmap(blurred);
            } else {
                ArtistFragment.this.background.setImageDrawable(null);
            }
        }
    }

    /**
     * Lists the creations in buckets, each with a header naming the role, and turns a click on an
     * item into playback or a local broadcast.
     */
    private class CustomAdapter extends BucketHeaderListAdapter<MediaMaterial> {

        LayoutInflater inflater;
        StringBuilder sb = new StringBuilder();
        private View.OnClickListener ocl = new View.OnClickListener() {

            // Reads the row's holder at click time, so a recycled row acts on the media it
            // currently shows rather than on the media it was created for.
            public void onClick(View v) {
                Intent i = ((ViewHolder) v.getTag()).contentIntent;
                if (i.getStringExtra("message") != null
                        && i.getStringExtra("message").equals("playbackToggle")) {
                    // A "playbackToggle" intent plays just that track, as a one-item list started
                    // at index 0.
                    MusicController musicController = MediaMasterControl
                            .getInstance(ArtistFragment.this.getActivity());
                    // The cast assumes any item whose intent asks for playbackToggle is a Track.
                    Track t = (Track) ((ViewHolder) v.getTag()).media;
                    ArrayList<Track> tracks = new ArrayList<>();
                    tracks.add(t);
                    musicController.setTracksList(tracks);
                    musicController.setTrackIndex(0);
                } else {
                    LocalBroadcastManager.getInstance(ArtistFragment.this.getActivity())
                            .sendBroadcast(i);
                }
            }
        };

        private class ViewHolder {

            Intent contentIntent;
            MediaMaterial media;
            ImageView image;
            TextView name;

            public ViewHolder(View v) {
                this.image = (ImageView) v.findViewById(R.id.listAlbumPhoto);
                this.name = (TextView) v.findViewById(R.id.listAlbumName);
                // Every row hides its artist label.
                v.findViewById(R.id.listAlbumArtist).setVisibility(View.GONE);
            }
        }

        public CustomAdapter(Activity ctx, List<MediaMaterial> elements, int[] countArray) {
            super(ctx, elements, countArray);
            // Buckets are drawn in the main background colour.
            this.bucketColor = ArtistFragment.this.getResources().getColor(R.color.mainBackground);
            this.inflater = ctx.getLayoutInflater();
        }

        /**
         * headerIds is indexed by header position; the owner role is titled as the albums section
         * and every other role as tracks followed by the role's name. The header's button is
         * hidden each time, since recycled headers may be reused.
         */
        protected View getHeader(int position, View convertView) {
            View v = convertView;
            if (v == null) {
                v = this.inflater.inflate(R.layout.grid_view_headers, null);
            }
            TextView title = (TextView) v.findViewById(R.id.gridHeader);
            v.findViewById(R.id.btnGridHeader).setVisibility(View.GONE);
            if (ArtistFragment.this.creations.headerIds[position] == R.string.roleOwner) {
                title.setText(R.string.albums);
            } else {
                title.setText(ArtistFragment.this.getString(R.string.tracks) + " - "
                        + ArtistFragment.this.getString(ArtistFragment.this.creations.headerIds[position]));
            }
            return v;
        }

        public View getBucketElement(int pos, MediaMaterial media, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                // Falls back to the activity's inflater service in case the inflater field is
                // null.
                if (this.inflater == null) {
                    this.inflater = (LayoutInflater) ArtistFragment.this.getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = this.inflater.inflate(R.layout.album_list_item, null);
                // The click listener and holder are attached once, when the row is inflated, and
                // reused when the row is recycled.
                convertView.setOnClickListener(this.ocl);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(media.getTitle());
            holder.contentIntent = media.getContentIntent();
            holder.media = media;
            // One StringBuilder is shared across calls and cleared first; the size suffix is
            // appended to the image URL, and Picasso then resizes the result to 150x150 for the
            // row.
            this.sb.setLength(0);
            this.sb.append(media.getImageUrl());
            this.sb.append("/r/240x240");
            Picasso.with(ArtistFragment.this.getActivity()).load(this.sb.toString()).resize(150, 150)
                    .into(holder.image);
            return convertView;
        }
    }
}
