// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this app from its own call
// sites (only the members it uses): a PullToRefreshBase around a ListView. The refresh indicator is the list's
// single header view, so adapter item i is at list position i + 1.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}

	@Override
	protected void addIndicator(View header) {
		getRefreshableView().addHeaderView(header, null, false);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
