/*
 * Shows the player queue in a RecyclerView with drag-to-reorder and swipe-to-remove. tracksIndex
 * is the display order: each adapter position maps to a track index into the parallel lists from
 * musicController.data(), where list 0 holds titles, 1 albums and 2 image URLs, so reordering
 * never touches those lists. onResume fetches both again, rebuilds the adapter and touch helper,
 * and scrolls to the current track. Tapping a row plays the mapped track; a move or a removal
 * changes tracksIndex and then calls setqueueTrackIndex.
 */
package ir.pelretro.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.MediaPlayer.MusicController;
import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.ui.DragNDrop.ItemTouchHelperAdapter;
import ir.pelretro.app.ui.DragNDrop.ItemViewHolder;
import ir.pelretro.app.ui.DragNDrop.MyItemTouchHelperCallback;
import ir.pelretro.app.ui.DragNDrop.OnStartDragListener;

import java.util.ArrayList;
import java.util.List;

public class queueDialog extends Fragment implements OnStartDragListener {
    RecyclerListAdapter adapter;
    /**
     * Three parallel string lists indexed by track index: titles, album names and image URLs.
     */
    private ArrayList<ArrayList<String>> mItems = new ArrayList<>();
    private ItemTouchHelper mItemTouchHelper; // gesture
    /**
     * Maps adapter position to track index; its size is the row count.
     */
    private ArrayList<Integer> tracksIndex = new ArrayList<>();
    boolean shouldScroll;

    MusicController musicController = MediaMasterControl.getInstance(getActivity());


    /**
     * Static, so getadapter and getRecyclerView return the list from the most recently created
     * view.
     */
    static RecyclerView lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.queue_list, container, false);
        v.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        lv = (RecyclerView) v.findViewById(R.id.queueList);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        lv.setHasFixedSize(true);
        lv.setLayoutManager(new LinearLayoutManager(getActivity()));
        lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        mItems = musicController.data();
        tracksIndex = musicController.getQueueTrackIndex();

        adapter = new RecyclerListAdapter(this);
        lv.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new MyItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(lv);

        // Uses the same currentPos value that onBindViewHolder compares with each adapter position
        // to place the equalizer.
        lv.scrollToPosition(musicController.currentPos());

    }

    public RecyclerView.Adapter getadapter() {
        return lv.getAdapter();
    }

    public RecyclerView getRecyclerView() {
        return lv;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public class RecyclerListAdapter extends RecyclerView.Adapter<ItemViewHolder>
            implements ItemTouchHelperAdapter {
        private final OnStartDragListener mDragStartListener;

        public RecyclerListAdapter(OnStartDragListener dragStartListener) {
            mDragStartListener = dragStartListener;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.queue_item, parent, false);

            // The tapped row's adapter position is mapped through tracksIndex to the cursor row
            // that is played. notifyDataSetChanged rebinds every row so the equalizer moves to the
            // new current row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = lv.getChildAdapterPosition(v);
                    MediaMasterControl mediaMasterControl = MediaMasterControl.getInstance(getActivity());
                    mediaMasterControl.getCursor().moveToPosition(tracksIndex.get(pos));
                    mediaMasterControl.playNewTrack();
                    mediaMasterControl.setqueueTrackIndex();
                    getadapter().notifyDataSetChanged();
                }
            });

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder,
                                     int position) {

            MusicController musicController = MediaMasterControl.getInstance(getActivity());

            // Current row playing: bars are animated. Current row paused or stopped: bars are
            // shown but still. Any other row: bars are INVISIBLE, which keeps their layout space.
            if (position == musicController.currentPos() &&
                    !musicController.getPlayerState().equals(MusicService.State.PAUSED) &&
                    !musicController.getPlayerState().equals(MusicService.State.STOPPED)) {
                holder.equalizerView.setVisibility(View.VISIBLE);
                holder.equalizerView.animateBars();
            } else if (position == musicController.currentPos() &&
                    (musicController.getPlayerState().equals(MusicService.State.PAUSED) ||
                    musicController.getPlayerState().equals(MusicService.State.STOPPED))) {
                holder.equalizerView.setVisibility(View.VISIBLE);
                holder.equalizerView.stopBars();
            } else {
                holder.equalizerView.setVisibility(View.INVISIBLE);
            }


            // Each row reads its title, album and image from the track index at its position, not
            // from the position itself.
            holder.trackName.setText(mItems.get(0).get(tracksIndex.get(position)));
            holder.albumName.setText(mItems.get(1).get(tracksIndex.get(position)));

            Picasso.with(getActivity()).load(mItems.get(2).get(tracksIndex.get(position))).
                    placeholder(R.drawable.default_cover).into(holder.trackImage);

            Utilities.applyEnglishFont(getActivity(), holder.trackName);
            Utilities.applyEnglishFont(getActivity(), holder.albumName);

            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    // Returns false so the touch is not consumed after the drag has started.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracksIndex.size();
        }

        /**
         * Example: with tracksIndex [4, 7, 9], moving 0 to 2 removes 4 to give [7, 9], then
         * inserts it at 2 to give [7, 9, 4]. Any exception skips the remaining steps, including
         * notifyItemMoved.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            try {
                int fromIndex = tracksIndex.get(fromPosition);

                tracksIndex.remove(fromPosition);
                tracksIndex.add(toPosition, fromIndex);

                MusicController musicController = MediaMasterControl.getInstance(getActivity());
                musicController.setqueueTrackIndex();


                notifyItemMoved(fromPosition, toPosition);
            } catch (Exception ex) {
            }

        }

        /**
         * Removes the row only from the display order; the parallel lists still hold the track.
         * Removing the last row clears the controller's queue before setqueueTrackIndex runs.
         */
        @Override
        public void onItemDismiss(int position) {
            try {
                MusicController musicController = MediaMasterControl.getInstance(getActivity());
                tracksIndex.remove(position);
                if (tracksIndex.size() == 0)
                    musicController.clearQueue();
                musicController.setqueueTrackIndex();
                notifyItemRemoved(position);
            } catch (Exception ex) {
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
    }
}
