/*
 * Fades the layout in and out through its alpha when trigger is called, and hides it again after a
 * pause. fadeState holds one of four states: fading in, shown, fading out or hidden. The two
 * animation listeners move it to a resting state when a fade ends. trigger posts showShade, which
 * starts the fade-in and schedules hideShade. A trigger while the layout is shown pushes that hide
 * back.
 */
package ir.pelretro.app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AutoHideLayout extends RelativeLayout {

    /**
     * Durations are in milliseconds. delayBeforeFade counts from the start of the fade-in, or from
     * the latest trigger while the layout is shown.
     */
    private int fadeInTime = 300;
    private int fadeOutTime = 400;
    private int delayBeforeFade = 3000;
    private static final int STATE_SHOWING = 1, STATE_SHOWN = 2, STATE_HIDING = 3, STATE_HIDDEN = 4;

    /**
     * Holds the running fade so that trigger can cancel a fade-out partway through.
     */
    private ObjectAnimator oa;

    private int fadeState = STATE_HIDDEN;

    Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            fadeState = STATE_SHOWN;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };


    Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            fadeState = STATE_HIDDEN;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    Runnable hideShade = new Runnable() {
        @Override
        public void run() {
            fadeState = STATE_HIDING;
            oa = ObjectAnimator.ofFloat(AutoHideLayout.this, "alpha", 1, 0);
            oa.setDuration(fadeOutTime);
            oa.addListener(hideListener);
            oa.start();
        }
    };

    Runnable showShade = new Runnable() {
        @Override
        public void run() {
            fadeState = STATE_SHOWING;
            // Starts from the current alpha, so a fade-out that was cut short resumes from its
            // partial level instead of jumping.
            oa = ObjectAnimator.ofFloat(AutoHideLayout.this, "alpha", getAlpha(), 1);
            oa.setDuration(fadeInTime);
            oa.addListener(showListener);
            oa.start();
            postDelayed(hideShade, delayBeforeFade);
        }
    };

    public AutoHideLayout(Context context) {
        super(context);
    }

    public AutoHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void trigger() {
        switch (fadeState) {
            case STATE_SHOWING:

                // The hide that showShade already scheduled stays as it is, so triggers during a
                // fade-in do not delay it.
                break;
            case STATE_SHOWN:
                removeCallbacks(hideShade);
                postDelayed(hideShade, delayBeforeFade);
                break;
            case STATE_HIDING:
                // Cancelling reports the end to hideListener, which sets HIDDEN, so SHOWING has to
                // be set after the cancel.
                oa.cancel();
                fadeState = STATE_SHOWING;
                post(showShade);
                break;
            case STATE_HIDDEN:
                fadeState = STATE_SHOWING;
                post(showShade);
                break;
        }
    }
}
