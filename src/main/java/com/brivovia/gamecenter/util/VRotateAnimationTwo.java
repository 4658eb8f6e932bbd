package com.brivovia.gamecenter.util;

/**
 * Second half of a vertical 3-D flip: the view turns about its horizontal centre line from -90
 * degrees (edge-on) back to 0, following VRotateAnimationOne.
 */
public class VRotateAnimationTwo extends VRotateAnimationOne {

    public VRotateAnimationTwo(float centerX, float centerY) {
        super(centerX, centerY);
    }

    @Override
    protected float getDegrees(float interpolatedTime) {
        return -90.0f + 90.0f * interpolatedTime;
    }
}
