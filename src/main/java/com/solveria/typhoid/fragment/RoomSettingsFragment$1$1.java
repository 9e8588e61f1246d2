package com.solveria.typhoid.fragment;

import android.view.View;

class RoomSettingsFragment$1$1
    implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        // Clicks from users without admin access do nothing.
        if(outer.fragment.mRoom.hasAdminAccess())
        {
            // Registered only for this one open, so long-press cannot show the menu afterwards.
            outer.fragment.registerForContextMenu(view);
            outer.self.getActivity().openContextMenu(view);
            outer.fragment.unregisterForContextMenu(view);
            view.setLongClickable(false);
        }
    }

    final RoomSettingsFragment$1 outer;

    RoomSettingsFragment$1$1(RoomSettingsFragment$1 callback)
    {
        outer = callback;
    }
}
