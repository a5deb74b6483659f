// Stand-in for CWAC's MergeAdapter: a list adapter that shows the adapters added to it one after the other.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Concatenates list adapters into one list: a position is walked through the pieces in order,
 * subtracting each piece's count, to find its piece and its position there. View types are offset
 * by the type counts of earlier pieces so they stay distinct, and each added piece's changes are
 * forwarded as changes of the whole list.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    /** A change in any piece is a change of the whole list. */
    private final DataSetObserver pieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(pieceObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces)
            count += piece.getCount();
        return count;
    }

    /** The index of the piece that holds the position, or -1 past the end. */
    private int pieceAt(int position) {
        for (int i = 0; i < pieces.size(); i++) {
            int size = pieces.get(i).getCount();
            if (position < size)
                return i;
            position -= size;
        }
        return -1;
    }

    /** The position within its piece. */
    private int localPosition(int piece, int position) {
        for (int i = 0; i < piece; i++)
            position -= pieces.get(i).getCount();
        return position;
    }

    @Override
    public Object getItem(int position) {
        int piece = pieceAt(position);
        return piece < 0 ? null : pieces.get(piece).getItem(localPosition(piece, position));
    }

    @Override
    public long getItemId(int position) {
        int piece = pieceAt(position);
        return piece < 0 ? -1 : pieces.get(piece).getItemId(localPosition(piece, position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int piece = pieceAt(position);
        return pieces.get(piece).getView(localPosition(piece, position), convertView, parent);
    }

    /** Each piece's view types come after those of the pieces before it. */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces)
            count += piece.getViewTypeCount();
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int piece = pieceAt(position);
        if (piece < 0)
            return IGNORE_ITEM_VIEW_TYPE;
        int type = pieces.get(piece).getItemViewType(localPosition(piece, position));
        if (type == IGNORE_ITEM_VIEW_TYPE)
            return type;
        for (int i = 0; i < piece; i++)
            type += pieces.get(i).getViewTypeCount();
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : pieces)
            if (!piece.areAllItemsEnabled())
                return false;
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int piece = pieceAt(position);
        return piece >= 0 && pieces.get(piece).isEnabled(localPosition(piece, position));
    }
}
