/*
 * Keeps the RoomFragment's send button and typing notice in step with the message field.
 * afterTextChanged enables the button at full opacity when the field has text, and disables and
 * dims it to 0.3 otherwise. onTextChanged sends a typing notice only when the field goes from
 * empty to non-empty or back, using mIsTyping to suppress repeats.
 */
package com.solveria.typhoid.fragment;

import android.text.Editable;
import android.text.TextWatcher;

class RoomFragmentMessageTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable editable)
    {
        boolean hasText;
        Editable text;
        if((text = fragment.mEditText.getText()) != null && text.length() > 0)
            hasText = true;
        else
            hasText = false;
        fragment.mSendButton.setEnabled(hasText);
        if(hasText)
            fragment.mSendButton.setAlpha(1.0F);
        else
            fragment.mSendButton.setAlpha(0.3F);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Example: typing "h" then "i" sends true once, for the "h"; deleting both letters sends
        // false once, when the length reaches 0.
        if(!fragment.mIsTyping && s.length() > 0)
        {
            fragment.mIsTyping = true;
            fragment.sendIsTyping(fragment.mIsTyping);
        } else
        if(fragment.mIsTyping && s.length() == 0)
        {
            fragment.mIsTyping = false;
            fragment.sendIsTyping(fragment.mIsTyping);
        }
    }

    final RoomFragment fragment;

    RoomFragmentMessageTextWatcher(RoomFragment fragment) {
        this.fragment = fragment;
    }
}
