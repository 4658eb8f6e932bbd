/*
 * Builds two endless, constant-speed view animations: a spin around the view's own centre and a
 * horizontal slide sized from the screen width. Each call returns a new Animation object, so the
 * same kind can run on several views independently.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    public static Animation getCycleRotate() {
        Animation animation = new RotateAnimation(0.0f, -359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(700);
        animation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        return animation;
    }

    public static Animation getCycleTranslate(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // On a 1080-pixel-wide screen the view slides from its own position 540 pixels to the
        // right over 2.5 seconds, then jumps back and repeats.
        Animation animation = new TranslateAnimation(0, width / 2, 0, 0);
        animation.setDuration(2500);
        animation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        return animation;
    }

}
