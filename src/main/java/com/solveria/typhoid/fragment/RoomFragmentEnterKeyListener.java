package com.solveria.typhoid.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

class RoomFragmentEnterKeyListener implements android.widget.TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent)
    {
        // Send on Enter key down
        if(keyevent != null && keyevent.getKeyCode() == 66 && keyevent.getAction() == 0)
        {
            // 66 is KeyEvent.KEYCODE_ENTER and 0 is ACTION_DOWN, so the key-up event does not send
            // again.
            fragment.onSendClick();
            return true;
        } else
        {
            // IME actions with no key event fall through to default handling.
            return false;
        }
    }

    final RoomFragment fragment;

    RoomFragmentEnterKeyListener(RoomFragment roomfragment) {
        fragment = roomfragment;
    }
}
