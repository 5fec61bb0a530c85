// Stand-in for DragSortListView (com.mobeta.android.dslv), written for this app from its own call sites (only the
// members it uses): a ListView where a long press on a row starts a drag and the release tells the DropListener
// from which adapter position to which one the row was moved. The list never reorders itself; the listener does.
// Rows that handle their own clicks (the section headers) do not start a drag. While dragging near the top or
// bottom edge, the list scrolls at the DragScrollProfile's speed.
package com.mobeta.android.dslv;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragScrollProfile {
		float getSpeed(float w, long t);
	}

	/** Part of the list height, at the top and at the bottom, where a drag scrolls the list */
	private static final float SCROLL_REGION = 0.25f;

	private DropListener mDropListener;
	private DragScrollProfile mScrollProfile;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mDragFrom = INVALID_POSITION;
	private boolean mDragging;
	private View mDragRow;
	private long mDragStart, mLastMove;

	private final Runnable mStartDrag = new Runnable() {
		@Override
		public void run() {
			View row = getChildAt(mDragFrom - getFirstVisiblePosition());
			if (row == null || row.isClickable()) {
				return;
			}
			mDragging = true;
			mDragRow = row;
			mDragStart = mLastMove = SystemClock.uptimeMillis();
			row.setAlpha(0.5f);
			// The list and the row stop handling this gesture (no click, no scroll).
			MotionEvent cancel = MotionEvent.obtain(mDragStart, mDragStart, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
			DragSortListView.super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		mScrollProfile = profile;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragFrom = pointToPosition((int) mDownX, (int) mDownY);
			if (mDragFrom != INVALID_POSITION) {
				postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				scrollWhileDragging(ev);
				return true;
			}
			if (Math.abs(ev.getY() - mDownY) > mTouchSlop || Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				removeCallbacks(mStartDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mStartDrag);
			if (mDragging) {
				endDrag();
				if (mDropListener != null) {
					mDropListener.drop(mDragFrom, positionAt((int) ev.getY()));
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mStartDrag);
			if (mDragging) {
				endDrag();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void endDrag() {
		mDragging = false;
		mDragRow.setAlpha(1f);
		mDragRow = null;
	}

	/**
	 * The row under y; above the first visible row gives the first one, below the last gives the last one.
	 */
	private int positionAt(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}

	private void scrollWhileDragging(MotionEvent ev) {
		long now = SystemClock.uptimeMillis();
		float region = getHeight() * SCROLL_REGION;
		float y = ev.getY();
		if (mScrollProfile != null && region > 0) {
			// w is how deep (0..1) the finger is inside the edge region; the speed is in pixels per ms.
			if (y < region) {
				float w = (region - y) / region;
				smoothScrollBy(-(int) (mScrollProfile.getSpeed(Math.min(w, 1f), now - mDragStart) * (now - mLastMove)), 0);
			} else if (y > getHeight() - region) {
				float w = (y - (getHeight() - region)) / region;
				smoothScrollBy((int) (mScrollProfile.getSpeed(Math.min(w, 1f), now - mDragStart) * (now - mLastMove)), 0);
			}
		}
		mLastMove = now;
	}
}
