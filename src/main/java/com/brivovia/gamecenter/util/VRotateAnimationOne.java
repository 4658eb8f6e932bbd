package com.brivovia.gamecenter.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * First half of a vertical 3-D flip: the view turns about its horizontal centre line from 0 to 90
 * degrees, ending edge-on. VRotateAnimationTwo turns the new content back in.
 */
public class VRotateAnimationOne extends Animation {

    private static final long DURATION = 300;

    private final float mCenterX;
    private final float mCenterY;
    private Camera mCamera;
    private InterpolatedTimeListener mListener;

    public VRotateAnimationOne(float centerX, float centerY) {
        mCenterX = centerX;
        mCenterY = centerY;
        setDuration(DURATION);
    }

    public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
        mListener = listener;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    /** The turn at interpolatedTime: 0 to 90 degrees. */
    protected float getDegrees(float interpolatedTime) {
        return 90.0f * interpolatedTime;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mListener != null) {
            mListener.interpolatedTime(interpolatedTime);
        }
        float degrees = getDegrees(interpolatedTime);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateX(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // rotate about the view centre instead of its top-left corner
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
