/*
 * Feeds synthetic touch events to a GestureTouchListener under Robolectric and checks which
 * gesture hooks fire, and in what order. Each overridden hook appends a short label to a shared
 * list. The assertions then compare that list against the expected call sequence.
 */
package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureTouchListenerTest {

    /**
     * JUnit builds a fresh test instance for each test method, so this list starts empty in each
     * test.
     */
    private final List<String> seen = new ArrayList<>();

    private final GestureTouchListener listener = new GestureTouchListener(RuntimeEnvironment.getApplication(), true) {
        @Override public void onSwipeLeft(boolean enabled) { seen.add("left"); }
        @Override public void onSwipeRight(boolean enabled) { seen.add("right"); }
        @Override public void onSwipeUp(boolean enabled) { seen.add("up"); }
        @Override public void onSwipeDown(boolean enabled) { seen.add("down"); }
        @Override public void onSingleTap(boolean enabled) { seen.add("tap"); }
        @Override public void onDoubleTapAction(boolean enabled) { seen.add("double"); }
    };

    /**
     * Performs a three-event drag from (200, 200), with a move to the halfway point and the lift
     * 10 ms after it; for example, drag(-150, 20) moves through (125, 210) and lifts at (50, 220).
     */
    private void drag(float dx, float dy) {
        View view = new View(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    @Test
    public void aFlingIsReadAlongItsDominantAxis() {
        // In each drag one offset is 150 and the other is 20, so the larger offset alone should
        // decide the direction.
        drag(-150, 20);
        drag(150, -20);
        drag(20, -150);
        drag(-20, 150);
        assertEquals(List.of("left", "right", "up", "down"), seen);
    }

    @Test
    public void aDoubleTapRunsOnlyItsOwnHookAndATapRunsItsHookOnceConfirmed() {
        View view = new View(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 6; i++) {
            // For i = 0..3 the events fall at t, t+100, t+200 and t+300 as down, up, down, up,
            // forming a double tap; the extra 500 ms puts the last down and up at t+900 and
            // t+1000, far enough apart to be a separate single tap.
            long at = t + 100 * i + (i < 4 ? 0 : 500);
            listener.onTouch(view, MotionEvent.obtain(at, at, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 200, 200, 0));
        }
        // The single tap is only reported after the main looper runs the delayed work queued
        // within the next 400 ms, which is why "tap" comes after "double".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("double", "tap"), seen);
    }
}
