package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;

class YTSearchFragmentProgressTask implements Runnable {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragmentProgressTask(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Posts the progress update through the shared handler instead of running it here.
     */
    public void run() {
        AppState.INSTANCE.handler.post(new YTSearchFragmentProgressUpdate(this));
    }
}
