package ir.pelretro.app.ui;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Packs elements bucketSize per row, like BucketHeaderListAdapter but with no header sections.
 */
public abstract class BucketListAdapter<T> extends BucketHeaderListAdapter<T> {

    public BucketListAdapter(Activity ctx, List<T> elements) {
        super(ctx, elements, 1, new int[0]);
    }

    /**
     * Never called: there are no header rows.
     */
    @Override
    protected View getHeader(int headerNum, View convertView) {
        return null;
    }
}
