package com.solveria.typhoid.fragment;

/**
 * Wraps onHeadsetStateChange as a Runnable for callers that take a task.
 */
class RoomFragment$1 implements Runnable {

    final RoomFragment fragment;

    RoomFragment$1(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void run() {
        fragment.onHeadsetStateChange();
    }

}
