/*
 * Lists the device's local music library in a mode chosen by the page argument: albums (0),
 * artists (1), tracks (2) or the albums of one artist (4). The fragment runs a CursorLoader over
 * MediaStore, and each cursor it delivers passes through CustomAdapter.swapCursor, which records
 * the column indexes that bindView reads later. Row clicks and the overflow menu either hand a
 * query to the shared MusicController or broadcast a local "uiEvent" intent for the hosting screen
 * to act on. Artist rows get their pictures from a private Picasso instance whose
 * ArtistPhotoHandler looks up album art for the artist.
 */
package ir.pelretro.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Transformation;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Track;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class MyMusicList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Created in onCreate before any cursor exists; onLoadFinished builds a new one only if this
	 * is null.
	 */
	CustomAdapter adapter;
	int page;
	/**
	 * Cursor position of the row whose overflow button was tapped last. It is one field for all
	 * rows: the button listener sets it, and menuItemClickListener reads it to find the item id.
	 */
	int itemPosition;
	ListView lv;
	private ArrayList<Track> trackList;

	LoaderManager loaderManager;
	CursorLoader cursorLoader;

	/**
	 * Used by the page 2 loader and by the overflow-menu queries that queue tracks.
	 */
	public static final String[] trackProjection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DATA };

	/**
	 * Used by pages 0 and 4, and by ArtistPhotoHandler, which reads the album_art column from it.
	 */
	public static final String[] albumProjection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS };

	public static final String[] artistProjection = { MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS };

	private Picasso picasso;
	/**
	 * Oval crop applied only to artist photos.
	 */
	Transformation circle = new RoundedTransformationBuilder().oval(true).build();

	/**
	 * Artist whose albums page 4 lists; onCreateLoader puts it into the Artists.Albums content
	 * URI.
	 */
	long artistId = 0;

	/**
	 * page selects the listing mode, and resId is a drawable for the header photo. Both go in the
	 * arguments bundle so they are still there when the fragment is recreated.
	 */
	public static MyMusicList newInstance(int page, int resId) {
		Bundle b = new Bundle();
		b.putInt("page", page);
		b.putInt("resId", resId);
		MyMusicList f = new MyMusicList();
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained, so a recreated fragment runs onCreate again and builds a
		// new adapter and Picasso.
		setRetainInstance(false);
		page = getArguments().getInt("page");
		Context context = getActivity();
		adapter = new CustomAdapter(context, page);
		loaderManager = getLoaderManager();
		// This separate Picasso instance is the only one that knows the "artistphoto" scheme.
		// Album art goes through the shared Picasso.with instead. It is built on the application
		// context so it does not hold the activity, and shut down in onDestroy.
		picasso = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(new ArtistPhotoHandler(context.getApplicationContext())).build();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		picasso.shutdown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mymusic_list, container, false);
		lv = (ListView) v.findViewById(R.id.myMusicList);
		ImageView iv = (ImageView) v.findViewById(R.id.myMusicHeaderPhoto);
		// The header photo is set only if the inflated layout contains that view.
		if (iv != null) {
			iv.setImageResource(getArguments().getInt("resId"));
		}
		// Only the track page gets the shuffle header. Its click queues every music track sorted
		// by title and passes true as the last argument, where openTrack passes false.
		if (page == 2) {
			View header = inflater.inflate(R.layout.shuffle_row, lv, false);
			header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MusicController musicController = MediaMasterControl.getInstance(getActivity());
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
					String sortOrder = MediaStore.Audio.Media.TITLE;
					musicController.setTracksQuery(uri, MusicService.trackProjection, where, null, sortOrder + " COLLATE NOCASE", true);

				}
			});
			// The header is added before setAdapter, which ListView requires on older platform
			// versions.
			lv.addHeaderView(header);

		}

		lv.setAdapter(adapter);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page 4 restarts its loader on each resume, so the query is built again from the current
		// artistId. Other pages reuse an existing loader and its cursor. The loader id is page +
		// 100, so page 2 uses 102.
		if (page == 4)
			loaderManager.restartLoader(page + 100, null, MyMusicList.this);
		else
			loaderManager.initLoader(page + 100, null, this);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = null;
		String[] projection = null;
		String where = null;
		String[] whereArgs = null;
		String sortOrder = null;
		switch (page) {
		case 0:
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			projection = albumProjection;
			sortOrder = MediaStore.Audio.Media.ALBUM;
			break;
		case 1:
			uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			projection = artistProjection;
			sortOrder = MediaStore.Audio.Media.ARTIST;
			break;
		case 2:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection = trackProjection;
			where = MediaStore.Audio.Media.IS_MUSIC + "=1";
			sortOrder = MediaStore.Audio.Media.TITLE;

			break;
		case 4:

			uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
			projection = albumProjection;
			sortOrder = MediaStore.Audio.Media.ARTIST;
			break;
		}

		// The collation is added to every sort, so page 2 sorts by "title COLLATE NOCASE" and
		// "abc" sorts next to "ABC".
		cursorLoader = new CursorLoader(getActivity(), uri, projection, where, whereArgs, sortOrder + " COLLATE NOCASE");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null cursor is ignored, and the adapter keeps showing its current rows.
		if (c != null) {
			if (adapter == null) {
				adapter = new CustomAdapter(getActivity(), page);
				lv.setAdapter(adapter);
			}
			// swapCursor does not close the previous cursor; the loader owns and closes the
			// cursors it delivers.
			adapter.swapCursor(c);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (adapter != null) {
			// Drops the adapter's reference before the loader closes its cursor.
			adapter.swapCursor(null);
		}

	}

	/**
	 * One adapter serves all pages. The page field chooses the row layout, the bound columns, the
	 * click action and how the image is loaded.
	 */
	private class CustomAdapter extends CursorAdapter {
		private class ViewHolder {

			TextView title;
			TextView subtitle;
			ImageView photo;

			long id;
			long albumId;
			String name;
			int pos;
			ImageView btnmenu;

			public ViewHolder(View v) {
				title = (TextView) v.findViewById(R.id.listAlbumName);
				subtitle = (TextView) v.findViewById(R.id.listAlbumArtist);
				photo = (ImageView) v.findViewById(R.id.listAlbumPhoto);
				btnmenu = (ImageView) v.findViewById(R.id.btnMenu);

			}
		}

		/**
		 * The album id is appended to this, e.g. album 42 becomes ".../albumart/42".
		 */
		final static String artUri = "content://media/external/audio/albumart/";
		/**
		 * Reused across rows; every use resets it with setLength(0) first.
		 */
		StringBuilder sb = new StringBuilder();
		LayoutInflater inflater;

		int page;
		int titleColumn, subtitleColumn, albumIdColumn, idColumn;
		private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				MusicController musicController = MediaMasterControl.getInstance(mContext);
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// A track row queues its track; an album row (pages 0 and 4) its album's tracks.
				String where = (page == 2 ? MediaStore.Audio.Media._ID : MediaStore.Audio.Media.ALBUM_ID) + "=?";
				// getItemId returns the _ID of the row at itemPosition. That is a track id on page
				// 2 and an album id on the album pages, which matches the where clause above.
				long trackID = adapter.getItemId(itemPosition);
				switch (menuItem.getItemId()) {
				case R.id.menu_playlist:

					// The page goes with the id, since the id names a track on page 2 and an album
					// otherwise.
					sendShowDialogIntent(Constants.LIST_OF_PLAYLISTS, trackID);

					break;

				case R.id.menu_add_to_queue:

					// Results are sorted by TRACK, so an album's tracks are queued in track-number
					// order.
					String[] whereArgs = new String[] { "" + trackID, };

					Cursor c = getActivity().getContentResolver().query(uri, trackProjection, where, whereArgs, MediaStore.Audio.Media.TRACK);
					// The cursor is handed to the controller and not closed here.
					musicController.setCursor(c);

					break;

				case R.id.menu_playNext:
					try {
						String[] whereArgs1 = new String[] { "" + trackID, };
						Cursor c1 = getActivity().getContentResolver().query(uri, trackProjection, where, whereArgs1, MediaStore.Audio.Media.TRACK);
						musicController.setCursor(c1);
						// move the newly queued tracks to right after the current one
						ArrayList<Integer> trackIndexes = musicController.getQueueTrackIndex();
						// Example: with indexes [0,1,2,3,4], current position 0 and two queued
						// rows, moving the last entry to position 1 twice gives [0,3,4,1,2].
						for (int n = c1.getCount(); n > 0; n--) {
							int row = trackIndexes.remove(trackIndexes.size() - 1);
							int pos = musicController.currentPos();
							trackIndexes.add(pos + 1, row);
						}

						// Writes the reordered index list back to the controller once all moves
						// are done.
						musicController.setqueueTrackIndex();
					} catch (Exception e) {
						Toast.makeText(mContext, R.string.errorGeneral, Toast.LENGTH_SHORT).show();
					}

					break;

				}

				return true;
			}

		};

		public CustomAdapter(Context context, int pageType) {
			// Starts with no cursor and no auto-requery; the loader supplies cursors through
			// swapCursor.
			super(context, null, false);
			inflater = LayoutInflater.from(context);

			page = pageType;
		}

		/**
		 * This constructor leaves page at its default of 0, so bindView treats rows as albums.
		 */
		public CustomAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			inflater = LayoutInflater.from(context);

		}

		@Override
		public Cursor swapCursor(Cursor c) {
			if (c != null) {
				switch (getArguments().getInt("page")) {
				case 0:
				case 4:// album
					titleColumn = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
					subtitleColumn = c.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
					// For albums the row id is also the album id, so the art lookup uses the same
					// column.
					idColumn = albumIdColumn = c.getColumnIndex(MediaStore.Audio.Albums._ID);
					break;
				case 1:// artist
					titleColumn = c.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
					// The subtitle column holds a count, which bindView formats as text.
					subtitleColumn = c.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
					idColumn = c.getColumnIndex(MediaStore.Audio.Artists._ID);
					break;
				case 2:// track
					titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
					subtitleColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					albumIdColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
					idColumn = c.getColumnIndex(MediaStore.Audio.Media._ID);
					break;
				}
			}
			// The indexes are set before the super call, so the rebinds that the swap triggers
			// read the new cursor's columns.
			return super.swapCursor(c);
		}

		@Override
		public void bindView(View v, Context context, final Cursor c) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			holder.name = c.getString(titleColumn);
			holder.title.setText(holder.name);
			Utilities.applyEnglishFont(context, holder.title);
			holder.id = c.getLong(idColumn);
			// A count of 1 or 0 shows as "1 Album" or "0 Album", and 3 shows as "3 Albums".
			if (page == 1) {
				sb.setLength(0);
				int num = c.getInt(subtitleColumn);
				sb.append(num).append(num > 1 ? " Albums" : " Album");
				holder.subtitle.setText(sb.toString());
			} else {
				holder.subtitle.setText(c.getString(subtitleColumn));
				// Views are recycled, so the listener is set again on every bind and captures this
				// row's holder.
				holder.btnmenu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						itemPosition = holder.pos;
						PopupMenu popupMenu = new PopupMenu(getActivity(), holder.btnmenu);
						MenuInflater inflater = popupMenu.getMenuInflater();
						inflater.inflate(R.menu.songs_overflow_menu, popupMenu.getMenu());
						popupMenu.setOnMenuItemClickListener(menuItemClickListener);
						popupMenu.show();

					}
				});
			}
			Utilities.applyEnglishFont(context, holder.subtitle);
			holder.albumId = c.getLong(albumIdColumn);
			// This is the cursor position, not the list position, so the shuffle header does not
			// shift it.
			holder.pos = c.getPosition();
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (page == 0 || page == 4) {
						openAlbum(v);
					} else if (page == 2) {
						openTrack(v);

					} else if (page == 1) {
						openArtist(((ViewHolder) v.getTag()).id, ((ViewHolder) v.getTag()).name);

					}

				}
			});

			if (page != 1) {

				sb.setLength(0);
				sb.append(artUri).append(holder.albumId);
				// The art URI is built from albumId, and default_cover shows until the image loads
				// or if it fails.
				Picasso.with(context).load(sb.toString()).placeholder(R.drawable.default_cover).into(holder.photo);
			} else {
				picasso.load("artistphoto://" + holder.id).transform(circle).fit().into(holder.photo);
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View v = null;
			if (page == 1) {
				v = inflater.inflate(R.layout.mymusic_artist_item, parent, false);
			}

			else
				v = inflater.inflate(R.layout.mymusic_list_item, parent, false);

			ViewHolder holder = new ViewHolder(v);
			v.setTag(holder);
			return v;
		}

		private void openTrack(View v) {

			MusicController musicController = MediaMasterControl.getInstance(mContext);
			int pos = ((ViewHolder) v.getTag()).pos;

			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Same where clause and sort as the page 2 loader, so the row's cursor position is the
			// index passed to setTrackIndex.
			String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
			String sortOrder = MediaStore.Audio.Media.TITLE;
			musicController.setTracksQuery(uri, MusicService.trackProjection, where, null, sortOrder + " COLLATE NOCASE", false);

			musicController.setTrackIndex(pos);
		}

		private void openAlbum(View v) {

			long id = ((ViewHolder) v.getTag()).id;

			Intent i = new Intent("uiEvent");
			i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
			i.putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS);
			// The album id is sent as a String and marked offline.
			i.putExtra("id", String.valueOf(id));
			i.putExtra("offline", true);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

		}

		private void openArtist(long artistId, String artistName) {
			Intent i = new Intent("uiEvent");
			i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT).putExtra("fragment", Constants.FRAGMENT_MYMUSIC_GRID).putExtra("artistId", artistId).putExtra("artistName", artistName);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

		}
	}

	private void sendShowDialogIntent(int dialog, long trackID) {
		Intent i = new Intent("uiEvent");
		i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
		i.putExtra("dialog", dialog);
		i.putExtra("trackId", trackID);
		i.putExtra("page", page);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	private static class ArtistPhotoHandler extends RequestHandler {

		public static final String ARTIST_SCHEME = "artistphoto";

		Context mContext;

		public ArtistPhotoHandler(Context context) {
			mContext = context;
		}

		@Override
		public boolean canHandleRequest(Request request) {
			return request.uri.getScheme().equals(ARTIST_SCHEME);
		}

		@Override
		public Result load(Request request, int networkPolicy) throws IOException {
			// The host part carries the id; a non-numeric host makes Long.valueOf throw
			// NumberFormatException.
			long artistId = Long.valueOf(request.uri.getHost());
			Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);

			Cursor c = mContext.getContentResolver().query(uri, albumProjection, null, null, null);
			c.moveToFirst();
			String path = c.getString(c.getColumnIndex("album_art"));
			// The cursor is closed before decoding, because only the path string is needed.
			c.close();
			Bitmap b = BitmapFactory.decodeFile(path);
			// decodeFile returns null when the path is null or the file cannot be decoded, and
			// then default_user is used.
			if (b == null) {
				b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_user);
			}
			return new Result(b, Picasso.LoadedFrom.DISK);
		}
	}
}
