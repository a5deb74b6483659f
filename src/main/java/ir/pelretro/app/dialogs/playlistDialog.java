/*
 * Lists the device's MediaStore playlists sorted by name and adds a track, or all of an album's
 * tracks, to the playlist the user taps. newInstance stores an id and a page; page 2 means the id
 * is a track, and any other value means an album. The footer holds a create button, which requests
 * the NEW_PLAYLIST dialog by broadcast with the same id and page and then closes this one, and a
 * cancel button. The static addToPlaylist and addAlbumtoPlaylist write playlist members through a
 * ContentResolver and are also called by newPlaylistDialog.
 */
package ir.pelretro.app.dialogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.pelretro.app.Constants;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.fragments.MyMusicList;

public class playlistDialog extends DialogFragment {
    ListView listOfPlaylists;
    /**
     * Reassigned in bindView to the name view of whichever row was bound last.
     */
    TextView playlistName;
    Button creatNewPlaylist;
    Button cancle;
    int page;
    CursorLoader cursorLoader;
    CustomAdapter adapter;
    String playlistText;
    /**
     * A track id or an album id, depending on page.
     */
    long Id;
    View footer, header;
    LayoutInflater inflater;
    /**
     * The column order matters: bindView reads the name at index 1, and CursorAdapter needs _ID
     * for its item ids.
     */
    public final String[] playlistProjection = {
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME
    };

    public final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    public static playlistDialog newInstance(long ID, int page) {
        playlistDialog pd = new playlistDialog();
        Bundle args = new Bundle();
        args.putLong("id", ID);
        args.putInt("page", page);
        pd.setArguments(args);
        return pd;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity();
        Bundle args = getArguments();
        Id = args.getLong("id");
        page = args.getInt("page");
        getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        View v = inflater.inflate(R.layout.playlist_dialog, container, false);
        listOfPlaylists = (ListView) v.findViewById(R.id.listOfPlaylists);
        footer = inflater.inflate(R.layout.playlist_footer, listOfPlaylists, false);
        header = inflater.inflate(R.layout.playlist_dialog_header, listOfPlaylists, false);
        creatNewPlaylist = (Button) footer.findViewById(R.id.createPlaylist);
        cancle = (Button) footer.findViewById(R.id.cancleBtn);
        // From here the adapter holds the playlists cursor, and autoRequery true makes it refresh
        // when the content changes.
        adapter = new CustomAdapter(getActivity(), getPlaylists(getActivity().getContentResolver()), true);
        listOfPlaylists.addFooterView(footer);
        // The header is not selectable, so a tap on it raises no item click. getItemIdAtPosition
        // allows for the header and returns the playlist _ID of the tapped row.
        listOfPlaylists.addHeaderView(header, null, false);
        listOfPlaylists.setAdapter(adapter);
        listOfPlaylists.setOnItemClickListener(oicl);
        creatNewPlaylist.setOnClickListener(ocl);
        cancle.setOnClickListener(ocl);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the playlists cursor and drops its observer; onCreateView queries anew.
        adapter.changeCursor(null);
    }

    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.createPlaylist:
                    // The id and page are passed on unchanged, so the new-playlist dialog adds the
                    // same track or album.
                    sendShowDialogIntent(Constants.NEW_PLAYLIST, Id, page);
                    dismiss();
                    break;

                case R.id.cancleBtn:
                    dismiss();
                    break;
            }

        }
    };

    private void sendShowDialogIntent(int dialog, long trackId, int page) {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
        i.putExtra("dialog", dialog);
        i.putExtra("trackId", trackId);
        i.putExtra("page", page);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    private AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if (page == 2) {
                // The stored id is a track id on this page and is narrowed to int for
                // addToPlaylist.
                addToPlaylist(getActivity().getContentResolver(), (int) Id, adapterView.getItemIdAtPosition(position));

                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                sb.append(getActivity().getString(R.string.addSongToPlaylist))
                        .append(" \"")
                        .append(((TextView) view.findViewById(R.id.playlistName)).getText().toString())
                        .append("\" ")
                        .append(getActivity().getString(R.string.songAdded));
                Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
            } else {
                // The stored id is an album id here, so every track with that ALBUM_ID is added.
                addAlbumtoPlaylist(getActivity().getContentResolver(), Id, adapterView.getItemIdAtPosition(position));

                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                sb.append(getActivity().getString(R.string.addAlbumToPlaylist))
                        .append(" \"")
                        .append(((TextView) view.findViewById(R.id.playlistName)).getText().toString())
                        .append("\" ")
                        .append(getActivity().getString(R.string.songAdded));
                Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
            }
            playlistDialog.this.dismiss();
        }
    };

    private class CustomAdapter extends CursorAdapter {
        public CustomAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.playlist_item, viewGroup, false);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            playlistName = (TextView) view.findViewById(R.id.playlistName);
            // Index 1 is NAME in playlistProjection.
            playlistName.setText(cursor.getString(1));
            Utilities.applyEnglishFont(context, playlistName);
        }
    }

    /**
     * The cursor is sorted by playlist name and is handed to the adapter, which closes it later.
     */
    public Cursor getPlaylists(ContentResolver resolver) {
        return resolver.query(uri, playlistProjection, null, null, MediaStore.Audio.Playlists.NAME);
    }

    /**
     * The members URI is scoped to one playlist. PLAY_ORDER is the current member count, so a
     * playlist with 3 members gives the new entry order 3.
     */
    public static void addToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        ContentValues value;
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // The new member plays after the playlist's current members.
        Cursor members = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null, null);
        int sortOrder = members.getCount();
        members.close();
        value = new ContentValues();
        value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, sortOrder);
        resolver.insert(uri, value);
    }

    /**
     * Queries every track with a matching ALBUM_ID and adds each one in cursor order through
     * addToPlaylist. That method counts the members again for each track, so an empty playlist
     * receives play orders 0, 1, 2 and so on.
     */
    public static void addAlbumtoPlaylist(ContentResolver resolver, long AlbumId, Long playlistId) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.Media.ALBUM_ID + "=?";
        String whereArgs[] = {"" + AlbumId};
        Cursor cursor = resolver.query(uri, MyMusicList.trackProjection, where, whereArgs, null);
        while (cursor.moveToNext()) {
            addToPlaylist(resolver, (int) cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), playlistId);
        }
        cursor.close();
    }
}
