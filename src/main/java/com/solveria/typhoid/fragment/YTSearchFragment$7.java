package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragment$7 implements MediaPlayer.OnCompletionListener {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragment$7(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * At completion the progress is pinned to the control's maximum so the bar ends full.
     */
    public void onCompletion(MediaPlayer mp) {
        this.this$0.mMediaControlView.setProgress(this.this$0.mMediaControlView.getMax());
    }
}
