/*
 * Shows a fixed set of genres in an animated expandable list and opens a genre's album screen by
 * sending a local "uiEvent" broadcast. setupAdapter builds the adapter from the hard-coded
 * genreList, either directly from onCreateView or, when no activity is attached yet, later from
 * onActivityCreated through the activityWasNull flag. Group rows without children open their own
 * genre; groups with children expand or collapse with animation, and child rows open the child's
 * genre. onStop cancels NetMan requests made under this class.
 */
package ir.pelretro.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Genre;
import ir.pelretro.app.DataClasses.GenreWithChildren;
import ir.pelretro.app.R;
import ir.pelretro.app.ui.AnimatedExpandableListView;
import ir.pelretro.app.ui.ReloadView;
import ir.sollero.NetMan.NetMan;

import java.util.Arrays;
import java.util.List;

public class GenreListFragment extends Fragment implements ReloadView.ReloadController {
	
	AnimatedExpandableListView list;
	CustomAdapter adapter;
	/**
	 * Set when setupAdapter runs before an activity is attached, so onActivityCreated retries it
	 * once.
	 */
	boolean activityWasNull = false;
	ReloadView reloader;

	/**
	 * Each id must be a decimal string within int range, because openGenre passes it through
	 * Integer.parseInt.
	 */
	GenreWithChildren genreList[] = new GenreWithChildren[] {
            new GenreWithChildren("598751","پاپ"),
            new GenreWithChildren("68076093","تلفیقی"),
            new GenreWithChildren("598746","ایرانی"),
            new GenreWithChildren("598770","راک"),
            new GenreWithChildren("59871482","پادکست"),
            new GenreWithChildren("598757","موسیقی فیلم"),
            new GenreWithChildren("598749","کلاسیکال"),
            new GenreWithChildren("598747","فولکلور"),
            new GenreWithChildren("6686381","کتاب صوتی"),
            new GenreWithChildren("10144997","جاز"),
            new GenreWithChildren("598748","ملل"),
            new GenreWithChildren("598797","کودکان"),
            new GenreWithChildren("598756","الکترونیک"),
            new GenreWithChildren("9554081","تصویری"),
            new GenreWithChildren("598750","تجربی"),
            new GenreWithChildren("598774","آیینی") };
	
	public GenreListFragment() {
	}
	
	public static GenreListFragment newInstance() {
        GenreListFragment f = new GenreListFragment();
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.genre_list_fragment, container, false);
		list = (AnimatedExpandableListView) v.findViewById(R.id.genreList);
		list.setGroupIndicator(null);
		reloader = (ReloadView) v.findViewById(R.id.reloader);
		reloader.setCallback(this);
		// The first view builds the adapter through reload; later views reuse the existing adapter
		// and show the list at once.
		if (adapter == null) {
			reload();
		} else {
			reloader.setLoaded();
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);
		}
		return v;
	}

	@Override
	public void reload() {
		// The genres are local, so the reload view is marked loaded right away and no fetch takes
		// place.
		reloader.setLoaded();
		setupAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activityWasNull) {
			activityWasNull = false;
			setupAdapter();
		}
	}
	
	private void setupAdapter() {
		if (genreList != null) {
			Context c = getActivity();
			if (c == null) {
				activityWasNull = true;
			} else {
				// The adapter is built only once; later calls leave the existing one in place.
				if (adapter == null) {
					adapter = new CustomAdapter(c, Arrays.asList(genreList));
					list.setVisibility(View.VISIBLE);
					list.setAdapter(adapter);
				}
			}
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, so network work keyed by this fragment's class does not continue in
		// the background.
		NetMan.with(getActivity()).cancel(getClass());
	}

	private class CustomAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;
		private List<GenreWithChildren> items;
		private Context mContext;

		public CustomAdapter(Context context, List<GenreWithChildren> items) {
			mContext = context;
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		private void openGenre(Genre genre) {
			// open genre
			Intent i = new Intent("uiEvent");
			i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
			i.putExtra("fragment", Constants.FRAGMENT_ALBUMS_OF_GENRE);
			// The id is sent as an int; a non-numeric id throws NumberFormatException here.
			i.putExtra("genreId", Integer.parseInt(genre.id));
			i.putExtra("title", genre.name);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}

		/**
		 * One listener for all group rows; the group position comes from the tag that getGroupView
		 * refreshes on each bind.
		 */
		private View.OnClickListener groupClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int groupPos = ((GroupHolder) v.getTag()).groupPos;
				GenreWithChildren group = getGroup(groupPos);
				if (group.children == null || group.children.length == 0) {
					// clicked root
					list.collapseGroup(groupPos);
					openGenre(group.genre);
				} else {
					if (list.isGroupExpanded(groupPos)) {
						list.collapseGroupWithAnimation(groupPos);
					} else {
						list.expandGroupWithAnimation(groupPos);
					}
				}
			}
		};
		private View.OnClickListener childClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChildHolder holder = (ChildHolder) v.getTag();
				int groupPos = holder.groupPos;
				int childPos = holder.childPos;
				// The adapter field is this same adapter instance.
				Genre genre = adapter.getChild(groupPos, childPos);
				openGenre(genre);
			}
		};

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
			ChildHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.genre_child_item, parent, false);
				holder = new ChildHolder(v);
				v.setTag(holder);
			} else {
				holder = (ChildHolder) v.getTag();
			}
			// Positions are rewritten on every bind because a recycled view may have shown a
			// different child.
			holder.groupPos = groupPosition;
			holder.childPos = childPosition;
			Genre child = getChild(groupPosition, childPosition);
			holder.name.setText(child.name);
			v.setOnClickListener(childClick);
			return v;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			GenreWithChildren group = getGroup(groupPosition);
			return group.children != null ? group.children.length : 0;
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public GenreWithChildren getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public Genre getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).children[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition * childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from list positions, so they are not declared stable.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
			GroupHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.genre_item, parent, false);
				holder = new GroupHolder(v);
				v.setTag(holder);
			} else {
				holder = (GroupHolder) v.getTag();
			}
			holder.groupPos = groupPosition;
			GenreWithChildren group = getGroup(groupPosition);
			holder.name.setText(group.genre.name);
			v.setOnClickListener(groupClick);
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child clicks are handled by the row's own click listener, not through list item
			// selection.
			return false;
		}

		/**
		 * Holds the group position written in getGroupView so groupClick can find the clicked
		 * group.
		 */
		private class GroupHolder {
			int groupPos;
			TextView name;

			public GroupHolder(View v) {
				name = (TextView) v.findViewById(R.id.genreName);
			}
		}
		
		/**
		 * Holds both positions written in getRealChildView so childClick can look up the clicked
		 * genre.
		 */
		private class ChildHolder {
			int groupPos;
			int childPos;
			TextView name;

			public ChildHolder(View v) {
				name = (TextView) v.findViewById(R.id.genreName);
			}
		}
	}
}
