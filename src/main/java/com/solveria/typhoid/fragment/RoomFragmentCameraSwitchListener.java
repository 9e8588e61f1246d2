package com.solveria.typhoid.fragment;

import com.solveria.typhoid.views.CameraSwitch;

/**
 * Turns the camera on or off to match the switch's new checked state.
 */
class RoomFragmentCameraSwitchListener implements com.solveria.typhoid.views.CameraSwitch.OnCheckedChangedListener {

    final RoomFragment fragment;

    RoomFragmentCameraSwitchListener(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void onCheckedChanged(CameraSwitch cameraswitch, boolean isChecked) {
        fragment.setCameraOn(isChecked);
    }

}
