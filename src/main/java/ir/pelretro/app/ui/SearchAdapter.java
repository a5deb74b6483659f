/*
 * An ArrayAdapter that puts a header row before each non-empty group of elements. countArray gives
 * the number of elements in each group, in list order, and the element list is expected to hold
 * exactly that many items back to back. Header positions are computed up front. getView then maps
 * each list position either to a header index or to an element index by subtracting the headers
 * before it. Subclasses supply the header and row views.
 */
package ir.pelretro.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SearchAdapter<T> extends ArrayAdapter<T> {

    private final static int TYPES = 2;
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ELEMENT = 1;
    protected Activity ctx;
    /**
     * Replaced by countArray.length in the constructor and in setCountArray, so this starting
     * value is never used for layout.
     */
    private int headerCount = 3;
    private ArrayList<Integer> headerPos = new ArrayList<>();
    private HashMap<Integer, Integer> titleForHeaderPos = new HashMap<>();
    protected int[] countArray;

    public SearchAdapter(Activity ctx, List<T> elements, int[] countArray) {
        super(ctx, 0, elements);
        this.countArray = countArray;
        headerCount = countArray.length;
        calculateHeaderPositions();
    }

    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    /**
     * Only recomputes the headers and does not call notifyDataSetChanged. The caller must refresh
     * the list and keep the elements matching the new counts.
     */
    public void setCountArray(int[] countArray) {
        this.countArray = countArray;
        headerCount = countArray.length;
        calculateHeaderPositions();
    }

    @Override
    public int getItemViewType(int pos) {
        for (int i = 0; i < headerPos.size(); i++) {
            if (pos == headerPos.get(i)) {
                return TYPE_HEADER;
            }
        }
        return TYPE_ELEMENT;
    }

    @Override
    public int getCount() {
        // For counts {2,0,3} with 5 elements, two headers are added, giving 7 rows.
        return super.getCount() + headerPos.size();
    }

    private int getHeaderNum(int pos) {
        // Unboxes the stored group index, so it must only be called for header positions. Any
        // other position has no entry and throws a NullPointerException.
        return titleForHeaderPos.get(pos);
    }

    /**
     * Counts the headers strictly above pos. With headers at 0 and 3, position 4 has 2 headers
     * above it and maps to element 2, and position 1 maps to element 0.
     */
    private int getHeadersBefore(int pos) {
        int ans = 0;
        for (int i = 0; i < headerPos.size(); i++) {
            if (pos > headerPos.get(i)) {
                ans++;
            }
        }
        return ans;
    }

    private void calculateHeaderPositions() {
        headerPos.clear();
        titleForHeaderPos.clear();
        int lastPos = 0;
        // Empty groups get no header. For {2,0,3}: a header at 0 for group 0, lastPos becomes 3,
        // group 1 is skipped, a header at 3 for group 2, and lastPos becomes 7. Each step adds 1
        // for the header row plus the group's size.
        for (int i = 0; i < headerCount; i++) {
            if (countArray[i] == 0) {
                continue;
            }
            headerPos.add(lastPos);
            titleForHeaderPos.put(lastPos, i);
            lastPos += (countArray[i] + 1);
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return (getItemViewType(pos) == TYPE_HEADER) ?
                getHeader(getHeaderNum(pos), convertView) :
                getRow(getItem(pos - getHeadersBefore(pos)), convertView);
    }


    protected abstract View getHeader(int headerNum, View convertView);

    protected abstract View getRow(T item, View convertView);
}
