/*
 * While the video plays, moves the media control's progress to the current position in whole
 * seconds, so 61500 ms becomes 61. When playback is paused, the bar is left as it is.
 */
package com.solveria.typhoid.fragment;

class YTSearchFragmentProgressUpdate implements Runnable {
    final YTSearchFragmentProgressTask task;

    YTSearchFragmentProgressUpdate(YTSearchFragmentProgressTask task) {
        this.task = task;
    }

    public void run() {
        if (task.fragment.mVideoView.isPlaying()) {
            task.fragment.mMediaControlView.setProgress(task.fragment.mVideoView.getCurrentPosition() / 1000);
        }
    }
}
