/*
 * Turns a ListView into a list that keeps loading: scrolling the last row into view asks the
 * listener for more data. isLoading blocks further requests until loadingFinished is called, and
 * endIsReached stops them for good. The footer switches between a spinner and a try-again view
 * through toggleState. The scroll path calls the listener and toggleState uses the footer without
 * checks, so both come from setListener and setFooterView.
 */
package ir.pelretro.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;

import ir.pelretro.app.R;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    Context context;
    boolean isLoading = false;
    View footer;
    /**
     * True while the footer shows the spinner, false while it shows the try-again view.
     */
    boolean progress = true;
    boolean endIsReached = false;
    LoadMoreListener loadMoreListener;

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (getAdapter() != null && getAdapter().getCount() != 0 && !endIsReached) {
            // One past the last visible row. Ten first visible plus five visible reaches a total
            // of 15, which fires a load, and totalItemCount includes the footer.
            int l = visibleItemCount + firstVisibleItem;
            if (l >= totalItemCount) {
                if (!isLoading) {
                    isLoading = true;
                    loadMoreListener.loadMore();
                }
            }
        }
    }

    public void loadingFinished() {
        isLoading = false;
        // Brings the spinner back if the footer was left on try-again.
        if (!progress) {
            toggleState();
        }
    }

    public void toggleState() {
        if (progress) {
            footer.findViewById(R.id.footerProgress).setVisibility(GONE);
            footer.findViewById(R.id.listFooterTryAgain).setVisibility(VISIBLE);
        } else {
            footer.findViewById(R.id.footerProgress).setVisibility(VISIBLE);
            footer.findViewById(R.id.listFooterTryAgain).setVisibility(GONE);
        }
        progress = !progress;
    }

    public void setFooterView() {

        int[] colors = new int[4];
        Resources r = getResources();
        colors[0] = r.getColor(R.color.headphoneColor);
        colors[1] = r.getColor(R.color.card);
        colors[2] = r.getColor(R.color.headphoneSecondColor);
        colors[3] = r.getColor(android.R.color.white);

        LayoutInflater infalInflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = infalInflater.inflate(R.layout.list_footer_view, null);

        ProgressBar pb = (ProgressBar) footer.findViewById(R.id.footerProgress);
        pb.setIndeterminateDrawable(new NexusRotationCrossDrawable(colors));
        // The false flag makes the footer unselectable.
        addFooterView(footer, null, false);

        View tryAgain = footer.findViewById(R.id.listFooterTryAgain);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping try-again requests more data and flips the footer back to the spinner.
                isLoading = true;
                loadMoreListener.loadMore();
                toggleState();
            }
        });
    }

    public interface LoadMoreListener {
        void loadMore();
    }

    public void letItEnd() {
        endIsReached = true;
        removeFooterView(footer);
    }
}
