/*
 * Touch listener that asks the touched view for focus on each press and release.
 */
package com.solveria.typhoid.fragment;

import android.view.MotionEvent;
import android.view.View;

class AuthViewFragmentTouchListener implements View.OnTouchListener {
    final AuthViewFragment fragment;
    
    AuthViewFragmentTouchListener(AuthViewFragment p) {
        fragment = p;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                v.requestFocusFromTouch();
            break;
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
