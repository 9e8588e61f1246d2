package com.solveria.typhoid.fragment;

import android.media.MediaPlayer;

class YTSearchFragmentPreparedListener implements MediaPlayer.OnPreparedListener {
    final /* synthetic */ YTSearchFragment this$0;

    YTSearchFragmentPreparedListener(YTSearchFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Once the player is prepared, the spinner is hidden and the controls show playing.
     */
    public void onPrepared(MediaPlayer mp) {
        this.this$0.mSpinner.setVisibility(8);
        this.this$0.mMediaControlView.setPlaying(true);
    }
}
