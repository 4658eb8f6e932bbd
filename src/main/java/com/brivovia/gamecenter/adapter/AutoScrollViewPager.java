/*
 * A ViewPager that advances one page every 3.5 seconds, wrapping from the last page to the first,
 * driven by a Handler message loop. startAutoScroll posts a delayed message, and each handled
 * message scrolls once and reposts while the auto-scroll flag is set. stopAutoScroll removes
 * pending messages and clears the flag. Touch handling keeps horizontal drags from the parent, and
 * a touch release or cancel restarts auto-scroll.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AutoScrollViewPager extends ViewPager {

	private int startX, startY;
	private int mTouchSlop;
	private boolean isAutoScroll = true;
	private MyHandler mHandler;
	private final int scrollInterval = 3500;
	private int scrollWhat = 2;

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	private void init() {
		mHandler = new MyHandler();
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * With 4 pages and current item 3, page becomes 4, which is above 3, so it wraps to 0; this
	 * assumes a non-null adapter.
	 */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int maxPage = adapter.getCount();
		int page = getCurrentItem();
		page++;
		if (page > maxPage - 1) {
			page = 0;
		}
		setCurrentItem(page);
	}

	public void stopAutoScroll() {
		mHandler.removeMessages(scrollWhat);
		isAutoScroll = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			startX = (int) ev.getX();
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			startAutoScroll();
			break;
		case MotionEvent.ACTION_MOVE:
			int endX = (int) ev.getX();
			int endY = (int) ev.getY();
			// Horizontal motion past the touch slop that is larger than the vertical motion blocks
			// parent interception; otherwise, vertical motion past the slop hands the gesture back
			// to the parent.
			if (Math.abs(endX - startX) > mTouchSlop
					&& Math.abs(endX - startX) > Math.abs(endY - startY)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else if (Math.abs(endY - startY) > mTouchSlop) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		sendScrollMessage();
	}

	private void sendScrollMessage() {
		PagerAdapter adapter = getAdapter();
		if (adapter != null && adapter.getCount() > 1) {
			// Removing first leaves at most one pending scroll, so repeated starts from each touch
			// release do not stack extra page turns.
			mHandler.removeMessages(scrollWhat);
			mHandler.sendEmptyMessageDelayed(scrollWhat, scrollInterval);
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == scrollWhat) {
				scrollOnce();
				if (isAutoScroll) {
					sendScrollMessage();
				}
			}
		}

	}

}
