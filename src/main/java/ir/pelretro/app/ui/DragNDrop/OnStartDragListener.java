/*
 * Callback a list uses to ask for a drag to start on the given row holder.
 */
package ir.pelretro.app.ui.DragNDrop;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
