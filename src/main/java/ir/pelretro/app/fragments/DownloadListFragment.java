/*
 * Shows the app's downloads in a list backed by a cursor from the download provider, loaded
 * through a LoaderManager. onCreate builds the DownloadManager, onActivityCreated starts the
 * loader, onCreateLoader turns a visible-downloads query into a CursorLoader, and onLoadFinished
 * creates the adapter on the first cursor and swaps in later ones. The adapter fills each row with
 * title, status, progress and cover art. Its click and long-click listeners pause, resume,
 * restart, play or delete the download whose id and status were stored in the row's ViewHolder.
 * The adapter outlives the view, so a rebuilt view gets the existing adapter back.
 */
package ir.pelretro.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.pelretro.app.DataClasses.Download;
import ir.pelretro.app.DataClasses.QueryArgs;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.providers.DownloadManager;
import ir.pelretro.app.providers.downloads.Downloads;

@SuppressLint("NewApi")
public class DownloadListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreateView; onLoadFinished relies on it, which holds because the loader is only
     * started in onActivityCreated, after the view exists.
     */
    ListView lv;
    /**
     * Null until the first cursor arrives, then kept for the life of this fragment instance so a
     * recreated view can reattach it.
     */
    CustomAdapter adapter;
    /**
     * Shared by the row listeners, which pause, resume, restart and remove downloads through it by
     * id.
     */
    DownloadManager mDownloadManager;
    CursorLoader cursorLoader;
    LoaderManager loaderManager;

    /**
     * Base for local album art; a description of "a:<id>" becomes this prefix followed by the id.
     */
    final static String artUri = "content://media/external/audio/albumart/";

    /**
     * The drawable id goes into the arguments so it survives recreation; onCreateView reads it
     * back as the header image.
     */
    public static DownloadListFragment newInstance(int resId) {
        Bundle b = new Bundle();
        b.putInt("resId", resId);
        DownloadListFragment f = new DownloadListFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not retained across configuration changes, so the adapter and its cursor
        // are rebuilt by a new instance then.
        setRetainInstance(false);

        mDownloadManager = new DownloadManager(getActivity().getContentResolver(), getActivity().getPackageName());
        mDownloadManager.setAccessAllDownloads(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mymusic_list, container, false);
        lv = (ListView) v.findViewById(R.id.myMusicList);
        ImageView iv = (ImageView) v.findViewById(R.id.myMusicHeaderPhoto);
        // The header image is only set when the inflated layout contains one.
        if(iv != null)
            iv.setImageResource(getArguments().getInt("resId"));
        // On a view rebuilt within the same instance the loader may not deliver again, so the kept
        // adapter is reattached here; on first creation it is still null and onLoadFinished
        // attaches it.
        if(adapter != null) {
            lv.setAdapter(adapter);
        }
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {
        // Only downloads flagged visible in the downloads UI are listed; the loader id and args
        // are ignored because this fragment runs a single loader.
        final DownloadManager.Query baseQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        QueryArgs args = baseQuery.getQueryArgs();

        cursorLoader = new CursorLoader(getActivity(), args.uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The adapter resolves its column indexes from this first cursor, so later cursors must
        // come from the same projection, which they do because the query never changes.
        if(adapter == null) {
            adapter = new CustomAdapter(getActivity(), c, 0);
            lv.setAdapter(adapter);
        } else {
            adapter.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        if(adapter != null) {
            // Drops the cursor the loader is about to close so the adapter stops reading it.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loaderManager = getLoaderManager();
        // The id only identifies this loader within the manager; onCreateLoader does not look at
        // it.
        loaderManager.initLoader(2014, null, this);
    }

    // Adapter:

    private class CustomAdapter extends CursorAdapter {
        LayoutInflater inflater;
        /**
         * Reused for every row by getBytes to avoid building a new buffer per bind.
         */
        StringBuilder sb = new StringBuilder();
        /**
         * One shared scratch object overwritten on every bind, so nothing may keep a reference to
         * it; the row's own values are copied into its ViewHolder.
         */
        Download download = new Download();

        private final int mIdColumnId;
        private final int mTitleColumnId;
        private final int mStatusColumnId;
        private final int mTotalBytesColumnId;
        private final int mCurrentBytesColumnId;
        private final int mDataColumnId;
        private final int mDescriptionColumnId;

        public CustomAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);

            // Indexes are looked up once; getColumnIndexOrThrow throws IllegalArgumentException if
            // the query's projection lacks any of these columns.
            mIdColumnId = c.getColumnIndexOrThrow("_id");
            mTitleColumnId = c.getColumnIndexOrThrow("title");
            mStatusColumnId = c.getColumnIndexOrThrow("status");
            mTotalBytesColumnId = c.getColumnIndexOrThrow("total_bytes");
            mCurrentBytesColumnId = c.getColumnIndexOrThrow("current_bytes");
            mDataColumnId = c.getColumnIndexOrThrow("_data");
            mDescriptionColumnId = c.getColumnIndexOrThrow("description");
        }

        @Override
        public void bindView(View v, Context context, Cursor mCursor) {
            ViewHolder holder = (ViewHolder) v.getTag();
            download.id = mCursor.getLong(mIdColumnId);
            download.title = mCursor.getString(mTitleColumnId);
            download.totalBytes = mCursor.getLong(mTotalBytesColumnId);
            download.currentBytes = mCursor.getLong(mCurrentBytesColumnId);
            download.status = mCursor.getInt(mStatusColumnId);
            holder.title.setText(download.title);
            holder.status.setText(getStatus(download.status));
            // Multiplies in long before dividing so small fractions don't floor to 0, e.g.
            // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25; a zero total
            // yields 0 instead of dividing by zero.
            int progress = download.totalBytes != 0 ? (int) (download.currentBytes*100L / download.totalBytes) : 0;
            // The bar uses raw byte counts as max and progress rather than the percentage computed
            // above.
            holder.progress.setMax((int) download.totalBytes);
            holder.progress.setProgress((int) download.currentBytes);
            holder.data = mCursor.getString(mDataColumnId);
            // description holds either a remote cover url ("u:") or a local album art id ("a:")
            String dis = mCursor.getString(mDescriptionColumnId);
            // "u:" marks a remote image whose address gets "/r/200x200" appended, and "a:42"
            // becomes the album art URI ending in 42; any other non-empty text is passed to
            // Picasso unchanged.
            if(dis != null && !TextUtils.isEmpty(dis)) {
                if (dis.startsWith("u:")) {
                    dis = dis.substring(2) + "/r/200x200";
                } else if (dis.startsWith("a:")) {
                    dis = artUri + dis.substring(2);
                }
                Picasso.with(context)
                        .load(dis)
                        .placeholder(R.drawable.default_cover)
                        .into(holder.photo);
            } else {
                // No cover: a recycled row drops the previous row's image and its pending load.
                Picasso.with(context).load((String) null).into(holder.photo);
            }
            // Equal counts mean the download is complete, or that both are zero, and the
            // percentage is hidden.
            if(download.currentBytes == download.totalBytes) {
                holder.progressText.setVisibility(View.INVISIBLE);
            } else {
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText(progress + "%");
            }
            // The listeners read these from the tag, because the shared download object will
            // already hold another row's values by the time a click arrives.
            holder.id = download.id;
            holder.statusInt = download.status;
            holder.progressBytes.setText(getBytes(download.currentBytes, download.totalBytes));
            Utilities.applyEnglishFont(context, holder.progressBytes);
            // All rows share the same two listener instances; each finds its own download through
            // the clicked view's tag.
            v.setOnClickListener(ocl);
            v.setOnLongClickListener(olcl);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View v = inflater.inflate(R.layout.download_item, parent, false);
            v.setTag(new ViewHolder(v));
            return v;
        }

        /**
         * Returns empty text when the size is unknown or zero; otherwise megabytes with two
         * decimals, e.g. 5,242,880 of 10,485,760 bytes gives "5.00/10.00MB" and a finished
         * 10,485,760 gives "10.00MB". String.format uses the device's default locale for digits
         * and separator.
         */
        private String getBytes(long current, long total) {
            if(total <= 0) {
                return "";
            } else {
                sb.setLength(0);
                sb.append(String.format("%.2f", current / (float)1024 / 1024));
                if(current != total)
                    sb.append('/').append(String.format("%.2f", total / (float)1024 / 1024));
                sb.append("MB");
                return sb.toString();
            }
        }

        private View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure from the manager or the player setup is printed instead of crashing
                // the click handler.
                try {
                    final ViewHolder holder = (ViewHolder) v.getTag();
                    // The branches follow the same status groups as getStatus: queued or running
                    // pauses, the paused-like states resume, success plays, errors restart, and
                    // anything else is ignored.
                    switch (holder.statusInt) {
                        case Downloads.STATUS_PENDING:
                        case Downloads.STATUS_RUNNING:
                            // pause
                            mDownloadManager.pauseDownload(holder.id);
                            break;
                        case Downloads.STATUS_PAUSED_BY_APP:
                        case Downloads.STATUS_WAITING_TO_RETRY:
                        case Downloads.STATUS_WAITING_FOR_NETWORK:
                        case Downloads.STATUS_QUEUED_FOR_WIFI:
                            // resume
                            mDownloadManager.resumeDownload(holder.id);
                            break;
                        case Downloads.STATUS_SUCCESS:
                            // play
                            MediaMasterControl.getInstance(mContext).setTracksQuery(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MusicService.trackProjection,
                                    MediaStore.Audio.AudioColumns.DATA + "=?",
                                    new String[]{holder.data}, null, false);
                            // The query selects media tracks whose file path equals the downloaded
                            // file, so the first match at index 0 is started.
                            MediaMasterControl.getInstance(mContext).setTrackIndex(0);
                            break;
                        default:
                            // restart
                            if (Downloads.isStatusError(holder.statusInt)) {
                                mDownloadManager.restartDownload(holder.id);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        private View.OnLongClickListener olcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Every long click asks for confirmation first; returning true consumes the event
                // so the ordinary click action does not also run.
                final ViewHolder holder = (ViewHolder) v.getTag();
                // delete
                Dialog d = new AlertDialog.Builder(mContext)
                        .setMessage(R.string.noticeDeleteDownload)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDownloadManager.remove(holder.id);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                // Must be requested before show(), because window features cannot be changed once
                // the dialog's content has been installed.
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.show();
                return true;
            }
        };

        /**
         * Maps a download status code to the string resource describing it.
         *
         * @param status download status code
         * @return one of
         * {@link R.string#download_queued}
         * {@link R.string#download_running}
         * {@link R.string#download_paused}
         * {@link R.string#download_error}
         * {@link R.string#download_success}
         * {@link R.string#download_unknown}
         */
        private int getStatus(int status) {
            int string;
            switch (status) {
                case Downloads.STATUS_PENDING:
                    string = R.string.download_queued;
                    break;
                case Downloads.STATUS_RUNNING:
                    string = R.string.download_running;
                    break;
                case Downloads.STATUS_PAUSED_BY_APP:
                case Downloads.STATUS_WAITING_TO_RETRY:
                case Downloads.STATUS_WAITING_FOR_NETWORK:
                case Downloads.STATUS_QUEUED_FOR_WIFI:
                    string = R.string.download_paused;
                    break;
                case Downloads.STATUS_SUCCESS:
                    string = R.string.download_success;
                    break;
                default:
                    // Codes outside the known states fall into error or unknown depending on
                    // isStatusError.
                    if (Downloads.isStatusError(status)) {
                        string = R.string.download_error;
                    } else {
                        string = R.string.download_unknown;
                    }
                    break;
            }
            return string;
        }

        /**
         * Created once per inflated row in newView and stored as its tag; bindView refreshes it on
         * every bind and the listeners read id, statusInt and data from it.
         */
        private class ViewHolder {
            public long id;
            public int statusInt;
            public String data;
            public TextView title;
            public TextView status;
            public TextView progressText;
            public TextView progressBytes;
            public ImageView photo;
            public ProgressBar progress;
            public ViewHolder(View v) {
                title = (TextView) v.findViewById(R.id.downloadItemTitle);
                status = (TextView) v.findViewById(R.id.downloadItemStatus);
                progressText = (TextView) v.findViewById(R.id.downloadItemProgressText);
                progressBytes = (TextView) v.findViewById(R.id.downloadItemProgressBytes);
                photo = (ImageView) v.findViewById(R.id.downloadItemPhoto);
                progress = (ProgressBar) v.findViewById(R.id.downloadItemProgress);
            }
        }
    }

}
