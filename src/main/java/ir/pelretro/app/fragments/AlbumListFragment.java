/*
 * Shows an endlessly scrolling list of albums, tracks or artists fetched in pages from a URL given
 * in the arguments. onCreate picks the array type that the JSON reply is parsed into and reads the
 * paging parameter names. onCreateView either reattaches the adapter kept from an earlier view or
 * starts the first load. loadData asks for LOAD_COUNT items from offset begin, and its reply
 * appends to the shared materials list, creates the adapter on the first page, and then either
 * advances begin or marks the end. onStop cancels an in-flight request by tag and onStart asks
 * again. An item click broadcasts that item's content intent locally, and a playback toggle first
 * gives the music controller the track list.
 */
package ir.pelretro.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Album;
import ir.pelretro.app.DataClasses.Artist;
import ir.pelretro.app.DataClasses.MediaMaterial;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.pelretro.app.ui.BucketListAdapter;
import ir.pelretro.app.ui.EndlessListView;
import ir.pelretro.app.ui.ReloadView;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class AlbumListFragment extends Fragment implements EndlessListView.LoadMoreListener,ReloadView.ReloadController
{
    /**
     * Page size sent as the total parameter. A reply with fewer items than this is taken as the
     * last page.
     */
    final int LOAD_COUNT = 30;
    String URL = null,param,paramValue;
    /**
     * Offset sent as the begin parameter. It moves by LOAD_COUNT only after a full page, so
     * replies of 30, 30 and 12 items request at 0, 30 and 60 and then stop.
     */
    int begin = 0;
    CustomAdapter adapter;
    EndlessListView albumList;
    ReloadView reloader;
    StringBuilder sb;
    Resources r;
    Type type;
    /**
     * Set on an empty or short page. onCreateView reapplies it so that a rebuilt list does not ask
     * for more.
     */
    boolean endReached=false;
    // loading: a request is in flight. cancelled: onStop cancelled one that onStart asks again.
    boolean loading, cancelled;
    /**
     * The adapter is built on this same list, so addAll followed by notifyDataSetChanged shows the
     * new items.
     */
    private ArrayList<MediaMaterial> materials = new ArrayList<>();
    Parcelable albumListState;
    int[] colors = new int[4];

    /**
     * The period parameter is previous-month when param is "genre" and current-week otherwise.
     */
    final static String PERIOD_WEEK = "CURRENT_WEEK", PERIOD_PREVIOUS_MONTH = "PREVIOUS_MONTH";


    /**
     * A null title hides the header, and a color of 0 leaves the header background from the
     * layout.
     */
    public static AlbumListFragment newInstance(String url, String title, String param, String paramValue, int contentType, int color)
    {
        AlbumListFragment f = new AlbumListFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", title);
        b.putString("param", param);
        b.putString("paramValue", paramValue);
        b.putInt("contentType", contentType);
        b.putInt("color", color);
        f.setArguments(b);
        return f;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved)
    {
        View v = inflater.inflate(R.layout.album_list_fragment, null);

        albumList = (EndlessListView) v.findViewById(R.id.albumList);
        TextView header = (TextView) v.findViewById(R.id.albumListHeaderTitle);
        View headerRoot = v.findViewById(R.id.albumListHeaderRoot);
        if (getArguments().getString("title") == null)
            headerRoot.setVisibility(View.GONE);
        else
        {
            header.setText(getArguments().getString("title"));
        }
        if (getArguments().getInt("color") != 0)
            headerRoot.setBackgroundColor(getArguments().getInt("color"));

        albumList.setListener(this);
        albumList.setFooterView();

        reloader = (ReloadView) v.findViewById(R.id.reloader);
        reloader.setCallback(this);
        albumList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        // A new view asks for what it lacks: the first page below, a later one when scrolled to.
        cancelled = false;
        // The adapter is a field, so it outlives the destroyed view. It is reattached instead of
        // reloading, and the scroll position comes back from the key written in
        // onSaveInstanceState.
        if (adapter != null)
        {
            // Uses the same argument as when the adapter is first created in onResponse.
            adapter.enableAutoMeasure(230);
            if(endReached)
                albumList.letItEnd();
            albumList.setAdapter(adapter);
            albumList.setVisibility(View.VISIBLE);
            reloader.setLoaded();
            if(saved!=null)
                albumList.onRestoreInstanceState(saved.getParcelable("listView"));
        }
        else
            loadData();
        return v;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels every request tagged with this class. cancelled remembers whether one was in
        // flight so that onStart can issue it again.
        NetMan.with(getActivity()).cancel(AlbumListFragment.class);
        cancelled = loading;
        loading = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (cancelled)
        {
            cancelled = false;
            // begin was not advanced for the cancelled request, so this asks for the same page
            // again.
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreateView restores the list from this key when the view is rebuilt.
        if (albumList != null)
            outState.putParcelable("listView", albumList.onSaveInstanceState());
    }

    @Override
    public void reload()
    {
        loadData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        URL = getArguments().getString("url");
        param = getArguments().getString("param", "");
        paramValue=getArguments().getString("paramValue","");
        int contentType = getArguments().getInt("contentType");
        // A keyword parameter picks the type from the URL ending, so a URL ending in "track"
        // parses as Track[]. Otherwise contentType decides, and anything unmatched parses as
        // Album[].
        if (param != null && param.contains("keyword"))
        {
            if (URL.endsWith("artist"))
                type = Artist[].class;
            else if (URL.endsWith("track"))
                type = Track[].class;
            else
                type = Album[].class;
        }
        else if (contentType == Constants.CONTENT_TRACK)
            type = Track[].class;
        else if (contentType == Constants.CONTENT_ARTIST)
            type = Artist[].class;
        else
            type = Album[].class;
        // The field initializers set "begin" and "total" before onCreate runs, so these stay the
        // defaults unless the eight-argument newInstance supplied names.
        beginParamName = getArguments().getString("beginParamName", beginParamName);
        totalParamName = getArguments().getString("totalParamName", totalParamName);
        sb = new StringBuilder();
        r = getResources();
        colors[0] = r.getColor(R.color.headphoneColor);
        colors[1] = r.getColor(R.color.card);
        colors[2] = r.getColor(android.R.color.white);
        colors[3] = r.getColor(R.color.headphoneSecondColor);
    }

    public void loadData()
    {

        // Cleared in both listeners and in onStop. onStop copies it into cancelled before clearing
        // it.
        loading = true;
        NetMan.with(getActivity()).load(URL).setTag(AlbumListFragment.class)
                .addParameter(beginParamName,begin)
                .addParameter(totalParamName,LOAD_COUNT)
                .addParameter("period",param.equals("genre") ? PERIOD_PREVIOUS_MONTH : PERIOD_WEEK)
                .addParameter(param, paramValue)
                .setListener(new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String res)
                    {
                        loading = false;
                        // A null parse result is treated like a network error.
                        MediaMaterial[] temp = MyGson.parse(res, type);
                        if (temp == null)
                            setLoadFailed();
                        else if (temp.length == 0)
                        {
                            reloader.setLoaded();
                            endReached=true;
                            albumList.letItEnd();
                        }
                        else
                        {
                            materials.addAll(Arrays.asList(temp));
                            // Only the first page creates the adapter, and only while the fragment
                            // is attached, because the adapter needs the activity. Later pages
                            // just notify the adapter.
                            if (begin == 0)
                            {
                                reloader.setLoaded();
                                if (adapter == null && getActivity() != null)
                                {
                                    albumList.setVisibility(View.VISIBLE);
                                    adapter = new CustomAdapter(materials);
                                    adapter.enableAutoMeasure(230);
                                    albumList.setAdapter(adapter);
                                }
                            }
                            else if (adapter != null)
                                adapter.notifyDataSetChanged();

                            // Example: a first page of 30 sets begin to 30 and reopens the list
                            // for loading, while a page of 12 ends it.
                            if (temp.length != LOAD_COUNT)
                            {
                                endReached=true;
                                albumList.letItEnd();
                            }
                            else
                            {
                                begin += LOAD_COUNT;
                                albumList.loadingFinished();
                            }
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError arg0)
                    {
                        loading = false;
                        setLoadFailed();
                    }
                })
                .commit();
    }

    /**
     * A first-page failure shows the reload view. A later failure keeps the items already loaded
     * and only switches the list's state: the list stays loading, so only "Try again" asks again.
     */
    private void setLoadFailed()
    {
        if (begin == 0)
            reloader.setLoadFailed();
        else
            albumList.toggleState();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The tracker's screen name is the request URL with a fixed service prefix removed.
        String service = URL.replace("https://api.beeptunes.com/service", "");
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName(service);
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    @Override
    public void loadMore()
    {
        loadData();
    }

    /**
     * Also keeps the bound item so that the row click listener can read it from the view tag.
     */
    static class ViewHolder
    {
        ImageView image;
        TextView name, artist;
        MediaMaterial media;

        public ViewHolder(View v)
        {
            image = (ImageView) v.findViewById(R.id.listAlbumPhoto);
            name = (TextView) v.findViewById(R.id.listAlbumName);
            artist = (TextView) v.findViewById(R.id.listAlbumArtist);
        }
    }

    private String beginParamName="begin",totalParamName="total";

    /**
     * Builds the usual arguments and adds custom names for the offset and count parameters that
     * loadData sends.
     */
    public static AlbumListFragment newInstance(String url, String title, String param, String paramValue, int contentType, int color, String beginParamName, String totalParamName)
    {
        AlbumListFragment f=newInstance(url, title, param, paramValue, contentType, color);
        Bundle b=f.getArguments();
        b.putString("beginParamName",beginParamName);
        b.putString("totalParamName",totalParamName);
        return f;
    }
    public class CustomAdapter extends BucketListAdapter<MediaMaterial>
    {
        LayoutInflater inflater;

        public CustomAdapter(ArrayList<MediaMaterial> materials)
        {
            super(getActivity(), materials);
        }

        @Override
        protected View getBucketElement(int pos, MediaMaterial media, View convertView)
        {
            // Recycled rows reuse their holder. New rows get the shared click listener and store a
            // holder in their tag.
            View v = convertView;
            ViewHolder holder;
            if (v == null)
            {
                if (inflater == null)
                    inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.album_list_item, null);
                v.setOnClickListener(ocl);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();
            // The holder's item is replaced on every bind, so a click on a recycled row acts on
            // the item now shown.
            holder.media = media;
            holder.name.setText(media.getTitle());
            holder.artist.setText(media.getSubTitle());

            // The shared builder is cleared on each bind and appends a size path to the image URL.
            // Picasso then scales the result to 150 by 150.
            sb.setLength(0);
            sb.append(media.getImageUrl());
            sb.append("/r/240x240");

            Picasso.with(getActivity()).load(sb.toString()).placeholder(R.drawable.default_cover).resize(150, 150).into(holder.image);
            return v;
        }
    }



    private View.OnClickListener ocl = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each row view carries a ViewHolder tag set in getBucketElement, which is how the
            // clicked item is found.
            Intent i = ((ViewHolder) v.getTag()).media.getContentIntent();

            // For a playback toggle, the controller gets only the Track entries of materials and
            // the index of the clicked one. Example: Album, Track A, Track B with B clicked gives
            // the list [A, B] and index 1.
            if (i.getStringExtra("message") != null && i.getStringExtra("message").equals("playbackToggle"))
            {
                MusicController musicController = MediaMasterControl.getInstance(getActivity());
                Track t= (Track) ((ViewHolder)v.getTag()).media;
                ArrayList<Track> tracks=new ArrayList<Track>();
                for(MediaMaterial material: materials)
                {
                    if(material instanceof Track)
                    {
                        tracks.add((Track) material);
                    }
                }
                musicController.setTracksList(tracks);
                musicController.setTrackIndex(tracks.indexOf(t));
            }
            // The intent is sent in every case, after the controller setup when that setup
            // applies.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }
    };
}
