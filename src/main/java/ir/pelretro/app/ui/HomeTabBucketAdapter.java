/*
 * Builds a fixed home-tab list over a list of elements. Headers sit at rows 0, 2, 5 and 8, a grid
 * row sits at 1, and two element rows follow each of the last three headers, each row holding
 * bucketSize elements. Row types and element ranges are hard-coded per position, while getCount
 * follows the element count. Subclasses supply the header, grid and element views, and header rows
 * are the ones a PinnedSectionListView pins.
 */
package ir.pelretro.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.halfbit.pinnedsection.PinnedSectionListView;

import ir.pelretro.app.R;

import java.util.List;

public abstract class HomeTabBucketAdapter<T> extends ArrayAdapter<T> implements PinnedSectionListView.PinnedSectionListAdapter {


    private static final AbsListView.LayoutParams
            listParams = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams
            linearParams = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    /**
     * TYPES must match the number of distinct values getItemViewType returns.
     */
    private static final int BUCKET_TYPE = 1, HEADER_TYPE = 0, GRID_TYPE = 2, TYPES = 3;
    /**
     * Static, so every instance uses the colour read by the latest construction.
     */
    private static int background;

    private static final String TAG = "BucketListAdapter";

    private final boolean DEBUG = false;
    protected Integer bucketSize;
    private final List<T> elements;

    protected Activity ctx;

    public HomeTabBucketAdapter(Activity ctx, List<T> elements, Integer bucketSize) {
        super(ctx, 0, elements);
        this.elements = elements;
        this.ctx = ctx;
        this.bucketSize = bucketSize;
        background = ctx.getResources().getColor(R.color.mainBackground);
    }


    public HomeTabBucketAdapter(Activity ctx, List<T> elements) {
        this(ctx, elements, 1);
    }


    /**
     * Only sets bucketSize; for example, 360 dip with 100 gives 3. The six element rows still cap
     * how many elements show.
     */
    public void enableAutoMeasure(float minBucketElementWidthDip) {
        float screenWidth = getScreenWidthInDip();
        if (minBucketElementWidthDip >= screenWidth) {
            bucketSize = 1;
        } else {
            bucketSize = (int) (screenWidth / minBucketElementWidthDip);
        }
    }

    public int getBucketSize() {
        return bucketSize;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    @Override
    public int getItemViewType(int pos) {
        if (pos == 0 || pos == 2 || pos == 5 || pos == 8) {
            return HEADER_TYPE;
        } else if (pos == 1) {
            return GRID_TYPE;
        } else {
            return BUCKET_TYPE;
        }
    }


    @Override
    public int getCount() {
        // Counts the element rows plus four headers and the grid row. With 12 elements and
        // bucketSize 2 this gives 6 + 5 = 11, covering rows 0 to 10, while 4 elements give 7 rows.
        return (((super.getCount() + bucketSize - 1) / bucketSize) + 3 + 2);
        //ceil
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    public List<T> getElements() {
        return elements;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Counts headers strictly before pos, so the headers at 0, 2, 5 and 8 get numbers 0 to 3.
     * getView computes the count for every row, but only header rows use it.
     */
    private int getHeadersTillNow(int pos) {
        if (pos == 0) {
            return 0;
        } else if (1 <= pos && pos <= 2) {
            return 1;
        } else if (3 <= pos && pos <= 5) {
            return 2;
        } else if (6 <= pos && pos <= 8) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    public View getView(int bucketPosition, View convertView, ViewGroup parent) {
        int type = getItemViewType(bucketPosition);
        int headersTillNow = getHeadersTillNow(bucketPosition);

        if (type == HEADER_TYPE) {
            return getHeader(headersTillNow, convertView);
        } else if (type == GRID_TYPE) {
            // The grid row ignores convertView, and the subclass supplies its view on each bind.
            return getGrid();
        } else { //----------get merged data---------------
            LinearLayout ll;
            if (convertView != null) {
                ll = (LinearLayout) convertView;
            } else {
                ll = new LinearLayout(ctx);
                ll.setLayoutParams(listParams);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setRotationY(180);
            }
            int j = 0;
            int minIndex = 0, maxIndex = 0;
            // Element rows 3, 4, 6, 7, 9 and 10 take the first through sixth block of bucketSize
            // elements. With bucketSize 3, row 7 shows elements 9 to 11. Any other element
            // position gets an empty range and fills no slot.
            if (bucketPosition == 3) {
                minIndex = 0;
                maxIndex = bucketSize;
            } else if (bucketPosition == 4) {
                minIndex = bucketSize;
                maxIndex = bucketSize * 2;
            } else if (bucketPosition == 6) {
                minIndex = bucketSize * 2;
                maxIndex = bucketSize * 3;
            } else if (bucketPosition == 7) {
                minIndex = bucketSize * 3;
                maxIndex = bucketSize * 4;
            } else if (bucketPosition == 9) {
                minIndex = bucketSize * 4;
                maxIndex = bucketSize * 5;
            } else if (bucketPosition == 10) {
                minIndex = bucketSize * 5;
                maxIndex = bucketSize * 6;
            }
            // Slot j walks the row's columns, refilling frames that a reused row already has and
            // creating the rest.
            for (int i = minIndex; i < maxIndex; i++) {
                if (j < ll.getChildCount()) {
                    FrameLayout bucketElementFrame = (FrameLayout) ll.getChildAt(j);
                    if (i < super.getCount()) {
                        View currentConvertView = bucketElementFrame.getChildAt(0);
                        // A recycled child is updated in place. A frame left empty by a shorter
                        // row takes the newly created view.
                        View current = getBucketElement(i, getItem(i), currentConvertView);
                        if (currentConvertView != null) {
                            currentConvertView.setVisibility(View.VISIBLE);
                        } else {
                            bucketElementFrame.addView(current);
                        }
                    } else {
                        View currentConvertView = bucketElementFrame.getChildAt(0);
                        if (currentConvertView != null) {
                            // Hiding only the child keeps the frame's weight and background, so a
                            // short last row keeps its full-width columns.
                            currentConvertView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    FrameLayout bucketElementFrame = new FrameLayout(ctx);
                    bucketElementFrame.setLayoutParams(linearParams);

                    // Padding values are in pixels, and the frame background shows around the
                    // element.
                    bucketElementFrame.setPadding(5, 4, 5, 4);
                    bucketElementFrame.setBackgroundColor(background);

                    if (i < super.getCount()) {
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

    protected float getScreenWidthInDip() {
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenWidth_in_pixel = dm.widthPixels;
        float screenWidth_in_dip = screenWidth_in_pixel / dm.density;
        return screenWidth_in_dip;
    }

    protected abstract View getHeader(int headerNum, View convertView);

    protected abstract View getBucketElement(int position, T elements, View convertView);

    protected abstract View getGrid();

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only headers pin.
        return viewType == HEADER_TYPE;
    }

}
