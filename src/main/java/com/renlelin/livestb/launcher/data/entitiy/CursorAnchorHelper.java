/*
 * Static forwarder that adds the bounds of one visible line, given as left, top, right and bottom,
 * to a CursorAnchorInfo builder.
 */
package com.renlelin.livestb.launcher.data.entitiy;

import android.view.inputmethod.CursorAnchorInfo;

public abstract class CursorAnchorHelper {
    public static void addVisibleLineBounds(CursorAnchorInfo.Builder builder, float left, float top, float right, float bottom) {
        builder.addVisibleLineBounds(left, top, right, bottom);
    }
}
