/*
 * Callbacks an adapter implements so its items can be moved from one position to another or
 * removed.
 */
package ir.pelretro.app.ui.DragNDrop;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
