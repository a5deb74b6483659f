/*
 * Fades the child rows of an ExpandableListView group in when it expands and out before it
 * collapses. The view and its nested adapter share two fields: expandGroupWithAnimation records
 * the group and a deadline 200 ms ahead, and getChildView fades in each row it builds for that
 * group before the deadline. Collapsing starts a fade-out on the group's on-screen child rows and
 * posts the real collapse after the same 200 ms. setAdapter must receive the nested adapter type,
 * since both animated methods write through it.
 */
package ir.pelretro.app.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can open with their child rows fading in, and close after their
 * child rows fade out. Needs an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 200;
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for any other adapter type, after super.setAdapter
        // has already taken that adapter.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /**
     * Expands the group now; its child rows fade in as they are laid out.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        adapter.animatedGroup = groupPos;
        // Rows built for this group until this uptime instant fade in, so rows laid out in the
        // first 200 ms after expanding animate, including any scrolled into view during that time.
        adapter.animateUntil = SystemClock.uptimeMillis() + ANIMATION_DURATION;
        return expandGroup(groupPos);
    }

    /**
     * Fades out the group's visible child rows, then collapses the group.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (!isGroupExpanded(groupPos))
            return false;
        // Clearing the group stops getChildView from fading in rows that are rebuilt while the
        // fade-out runs.
        adapter.animatedGroup = -1;
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Child views are indexed from the first visible flat position, and the packed
            // position tells child rows from group rows, so the group's own header row stays
            // opaque.
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).startAnimation(fade(1, 0));
            }
        }
        // The collapse waits for the fade to finish, so returning true here means the collapse is
        // scheduled, not done.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    private static Animation fade(float from, float to) {
        Animation a = new AlphaAnimation(from, to);
        a.setDuration(ANIMATION_DURATION);
        // Kept faded until the collapse removes the row; getChildView clears it on reuse.
        a.setFillAfter(true);
        return a;
    }

    /**
     * Subclasses give their child rows through getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private int animatedGroup = -1;
        private long animateUntil;

        public abstract View getRealChildView(int groupPosition, int childPosition,
                                              boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            // A recycled row may still carry the kept fade-out, and without clearing it a reused
            // row would be drawn invisible.
            if (convertView != null)
                convertView.clearAnimation();
            View v = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == animatedGroup && SystemClock.uptimeMillis() < animateUntil)
                v.startAnimation(fade(0, 1));
            return v;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
