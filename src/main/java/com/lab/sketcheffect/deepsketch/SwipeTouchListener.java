/*
 * Turns a view's touch events into horizontal swipe callbacks. Every event goes to a
 * GestureDetector, whose scroll callback passes mostly-horizontal moves to onSwipeLeft or
 * onSwipeRight with the distance since the previous event. onTouch then reports onSwipeEnd when
 * the finger lifts or the gesture is cancelled.
 */
package com.lab.sketcheffect.deepsketch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal swipes: the offset is the distance moved since the last scroll event, positive leftwards.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A move whose vertical travel equals or exceeds its horizontal travel is dropped,
                // so a diagonal 10 x 10 move reports nothing.
                if (Math.abs(distanceX) <= Math.abs(distanceY)) return false;
                // distanceX is the previous x minus the current x, so a leftward move is positive
                // and onSwipeRight receives a negative offset.
                if (distanceX > 0) {
                    onSwipeLeft(distanceX);
                } else {
                    onSwipeRight(distanceX);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onSwipeEnd();
        }
        // Returning true for every event, including the down, keeps the view receiving the rest of
        // the gesture.
        return true;
    }

    public abstract void onSwipeLeft(float offset);

    public abstract void onSwipeRight(float offset);

    public abstract void onSwipeEnd();
}
