/*
 * Builds a tap-to-toggle section: after inflation, the first Button child becomes the handle and
 * the other child becomes the content, which is hidden at once. Each tap on the handle flips the
 * content between VISIBLE and GONE and then tells the optional listener which way it went.
 */
package ir.pelretro.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A vertical layout of two children: a handle (the child that is a Button) and the content (the
 * other child). The content starts hidden; tapping the handle shows or hides it.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(View handle, View content);

        void onCollapse(View handle, View content);
    }

    private View handle;
    private View content;
    private OnExpandListener listener;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The vertical default is set only when the XML gives no android:orientation, so an
        // orientation set in XML is kept.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null)
            setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first Button becomes the handle. Every other child, later Buttons included,
        // overwrites content, so with more than two children the last non-handle child is the
        // content.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (handle == null && child instanceof Button)
                handle = child;
            else
                content = child;
        }
        content.setVisibility(GONE);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded())
                    collapse();
                else
                    expand();
            }
        });
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    private boolean isExpanded() {
        // INVISIBLE counts as collapsed, so a tap on the handle then makes the content visible.
        return content.getVisibility() == VISIBLE;
    }

    private void expand() {
        content.setVisibility(VISIBLE);
        if (listener != null)
            listener.onExpand(handle, content);
    }

    private void collapse() {
        content.setVisibility(GONE);
        if (listener != null)
            listener.onCollapse(handle, content);
    }
}
