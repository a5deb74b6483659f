/*
 * Callbacks a row holder receives when it becomes selected and again when that selection is
 * cleared.
 */
package ir.pelretro.app.ui.DragNDrop;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
