package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragmentErrorListener implements MediaPlayer.OnErrorListener {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragmentErrorListener(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call its completion
     * listener.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.this$0.showPlayError();
        return true;
    }
}
