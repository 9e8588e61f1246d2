/*
 * Progress tick that passes the real view update to AppState's shared handler, so the progress bar
 * is changed on that handler's thread rather than the caller's.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;

class YTSearchFragmentProgressTask implements Runnable {
    final YTSearchFragment fragment;

    YTSearchFragmentProgressTask(YTSearchFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        AppState.INSTANCE.handler.post(new YTSearchFragmentProgressUpdate(this));
    }
}
