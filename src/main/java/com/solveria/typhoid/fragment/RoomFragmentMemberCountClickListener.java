/*
 * On a tap of the member count, asks the fragment's navigation listener to show members for
 * whatever room id the RoomFragment holds at that moment.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RoomFragmentMemberCountClickListener implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentMemberCountClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoomId);
    }

}
