/*
 * Turns raw touch events into swipe, tap, double-tap and long-press hooks that subclasses
 * override; the base hooks do nothing. onTouch feeds each event to a GestureDetector, whose inner
 * listener classifies the gesture and calls the matching hook. Each hook receives the enabled flag
 * fixed at construction. The touched view is kept so the long-press and show-press handlers can
 * reach its parent.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

	private GestureDetector detector;
	private boolean enabled = false;
	private View currentView = null;

	public GestureTouchListener(Context context, boolean enabled) {
		detector = new GestureDetector(context, new GestureListener());
		this.enabled = enabled;
	}

	public void onSwipeRight(boolean enabled) {
	}

	public void onSwipeLeft(boolean enabled) {
	}

	public void onSwipeUp(boolean enabled) {
	}

	public void onSwipeDown(boolean enabled) {
	}

	public void onSingleTap(boolean enabled) {
	}

	public void onDoubleTapAction(boolean enabled) {
	}

	public void onLongPressAction(boolean enabled) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stored before the event is handled, because onLongPress and onShowPress use it to reach
		// the parent.
		currentView = v;
		return detector.onTouchEvent(event);
	}

	private final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			onDoubleTapAction(enabled);
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture from its first event. Without it, the view would
			// not get the moves and lifts that make up flings and taps.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;

			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();

				// The larger axis decides the direction, and the move must be over 25 px and
				// faster than 100 px/s along that axis. For example, diffX -40, diffY 10 and
				// velocityX -300 give a left swipe, while diffX 30 with velocityX 80 gives
				// nothing.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 25 && Math.abs(velocityX) > 100) {
						if (diffX > 0) {
							onSwipeRight(enabled);
						} else {
							onSwipeLeft(enabled);
						}
					}
				} else if (Math.abs(diffY) > 25 && Math.abs(velocityY) > 100) {
					if (diffY > 0) {
						onSwipeDown(enabled);
					} else {
						onSwipeUp(enabled);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			onLongPressAction(enabled);
			super.onLongPress(e);
			// Lets the parent intercept touch events again after a long press.
			currentView.getParent().requestDisallowInterceptTouchEvent(false);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			currentView.getParent().requestDisallowInterceptTouchEvent(false);
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only a tap that no second tap follows; the first tap of a double tap is no tap.
			onSingleTap(enabled);
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}
}
