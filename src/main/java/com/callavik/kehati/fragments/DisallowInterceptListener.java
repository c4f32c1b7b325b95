/*
 * Asks the touched view's parent not to intercept its touches; returning false leaves the event to
 * the view.
 */
package com.callavik.kehati.fragments;

import android.view.MotionEvent;
import android.view.View;

public class DisallowInterceptListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

}
