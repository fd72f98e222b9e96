/*
 * Turns touch events on a view into four directional swipe hooks that subclasses override; each
 * hook does nothing by default. Touches go through a GestureDetector whose listener sorts each
 * fling by its dominant axis and by distance and speed thresholds.
 */
package com.garbelia.connect.util;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private static final String LOG_TAG = "CullOnSwipeListener";

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Any exception from the detector is logged and reported as unhandled instead of
            // escaping touch dispatch.
            return gestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onTouch Exception Caught");
            e.printStackTrace();
            return false;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels and minimum fling speed in pixels per second along the chosen
         * axis.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Claiming the down event makes onTouch return true, so the view keeps receiving the rest
         * of the gesture and flings can be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Equal horizontal and vertical travel falls to the vertical branch. Example:
                // start (10, 50) and end (200, 80) give diffX 190 and diffY 30, and with velocityX
                // above 100 that calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Screen y grows downward, so a positive diffY is a downward swipe.
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Swipe Exception Caught");
                e.printStackTrace();
                return false;
            }

            // Returns true even when the fling is too short or slow to count as a swipe.
            return true;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
