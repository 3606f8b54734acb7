/*
 * Takes MotionEvents, reports scaling or dragging state, and notifies one listener.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent event);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);
}
