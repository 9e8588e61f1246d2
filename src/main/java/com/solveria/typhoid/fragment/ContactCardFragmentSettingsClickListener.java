/*
 * Forwards a click to the contact card fragment's openSettings.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class ContactCardFragmentSettingsClickListener implements View.OnClickListener {
    final ContactCardFragment fragment;
    
    ContactCardFragmentSettingsClickListener(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public void onClick(View v) {
        fragment.openSettings();
    }
}
