/*
 * Shows a home screen made of a pinned-section list of media rows and a grid of track tiles, all
 * fetched over the network. onCreateView first measures the screen into bucket counts. It then
 * reattaches the existing adapter, rebuilds one from the cached HomeResult, or calls loadData.
 * loadData fetches the home payload sized by maxBucketSize, and a second request fills
 * lastPlaylists before prepareAndSetAdapter builds CustomAdapter; a failure at either step puts
 * the reloader into its failed state, and its reload callback runs loadData again. onStop cancels
 * the tagged home request, and onStart repeats it only if it was cut off; clicks on items go
 * through CustomCliclListener, which broadcasts the item's intent or builds a play queue.
 */
package ir.pelretro.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Album;
import ir.pelretro.app.DataClasses.HomeResult;
import ir.pelretro.app.DataClasses.MediaMaterial;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.DataClasses.updateCheck;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.R;
import ir.pelretro.app.analytics.Analytics;
import ir.pelretro.app.ui.HomeTabBucketAdapter;
import de.halfbit.pinnedsection.PinnedSectionListView;
import ir.pelretro.app.ui.ReloadView;
import ir.pelretro.app.ui.ToggleHeaderView;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class HomeTab extends Fragment implements ReloadView.ReloadController {
    /**
     * MAX_GRID_SIZE is the smallest totalTrack value loadData asks for; MIN_BUCKET_SIZE is the
     * minimum element width in dip passed to enableAutoMeasure.
     */
    public static final int MAX_GRID_SIZE = 10;
    public static final int MIN_BUCKET_SIZE = 150;
    private static final int ADS_INTERVAL = 30000;
    /**
     * bucketSize is the number of elements per row across the current width; maxBucketSize is that
     * number across the longer screen side. bucketWidth and tileWidth are in pixels and are set by
     * enableAutoMeasure.
     */
    int bucketSize = 1, maxBucketSize = 1, bucketWidth = MIN_BUCKET_SIZE, tileWidth;
    ReloadView reloader;
    PinnedSectionListView albumList;
    CustomAdapter adapter;
    HomeResult homeResult;
    View footer;
    /**
     * One buffer builds the image URLs for both adapters; each use clears it with setLength(0)
     * first, so text from the previous URL never carries over.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Set when prepareAndSetAdapter runs before the fragment has an activity; onActivityCreated
     * clears it and builds the adapter again.
     */
    boolean activityWasNull = false;
    // homeLoading: the home request is in flight. homeCancelled: onStop cancelled it, and onStart
    // asks again unless a new view already did.
    boolean homeLoading, homeCancelled;

    Timer adsTimer = null;
    public static HomeTab newInstance() {
        return new HomeTab();
    }
    
    /**
     * Walks the manager's fragment list and keeps the last non-null entry, then returns that
     * fragment's class name.
     */
    private String getCurrentFragment() {
        FragmentManager fm = getFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        Fragment fragment = null;
        for (Fragment f : fragments) {
            if (f != null)
                fragment = f;
        }
        return fragment.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_tab, null);
        albumList = (PinnedSectionListView) v.findViewById(R.id.albumList);
        albumList.setShadowVisible(false);
        reloader = (ReloadView) v.findViewById(R.id.reloader);
        albumList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Measuring before the adapter check makes bucketSize match the current orientation when
        // it is compared with the adapter's bucket size.
        enableAutoMeasure(MIN_BUCKET_SIZE);
        reloader.setCallback(this);
        // A fresh view clears any pending retry, so onStart does not send a second request; the
        // branches below decide whether to load.
        homeCancelled = false;
        if (adapter != null) {
            // The bucket size is unchanged, so the old adapter's rows still fit and it is
            // reattached without a network call.
            if(bucketSize == adapter.getBucketSize()){
                adapter.enableAutoMeasure(MIN_BUCKET_SIZE);
                albumList.setAdapter(adapter);
                albumList.setVisibility(View.VISIBLE);
                reloader.setLoaded();
            }else{
                // The width changed, for example on rotation. The cached result is reused only
                // when its capacity covers the new bucketSize; otherwise it is dropped and fetched
                // again.
                if(homeResult != null && homeResult.getCapacity()>= bucketSize)
                    prepareAndSetAdapter();
                else {
                    homeResult = null;
                    enableAutoMeasure(MIN_BUCKET_SIZE);
                    loadData();
                }
            }
        } else
            loadData();
        return v;
    }

    /**
     * The footer sends a local "uiEvent" broadcast asking the host to open the genre list
     * fragment, and is appended below the list.
     */
    private void addMusicGenresFooterButton(LayoutInflater inflater) {
        footer = inflater.inflate(R.layout.home_tab_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                i.putExtra("fragment", Constants.FRAGMENT_GENRE_LIST);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        });
        albumList.addFooterView(footer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter build was put off because getActivity() returned null; now that the activity
        // exists, it runs again.
        if (activityWasNull) {
            activityWasNull = false;
            prepareAndSetAdapter();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For example, on a 360x640 dip screen with density 2 and a minimum of 150: bucketSize = 2,
     * maxBucketSize = int(640/150) = 4, bucketWidth = int(360/2*2) = 360 px, and tileWidth =
     * int(360/3*2) = 240 px.
     */
    void enableAutoMeasure(float minBucketElementWidthDip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidthInDip = dm.widthPixels / dm.density;
        float screenHeightInDip = dm.heightPixels / dm.density;
        float x;
        // x is the longer side. Basing maxBucketSize on it makes loadData ask for enough items to
        // fill the widest row in either orientation.
        if (screenHeightInDip > screenWidthInDip)
            x = screenHeightInDip;
        else
            x = screenWidthInDip;
        
        // When the minimum width is at least the screen width, this guard keeps bucketSize at 1,
        // so the divisions below never divide by zero.
        if(minBucketElementWidthDip >= screenWidthInDip)
            bucketSize = 1;
        else
            bucketSize = (int)(screenWidthInDip / minBucketElementWidthDip);
        if(minBucketElementWidthDip >= x){
            maxBucketSize = 1; 
        }else
            maxBucketSize = (int)(x / minBucketElementWidthDip);
        
        // The dip width is divided by the count and then multiplied by density to get pixels.
        // tileWidth splits the width into bucketSize + 1 columns, matching the grid's column
        // count.
        bucketWidth = (int)(screenWidthInDip / bucketSize * dm.density);
        tileWidth = (int)(screenWidthInDip / (bucketSize + 1) * dm.density);
    }

    @Override
    public void reload() {
        loadData();
    }

    /**
     * Builds the adapter from homeResult, sliced for the current bucketSize. Any exception,
     * including the NullPointerException from a null homeResult, is logged to Crashlytics together
     * with both bucket sizes and the serialized result; the cache is then cleared and the data
     * fetched again.
     */
    private void prepareAndSetAdapter() {
        if (getActivity() != null){
            try{
                adapter = new CustomAdapter(getActivity(), homeResult.getMediaMaterials(bucketSize), bucketSize, homeResult.getGridTracks());
            }catch(Exception e){
                Gson gson = new GsonBuilder().create();
                Crashlytics.log(Log.ERROR, "GET_MATERIALS",bucketSize + " " + maxBucketSize + " " + (homeResult != null ? gson.toJson(homeResult) : "NULL"));
                Crashlytics.logException(e);
                homeResult = null;
                enableAutoMeasure(MIN_BUCKET_SIZE);
                loadData();
                return;
            }
            // The list becomes visible only after a successful build, and the reloader then
            // switches to its loaded state.
            albumList.setAdapter(adapter);
            albumList.setVisibility(View.VISIBLE);
            reloader.setLoaded();
        } else {
            // No activity yet, so the build is left to onActivityCreated.
            activityWasNull = true;
        }
    }
    
    /**
     * total is twice maxBucketSize, and totalTrack is the larger of maxBucketSize + 1 and
     * MAX_GRID_SIZE. For example, maxBucketSize 4 requests 8 items and 10 tracks; maxBucketSize 12
     * requests 24 items and 13 tracks.
     */
    public void loadData(){
        homeLoading = true;
        NetMan.with(getActivity())
        .load("https://api.beeptunes.com/service/home/headphone")
        .addParameter("total", maxBucketSize * 2)
        .addParameter("totalTrack", (maxBucketSize + 1) > MAX_GRID_SIZE ? maxBucketSize + 1 : MAX_GRID_SIZE)
        .setTag(HomeTab.class)
        .setListener(new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                homeLoading = false;
                // A response that does not parse gives null and is treated as a failure, so the
                // user can retry.
                homeResult = MyGson.parse(res, HomeResult.class);
                if(homeResult == null){
                    reloader.setLoadFailed();
                    return;
                }
                // The adapter is built only after the playlists request finishes, so homeResult is
                // complete when it is sliced.
                loadLastPlaylistsAndprepareAndSetAdapter();
            }
        })
        .setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                homeLoading = false;
                reloader.setLoadFailed();
            }
        })
        .commit();
    }

    /**
     * This second request has no tag, so onStop does not cancel it. Its parsed albums are stored
     * in homeResult.lastPlaylists before the adapter is built; a null parse or a network error
     * leaves the reloader in its failed state.
     */
    private void loadLastPlaylistsAndprepareAndSetAdapter() {
        NetMan.with(getActivity())
                .load("https://api.beeptunes.com/service/artist/albums")
                .addParameter("artist", 6612484)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Album[] lastPlaylists = MyGson.parse(response, Album[].class);
                        if (lastPlaylists == null) {
                            reloader.setLoadFailed();
                        } else {
                            homeResult.lastPlaylists = lastPlaylists;
                            prepareAndSetAdapter();
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reloader.setLoadFailed();
                    }
                })
                .commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        NetMan.with(getActivity()).cancel(HomeTab.class);
        // homeCancelled is set only when a request was really in flight, so onStart fetches again
        // only in that case.
        homeCancelled = homeLoading;
        homeLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a home request that onStop cut off, unless onCreateView has already cleared the
        // flag.
        if (homeCancelled) {
            homeCancelled = false;
            loadData();
        }
    }

    /**
     * The installed versionCode is compared with the parsed thresholds: a version at or below
     * minVersionToForceUpdate gets a mode 10 dialog; otherwise, a version below
     * minVersionToRecommendedUpdate gets mode 9. Nothing is sent when getVersionCode returns -1.
     */
    @SuppressWarnings("unused")
    private void sendUpdateRequest() {
        NetMan.with(getActivity())
                .load("https://api.beeptunes.com/service/application-versions/latest-version/")
                .addParameter("currentVersionNumber", "000")
                .addParameter("productType", "3")
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("jdoe", response);
                        updateCheck uc = MyGson.parse(response, updateCheck.class);

                        if (getVersionCode() != -1) {
                            if (getVersionCode() <= Integer.parseInt(uc.minVersionToForceUpdate)) {
                                sendForceOrRecommendDialog(uc.forceUpdateDescription, 10, uc.uriForForceUpdate);
                            } else if (getVersionCode() < Integer.parseInt(uc.minVersionToRecommendedUpdate)) {
                                sendForceOrRecommendDialog(uc.recommendedUpdateDescription, 9, uc.uriForRecommendedUpdate);
                            }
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

    /**
     * Returns the package's versionCode, or -1 when the lookup throws NameNotFoundException;
     * callers skip the comparison on -1.
     */
    private int getVersionCode() {
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Broadcasts a "uiEvent" with event 6 and dialog 1. The update URI, the mode from the caller
     * and the message text go under "uri", "mode" and "messageId".
     */
    public void sendForceOrRecommendDialog(String massage, int type, String uri){
        Intent i = new Intent("uiEvent");
        i.putExtra("event", 6)
         .putExtra("dialog", 1)
         .putExtra("uri", uri)
         .putExtra("mode", type)
         .putExtra("messageId", massage);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
    
    /**
     * Used both by list elements and by grid tiles. A tile is a bare ImageView, so findViewById
     * finds none of these child ids on it, and only media is read from its holder.
     */
    static class ViewHolder{
        public ViewHolder(View v) {
            this.image = (ImageView) v.findViewById(R.id.listAlbumPhoto);
            this.name = (TextView) v.findViewById(R.id.listAlbumName);
            this.artist = (TextView) v.findViewById(R.id.listAlbumArtist);
            this.playIcon = (ImageView) v.findViewById(R.id.playInstantly);
        }
        ImageView image, playIcon;
        TextView name, artist;
        MediaMaterial media;
        /**
         * Section of a list element, computed as pos / 4 in getBucketElement; the click listener
         * reads it to pick the analytics title.
         */
        public int headerIndex;
    }

    /**
     * Supplies HomeTabBucketAdapter with row elements, section headers and one grid view of track
     * tiles. headerColors and headerTitles are parallel arrays indexed by section position.
     */
    public class CustomAdapter extends HomeTabBucketAdapter<MediaMaterial> {
        int[] headerColors;
        String[] headerTitles;
        LayoutInflater inflater;
        Activity activity;
        MediaMaterial[] gridTracks;
        int gridRows;
        
        boolean toggledFirstHeader = false;

        public CustomAdapter(Activity ctx, ArrayList<MediaMaterial> m, int bktSize, Track[] gridTracks) {
            super(ctx, m, bktSize);
            this.activity = ctx;
            this.gridTracks = gridTracks;
            headerColors = new int[]{
                    ctx.getResources().getColor(R.color.headphoneColor), 
                    ctx.getResources().getColor(R.color.headphoneMiddle1), 
                    ctx.getResources().getColor(R.color.headphoneMiddle2),
                    ctx.getResources().getColor(R.color.headphoneSecondColor)
            };
            headerTitles = new String[]{getString(R.string.newTracks), getString(R.string.mostTracks), getString(R.string.mostAlbums), getString(R.string.newPlaylists)};
            this.gridRows = calculateGridRows(bktSize);
        }

        /**
         * Fewer columns get more rows: bktSize 1 or 2 (2 or 3 columns) gives 3 rows, bktSize 3 or
         * 4 gives 2 rows, and larger sizes give 1 row. For example, bktSize 2 gives a 3x3 grid.
         */
        private int calculateGridRows(int bktSize) {

            return ((bktSize + 1) < 4) ? 3 : ((bktSize + 1) < 6) ? 2 : 1;
        }

        @Override
        protected View getBucketElement(int pos, MediaMaterial media, View convertView) {
            ViewHolder holder;
            View v = convertView;
            if (v == null) {
                if (inflater == null)
                    inflater = activity.getLayoutInflater();
                v = inflater.inflate(R.layout.album_grid_item, null);
                // The click listener is attached once, when the view is inflated; on each bind it
                // finds the current item through the holder's media field.
                v.setOnClickListener(listItemocl);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            holder.name.setText(media.getTitle());
            holder.artist.setText(media.getSubTitle());
            holder.media = media;
            // For example, pos 9 gives section 2; the click listener caps values above 3 at 3.
            holder.headerIndex = pos / 4;
            // The play icon is shown only for tracks; any other media hides it with GONE, so it
            // takes no space.
            if(media instanceof Track){
                holder.playIcon.setVisibility(View.VISIBLE);
            }else
                holder.playIcon.setVisibility(View.GONE);
            sb.setLength(0);
            // The "/r/240x240" suffix is appended to every image URL, the same way the grid tiles
            // do it.
            sb.append(media.getImageUrl()).append("/r/240x240");
            Picasso.with(activity)
                    .load(sb.toString())
                    .placeholder(R.drawable.default_cover)
                    .fit().into(holder.image);
            return v;
        }
        @Override
        public View getGrid() {
            if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(R.layout.grid_view_item, null);
            GridView gv = (GridView) item.findViewById(R.id.gridViewItem);
            gv.setNumColumns(bucketSize + 1);
            gv.setAdapter(new gridAdapter());
            
            gv.setLayoutParams(new AbsListView.LayoutParams(HomeTab.this.bucketWidth * bucketSize, HomeTab.this.tileWidth * gridRows));
            return gv;
        }

        @Override
        protected View getHeader(final int position, View convertView) {
            // A recycled header is reused as-is; only a null convertView is inflated.
            ToggleHeaderView header = (ToggleHeaderView) convertView;
            if(header == null){
                if (inflater == null)
                    inflater = (LayoutInflater) activity
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                header = (ToggleHeaderView) inflater.inflate(R.layout.grid_view_headers, null);
            }
            
            
            TextView title = (TextView) header.findViewById(R.id.gridHeader);
            ImageView button = (ImageView)header.findViewById(R.id.btnGridHeader);
            View clickie = header.findViewById(R.id.gridHeaderClickie);
            View toggle = header.findViewById(R.id.gridHeaderToggle);
            button.setTag(position);
            
            // The first header shows its toggle animation only on its first bind and afterwards
            // stays at full alpha. The flag belongs to the adapter, so a newly built adapter
            // animates it again.
            if(position == 0){
                if(this.toggledFirstHeader){
                    toggle.setAlpha(1);
                }else{
                    toggledFirstHeader = true;
                    toggle.setAlpha(0);
                    header.showToggle();
                }
            }else
                toggle.setAlpha(0);
            
            // position indexes four-entry arrays, so it must stay between 0 and 3.
            header.setBackgroundColor(headerColors[position]);
            title.setText(headerTitles[position]);
            clickie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured here, so each header's click opens its own
                    // section's list.
                    Analytics.sendEvent(getContext(), "Home", headerTitles[position], "More");
                    broadcastEvent(Constants.EVENT_OPEN_FRAGMENT, position);
                    ToggleHeaderView.letGoOfMoresForever(activity);
                }
            });
            toggle.setOnClickListener(appLogoListener);
            return header;
        }
        
        private View.OnClickListener appLogoListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_TOGGLE_MENU);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        };
        /**
         * Builds the section's open-list request from the entries at position in parallel arrays:
         * URL, content type, title and color.
         */
        private void broadcastEvent(int eventId, int position) {
            Intent broadcastIntent = new Intent("uiEvent");
            broadcastIntent.putExtra("event", eventId)
                .putExtra("fragment", Constants.FRAGMENT_LIST)
                .putExtra("url", Constants.URLS_HOME[position])
                .putExtra("contentType", Constants.HOME_TYPES[position])
                .putExtra("title", headerTitles[position])
                .putExtra("color", headerColors[position]);
                
                addParamsToIntentIfUrlContainsSome(broadcastIntent, Constants.URLS_HOME[position]);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
        }

        /**
         * For example, a URL ending in "?genre=5" adds param "genre" and paramValue "5"; a URL
         * without '?' adds neither.
         */
        private void addParamsToIntentIfUrlContainsSome(Intent intent, String url) {
            if(url.contains("?")){
                intent.putExtra("param", url.split("\\?")[1].split("=")[0]);
                intent.putExtra("paramValue", url.split("\\?")[1].split("=")[1]);
            }
        }
        
        
        /**
         * Shows (bucketSize + 1) * gridRows tiles and reads gridTracks by position, so gridTracks
         * must hold at least that many entries; loadData asks for at least ten tracks.
         */
        private class gridAdapter extends BaseAdapter {
            /**
             * One LayoutParams instance is created per grid adapter and shared by all its tiles,
             * so every tile is a square of tileWidth.
             */
            ViewGroup.LayoutParams tileParams = new AbsListView.LayoutParams(HomeTab.this.tileWidth, HomeTab.this.tileWidth);
            @Override
            public int getCount() {
                return (bucketSize + 1) * gridRows;
            }

            @Override
            public Object getItem(int pos) {
                return gridTracks[pos];
            }

            @Override
            public long getItemId(int arg0) {
                return arg0;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup arg2) {
                ViewHolder holder;
                View v = convertView;
                if(v == null){
                    v = new ImageView(ctx);
                    v.setLayoutParams(tileParams);
                    // Each tile is mirrored around its vertical axis when created; recycled tiles
                    // keep that rotation.
                    v.setRotationY(180);
                    holder = new ViewHolder(v);
                    v.setTag(holder);
                    v.setOnClickListener(gridItemocl);
                }else
                    holder = (ViewHolder) v.getTag();
                // The media is rebound on every call, because recycled tiles keep their old
                // holder.
                holder.media = gridTracks[pos];
                sb.setLength(0);
                sb.append(gridTracks[pos].getImageUrl()).append("/r/240x240");
                v.setBackgroundColor(Color.parseColor("#252525"));
                Picasso.with(getActivity())
                    .load(sb.toString())
                    .into((ImageView) v);
                return v;
            }
            
        }
        
    }
    /**
     * Shared click handling for list elements and grid tiles. Subclasses supply the fallback list,
     * the track-list URL and the section index used for analytics.
     */
    abstract class CustomCliclListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            MediaMaterial media = ((ViewHolder)v.getTag()).media;
            // Clamped so that sections past the last header title still map to index 3.
            int headerIndex = getHeaderIndex(v) >= 4 ? 3 : getHeaderIndex(v);
            Analytics.sendEvent(getActivity(), "Home", adapter.headerTitles[headerIndex], media.getTitle());
            final Intent i = ((ViewHolder)v.getTag()).media.getContentIntent();
            // A track whose intent carries "playbackToggle" is played here: up to 100 tracks for
            // the current week are fetched from getUrl and played with the clicked track selected.
            // An empty or unparsable response, or a network error, falls back to getDefaultList.
            // Any other media broadcasts its own intent.
            if(i.getStringExtra("message") != null && i.getStringExtra("message").equals("playbackToggle")){
                final Track t = (Track) media;
                NetMan.with(getActivity())
                .load(getUrl())
                .addParameter("begin", 0)
                .addParameter("total", 100)
                .addParameter("period", "CURRENT_WEEK")
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        Track[] temp = MyGson.parse(res, Track[].class);
                        if(temp == null || temp.length == 0){
                            playDefaultListWithCurrentTrack(t);
                        }else{
                            ArrayList<Track> tracks = new ArrayList<Track>();
                            tracks.addAll(Arrays.asList(temp));
                            playListWithCurrentTrack(tracks, t);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        playDefaultListWithCurrentTrack(t);
                    }
                }).commit();
            }else
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);        
            }



        /**
         * Keeps only the Track entries of the fallback list, so albums or playlists mixed into it
         * are skipped.
         */
        private void playDefaultListWithCurrentTrack(Track t) {
            List<MediaMaterial> materials = getDefaultList();
            ArrayList<Track> tracks = new ArrayList<Track>();
            for (MediaMaterial material : materials) {
                if(material instanceof Track)
                    tracks.add((Track) material);
            }
            playListWithCurrentTrack(tracks, t);
        }

        /**
         * The queue is set before the index. If current is not in the list, indexOf returns -1 and
         * that value is passed to setTrackIndex.
         */
        private void playListWithCurrentTrack(ArrayList<Track> trackList, Track current) {
            MusicController musicController = MediaMasterControl.getInstance(getActivity());
            musicController.setTracksList(trackList);
            musicController.setTrackIndex(trackList.indexOf(current));
        }
        
        abstract List<MediaMaterial> getDefaultList();
        abstract String getUrl();
        abstract int getHeaderIndex(View v);
    }
    /**
     * For list elements, the fallback queue is the adapter's elements and the section comes from
     * the holder's headerIndex.
     */
    private View.OnClickListener listItemocl = new CustomCliclListener() {
        @Override
        List<MediaMaterial> getDefaultList() {
            return adapter.getElements();
        }
        @Override
        String getUrl() {
            return "https://api.beeptunes.com/service/track/best-sell";
        }
        @Override
        int getHeaderIndex(View v) {
            return ((ViewHolder) v.getTag()).headerIndex;
        }
    };
    /**
     * For grid tiles, the fallback queue is the grid tracks and the section index is always 3.
     */
    private View.OnClickListener gridItemocl = new CustomCliclListener() {
        @Override
        List<MediaMaterial> getDefaultList() {
            return Arrays.asList(adapter.gridTracks);
        }
        @Override
        String getUrl() {
            return "https://api.beeptunes.com/service/track/free";
        }
        @Override
        int getHeaderIndex(View v) {
            return 3;
        }
    };
    
}
