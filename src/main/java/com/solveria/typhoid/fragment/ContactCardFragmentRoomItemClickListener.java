/*
 * Handles taps in the contact card's room list.
 */
package com.solveria.typhoid.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.model.Room;

class ContactCardFragmentRoomItemClickListener implements AdapterView.OnItemClickListener {
    final ContactCardFragment fragment;
    
    ContactCardFragmentRoomItemClickListener(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != fragment.mRoomAdapter.getEmptyView()) {
            // Header views count toward position, so they are subtracted. A tap on a header gives
            // a negative index and is ignored.
            int adjustedPosition = position - fragment.mEnhancedUserList.getHeaderViewsCount();
            if (adjustedPosition >= 0) {
                Room room = fragment.mRoomAdapter.getItem(adjustedPosition);
                // Without a room list listener, taps do nothing.
                if (fragment.mRoomListListener != null) {
                    // A room AppState holds is entered; any other room is passed to showRoom.
                    if (AppState.INSTANCE.getRoom(room.getId()) != null) {
                        fragment.mRoomListListener.enterRoom(room, 0);
                    } else {
                        fragment.mRoomListListener.showRoom(room);
                    }
                }
            }
        }
    }
}
