/*
 * Asks for a playlist name, creates that MediaStore playlist and adds either one track or a whole
 * album to it, chosen by the page argument. newInstance stores the id and page in the arguments,
 * and onCreateView reads them back. The click listener calls createPlaylist, looks the playlist up
 * again by name with getPlaylist, and hands the id to the static add helpers of playlistDialog.
 * The static helpers here take a ContentResolver and need no dialog.
 */
package ir.pelretro.app.dialogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;

public class newPlaylistDialog extends DialogFragment {
    int page;
    EditText playlistName;
    Button cancel, creatNewPlaylist;
    /**
     * Holds a track id when page is 2 and an album id otherwise; the same argument slot carries
     * both.
     */
    long trackId;

    public static newPlaylistDialog newInstance(long trackId, int page) {
        newPlaylistDialog pd = new newPlaylistDialog();
        Bundle args = new Bundle();
        args.putLong("trackId", trackId);
        args.putInt("page", page);
        pd.setArguments(args);
        return pd;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View v = inflater.inflate(R.layout.new_playlist_dialog, container, false);
        trackId = getArguments().getLong("trackId");
        page = getArguments().getInt("page");

        creatNewPlaylist = (Button) v.findViewById(R.id.createPlaylistBtn);
        cancel = (Button) v.findViewById(R.id.cancleBtn);
        playlistName = (EditText) v.findViewById(R.id.getPlaylistName);
        creatNewPlaylist.setOnClickListener(ocl);
        cancel.setOnClickListener(ocl);
        Utilities.applyEnglishFont(getActivity(), playlistName);
        return v;
    }

    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.createPlaylistBtn:
                    String name = playlistName.getText().toString();
                    long id;
                    // The id that createPlaylist returns is ignored; getPlaylist fetches it again
                    // by name.
                    createPlaylist(getActivity().getContentResolver(), name);
                    // Page 2 means a single track, with a confirmation toast. Any other page
                    // treats trackId as an album id and adds every track of that album, with no
                    // toast.
                    if (page == 2) {
                        id = getPlaylist(getActivity().getContentResolver(), name);
                        playlistDialog.addToPlaylist(getActivity().getContentResolver(), (int) trackId, id);

                        StringBuilder sb = new StringBuilder();
                        sb.setLength(0);
                        sb.append(getActivity().getString(R.string.addSongToPlaylist))
                                .append(" \"")
                                .append(playlistName.getText().toString())
                                .append("\" ")
                                .append(getActivity().getString(R.string.songAdded));
                        Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                    } else {
                        id = getPlaylist(getActivity().getContentResolver(), name);
                        playlistDialog.addAlbumtoPlaylist(getActivity().getContentResolver(), (int) trackId, id);
                    }
                    dismiss();
                    break;

                case R.id.cancleBtn:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Returns the _ID of the first playlist whose name equals the given name exactly. It returns
     * -1 when no playlist matches or when the query returns null.
     */
    public static long getPlaylist(ContentResolver resolver, String name) {
        long id = -1;
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Reuses a playlist of the same name if one exists. Otherwise it inserts a new one and parses
     * its id from the last path segment of the returned URI, so a URI ending in /42 gives 42.
     */
    public static long createPlaylist(ContentResolver resolver, String name) {
        long id = getPlaylist(resolver, name);
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            id = Long.parseLong(uri.getLastPathSegment());
        } else {
            // An existing playlist with this name is emptied
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            resolver.delete(uri, null, null);
        }
        return id;
    }
}
