/*
 * Wraps the RoomFragment's headset-state handling in a Runnable, which calls onHeadsetStateChange
 * each time it runs.
 */
package com.solveria.typhoid.fragment;

class RoomFragmentHeadsetStateTask implements Runnable {

    final RoomFragment fragment;

    RoomFragmentHeadsetStateTask(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onHeadsetStateChange();
    }

}
