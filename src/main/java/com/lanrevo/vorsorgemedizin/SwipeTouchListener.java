/*
 * Turns touch events into horizontal swipe callbacks. onTouch feeds every event to a
 * GestureDetector, whose handler classifies flings and calls onSwipeLeft or onSwipeRight.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    @SuppressWarnings("unused")
    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    @SuppressWarnings("unused")
    public void onSwipeLeft() {
        throw null;
    }

    @SuppressWarnings("unused")
    public void onSwipeRight() {
        throw null;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event, so the detector keeps receiving the gesture
            // and can report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only mainly horizontal flings count: with dx 150, dy 40 and velocityX 300, the fling
            // passes both thresholds and calls onSwipeRight. With dx -80, the distance check fails
            // and false is returned.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
