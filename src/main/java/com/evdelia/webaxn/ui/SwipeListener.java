/*
 * Turns a horizontal fling into the model's "leftswipe" or "rightswipe" event and passes it to the
 * selection callback along with the app bundle.
 */
package com.evdelia.webaxn.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evdelia.webaxn.utils.DrawableUtils;

import unnamed.AppBundle;
import unnamed.ViewModel;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    DrawableUtils.SelectionListener callback;
    AppBundle actions;
    ViewModel model;

    public SwipeListener(ViewModel model, DrawableUtils.SelectionListener callback, AppBundle action) {
        this.model = model;
        this.callback = callback;
        this.actions = action;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A left swipe means the finger moved more than 50 px leftward at over 100 px/s
        // horizontally. For example, x going from 300 to 200 gives 100 and qualifies.
        if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {

            if (model.events != null && model.events.get("leftswipe") != null) {
                callback.onEvent(model, model.events.get("leftswipe"), actions);
            }

        } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
            if (model.events != null && model.events.get("rightswipe") != null) {
                callback.onEvent(model, model.events.get("rightswipe"), actions);
            }
        }

        // Returning false leaves the fling unconsumed.
        return false;
    }

}
