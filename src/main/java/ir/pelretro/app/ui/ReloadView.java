/*
 * A LinearLayout that shows either a folding-circles spinner or a retry panel with two buttons,
 * inflated from try_again_layout. setLoading shows the spinner and asks the ReloadController to
 * load again. setLoadFailed shows the panel, and setLoaded hides both. When AppConfig.depricated
 * is set, the panel turns into an update prompt and its button opens the store page instead of
 * retrying. Otherwise the failed flag lets reloadIfFailed retry later, for example after
 * connectivity returns.
 */
package ir.pelretro.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.R;

@SuppressWarnings("unused")
public class ReloadView extends LinearLayout {
    ProgressBar progress;
    View tryAgain;
    View myMusic;
    View tryAgainLayout;
    /**
     * Set only by a non-deprecated failure and cleared by setLoaded, so reloadIfFailed retries at
     * most once per failure display.
     */
    private boolean failed=false;
    ReloadController mCallBack;
    private OnClickListener ocl=new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same listener serves both buttons, so the branches are chosen by comparing the
            // clicked view against the stored references.
            if (v==tryAgain){
                if (AppConfig.depricated){
                    sendUpdateIntent();
                }else {
                    setLoading();
                }
            }else if (v==myMusic){
                // Asks other screens, through a local broadcast on the "uiEvent" action, to open
                // the my-music fragment. This view does not switch fragments itself.
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
                i.putExtra("fragment", Constants.FRAGMENT_MYMUSIC);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            }
        }
    };

    public ReloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ReloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReloadView(Context context) {
        super(context);
        initViews(context);
    }

    public void setCallback(ReloadController callback){
        mCallBack=callback;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.try_again_layout, this, true);
        tryAgainLayout = findViewById(R.id.tryAgainLayout);
        tryAgain = findViewById(R.id.tryAgainButton);
        myMusic = findViewById(R.id.mymusicButton);
        progress = (ProgressBar) findViewById(R.id.progress);
        // The spinner cycles through four colours taken from resources. getColor is read once
        // here, so later theme changes are not picked up.
        progress.setIndeterminateDrawable(new FoldingCirclesDrawable(new int[]{
                        getResources().getColor(R.color.headphoneColor),
                        getResources().getColor(R.color.card),
                        getResources().getColor(android.R.color.white),
                        getResources().getColor(R.color.headphoneSecondColor)
                }));
        tryAgain.setOnClickListener(ocl);
        myMusic.setOnClickListener(ocl);
    }

    private void sendUpdateIntent(){
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.pelretro.app")));
    }

    public void setLoading(){
        progress.setVisibility(VISIBLE);
        tryAgainLayout.setVisibility(GONE);
        // With no callback set, only the visibility changes and nothing is reloaded.
        if (mCallBack!=null){
            mCallBack.reload();
        }
    }

    public void setLoadFailed(){
        progress.setVisibility(GONE);
        tryAgainLayout.setVisibility(VISIBLE);
        // In deprecated mode the button and notice texts are replaced, and failed is left as it
        // was, so this call does not arm a later retry.
        if (AppConfig.depricated) {
            TextView tv = (TextView) tryAgain.findViewById(R.id.tryAgainButtonText);
            TextView notice = (TextView) tryAgainLayout.findViewById(R.id.tryAgainText);
            tv.setText(R.string.update);
            notice.setText(R.string.noticeDeprication);
        }else {
            failed=true;
        }
    }

    public void setLoaded(){
        progress.setVisibility(GONE);
        tryAgainLayout.setVisibility(GONE);
        failed=false;
    }

    /**
     * Does nothing unless the last setLoadFailed ran outside deprecated mode and no setLoaded has
     * run since.
     */
    public void reloadIfFailed(){
        if (failed){
            setLoading();
        }
    }

    public interface ReloadController{
        void reload();
    }

}
