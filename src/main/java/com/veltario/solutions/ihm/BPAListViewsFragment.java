package com.veltario.solutions.ihm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltario.solutions.dao.ViewsProviderManager;
import com.veltario.solutions.entities.BPAView;
import com.veltario.solutions.utils.BPAFonts;

import java.util.ArrayList;

/**
 * Views panel of ListItems: the stored views of the current list, the selected one checked. A tap
 * hands the view to the host, which closes the panel. The views are read again each time the
 * panel is re-attached.
 */
public class BPAListViewsFragment extends ListFragment {

	static final String TAG = BPAListViewsFragment.class.getSimpleName();

	/** The host is told which view was picked. */
	public interface OnHeadlineSelectedListener {
		public void onViewSelected(BPAView view);
	}

	private OnHeadlineSelectedListener mCallback;
	private ArrayList<BPAView> views;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnHeadlineSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.items_settings, container, false);
		// The panel lies over the list screen; clicks must not reach the views underneath.
		root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		TextView title = (TextView) root.findViewById(R.id.title);
		title.setTypeface(BPAFonts.getFont_segoe());
		title.setText(R.string.select_views);

		ImageView back = (ImageView) root.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		views = new ViewsProviderManager(getActivity()).getAllListViews(((ListItems) getActivity()).getCurrentList().getID());
		setListAdapter(new ArrayAdapter<BPAView>(getActivity(), R.layout.checktext_item, views) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
				BPAView view = views.get(position);
				row.setText(view.getDisplayName());
				// Rows are recycled, so the mark is cleared first.
				row.setCheckMarkDrawable(0);
				if (view.isSelected())
					row.setCheckMarkDrawable(R.drawable.selected);
				return row;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mCallback.onViewSelected(views.get(position));
	}
}
