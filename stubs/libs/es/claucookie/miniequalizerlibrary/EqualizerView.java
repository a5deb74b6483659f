// Stand-in for the mini equalizer library's EqualizerView: a few bars that rise and fall while animating.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    private static final int BARS = 3;
    private static final long FRAME_MILLIS = 80;

    private final float[] heights = {0.6f, 0.3f, 0.8f};
    private final Paint paint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean animating;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            frame++;
            for (int i = 0; i < BARS; i++)
                heights[i] = 0.15f + 0.85f * (float) Math.abs(Math.sin((frame + i * 3) * 0.6));
            invalidate();
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
        paint.setStyle(Paint.Style.FILL);
    }

    /** The bars change height every frame until stopBars. */
    public void animateBars() {
        animating = true;
        handler.removeCallbacks(step);
        handler.postDelayed(step, FRAME_MILLIS);
    }

    /** The bars stay at the heights they have. */
    public void stopBars() {
        animating = false;
        handler.removeCallbacks(step);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            handler.removeCallbacks(step);
            handler.postDelayed(step, FRAME_MILLIS);
        }
    }

    /** A view off the window keeps its state but does not tick. */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and the gaps between them are equally wide.
        float barWidth = width / (2f * BARS - 1);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BARS; i++) {
            float left = getPaddingLeft() + 2 * i * barWidth;
            canvas.drawRect(left, bottom - heights[i] * height, left + barWidth, bottom, paint);
        }
    }
}
