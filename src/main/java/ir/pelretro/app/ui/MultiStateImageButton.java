/*
 * Cycles an image button through an array of drawable resources, keeping the index of the one
 * shown.
 */
package ir.pelretro.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MultiStateImageButton extends ImageButton {

    private int currentState = 0;
    private int[] drawables;
    private int statesCount = 0;

    public MultiStateImageButton(Context context) {
        super(context);
    }

    public MultiStateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiStateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawables(int[] drawables) {
        // Changes neither currentState nor the image, so a drawable appears only after setState or
        // moveToNextState.
        this.drawables = drawables;
        statesCount = drawables.length;
    }

    public int getState() {
        return currentState;
    }

    public void setState(int state) {
        // A state at or above the drawable count is ignored.
        if (state < statesCount) {
            currentState = state;
            setImageResource(drawables[state]);

        }
    }

    public int moveToNextState() {
        // Wraps to 0 after the last state; with 3 drawables, state 2 goes to 0.
        currentState = (currentState == statesCount - 1) ? 0 : currentState + 1;
        setImageResource(drawables[currentState]);
        return currentState;
    }
}
