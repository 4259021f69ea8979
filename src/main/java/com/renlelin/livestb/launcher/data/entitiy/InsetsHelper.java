/*
 * Static wrappers around platform window-insets APIs. They set the insets of a given type on a
 * WindowInsets.Builder and build a WindowInsetsAnimation and its lower and upper Bounds.
 */
package com.renlelin.livestb.launcher.data.entitiy;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsHelper {
    public static void noOp() {
    }

    public static void setInsets(WindowInsets.Builder builder, int index, Insets insets) {
        builder.setInsets(index, insets);
    }

    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    /**
     * typeMask selects which insets types the animation covers, and durationMillis is its length
     * in milliseconds.
     */
    public static WindowInsetsAnimation newAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }
}
