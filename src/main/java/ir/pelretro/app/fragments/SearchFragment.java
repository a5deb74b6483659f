/*
 * Runs a search-as-you-type screen. Each non-empty text change goes through handleSearch, which
 * cancels any request tagged with this class, shows the progress bar and posts loadData after a
 * 700 ms pause, so only the last edit within that pause reaches the network. loadData's listener
 * either builds a CustomAdapter on the first results or refills the existing one, and lastQuery
 * records the query the list shows so a repeated identical search is skipped. A response that
 * arrives with no activity attached is parked in pendingQuery and shown from onActivityCreated.
 * Tapping a row either replaces the player queue with that track or broadcasts the row's intent,
 * and tapping a section header broadcasts a request to open the full list for that section.
 */
package ir.pelretro.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;
import com.squareup.picasso.Picasso;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.MediaMaterial;
import ir.pelretro.app.DataClasses.SearchResult;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import ir.pelretro.app.ui.SearchAdapter;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class SearchFragment extends Fragment {
    static final int LOAD_COUNT = 5;
    static final long SEARCH_THRESHOLD = 700L; // the pause time after user stops typing
    /**
     * Null until the first usable response, and reset to null when the input is emptied; when
     * non-null, later responses refill it in place instead of building a new one.
     */
    CustomAdapter adapter;
    /**
     * Most recent parsed response; setAdapterShowList reads it, including the deferred call from
     * onActivityCreated.
     */
    SearchResult searchResults;
    /**
     * Section titles indexed by header position in getHeader; the same position also indexes
     * Constants.URLS_SEARCH.
     */
    String[] headers;
    /**
     * Query whose results the list shows, or null while a search is pending, after a failure, or
     * when the input is empty; handleSearch skips input equal to it.
     */
    String lastQuery;
    String pendingQuery;
    ListView searchList;
    Resources r;
    ProgressBar progress;
    TextView noticeText;
    View noticeWatermark;
    EditText searchInput;
    ImageButton searchButton;
    /**
     * Shared by every getRow call and reset with setLength(0) before each image URL is built.
     */
    StringBuilder sb;
    Parcelable albumListState;
    String URL = null;
    /**
     * Filled in onCreate and passed to the progress drawable in onCreateView, which runs after
     * onCreate.
     */
    int[] colors = new int[4];

    /**
     * Set together with pendingQuery when a response finds no activity; onActivityCreated builds
     * the list from pendingQuery and then clears both.
     */
    boolean activityWasNull = false;

    /**
     * handleSearch removes any earlier posting before it reposts, and onStop removes it too, so at
     * most one search is waiting at a time.
     */
    private Runnable search = new Runnable() {
        public void run() {
            loadData();
        }
    };

    /**
     * Bound to the looper of the thread that creates the fragment, so loadData runs on that
     * thread.
     */
    private Handler handler = new Handler();

    // listens for textchanges on the edittext
    private TextWatcher tw = new TextWatcher() {
        // Empty text cancels the request, drops the adapter and restores the initial notice. A
        // search that was already posted still runs, but its onResponse returns early while the
        // input is empty.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                NetMan.with(getActivity()).cancel(SearchFragment.class);
                if (adapter != null) {
                    searchList.setAdapter(null);
                    adapter = null;
                }
                // Cleared so that typing the previous query again starts a new search instead of
                // being skipped.
                lastQuery = null;
                progress.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                noticeText.setText(R.string.searchNotice);
                noticeText.setGravity(Gravity.RIGHT);
                noticeText.setVisibility(View.VISIBLE);
                noticeWatermark.setVisibility(View.VISIBLE);
            } else {
                handleSearch();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Shared by every row view from getRow; the row's ViewHolder tag holds the item shown. A
     * playbackToggle message makes the player queue hold just that track at index 0, and that
     * intent is not broadcast; any other intent goes out through LocalBroadcastManager.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {
        public void onClick(View v) {
            hideKeyboard();
            Intent i = ((ViewHolder) v.getTag()).result.getContentIntent();
            // Checked for null first, so an intent with no message extra takes the broadcast
            // branch.
            if (i.getStringExtra("message") != null && i.getStringExtra("message").equals("playbackToggle")) {
                MusicController musicController = MediaMasterControl.getInstance(getActivity());
                Track t = (Track) ((ViewHolder) v.getTag()).result;
                ArrayList<Track> tracks = new ArrayList<>();
                tracks.add(t);
                musicController.setTracksList(tracks);
                musicController.setTrackIndex(0);
            } else {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        }
    };

    public static SearchFragment newInstance() {
        SearchFragment f = new SearchFragment();
        return f;
    }

    /**
     * Returns early for empty input or for the query already on screen, so a button tap with
     * unchanged text does nothing. Otherwise the previous pending search and in-flight request are
     * dropped before reposting: typing "ab" then "abc" within 700 ms sends only "abc".
     */
    private void handleSearch() {
        if (searchInput.getText().length() == 0 || searchInput.getText().toString().equals(lastQuery))
            return;
        handler.removeCallbacks(search);
        NetMan.with(getActivity()).cancel(SearchFragment.class);
        // The list is hidden until this search answers, so its query is no longer the one shown.
        lastQuery = null;
        // The visible progress bar also serves as the "search in progress" flag that onStart
        // checks.
        progress.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        noticeText.setVisibility(View.GONE);
        noticeWatermark.setVisibility(View.GONE);

        handler.postDelayed(search, SEARCH_THRESHOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        View v = inflater.inflate(R.layout.search_fragment, null);

        searchList = (ListView) v.findViewById(R.id.searchList);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        noticeText = (TextView) v.findViewById(R.id.searchNotice);
        noticeWatermark = v.findViewById(R.id.searchWatermark);
        searchInput = (EditText) v.findViewById(R.id.searchInput);
        searchButton = (ImageButton) v.findViewById(R.id.searchButton);

        progress.setIndeterminateDrawable(new NexusRotationCrossDrawable(colors));
        searchList.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSearch();
            }
        });

        searchInput.addTextChangedListener(tw);

        // The adapter field outlives the view, so a recreated view gets the previous results back.
        if (adapter != null)
            searchList.setAdapter(adapter);

        // No click listener is set on the list, so performClick returns false and the touch is not
        // consumed; the list still scrolls after the keyboard is hidden.
        searchList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return v.performClick();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Finishes a search whose response arrived while no activity was attached.
        if (activityWasNull) {
            activityWasNull = false;
            setAdapterShowList(pendingQuery);
            pendingQuery = null;
        }
        // Reports a screen view named "/search" to the application's analytics tracker.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("/search");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Needs searchResults to hold a parsed response. It shows the centered no-results notice when
     * the adapter is empty and records query as lastQuery, which makes a later identical search
     * return early.
     */
    private void setAdapterShowList(String query) {
        progress.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);
        adapter = new CustomAdapter(searchResults.getMediaMaterials(), searchResults.getCountArray());
        searchList.setAdapter(adapter);
        if (adapter.getCount() == 0) {
            noticeText.setText(R.string.noSearchResults);
            noticeText.setVisibility(View.VISIBLE);
            noticeText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        lastQuery = query;
    }

    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");
        getParentFragment().startActivityForResult(intent, 202);
    }

    /**
     * setText fires the TextWatcher, which already schedules a search; the explicit handleSearch
     * then clears and reposts the same search with the same delay. If there are no matches,
     * handleSearch runs on the current text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0)
                searchInput.setText(matches.get(0));
            handleSearch();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources are read here because onCreateView needs colors for the progress drawable.
        super.onCreate(savedInstanceState);

        sb = new StringBuilder();

        r = getResources();

        headers = new String[]{getString(R.string.artists), getString(R.string.albums), getString(R.string.tracks)};

        colors[0] = r.getColor(R.color.headphoneColor);
        colors[1] = r.getColor(R.color.mainBackground);
        colors[2] = r.getColor(R.color.card);
        colors[3] = r.getColor(R.color.headphoneSecondColor);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
        // No search is sent while stopped: onStart searches again while the progress shows.
        handler.removeCallbacks(search);
        NetMan.with(getActivity()).cancel(SearchFragment.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (progress.getVisibility() == View.VISIBLE)
            handleSearch();
    }


    /**
     * Reads the input when the delayed runnable fires, not when the key was pressed. The request
     * is tagged with SearchFragment.class so that handleSearch, onTextChanged and onStop can
     * cancel it. searchQuery is captured so that lastQuery records the text that was actually
     * sent.
     */
    public void loadData() {
        final String searchQuery = searchInput.getText().toString();
        NetMan.with(getActivity()).load("https://api.beeptunes.com/service/search/overall")
                .addHeader("Accept", "Application/JSON")
                .addParameter("keyword", searchQuery)
                .setTag(SearchFragment.class)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // Parsed before the empty-input check, so searchResults is replaced even
                        // when the response is then ignored.
                        searchResults = MyGson.parse(res, SearchResult.class);
                        // The input was emptied while the request was in flight; the initial
                        // notice set by onTextChanged stays.
                        if (searchInput.getText().length() == 0)
                            return;
                        // A null result from MyGson.parse is handled the same way as a network
                        // error.
                        if (searchResults == null) {
                            setLoadFailed();
                        } else if (adapter == null) {
                            // With no activity attached the adapter cannot be built, because
                            // CustomAdapter takes its context and inflater from getActivity().
                            if (getActivity() != null)
                                setAdapterShowList(searchQuery);
                            else {
                                activityWasNull = true;
                                pendingQuery = searchQuery;
                            }
                        } else {
                            // Refills the existing adapter in place. The notice must be hidden
                            // explicitly here, since a previous search may have shown the
                            // no-results text.
                            adapter.clear();
                            adapter.addAll(searchResults.getMediaMaterials());
                            adapter.setCountArray(searchResults.getCountArray());
                            adapter.notifyDataSetChanged();
                            if (adapter.getCount() == 0) {
                                noticeText.setText(R.string.noSearchResults);
                                noticeText.setVisibility(View.VISIBLE);
                                noticeText.setGravity(Gravity.CENTER_HORIZONTAL);
                            } else
                                noticeText.setVisibility(View.GONE);
                            lastQuery = searchQuery;
                            progress.setVisibility(View.GONE);
                            searchButton.setVisibility(View.VISIBLE);
                            searchList.setVisibility(View.VISIBLE);
                        }
                    }
                }).setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                setLoadFailed();
            }
        }).commit();
    }

    /**
     * Leaves lastQuery null, so tapping the search button retries the same text. It also hides the
     * progress bar, so onStart does not retry.
     */
    private void setLoadFailed() {
        progress.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.connectionError, Toast.LENGTH_SHORT).show();
    }

    /* Show the keyboard */
    private void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, 0);
    }

    /* Hide the keyboard */
    private void hideKeyboard() {
        searchInput.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Set as the tag of each row view; result is what ocl reads on click.
     */
    static class ViewHolder {
        public ViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.listAlbumPhoto);
            name = (TextView) v.findViewById(R.id.listAlbumName);
        }

        ImageView image;
        TextView name;
        MediaMaterial result;
    }

    /**
     * Supplies item rows and section headers to SearchAdapter, which is built from the result list
     * and its count array.
     */
    public class CustomAdapter extends SearchAdapter<MediaMaterial> {

        public CustomAdapter(ArrayList<MediaMaterial> r, int[] countArray) {
            super(getActivity(), r, countArray);
            results = r;
        }

        private View.OnClickListener appLogoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_TOGGLE_MENU);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        };
        ArrayList<MediaMaterial> results;
        /**
         * Evaluated when the adapter is constructed, which happens only after a getActivity()
         * check or from onActivityCreated.
         */
        LayoutInflater inflater = getActivity().getLayoutInflater();

        @Override
        protected View getRow(MediaMaterial result, View convertView) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.search_item, null);
                v.setOnClickListener(ocl);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.name.setText(result.getTitle());
            // Updated on every bind, recycled row or not, so a click reports the item currently
            // shown.
            holder.result = result;
            // For an image URL base "X" the loaded URL is "X/r/240x240"; Picasso resizes the image
            // to 150x150 and shows the item's default drawable until it loads.
            sb.setLength(0);
            sb.append(result.getImageUrl());
            sb.append("/r/240x240");
            Picasso.with(getActivity()).load(sb.toString()).placeholder(result.getDefaultDrawable()).resize(150, 150).into(holder.image);
            return v;
        }

        /**
         * pos selects the header text and the URL. The click broadcast asks for a list fragment
         * titled with the header text, " - " and the input, using the input as the keyword
         * parameter.
         */
        @Override
        protected View getHeader(final int pos, View convertView) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.grid_view_headers, null);
            }
            TextView title = (TextView) v.findViewById(R.id.gridHeader);
            ImageView button = (ImageView) v.findViewById(R.id.btnGridHeader);
            View clickie = v.findViewById(R.id.gridHeaderClickie);
            button.setTag(Integer.valueOf(pos));
            title.setText(headers[pos]);
            // The listener reads searchInput when clicked, so it uses the current text rather than
            // the text at bind time.
            clickie.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent("uiEvent");
                    i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                    i.putExtra("fragment", Constants.FRAGMENT_LIST);
                    i.putExtra("title", headers[pos] + " - " + searchInput.getText().toString());
                    i.putExtra("url", Constants.URLS_SEARCH[pos]);
                    i.putExtra("param", "keyword");
                    i.putExtra("paramValue", searchInput.getText().toString());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                }
            });
            return v;
        }

    }

}
