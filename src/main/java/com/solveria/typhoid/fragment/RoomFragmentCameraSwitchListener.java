/*
 * Forwards each change of a CameraSwitch to the RoomFragment, passing the checked state straight
 * to setCameraOn, so checked means on.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.views.CameraSwitch;

class RoomFragmentCameraSwitchListener implements com.solveria.typhoid.views.CameraSwitch.OnCheckedChangedListener {

    final RoomFragment fragment;

    RoomFragmentCameraSwitchListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CameraSwitch cameraSwitch, boolean isChecked) {
        fragment.setCameraOn(isChecked);
    }

}
