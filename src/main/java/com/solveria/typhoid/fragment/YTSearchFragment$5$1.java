package com.solveria.typhoid.fragment;

class YTSearchFragment$5$1 implements Runnable {
    final /* synthetic */ YTSearchFragment$5 this$1;

    YTSearchFragment$5$1(YTSearchFragment$5 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Progress is set in whole seconds; a position of 61500 ms shows as 61.
     */
    public void run() {
        if (this.this$1.this$0.mVideoView.isPlaying()) {
            this.this$1.this$0.mMediaControlView.setProgress(this.this$1.this$0.mVideoView.getCurrentPosition() / 1000);
        }
    }
}
