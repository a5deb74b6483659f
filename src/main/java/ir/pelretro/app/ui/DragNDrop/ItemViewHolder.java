/*
 * Holds the views of one track row. They are looked up once when the holder is built, so binding
 * code can set the name texts, handle, image and equalizer without searching the layout again.
 */
package ir.pelretro.app.ui.DragNDrop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import ir.pelretro.app.R;

public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    public final TextView trackName;
    public final TextView albumName;
    public final ImageView handleView;
    @SuppressWarnings("unused")
    public final ImageView trackImage;
    @SuppressWarnings("unused")
    public final EqualizerView equalizerView;

    /**
     * Each cast assumes the row layout has these ids with these view types. A missing id leaves
     * its field null, and a different view type throws ClassCastException here.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        trackName = (TextView) itemView.findViewById(R.id.trackName);
        albumName = (TextView) itemView.findViewById(R.id.trackAlbumName);
        handleView = (ImageView) itemView.findViewById(R.id.handle);
        trackImage=(ImageView)itemView.findViewById(R.id.trackImage);
        equalizerView=(EqualizerView)itemView.findViewById(R.id.equalizer_view);
    }

    /**
     * Selection and clear callbacks are empty, so a selected row looks the same as an unselected
     * one.
     */
    @Override
    public void onItemSelected() {
    }

    @Override
    public void onItemClear() {
    }
}
