/*
 * Opens the contact card for the tapped row of the friends and followers list.
 */
package com.solveria.typhoid.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.solveria.typhoid.model.Contact;

class ContactCardFragmentFriendsItemClickListener implements
        AdapterView.OnItemClickListener {
    final ContactCardFragment fragment;
    
    ContactCardFragmentFriendsItemClickListener(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps on the empty-text row are ignored, since that row maps to no item.
        if (view != fragment.mFriendsAndFollowerAdapter.getEmptyView()) {
            // List positions include header views. With one header, position 3 maps to item 2, and
            // a tap on the header gives a negative value that is skipped.
            int adjustedPosition = position - fragment.mEnhancedUserList.getHeaderViewsCount();
            if (adjustedPosition >= 0) {
                Contact contact = fragment.mFriendsAndFollowerAdapter.getItem(adjustedPosition);
                fragment.mNavigationInteractionListener.showContactCard(contact);
            }
        }
    }
}
