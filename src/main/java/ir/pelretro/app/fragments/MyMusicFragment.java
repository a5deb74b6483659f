/*
 * Shows the user's local music as five swipeable tabs under a tab strip, each tab a child fragment
 * built on demand by the inner pager adapter. The tab shown first comes from the "page" argument,
 * or from changeTab. changeTab parks its request in pageAfterView until onViewCreated can apply
 * it. Each time the activity is created, one analytics screen view is sent.
 */
package ir.pelretro.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.pelretro.app.MyApplication;
import ir.pelretro.app.R;
import com.astuetz.PagerSlidingTabStrip;

public class MyMusicFragment extends Fragment {

    private ViewPager pager;
    private MyPagerAdapter adapter;
    private PagerSlidingTabStrip tabs;
    private static final int currentColor = Color.parseColor("#6B489D");
    private static final int DEFAULT_POSITION = 3;
    /**
     * Tab asked for by changeTab before the pager existed; -1 means none is pending.
     */
    private int pageAfterView = -1;

    public static MyMusicFragment newInstance(int page) {
        Bundle b = new Bundle();
        b.putInt("page", page);
        MyMusicFragment f = new MyMusicFragment();
        f.setArguments(b);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mymusic_fragment, container, false);

        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        pager = (ViewPager) v.findViewById(R.id.pager);

        // The adapter survives in its field when only the view is torn down, so a rebuilt view
        // reuses it and opens on DEFAULT_POSITION, ignoring the argument.
        if (adapter == null) {
            adapter = new MyPagerAdapter(getChildFragmentManager());

            pager.setAdapter(adapter);
            // Only an argument of 1 opens tab 1; a missing argument reads as -1 and, like any
            // other value, falls to DEFAULT_POSITION, index 3.
            if (getArguments() != null && getArguments().getInt("page", -1) == 1) {
                pager.setCurrentItem(1);
            } else
                pager.setCurrentItem(DEFAULT_POSITION);
        } else {
            pager.setAdapter(adapter);
            pager.setCurrentItem(DEFAULT_POSITION);
        }

        // The strip builds its tabs from the pager's adapter, so this must follow setAdapter.
        tabs.setViewPager(pager);
        tabs.setIndicatorColor(currentColor);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A pending tab is applied with animation and then cleared, so a later rebuilt view does
        // not jump to it again.
        if (pageAfterView != -1) {
            pager.setCurrentItem(pageAfterView, true);
            pageAfterView = -1;
        } else
            tabs.scrollTo(pager.getCurrentItem(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the hosting application to be MyApplication.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("/mymusic");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public void changeTab(int position) {
        // Before onCreateView has run there is no pager, so the position waits for onViewCreated.
        if (pager == null) pageAfterView = position;
        else pager.setCurrentItem(position, true);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * getString needs the fragment attached, which holds because the adapter is built in
         * onCreateView; this array's length is the tab count.
         */
        private final String[] titles = {getString(R.string.playlists), getString(R.string.downloadManagement), getString(R.string.artists), getString(R.string.tracks), getString(R.string.albums)};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 pair with the titles by index; a position outside that range
            // returns null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = MyMusicGrid.newInstance(5, R.color.headphoneColor);
                    break;
                case 1:
                    fragment = DownloadListFragment.newInstance(R.color.headphoneColor);
                    break;
                case 2:
                    fragment = MyMusicList.newInstance(1, R.color.headphoneColor);
                    break;
                case 3:
                    fragment = MyMusicList.newInstance(2, R.color.headphoneColor);
                    break;
                case 4:
                    fragment = MyMusicGrid.newInstance(0, R.color.headphoneColor);
                    break;
            }
            return fragment;
        }
    }
}
