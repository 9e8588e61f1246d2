package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragmentCompletionListener implements MediaPlayer.OnCompletionListener {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragmentCompletionListener(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * At completion the progress is pinned to the control's maximum so the bar ends full.
     */
    public void onCompletion(MediaPlayer mp) {
        this.this$0.mMediaControlView.setProgress(this.this$0.mMediaControlView.getMax());
    }
}
