/*
 * Lays out a flat list of elements as grouped grid rows. Each non-empty group in countArray gets a
 * header row, followed by rows of bucketSize elements, and the last row of a group may be partly
 * empty. calculateHeaderPositions records where headers fall and which group each one heads.
 * getItemViewType, getCount and getView all read those positions, so any change to countArray or
 * bucketSize must recompute them. Subclasses build the header and element views, and getView packs
 * element views into a recycled horizontal row of equal-width frames. Elements are read in group
 * order, with countArray[g] elements for group g.
 */
package ir.pelretro.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BucketHeaderListAdapter<T> extends ArrayAdapter<T> {

    private static final AbsListView.LayoutParams
            listParams = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams
            linearParams = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f);

    /**
     * TYPES must match the number of distinct values getItemViewType returns, because ListView
     * recycles views per type.
     */
    private static final int TYPE_HEADER = 0, TYPE_ELEMENT = 1, TYPES = 2;

    private static final String TAG = "BucketListAdapter";
    private final boolean DEBUG = false;
    /**
     * Must be at least 1, since it is unboxed and used as a divisor.
     */
    protected Integer bucketSize;
    /**
     * Every constructor replaces this with countArray.length.
     */
    protected int headerCount = 3;
    protected int[] countArray;
    protected int bucketWidth;

    /**
     * Header row positions, in ascending order.
     */
    protected ArrayList<Integer> headerPos = new ArrayList<>();

    /**
     * Maps each header row position to its group index in countArray.
     */
    protected HashMap<Integer, Integer> titleForHeaderPos = new HashMap<>();

    protected Activity ctx;
    protected int bucketColor = Color.WHITE;

    /**
     * Header positions are computed here, so countArray must be non-null.
     */
    public BucketHeaderListAdapter(Activity ctx, List<T> elements, Integer bucketSize, int[] countArray) {
        super(ctx, 0, elements);
        this.ctx = ctx;
        this.bucketSize = bucketSize;
        this.countArray = countArray;
        this.headerCount = countArray.length;
        calculateHeaderPositions();

    }

    public BucketHeaderListAdapter(Activity ctx, List<T> elements, int[] countArray) {
        this(ctx, elements, 1, countArray);
        this.headerCount = countArray.length;
        this.countArray = countArray;
        calculateHeaderPositions();

    }

    public BucketHeaderListAdapter(Activity ctx, List<T> elements, Integer bucketSize, int[] countArray, int bucketColor) {
        this(ctx,elements,bucketSize,countArray);
        this.bucketColor = bucketColor;
    }

    public void refillData(List<T> elements, Integer bucketSize, int[] countArray) {
        clear();
        addAll(elements);
        this.bucketSize = bucketSize;
        this.countArray = countArray;
        this.headerCount = countArray.length;
        calculateHeaderPositions();

        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    public void setCountArray(int[] countArray) {
        this.countArray = countArray;
        this.headerCount = countArray.length;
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

    private int getHeaderNum(int pos) {
        // Valid only for header positions. Any other pos has no entry, and unboxing the null
        // result throws.
        return titleForHeaderPos.get(pos);
    }

    /**
     * Counts headers strictly above pos. The last of them heads the group that pos belongs to.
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
        // Row index where the next header goes. After each group it moves past the header and
        // ceil(count / bucketSize) rows. With countArray {5, 0, 3} and bucketSize 2, headers land
        // at 0 and 4 and map to groups 0 and 2, while group 1 gets no row.
        int lastPos = 0;
        for (int i = 0; i < headerCount; i++) {
            if (countArray[i] != 0) {
                headerPos.add(lastPos);
                titleForHeaderPos.put(lastPos, i);
                lastPos += ((countArray[i] + bucketSize - 1) / bucketSize) + 1;
            }

        }

    }

    /**
     * Fits as many columns of at least minBucketElementWidthDip as the screen allows. For example,
     * 360 dip with 100 gives 3 columns of 120 dip. Header positions are recomputed for the new
     * bucketSize.
     */
    public void enableAutoMeasure(float minBucketElementWidthDip) {
        float screenWidth = getScreenWidthInDip();
        if (minBucketElementWidthDip >= screenWidth) {
            bucketSize = 1;
        } else {
            bucketSize = (int) (screenWidth / minBucketElementWidthDip);

        }
        bucketWidth = (int) (screenWidth / bucketSize);
        calculateHeaderPositions();
    }

    public int getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(Integer bucketSize) {
        this.bucketSize = bucketSize;
        calculateHeaderPositions();
    }

    @Override
    public int getCount() {
        // Each non-empty group takes a header row and ceil(size / bucketSize) rows, as in
        // calculateHeaderPositions. With no groups, the elements fill ceil(elements / bucketSize)
        // rows. For example, countArray {5, 0, 3} with bucketSize 2 gives 4 + 3 = 7.
        int rows = headerCount == 0 ? (super.getCount() + bucketSize - 1) / bucketSize : 0;
        for (int i = 0; i < headerCount; i++) {
            if (countArray[i] != 0) {
                rows += ((countArray[i] + bucketSize - 1) / bucketSize) + 1;
            }
        }
        return rows;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (getItemViewType(pos) == TYPE_HEADER) {
            return getHeader(getHeaderNum(pos), convertView);
        } else { //----------get merged data---------------
            LinearLayout ll;
            // ListView hands back only a view of the same type, so a non-header convertView is a
            // row built here.
            if (convertView != null) {
                ll = (LinearLayout) convertView;
            } else {
                ll = new LinearLayout(ctx);
                ll.setLayoutParams(listParams);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // Rotates the row 180 degrees about its vertical axis, which mirrors it.
                ll.setRotationY(180);
                // The default white leaves the background unset.
                if(bucketColor!=Color.WHITE){
                    ll.setBackgroundColor(bucketColor);
                }
            }
            int j = 0;
            int h = getHeadersBefore(pos);
            // A row of a group starts after the earlier groups' elements and its group's earlier
            // rows, and ends with its group. Headers at 0 and 4 for countArray {5, 0, 3} and
            // bucketSize 2 put elements 5 and 6 at pos 5, and element 7 alone at pos 6.
            int first = pos * bucketSize, end = super.getCount();
            // When any header exists, the first one sits at 0, so every element row has h of at
            // least 1. h is 0 only when there is no header and the elements fill plain rows.
            if (h > 0) {
                int group = getHeaderNum(headerPos.get(h - 1));
                first = 0;
                for (int g = 0; g < group; g++) {
                    first += countArray[g];
                }
                end = first + countArray[group];
                first += (pos - headerPos.get(h - 1) - 1) * bucketSize;
            }
            // Slot j walks the bucketSize columns of this row. Frames already present in a reused
            // row are refilled, and missing ones are created.
            for (int i = first; i < (first + bucketSize); i++) {
                if (j < ll.getChildCount()) {
                    FrameLayout bucketElementFrame = (FrameLayout) ll.getChildAt(j);
                    if (i < end) {
                        // Each frame holds one element view, which is handed to the subclass for
                        // reuse.
                        View currentConvertView = bucketElementFrame.getChildAt(0);
                        View current = getBucketElement(i, getItem(i), currentConvertView);
                        if (currentConvertView != null) {
                            // A slot that was hidden while it showed a shorter row becomes visible
                            // again.
                            currentConvertView.setVisibility(View.VISIBLE);
                        } else {
                            if (current != null) {
                                bucketElementFrame.addView(current);
                            }
                        }
                    } else {
                        View currentConvertView = bucketElementFrame.getChildAt(0);
                        if (currentConvertView != null) {
                            // Hiding the child rather than the frame keeps the frame's weight, so
                            // the remaining elements keep their column width.
                            currentConvertView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    FrameLayout bucketElementFrame = new FrameLayout(ctx);
                    bucketElementFrame.setLayoutParams(linearParams);

                    // Padding values are in pixels.
                    bucketElementFrame.setPadding(5, 2, 5, 2);
                    if (i < end) {
                        View current = getBucketElement(i, getItem(i), null);
                        bucketElementFrame.addView(current);
                    }
                    ll.addView(bucketElementFrame);
                }
                j++;
            }
            return ll;

        }
    }

    /**
     * Converts the display width from pixels to dip. For example, 1080 pixels at density 3 gives
     * 360.
     */
    protected float getScreenWidthInDip() {
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenWidth_in_pixel = dm.widthPixels;
        float screenWidth_in_dip = screenWidth_in_pixel / dm.density;
        return screenWidth_in_dip;
    }

    /**
     * headerNum is the group index in countArray, not the header's ordinal. With countArray {5, 0,
     * 3}, the header at row 4 gets 2.
     */
    protected abstract View getHeader(int headerNum, View convertView);

    /**
     * position is the element's index in the whole element list, not the row.
     */
    protected abstract View getBucketElement(int position, T elements, View convertView);
}
