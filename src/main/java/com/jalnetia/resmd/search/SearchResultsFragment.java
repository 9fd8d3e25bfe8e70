package com.jalnetia.resmd.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The search results: studies (or exams) as groups, their series and reports as children. The
 * list view is made with the fragment's view, so the hosting activity can add its header and
 * footer views before any adapter is set.
 */
public class SearchResultsFragment extends Fragment {

	private ExpandableListView listView;
	private ExpandableListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ExpandableListView(getActivity());
		listView.setId(android.R.id.list);
		if (adapter != null) {
			listView.setAdapter(adapter);
		}
		return listView;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return adapter;
	}

	public ExpandableListView getExpandableListView() {
		return listView;
	}
}
