// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this app from its own call
// sites (only the members it uses): a vertical layout wrapping a list. Pulling the list down while it is at its top,
// further than a threshold, and releasing shows a progress indicator and calls the OnRefreshListener;
// onRefreshComplete() hides the indicator again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Pull distance, in dp, past which a release starts a refresh */
	private static final int PULL_THRESHOLD_DP = 60;

	private final T mRefreshableView;
	private final ProgressBar mIndicator;
	private final int mTouchSlop;
	private final float mPullThreshold;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullThreshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;

		mIndicator = new ProgressBar(context);
		mIndicator.setVisibility(GONE);
		// The frame collapses to nothing while the indicator is gone.
		FrameLayout header = new FrameLayout(context);
		header.addView(mIndicator, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL));

		// The list gets the XML attributes (divider, selector...) and its own id, so its saved state does not
		// collide with this layout's.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(android.R.id.list);
		addIndicator(header);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Places the indicator above the list; subclasses may put it inside the list instead.
	 */
	protected void addIndicator(View header) {
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mIndicator.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull starts only from the top of the list and never during a refresh.
			if (!mRefreshing && ev.getY() - mDownY > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = true;
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return super.onTouchEvent(ev);
		}
		boolean pastThreshold = ev.getY() - mDownY > mPullThreshold;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mIndicator.setVisibility(pastThreshold ? VISIBLE : GONE);
			break;
		case MotionEvent.ACTION_UP:
			mPulling = false;
			if (pastThreshold) {
				mRefreshing = true;
				mIndicator.setVisibility(VISIBLE);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mIndicator.setVisibility(GONE);
			break;
		}
		return true;
	}
}
