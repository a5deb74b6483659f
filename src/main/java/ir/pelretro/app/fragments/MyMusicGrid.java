/*
 * Fills a grid from MediaStore through a CursorLoader, showing device albums (page 0), one
 * artist's albums (page 4) or playlists (page 5). The page field drives the loader query, the
 * columns swapCursor indexes, the item layout newView inflates, the views ViewHolder finds, and
 * how bindView fills and wires each cell. A row tap broadcasts a "uiEvent" intent to open the
 * album or playlist. A cell's menu button records itemPos and opens a popup whose listener queues
 * songs through MusicController or asks for the playlist dialog. On page 5 a long tap offers
 * deletion, and the car playlist is created up front if missing.
 */
package ir.pelretro.app.fragments;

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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ir.pelretro.app.Constants;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;

import java.util.ArrayList;
import java.util.Random;

public class MyMusicGrid extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    GridView gv;
    CustomAdapter adapter;
    /**
     * Set from arguments in onCreate and again by the adapter constructor; 0, 4 and 5 are the
     * values the code handles.
     */
    int page;
    /**
     * Read only for page 4, to build that artist's album URI; absent from the arguments it stays
     * 0.
     */
    long artistId = 0;
    /**
     * Row position whose menu button was tapped last; the popup's item listener reads it, so it
     * must be set before the popup shows.
     */
    int itemPos;
    public static SharedPreferences prefs;
    CursorLoader cursorLoader;
    int gridColumns = 1;
    LoaderManager loaderManager;
    Cursor queueCursor;

    public static MyMusicGrid newInstance(int page, int resId) {
        Bundle b = new Bundle();
        b.putInt("page", page);
        b.putInt("resId", resId);
        MyMusicGrid f = new MyMusicGrid();
        f.setArguments(b);
        return f;
    }

    /**
     * Used for one artist's albums: artistId feeds the page-4 query, and resId names the header
     * image.
     */
    public static Fragment newInstance(int page, long artistId, int resId, String artistName) {
        Bundle b = new Bundle();
        b.putInt("page", page);
        b.putLong("artistId", artistId);
        b.putString("artistName", artistName);
        b.putInt("resId", resId);
        MyMusicGrid f = new MyMusicGrid();
        f.setArguments(b);
        return f;
    }

    static final String[] albumProjection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Media.ARTIST};

    static final String[] playlistProjection = new String[]{
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME // Name of playlist
    };

    /**
     * bindView reads only ALBUM_ID from this projection, to find each member's cover art.
     */
    static final String[] playlistTrackProjection = new String[]{
            MediaStore.Audio.Playlists.Members.AUDIO_ID, // The id of music
            MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.ALBUM, // Name of the music album
            MediaStore.Audio.Playlists.Members.TITLE, // Name of the music
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.TRACK, MediaStore.Audio.Playlists.Members.DURATION, // Duration of music
            MediaStore.Audio.Playlists.Members.DATA, // File path
            MediaStore.Audio.Playlists.Members.ARTIST_ID, // Id of the artist
            MediaStore.Audio.Playlists.Members.ALBUM_ID};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained, so a configuration change builds a new instance and a new
        // adapter.
        setRetainInstance(false);
        // Instances need arguments set, as the newInstance factories do; without them these reads
        // throw.
        page = getArguments().getInt("page");
        artistId = getArguments().getLong("artistId");

        adapter = new CustomAdapter(getActivity(), page);
        loaderManager = getLoaderManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mymusic_grid, container, false);
        gv = (GridView) v.findViewById(R.id.myMusicGrid);

        ImageView iv = (ImageView) v.findViewById(R.id.myMusicHeaderPhoto);
        // The header image view may be absent from the inflated layout, so it is set only when
        // found.
        if (iv != null)
            iv.setImageResource(getArguments().getInt("resId"));

        gv.setAdapter(adapter);

        calculateColumnNum();
        gv.setNumColumns(gridColumns);

        if (page == 5) {

            // Checking first matters because createPlaylist empties an existing playlist; calling
            // it only when the lookup returns -1 keeps the car playlist's tracks.
            if (getPlaylist(getActivity().getContentResolver(), getResources().getString(R.string.carPlaylist)) == -1) {
                createPlaylist(getActivity().getContentResolver(), getActivity().getResources().getString(R.string.carPlaylist));
            }
        }


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page 4 restarts its loader so onCreateLoader runs again with the current artistId; other
        // pages reuse an existing loader and its last cursor. The id is page plus 100, e.g. 105
        // for playlists.
        if (page == 4)
            loaderManager.restartLoader(page + 100, null, this);
        else
            loaderManager.initLoader(page + 100, null, this);
    }

    /**
     * Width in dp divided by 150, truncated: 1080 px at density 3 is 360 dp and gives 2 columns;
     * widths of 150 dp or less get 1, so the count never falls to 0.
     */
    private void calculateColumnNum() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        float screenWidthInDip = dm.widthPixels / dm.density;

        if (150 >= screenWidthInDip) gridColumns = 1;
        else gridColumns = (int) (screenWidthInDip / 150);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        String[] projection = null;
        String[] whereArgs = null;
        String where = null;
        String sortOrder = null;

        // The switch keys on the page field, not the loader id; where and whereArgs stay null, so
        // every row of the URI is returned.
        switch (page) {
            case 0: // Album view
                uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                projection = albumProjection;
                sortOrder = MediaStore.Audio.Albums.ALBUM;
                break;

            case 4: // Album view
                // Albums of the artist in artistId on external storage.
                uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
                projection = albumProjection;
                sortOrder = MediaStore.Audio.Media.ARTIST;
                break;

            case 5:
                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                projection = playlistProjection;
                sortOrder = MediaStore.Audio.Playlists.NAME;
                break;
        }
        // Sorting appends a case-insensitive collation, e.g. "album COLLATE NOCASE" for page 0.
        cursorLoader = new CursorLoader(getActivity(), uri, projection, where, whereArgs, sortOrder + " COLLATE NOCASE");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A null cursor is ignored and the previous rows stay shown. swapCursor does not close the
        // old cursor; the loader owns it.
        if (c != null) {
            adapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it handed over.
        if (adapter != null) adapter.swapCursor(null);
    }

    //  This method return the id of a playlist by searching for the name. Returns -1 if there is no playlist by the given name
    public static long getPlaylist(ContentResolver resolver, String name) {
        // -1 stands for no match, and also for a query that returns null.
        long id = -1;

        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name},
                null);

        if (cursor != null) {
            // Names match exactly; if several playlists share the name, the first row returned
            // wins.
            if (cursor.moveToNext())
                id = cursor.getLong(0);

            cursor.close();
        }

        return id;
    }

    //  Creates a new playlist by the given name. If name already exists, its tracks are removed
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylist(resolver, name);

        if (id == -1) {
            ContentValues values = new ContentValues(1);

            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The insert returns the new row's URI, whose last segment is its id, e.g.
            // ".../audio/playlists/42" gives 42.
            id = Long.parseLong(uri.getLastPathSegment());
        } else {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            resolver.delete(uri, null, null);
        }
        return id;
    }

    /**
     * Binds rows of the loader's cursor into grid cells; the column indexes it reads are set in
     * swapCursor for the current page.
     */
    private class CustomAdapter extends CursorAdapter {

        LayoutInflater inflater;
        int idColumn;
        int titleColumn;
        int subtitleColumn;
        int albumIdColumn;
        /**
         * One builder is reused for art URIs and toast text; it is reset before each use.
         */
        StringBuilder sb = new StringBuilder();
        /**
         * Album art is fetched by appending an album id to this base, e.g. the base followed by 12
         * for album 12.
         */
        static final String artUri = "content://media/external/audio/albumart/";

        public CustomAdapter(Context context, int page) {
            super(context, null, false);
            this.inflater = LayoutInflater.from(context);
            // Writes the outer fragment's page, the same value onCreate already stored.
            MyMusicGrid.this.page = page;
        }

        public CustomAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Indexes are looked up before super.swapCursor hands the cursor to the grid, so
            // bindView finds them ready. For albums the id and art id are the same _id column; for
            // playlists idColumn holds the playlist _id and no subtitle column is set.
            if (c != null) {
                if (page == 0 || page == 4) {
                    {
                        titleColumn = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        subtitleColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        albumIdColumn = c.getColumnIndex(MediaStore.Audio.Albums._ID);
                        idColumn = albumIdColumn;
                    }
                } else {
                    albumIdColumn = c.getColumnIndex(MediaStore.Audio.Playlists._ID);
                    titleColumn = c.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                    idColumn = albumIdColumn;
                }
            }
            return super.swapCursor(c);
        }

        @Override
        public void bindView(final View v, Context context, final Cursor cursor) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            // Stored so a later menu tap knows which row it came from.
            holder.pos = cursor.getPosition();

            // Cells are recycled across rows, so every listener is set again on each bind rather
            // than once in newView.
            if (page == 5) {
                holder.title.setText(cursor.getString(titleColumn));
                holder.subtitle.setText("");
                holder.id = cursor.getLong(idColumn);

                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        itemPos = holder.pos;
                        PopupMenu popupMenu = new PopupMenu(getActivity(), holder.menu);
                        popupMenu.getMenuInflater().inflate(R.menu.grid_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
                        popupMenu.show();
                        // For playlists the first item of grid_menu is hidden once the popup is
                        // shown.
                        popupMenu.getMenu().getItem(0)
                                .setVisible(false);
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPlaylist(v);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The car playlist, recognised by its displayed title, cannot be deleted;
                        // returning true consumes the long tap either way so no click follows.
                        if (!holder.title.getText().toString().equals(getActivity().getResources().getString(R.string.carPlaylist)))
                            deletePlaylistDialog(holder.id + "", holder.title.getText().toString());
                        return true;
                    }
                });

            } else {
                holder.title.setText(cursor.getString(titleColumn));
                holder.id = cursor.getLong(idColumn);
                holder.subtitle.setText(cursor.getString(subtitleColumn));
                // For albums this is the same _id as holder.id, since both indexes point at one
                // column.
                holder.albumId = cursor.getLong(albumIdColumn);

                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemPos = holder.pos;
                        PopupMenu popupMenu = new PopupMenu(getActivity(), holder.menu);
                        popupMenu.getMenuInflater().inflate(R.menu.grid_menu, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
                        popupMenu.show();
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAlbum(v);
                    }
                });
            }
            Utilities.applyEnglishFont(context, holder.title);
            Utilities.applyEnglishFont(context, holder.subtitle);

            if (page != 5) {
                sb.setLength(0);
                // Until the art loads, or if it cannot be found, default_cover shows.
                sb.append(artUri).append(holder.albumId);
                Picasso.with(context).load(sb.toString()).placeholder(R.drawable.default_cover).fit().into(holder.photo);
            } else {
                // Each of the four cover tiles independently picks a random member's album art, so
                // repeats are possible. An empty playlist clears the tiles.
                ArrayList<String> albumArtLocation = new ArrayList<>();
                // For playlist rows albumIdColumn holds the playlist's _id, so this is the member
                // list of the playlist in this cell.
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(albumIdColumn));
                // Only members flagged as music count; each adds one art URI, so albums with
                // several tracks appear more than once and weigh more in the random picks.
                String where = MediaStore.Audio.Media.IS_MUSIC + " = 1 ";
                Cursor cursorPlaylist = getActivity().getContentResolver().query(uri, playlistTrackProjection, where, null, null);

                while (cursorPlaylist.moveToNext()) {
                    sb.setLength(0);
                    sb.append(artUri).append(cursorPlaylist.getLong(cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID)));
                    albumArtLocation.add(sb.toString());
                }

                // Closed here because it lives only for this bind.
                cursorPlaylist.close();

                if (albumArtLocation.size() != 0) {
                    Random r = new Random();
                    int coverIndex = r.nextInt(albumArtLocation.size());
                    Picasso.with(context).load(albumArtLocation.get(coverIndex)).placeholder(R.drawable.default_cover).fit().into(holder.playlistCoverImg1);
                    Random r1 = new Random();
                    coverIndex = r1.nextInt(albumArtLocation.size());
                    Picasso.with(context).load(albumArtLocation.get(coverIndex)).placeholder(R.drawable.default_cover).fit().into(holder.playlistCoverImg2);
                    Random r2 = new Random();
                    coverIndex = r2.nextInt(albumArtLocation.size());
                    Picasso.with(context).load(albumArtLocation.get(coverIndex)).placeholder(R.drawable.default_cover).fit().into(holder.playlistCoverImg3);
                    Random r3 = new Random();
                    coverIndex = r3.nextInt(albumArtLocation.size());
                    Picasso.with(context).load(albumArtLocation.get(coverIndex)).placeholder(R.drawable.default_cover).fit().into(holder.playlistCoverImg4);
                } else {
                    // Loading a null path cancels any request still pending for a tile of this
                    // recycled cell, so another playlist's art cannot arrive later.
                    for (ImageView cover : new ImageView[]{holder.playlistCoverImg1, holder.playlistCoverImg2, holder.playlistCoverImg3, holder.playlistCoverImg4})
                        Picasso.with(context).load((String) null).into(cover);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v;
            // Album pages and the playlist page use different cell layouts; ViewHolder then looks
            // up views by the same page test.
            if (page != 5)
                v = inflater.inflate(R.layout.mymusic_grid_item, parent, false);
            else
                v = inflater.inflate(R.layout.playlist_grid_item, parent, false);

            ViewHolder holder = new ViewHolder(v);
            // The holder rides on the view's tag, where bindView, openAlbum and openPlaylist read
            // it.
            v.setTag(holder);
            return v;
        }

        /**
         * Shared by every popup this adapter opens; it learns the row only through itemPos.
         */
        private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // getItemId returns the _id of row itemPos: an album id on pages 0 and 4, a
                // playlist id on page 5.
                long trackID = adapter.getItemId(itemPos);
                MusicController musicController = MediaMasterControl.getInstance(getActivity());

                switch (menuItem.getItemId()) {
                    case R.id.menu_playlist:
                        // The dialog request carries that id and page 0.
                        sendShowDialogIntent(Constants.LIST_OF_PLAYLISTS, trackID, 0);
                        break;

                    case R.id.menu_add_to_queue:
                        Cursor cursor;
                        // Album pages fetch the album's songs; page 5 fetches the playlist's
                        // members.
                        if (page != 5)
                            cursor = getAlbumSong(trackID + "");
                        else
                            cursor = getPlaylistSong(trackID + "");

                        musicController.setCursor(cursor);
                        break;

                    case R.id.menu_playNext:
                        if (page != 5)
                            cursor = getAlbumSong(trackID + "");
                        else
                            cursor = getPlaylistSong(trackID + "");

                        // The size is read before setCursor and currentPos after it, both for the
                        // reordering below.
                        int cursorSize = cursor.getCount();
                        musicController.setCursor(cursor);
                        int currentPos = musicController.currentPos();

                        // Move the tracks just appended to the queue right after the current one
                        for (int i = 0; i < cursorSize; i++) musicController.getQueueTrackIndex()
                                .remove(musicController.getQueueTrackIndex().size() - 1);

                        // Worked example with queue indices [0..3], current position 1 and two
                        // appended tracks. The list [0,1,2,3,4,5] first becomes [0,1,2,3]. It then
                        // becomes [0,1,4,2,3] and finally [0,1,4,5,2,3]. The appended entries
                        // are the cursor's last rows.
                        for (int i = 0; i < cursorSize; i++) {
                            musicController.getQueueTrackIndex()
                                    .add(currentPos + 1, musicController.getCursor().getCount() - cursorSize + i);
                            currentPos++;
                        }
                        // Called only after both loops have finished editing the list returned by
                        // getQueueTrackIndex.
                        musicController.setqueueTrackIndex();
                        break;
                }
                return true;
            }
        };

        /**
         * openAlbum and openPlaylist differ only in the page extra, 0 or 5, which follows this
         * fragment's page numbers; the id travels as a decimal string.
         */
        private void openAlbum(View v) {
            long id = ((ViewHolder) v.getTag()).id;

            Intent i = new Intent("uiEvent");
            i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
            i.putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS);
            i.putExtra("id", String.valueOf(id));
            i.putExtra("offline", true);
            i.putExtra("page", 0);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }

        private void openPlaylist(View v) {
            long id = ((ViewHolder) v.getTag()).id;

            Intent i = new Intent("uiEvent");
            i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
            i.putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS);
            i.putExtra("id", String.valueOf(id));
            i.putExtra("offline", true);
            i.putExtra("page", 5);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }

        /**
         * Removes the playlist row whose _id matches the given decimal id.
         */
        public void deletePlaylist(String id) {

            ContentResolver resolver = getActivity().getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {id};
            resolver.delete(uri, where, whereVal);
        }

        /**
         * Only this method's page argument is sent, not the fragment's page field; the menu passes
         * 0.
         */
        private void sendShowDialogIntent(int dialog, long trackID, int page) {
            Intent i = new Intent("uiEvent");
            i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
            i.putExtra("dialog", dialog);
            i.putExtra("trackId", trackID);
            i.putExtra("page", page);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }

        /**
         * id is the playlist id as a string and toastText its title; nothing is deleted unless OK
         * is pressed.
         */
        private void deletePlaylistDialog(final String id, final String toastText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deletePlaylist(id);

                    sb.setLength(0);
                    // For a title Road the text is the playlist string, a space, "Road" in quotes,
                    // a space, then the playlistDeleted string.
                    sb.append(getActivity().getString(R.string.playlist))
                            .append(" ").append("\"").append(toastText).append("\" ")
                            .append(getActivity().getString(R.string.playlistDeleted));

                    Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                }
            }).setMessage(R.string.noticeDeletePlaylist).create().show();
        }

        /**
         * Every song whose album_id equals albumId, ordered by track number ascending, with
         * MusicService's track projection.
         */
        private Cursor getAlbumSong(String albumId) {
            Cursor cursor;
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String where = MediaStore.Audio.Media.ALBUM_ID + "=?";
            String[] whereArgs = {"" + albumId};
            String sortOrder = "track ASC";
            cursor = getActivity().getContentResolver().query(uri, MusicService.trackProjection, where, whereArgs, sortOrder);

            return cursor;
        }

        private Cursor getPlaylistSong(String playlistId) {
            Cursor cursor;
            // The id string is parsed back to a long; members flagged as music are kept, with no
            // sort order given.
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
            String where = MediaStore.Audio.Media.IS_MUSIC + "!=0";
            cursor = getActivity().getContentResolver().query(uri, MusicService.playlistTrackProjection, where, null, null);

            return cursor;
        }

        /**
         * Which fields are filled depends on page, matching the layout newView chose: album cells
         * get photo, playlist cells the four cover tiles. id, albumId and pos are set later in
         * bindView.
         */
        private class ViewHolder {
            ImageView photo;
            TextView title;
            TextView subtitle;
            long id;
            ImageButton menu;
            int pos;
            long albumId;
            ImageView playlistCoverImg1, playlistCoverImg2, playlistCoverImg3, playlistCoverImg4;

            public ViewHolder(View v) {
                if (page != 5) {
                    photo = (ImageView) v.findViewById(R.id.listAlbumPhoto);

                } else {
                    playlistCoverImg1 = (ImageView) v.findViewById(R.id.playlistCoverImg1);
                    playlistCoverImg2 = (ImageView) v.findViewById(R.id.playlistCoverImg2);
                    playlistCoverImg3 = (ImageView) v.findViewById(R.id.playlistCoverImg3);
                    playlistCoverImg4 = (ImageView) v.findViewById(R.id.playlistCoverImg4);
                }
                title = (TextView) v.findViewById(R.id.listAlbumName);
                subtitle = (TextView) v.findViewById(R.id.listAlbumArtist);
                menu = (ImageButton) v.findViewById(R.id.albumGridMenu);
            }
        }
    }
}
