/*
 * Opens a context menu on the tapped room-info view, but only when the room held by the callback's
 * fragment grants admin access; otherwise the tap does nothing.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RoomSettingsFragmentRoomInfoClickListener
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        if(outer.fragment.mRoom.hasAdminAccess())
        {
            // Registering makes the view long-clickable and unregistering does not undo that, so
            // setLongClickable(false) follows to keep a long press from reopening the menu.
            outer.fragment.registerForContextMenu(view);
            outer.self.getActivity().openContextMenu(view);
            outer.fragment.unregisterForContextMenu(view);
            view.setLongClickable(false);
        }
    }

    final RoomSettingsFragmentRoomCallback outer;

    RoomSettingsFragmentRoomInfoClickListener(RoomSettingsFragmentRoomCallback callback)
    {
        outer = callback;
    }
}
