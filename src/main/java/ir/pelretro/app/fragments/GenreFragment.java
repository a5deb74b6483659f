/*
 * Shows one genre's screen: a header naming the genre and a tab strip over a ViewPager with two
 * album-list pages filtered by the genre's id. newInstance puts name and id into the arguments,
 * onCreate reads them back, and onCreateView wires pager, adapter and tabs before opening the
 * second tab.
 */
package ir.pelretro.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.pelretro.app.R;
import com.astuetz.PagerSlidingTabStrip;

public class GenreFragment extends Fragment {

	private String genreName;
	private String genreId;
	//-- list:
	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;

	/**
	 * onCreate reads these arguments without a null check, so the fragment has to be created
	 * through this factory.
	 */
	public static GenreFragment newInstance(String name, String id) {
        GenreFragment f = new GenreFragment();
        Bundle b = new Bundle();
		b.putString("genreId", id);
        b.putString("genreName", name);
        f.setArguments(b);
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		genreName = getArguments().getString("genreName");
		genreId = getArguments().getString("genreId");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.genre_fragment, container, false);
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		pager = (ViewPager) v.findViewById(R.id.pager);
		//--header
		TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
		headerTitle.setText(getString(R.string.genre) + " " + genreName);
		// The adapter is kept across view rebuilds and uses the child fragment manager, so its
		// pages belong to this fragment.
		if(adapter == null)
			adapter = new MyPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);

		// Position 1 is the news tab in the titles array, so the screen opens on it.
		pager.setCurrentItem(1);
		return v;
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The order here fixes the page positions: 0 is the best-selling list and 1 the news list,
		 * matching the cases in getItem.
		 */
		private final String[] titles = {getString(R.string.bests), getString(R.string.news)};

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
			// Only positions 0 and 1 produce a page, which covers every position getCount allows.
			AlbumListFragment fragment = null;
			switch (position) {
				case 0:
					// best-selling tab
					fragment = AlbumListFragment.newInstance("https://api.beeptunes.com/service/album/best-sell", null, "genre", genreId, 0, 0);
					break;
				case 1:
					// 'News' tab
					fragment = AlbumListFragment.newInstance("https://api.beeptunes.com/service/album/featured-albums", null, "genre", genreId, 0, 0);
					break;
			}
			return fragment;
		}
	}
}
