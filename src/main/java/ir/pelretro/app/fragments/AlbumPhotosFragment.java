/*
 * Shows a swipeable set of photos whose URLs arrive as a string array argument, one child page
 * fragment per URL, with a circle indicator bound to the pager. The close button pops the back
 * stack of the parent fragment's child manager, so this fragment must be hosted as a child of
 * another fragment. Each page loads its image with Picasso behind a spinning progress drawable,
 * hides the spinner once the load succeeds or fails, and shows a default cover on failure.
 */
package ir.pelretro.app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import ir.pelretro.app.R;

public class AlbumPhotosFragment extends Fragment {

    public static AlbumPhotosFragment newInstance(String[] photos) {
        Bundle b = new Bundle();
        b.putStringArray("urls",photos);
        AlbumPhotosFragment f = new AlbumPhotosFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.album_photos_fragment, container, false);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        View close = v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Pops immediately from the parent's child back stack, which is where this
                // fragment is expected to sit.
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        // Using the child manager ties the page fragments to this fragment's lifecycle.
        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        indicator.setViewPager(pager);
        return v;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Read when the adapter is constructed, from the enclosing fragment's arguments. A missing
         * array leaves the count at 0.
         */
        private String[] urls = getArguments().getStringArray("urls");
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is just the zero-based index as text.
            return String.valueOf(position);
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager adapter calls this only when no fragment exists yet for the position, and
            // each page gets its URL through its own arguments.
            return PhotoFragment.newInstance(urls[position]);
        }

    }

    public static class PhotoFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.photo_fragment, container, false);
            final ImageView photo = (ImageView) v.findViewById(R.id.photoFragmentPhoto);
            final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
            // These four colors feed the indeterminate drawable in the order they are set.
            final int[] colors = new int[4];
            Resources r = getResources();
            colors[0] = r.getColor(R.color.headphoneColor);
            colors[1] = r.getColor(R.color.card);
            colors[2] = r.getColor(R.color.headphoneSecondColor);
            colors[3] = r.getColor(android.R.color.white);
            progress.setIndeterminateDrawable(new NexusRotationCrossDrawable(colors));
            // On failure the error drawable goes into the image view before onError runs.
            Picasso.with(getActivity()).load(getArguments().getString("url")).error(R.drawable.default_cover).into(photo, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                    photo.setVisibility(View.VISIBLE);
                }
                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                    photo.setVisibility(View.VISIBLE);
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progress.setVisibility(View.GONE);
                            photo.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            return v;
        }

        public static PhotoFragment newInstance(String url) {
            PhotoFragment f = new PhotoFragment();
            Bundle b = new Bundle();
            b.putString("url",url);
            f.setArguments(b);
            // Logs each page URL under the tag "URL" when the page is created.
            Log.d("URL",url);
            return f;
        }
    }

}
