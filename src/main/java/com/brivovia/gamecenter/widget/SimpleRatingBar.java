/*
 * Draws a fixed row of five stars for a rating, sized from the full star plus a density-scaled
 * gap. setRating stores the value and invalidates, and onDraw picks a full, half or empty drawable
 * for each star from it.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.brivovia.client4.R;

/**
 * 简单、高效的评分条
 */
public class SimpleRatingBar extends View {
	
	private final static int MAX_RATE = 5;
	
	/**
	 * Gap between stars in dp, converted to pixels in init.
	 */
	private final static int STAR_MARGIN = 2;

	private Drawable mFullStar;
	private Drawable mEmptyStar;
	private Drawable mHalfStar;
	private double mRate;
	
	private int mStarHeight;
	private int mStarWidth;
	private int mMargin;

	public SimpleRatingBar(Context context) {
		this(context, null);
	}

	public SimpleRatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mFullStar = getResources().getDrawable(R.drawable.rating_star_full);
		mEmptyStar = getResources().getDrawable(R.drawable.rating_star_empty);
		mHalfStar = getResources().getDrawable(R.drawable.rating_star_half);
		
		mStarWidth = mFullStar.getIntrinsicWidth();
		mStarHeight = mFullStar.getIntrinsicHeight();
		
		float density = this.getResources().getDisplayMetrics().density;
		mMargin = (int) (STAR_MARGIN * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored. Example: 20 px stars at density 2 give a 4 px margin and a
		// width of 5 * 20 + 4 * 4 = 116.
		int width = mStarWidth * MAX_RATE + mMargin * (MAX_RATE - 1);
		int height = mStarHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 1; i <= MAX_RATE; i++) {
			int left = mStarWidth * (i - 1) + mMargin * (i - 1);
			int top = 0;
			int right = left + mStarWidth;
			int bottom = mStarHeight;
			
			// Stars below the rating are full and those a whole star or more above it are empty;
			// the star holding the fraction is empty up to 0.5, half below 0.9 and full otherwise.
			// Example: rating 3.7 draws three full, one half (offset 0.7) and one empty; at 3.0
			// star 3 is full as its offset is 1.
			if (i < mRate) {
				mFullStar.setBounds(left, top, right, bottom);
				mFullStar.draw(canvas);
			} else if (i - mRate >= 1) {
				mEmptyStar.setBounds(left, top, right, bottom);
				mEmptyStar.draw(canvas);
			} else {
				double offset = mRate - (i - 1);
				if (offset >= 0 && offset <= 0.5) {
					mEmptyStar.setBounds(left, top, right, bottom);
					mEmptyStar.draw(canvas);
				} else if (offset > 0.5 && offset < 0.9) {
					mHalfStar.setBounds(left, top, right, bottom);
					mHalfStar.draw(canvas);
				} else {
					mFullStar.setBounds(left, top, right, bottom);
					mFullStar.draw(canvas);
				}
			}
		}
	}
	
	public void setRating(double rate) {
		mRate = rate;
		invalidate();
	}
	
	public double getRating() {
		return mRate;
	}
}
