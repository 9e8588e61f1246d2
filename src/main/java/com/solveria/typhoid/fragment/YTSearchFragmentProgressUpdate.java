package com.solveria.typhoid.fragment;

class YTSearchFragmentProgressUpdate implements Runnable {
    final /* synthetic */ YTSearchFragmentProgressTask this$1;

    YTSearchFragmentProgressUpdate(YTSearchFragmentProgressTask this$1) {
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
