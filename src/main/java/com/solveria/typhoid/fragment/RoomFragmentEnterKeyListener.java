package com.solveria.typhoid.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

class RoomFragmentEnterKeyListener implements android.widget.TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Send on Enter key down
        if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Only ACTION_DOWN sends, so the key-up event does not send again.
            fragment.onSendClick();
            return true;
        } else
        {
            // IME actions with no key event fall through to default handling.
            return false;
        }
    }

    final RoomFragment fragment;

    RoomFragmentEnterKeyListener(RoomFragment fragment) {
        this.fragment = fragment;
    }
}
