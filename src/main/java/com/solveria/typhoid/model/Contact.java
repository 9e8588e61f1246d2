/*
 * Wraps a server contact record and exposes its fields, display text and derived lists. writeTo
 * and the stream constructor write and read the record as one length-delimited message. Nested
 * friends, rooms and followers are turned into model objects on first request and then cached,
 * since the wrapped record is only assigned in the constructors. Identity for equals and hashCode
 * rests on the user id and falls back to the record id when the user id is empty.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact model
 */
public class Contact implements SerializableModel, Comparable<Contact> {
    private static final String TAG = Util.getLogTag(Contact.class);

    private Pickleback.Contact mContact;

    /*
     * List of enhanced friends.
     * Used to keep from making duplicate objects each time enhanced people are requested.
     */
    private ArrayList<Contact> mEnhancedFriends;
    private ArrayList<Room> mEnhancedRooms;
    private ArrayList<Contact> mEnhancedFollowers;

    public Contact(Pickleback.Contact contact) {
        mContact = contact;
    }

    /**
     * Reads one length-delimited record, matching writeTo. If reading throws, the error is logged
     * and the wrapped record stays null.
     */
    public Contact(ByteArrayInputStream byteArrayInputStream) {
        try {
            mContact = Pickleback.Contact.parseDelimitedFrom(byteArrayInputStream);
        } catch (IOException ioe) {
            Util.logException(ioe);
            mContact = null;
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        mContact.writeDelimitedTo(os);
    }

    /**
     * Joins the first and last name with a single space, which is present even when either part is
     * empty.
     */
    public String getDisplayName() {
        return mContact.getFirstName() + " " + mContact.getLastName();
    }

    public String getUserId() {
        return mContact.getUserId();
    }

    public String getPendingContactId() {
        return mContact.getId();
    }

    /**
     * A null or empty filter matches everyone; otherwise the filter must appear, ignoring case, in
     * the display name or the username.
     */
    public boolean matchesSearchFilter(String searchFilter) {
        return Util.isNullOrEmpty(searchFilter) ||
                getDisplayName().toLowerCase().contains(searchFilter.toLowerCase()) ||
                getUsername().toLowerCase().contains(searchFilter.toLowerCase());
    }

    @Override
    public int compareTo(Contact contact) {
        // Ordering ignores case but uses the full display name, so contacts sort by first name and
        // then by last name.
        return this.getDisplayName().compareToIgnoreCase(contact.getDisplayName());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof Contact)) {
            return false;
        } else {
            Contact other = (Contact) object;
            // Contacts without a user id are compared by record id instead. Which field is used
            // depends on this contact, not on the other one.
            if (Util.isNullOrEmpty(this.getUserId())) {
                return this.mContact.getId().equals(other.mContact.getId());
            } else {
                return this.getUserId().equals(other.getUserId());
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same field choice as equals so that equal contacts hash alike, which hash-based
        // sets and maps rely on.
        if (Util.isNullOrEmpty(this.getUserId())) {
            return this.mContact.getId().hashCode();
        }
        return this.getUserId().hashCode();
    }

    public String getFirstName() {
        return mContact.getFirstName();
    }

    public String getLastName() {
        return mContact.getLastName();
    }

    public String getUsername() {
        return mContact.getUsername();
    }

    public boolean getVerified() {
        return mContact.getVerified();
    }

    public String getBroadcastRoomId() {
        return mContact.getBroadcastRoomId();
    }

    public String getBio() {
        return mContact.getBio();
    }

    public int getBroadcastRoomMemberCount() {
        return mContact.getBroadcastRoomMemberCount();
    }

    public List<String> getEnhancedMutualFriendIds() {
        return mContact.getEnhancedMutualFriendIdsList();
    }

    public boolean hasMutualFriendIds() {
        return mContact.getMutualFriendIdsList().size() > 0;
    }

    /**
     * Builds text such as "Friends with … and 3 more." when the total is 5 but only 2 ids came
     * back. When the total does not exceed the listed ids, the text just ends with a period, and a
     * total of 0 gives an empty string.
     */
    public String getMutualFriendsReadable() {
        List<String> mfs = mContact.getMutualFriendIdsList();
        int total = mContact.getMutualFriendTotal();

        if (total == 0) {
            return "";
        }

        String names = Util.getMutualFriendsReadable(mfs, total);

        String reason = "Friends with " + names;
        if (total > mfs.size()) {
            reason += " and " + (total - mfs.size()) + " more.";
        } else {
            reason += ".";
        }
        return reason;
    }

    public int getEnhancedFriendCount() {
        return mContact.getEnhancedFriendCount();
    }

    public int getEnhancedRoomCount() {
        return mContact.getEnhancedRoomCount();
    }

    /**
     * Built on the first call and cached, so repeated calls return the same Contact objects. The
     * cache stays valid because the wrapped record is never replaced after construction.
     */
    public List<Contact> getEnhancedFriends() {
        if (this.mEnhancedFriends == null) {
            this.mEnhancedFriends = new ArrayList<>();

            List<Pickleback.Contact> list = mContact.getEnhancedFriendsList();
            for (int i = 0; i < mContact.getEnhancedFriendsCount(); i++) {
                Contact listItem = new Contact(list.get(i));
                this.mEnhancedFriends.add(listItem);
            }
        }
        return this.mEnhancedFriends;
    }

    /**
     * Uses the same first-call caching as the friends list, building each room through
     * Room.newRoom.
     */
    public List<Room> getEnhancedRooms() {
        if (this.mEnhancedRooms == null) {
            this.mEnhancedRooms = new ArrayList<>();
            Room toAdd;

            List<Pickleback.Room> list = mContact.getEnhancedRoomsList();
            for (int i = 0; i < mContact.getEnhancedRoomsCount(); i++) {
                toAdd = Room.newRoom(list.get(i));
                this.mEnhancedRooms.add(toAdd);
            }
        }
        return this.mEnhancedRooms;
    }

    public List<String> getPhoneNumbersHashes() {
        return mContact.getPhoneNumbersHList();
    }

    public List<String> getEmailAddressesHashes() {
        return mContact.getEmailAddressesHList();
    }

    /**
     * Relationship codes 10 and 100 get fixed wording. Any other code, or no relationship at all,
     * falls back to the server-supplied reason.
     */
    public String getSuggestionReason() {
        if (mContact.hasRelationship()) {
            switch (mContact.getRelationship()) {
                case 10:
                    return "Added you as a friend";
                case 100:
                    return "Joined SolveRia";
            }
        }
        return mContact.getSuggestionReason();
    }

    /**
     * Onboarding wording covers more relationship codes than getSuggestionReason and phrases code
     * 100 differently. Unmatched codes fall back to the server reason in the same way.
     */
    public String getOnboardingSuggestionReason() {
        if (mContact.hasRelationship()) {
            switch (mContact.getRelationship()) {
                case 10:
                    return "Added you as a friend";
                case 20:
                    return "Your Instagram friend";
                case 30:
                    return "Your Facebook friend";
                case 40:
                    return "Your Google friend";
                case 50:
                    return "Your Twitter friend";
                case 100:
                    return "From your contacts";
            }
        }
        return mContact.getSuggestionReason();
    }

    public Pickleback.Contact getPbContact() {
        return mContact;
    }

    /**
     * Presizes the list to the follower count and caches it like the other enhanced lists.
     */
    public List<Contact> getEnhancedFollowersList() {
        if (this.mEnhancedFollowers == null) {
            int size = this.mContact.getEnhancedFollowersList().size();
            this.mEnhancedFollowers = new ArrayList<>(size);
            for (Pickleback.Contact c : this.mContact.getEnhancedFollowersList()) {
                Contact newContact = new Contact(c);
                this.mEnhancedFollowers.add(newContact);
            }
        }
        return this.mEnhancedFollowers;
    }

    public int getEnhancedFollowerCount() {
        return this.mContact.getEnhancedFollowerCount();
    }
}
