// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this app from its own call
// sites (only the members it uses): a PullToRefreshBase around an ExpandableListView (no list header; the
// refresh indicator sits above the list).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ExpandableListView(context, attrs);
	}
}
