/*
 * Image button that lays out as a square whose side equals its measured width.
 */
package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SquareImageButton extends ImageButton {
    public SquareImageButton(Context context) {
        super(context);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // The parent's height result is discarded and height copies width, so a 120px-wide button
        // becomes 120x120.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
