/*
 * Orders contacts with the active user first, then friends, then everyone else, with ties broken
 * by lowercase display name.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.model.Contact;

import java.util.Comparator;

class ContactCardFragmentContactComparator implements Comparator<Contact> {
    final ContactCardFragment fragment;
    
    ContactCardFragmentContactComparator(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public int compare(Contact lhs, Contact rhs) {
        int answer;
        if (lhs.getUserId().equals(AppState.INSTANCE.getMyId())) {
            answer = -1;
        } else if (rhs.getUserId().equals(AppState.INSTANCE.getMyId())) {
            answer = 1;
        } else if (AppState.INSTANCE.hasFriendWithId(lhs.getUserId()) && !AppState.INSTANCE.hasFriendWithId(rhs.getUserId())) {
            answer = -1;
        } else if (!AppState.INSTANCE.hasFriendWithId(lhs.getUserId()) && AppState.INSTANCE.hasFriendWithId(rhs.getUserId())) {
            answer = 1;
        } else {
            // Example: two non-friends "alice" and "Bob" compare as "alice" and "bob", so alice
            // sorts first. A friend named "Zed" would still come before both.
            answer =  lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
        }
        return answer;
    }
}
