package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;

class YTSearchFragment$5 implements Runnable {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragment$5(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Posts the progress update through the shared handler instead of running it here.
     */
    public void run() {
        AppState.INSTANCE.handler.post(new YTSearchFragment$5$1(this));
    }
}
