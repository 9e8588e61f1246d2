/*
 * Keeps the room's rows in mRows, which reload rebuilds from mRoom, the search text, friends, user
 * search results and mContacts, and then hands to mAdapter. onCreateView starts three async
 * sources, each ending in reload: the room itself, room-updated notices, and an address-book
 * upload whose reply shows which contacts don't use the app. Selection lives in two sets that
 * survive reloads: user ids for people, and InvitableContact objects for address-book contacts.
 * Rows toggle both sets, and a successful reply removes what was sent. Search text filters at once
 * and schedules a delayed server search on the shared handler; the next keystroke and
 * onDestroyView cancel it.
 */
package com.solveria.typhoid.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomMemberContextMenu;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.UserSearch;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.adapters.InviteToRoomAdapter;
import com.solveria.typhoid.model.AddressBookContact;
import com.solveria.typhoid.model.AddressBookContact.InvitableContact;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Invite;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.RoomMemberInviteRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One list for a room: its members (admin and pending badges; tap or hold one for the member
 * menu), then people who can be invited: friends, or the people a search finds, and address-book
 * contacts who don't use the app. Selected people are invited with one RoomInvite, selected
 * contacts by the invite links CreateInvites makes.
 */
public class InviteToRoomFragment extends Fragment implements RoomMemberContextMenu.RoomMemberContextMenuListener,
        RoomMemberInviteRow.OnSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {
    static final String TAG = Util.getLogTag(InviteToRoomFragment.class);

    private static final String ARG_ROOM_ID = "roomId";
    // Members shown before the "N more people" row.
    private static final int COLLAPSED_MEMBERS = 5;

    /**
     * mRoomId is read from the arguments in onCreateView. While mRoom is null, reload builds no
     * rows.
     */
    String mRoomId;
    Room mRoom;
    /**
     * While this is null, onContextItemSelected declines every item.
     */
    RoomMemberContextMenu mRoomMemberContextMenu;

    private ListView mList;
    private EditText mSearchInput;
    private InviteToRoomAdapter mAdapter;
    /**
     * Replaced by a new list on every reload.
     */
    private List<RoomMemberInviteRow> mRows = new ArrayList<RoomMemberInviteRow>();
    private boolean mShowAllMembers;
    /**
     * Selected people are kept by user id, so a selection follows the person across rebuilt rows.
     * The linked set keeps tap order for the request.
     */
    private final Set<String> mSelectedUserIds = new LinkedHashSet<String>();
    /**
     * Selected address-book entries. HashSet matches them through InvitableContact's own equals
     * and hashCode.
     */
    private final Set<InvitableContact> mSelectedContacts = new HashSet<InvitableContact>();
    /** The address book's people who don't use the app, one per phone number or email. */
    private final List<InvitableContact> mContacts = new ArrayList<InvitableContact>();
    /**
     * A single instance, so postDelayed and removeCallbacks both refer to the same search.
     */
    private final Runnable mSearch = new SearchRunnable();

    public static InviteToRoomFragment newInstance(String roomId) {
        InviteToRoomFragment frag = new InviteToRoomFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoomId = getArguments().getString(ARG_ROOM_ID);
        View root = inflater.inflate(R.layout.activity_invite_friends, container, false);
        mList = (ListView) root.findViewById(R.id.listView);
        mAdapter = new InviteToRoomAdapter(getActivity());
        // Whatever mRows holds now is shown until the first reload.
        mAdapter.addAll(mRows);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mSearchInput = (EditText) root.findViewById(R.id.searchInput);
        mSearchInput.addTextChangedListener(this);
        root.findViewById(R.id.sendInvitesButton).setOnClickListener(this);
        // The room loads asynchronously; until mRoom is set, reload builds no rows.
        AppState.INSTANCE.getRoomAsync(mRoomId, new InviteToRoomFragmentRoomCallback(this));
        // Members who join, leave or are invited by others.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_UPDATED, mRoomId, this, new RoomUpdatedCallback());
        // Reads the address book on the calling thread and uploads it. The callback keeps the same
        // request to match the reply against.
        Pickleback.UploadContactsRequest addressBook = FindFriendsFragment.readAddressBook(getActivity());
        PicklebackClient.INSTANCE.UploadContacts(addressBook, new ContactsCallback(addressBook));
        return root;
    }

    /** The server found which of the address book's people use the app; the others can be invited. */
    class ContactsCallback implements Rpc.Callback<Pickleback.UploadContactsResponse> {
        final Pickleback.UploadContactsRequest mAddressBook;

        ContactsCallback(Pickleback.UploadContactsRequest addressBook) {
            mAddressBook = addressBook;
        }

        @Override
        public void done(Status status, Pickleback.UploadContactsResponse response) {
            // A failed upload leaves no contacts to invite, and with mList null there is no view
            // to fill.
            if (!status.ok() || mList == null) {
                return;
            }
            // Hashes of every phone number and email that the server matched to a user; an entry
            // whose hash is here already uses the app.
            Set<String> users = new HashSet<String>();
            for (Pickleback.Contact c : response.getResultsList()) {
                users.addAll(c.getPhoneNumbersHList());
                users.addAll(c.getEmailAddressesHList());
            }
            // Cleared first so that a repeated reply doesn't add each contact twice.
            mContacts.clear();
            for (Pickleback.UploadContactsRequest.UploadContact uc : mAddressBook.getContactsList()) {
                for (InvitableContact ic : new AddressBookContact(uc).getInvitableContacts()) {
                    // Each phone number or email is checked on its own, so a contact with one
                    // matched email can still be invited by phone.
                    if (!users.contains(ic.getContactInfoHash())) {
                        mContacts.add(ic);
                    }
                }
            }
            // Sorted once here; reload keeps this order while it filters.
            Collections.sort(mContacts);
            reload();
        }
    }

    class RoomUpdatedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            // The rows are rebuilt from mRoom as it now stands.
            reload();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops both the room notice and the pending search, so neither calls reload after the
        // view is gone.
        NotificationCenter.unregister(this);
        AppState.INSTANCE.handler.removeCallbacks(mSearch);
        super.onDestroyView();
    }

    /** The room arrived or changed: hook the member menu and rebuild the rows. */
    void onRoomUpdated() {
        // Without a view there is no list to hook.
        if (mList == null) {
            return;
        }
        // Hooked on each room update, so the list uses the current mRoomMemberContextMenu.
        mList.setOnCreateContextMenuListener(mRoomMemberContextMenu);
        reload();
    }

    @Override
    public void reload() {
        mRows = new ArrayList<RoomMemberInviteRow>();
        if (mRoom != null) {
            List<Contact> members = mRoom.getSortedRoomMembers();
            // Members are collapsed only when there are more than six. With 6 members all show (6
            // <= 5 + 1); with 9, shown is 5 and a row counts the other 4.
            int shown = mShowAllMembers || members.size() <= COLLAPSED_MEMBERS + 1 ? members.size() : COLLAPSED_MEMBERS;
            for (Contact c : members.subList(0, shown)) {
                mRows.add(RoomMemberInviteRow.newRoomMemberInstance(c, mRoom.isAdmin(c.getUserId()),
                        mRoom.isPendingUser(c.getUserId()), mRoom.isPendingContact(c)));
            }
            // Once expanded, with every member shown, a row to collapse again follows the members.
            if (shown < members.size()) {
                mRows.add(RoomMemberInviteRow.newShowMoreRoomMembersInstance(members.size() - shown));
            } else if (mShowAllMembers) {
                mRows.add(RoomMemberInviteRow.newShowLessRoomMembersInstance());
            }
            // People come after members and contacts come last, each filtered by the same trimmed
            // search text.
            for (Contact c : getInvitablePeople()) {
                mRows.add(RoomMemberInviteRow.newSolveRiaUserInstance(c, this));
            }
            for (InvitableContact ic : mContacts) {
                // Contacts are filtered locally here; only friends and user search results go
                // through getInvitablePeople.
                if (ic.matchesSearchFilter(mSearchInput.getText().toString().trim())) {
                    mRows.add(RoomMemberInviteRow.newContactInstance(ic, this));
                }
            }
        }
        mAdapter.addAll(mRows);
        mAdapter.notifyDataSetChanged();
    }

    /** Friends matching the search, then the server's matches, leaving out me and the room's people. */
    private List<Contact> getInvitablePeople() {
        // Needs mRoom set; reload calls this only when it is.
        String query = mSearchInput.getText().toString().trim();
        // Room members, pending invitees and the current user are never offered.
        Set<String> skip = new HashSet<String>(mRoom.getAllUserIds());
        for (Contact c : mRoom.getPendingContacts()) {
            skip.add(c.getUserId());
        }
        skip.add(AppState.INSTANCE.getMyId());
        List<Contact> people = new ArrayList<Contact>();
        List<Contact> candidates = new ArrayList<Contact>(AppState.INSTANCE.getFriends());
        // With no query, only friends are candidates. Search results are added after friends, so a
        // friend who is also found keeps the friend's entry.
        if (!query.isEmpty()) {
            candidates.addAll(UserSearch.getResults(query));
        }
        for (Contact c : candidates) {
            // skip.add returns false for an id already in the set. That both leaves out the room's
            // people and drops duplicates between friends and search results.
            if (c.matchesSearchFilter(query) && skip.add(c.getUserId())) {
                people.add(c);
            }
        }
        return people;
    }

    @Override
    public Contact getContactAt(int position) {
        // Null for any row that isn't a member row, such as a contact row or the show-more row.
        RoomMemberInviteRow row = mAdapter.getItem(position);
        return row instanceof RoomMemberInviteRow.RoomMemberRow ? ((RoomMemberInviteRow.RoomMemberRow) row).getContact() : null;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item is declined until the menu exists.
        return mRoomMemberContextMenu != null && mRoomMemberContextMenu.onContextItemSelected(item);
    }

    /** A member opens the member menu; the show more / fewer row flips the member list. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RoomMemberInviteRow row = mAdapter.getItem(position);
        // Member rows open the context menu on a tap. Person and contact rows are not acted on
        // here.
        if (row.getViewType() == RoomMemberInviteRow.RowType.MEMBER_ROW) {
            mList.showContextMenuForChild(view);
        } else if (row.getViewType() == RoomMemberInviteRow.RowType.SHOW_MORE_OR_LESS_ROW) {
            // Flipping the flag and rebuilding switches between the collapsed members with a count
            // row and the full list.
            mShowAllMembers = !mShowAllMembers;
            reload();
        }
    }

    @Override
    public void onSelected(Contact contact) {
        // Toggle: remove returns false when the id wasn't selected, so it is added instead.
        if (!mSelectedUserIds.remove(contact.getUserId())) {
            mSelectedUserIds.add(contact.getUserId());
        }
        // Redraws so that each row reads isSelected again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelected(InvitableContact contact) {
        if (!mSelectedContacts.remove(contact)) {
            mSelectedContacts.add(contact);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isSelected(Contact contact) {
        // Matched by user id, so a row built in a later reload for the same person still shows as
        // selected.
        return mSelectedUserIds.contains(contact.getUserId());
    }

    @Override
    public boolean isSelected(InvitableContact contact) {
        return mSelectedContacts.contains(contact);
    }

    /**
     * The invite button: invite links for the contacts, one RoomInvite for the people, then the room
     * is reloaded.
     */
    @Override
    public void onClick(View v) {
        // Nothing is sent while both sets are empty.
        if (mSelectedUserIds.isEmpty() && mSelectedContacts.isEmpty()) {
            Util.shortToast("Select people to invite first.");
            return;
        }
        if (!mSelectedContacts.isEmpty()) {
            // Copied so the callback knows exactly what was sent, even if the selection changes
            // before the reply.
            List<InvitableContact> contacts = new ArrayList<InvitableContact>(mSelectedContacts);
            Pickleback.CreateInvitesRequest.Builder invites = Pickleback.CreateInvitesRequest.newBuilder();
            for (InvitableContact ic : contacts) {
                // Each contact is named by its contact info hash, and the reply's invite codes are
                // matched against these hashes.
                invites.addContactInfoHashes(ic.getContactInfoHash());
            }
            PicklebackClient.INSTANCE.CreateInvites(mRoomId, invites.build(), new CreateInvitesCallback(contacts));
        }
        // Contacts and people go as two separate requests; when only contacts are selected, the
        // method stops after the first.
        if (mSelectedUserIds.isEmpty()) {
            return;
        }
        // Copied for the same reason as the contacts list.
        final List<String> userIds = new ArrayList<String>(mSelectedUserIds);
        Pickleback.RoomInviteRequest req = Pickleback.RoomInviteRequest.newBuilder().addAllUserIds(userIds).build();
        PicklebackClient.INSTANCE.RoomInvite(mRoomId, req, new InviteCallback(userIds));
    }

    class InviteCallback implements Rpc.Callback<Pickleback.EmptyResponse>, Rpc.StatusCallback {
        final List<String> mUserIds;

        InviteCallback(List<String> userIds) {
            mUserIds = userIds;
        }

        @Override
        public void done(Status status, Pickleback.EmptyResponse response) {
            if (!status.ok()) {
                Util.shortToast("Sorry, we couldn't invite to your room right now, please try again later.");
                return;
            }
            // Records each invited user as pending in AppState before the room is refreshed.
            for (String userId : mUserIds) {
                AppState.INSTANCE.getPendingRoomInvites().addUserToRoom(userId, mRoomId);
            }
            // Only the ids that were sent are removed, so people selected while the request ran
            // stay selected.
            mSelectedUserIds.removeAll(mUserIds);
            Util.shortToast("Invited");
            // Reloads the room with this object as the status callback, and done(Status) then
            // rebuilds the rows.
            mRoom.loadFromServer(this);
        }

        /** The room after the invite. */
        @Override
        public void done(Status status) {
            // Runs whether or not the room reload succeeded.
            reload();
        }
    }

    /**
     * Each invite's link goes to the contact it names (its code): by the SMS app to a phone, else by
     * mail.
     */
    class CreateInvitesCallback implements Rpc.Callback<Pickleback.CreateInvitesResponse> {
        final List<InvitableContact> mInvitees;

        CreateInvitesCallback(List<InvitableContact> invitees) {
            mInvitees = invitees;
        }

        @Override
        public void done(Status status, Pickleback.CreateInvitesResponse response) {
            // Without an activity no intent can be started, so this case is handled like a
            // failure.
            if (!status.ok() || getActivity() == null) {
                Util.shortToast("Sorry, we couldn't invite to your room right now, please try again later.");
                return;
            }
            // Only the contacts that were sent are unselected.
            mSelectedContacts.removeAll(mInvitees);
            mAdapter.notifyDataSetChanged();
            for (Pickleback.CreateInvitesResponse.Invite i : response.getInvitesList()) {
                Invite invite = new Invite(i);
                for (InvitableContact ic : mInvitees) {
                    // Each returned invite is paired with the sent contact whose hash equals its
                    // code. An invite with no match sends nothing.
                    if (ic.getContactInfoHash().equals(invite.getInviteCode())) {
                        boolean phone = ic.contactInfoType == InvitableContact.ContactInfoType.PHONE;
                        // A phone contact gets an smsto: URI with the text in sms_body; any other
                        // contact gets mailto: with EXTRA_TEXT.
                        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(phone ? "smsto" : "mailto", ic.contactInfo, null));
                        send.putExtra(phone ? "sms_body" : Intent.EXTRA_TEXT,
                                getString(R.string.invite_to_join, mRoom.getTitle(), invite.getInviteLink()));
                        // One compose screen starts per matched invite, so inviting three contacts
                        // starts three activities.
                        startActivity(send);
                    }
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** Friends are filtered at once; the server is asked once typing pauses. */
    @Override
    public void afterTextChanged(Editable s) {
        // Friends and contacts are filtered locally at once through reload.
        reload();
        // Cancelling first means the server search runs once, WAIT_BEFORE_SEARCH_MS after the last
        // change. Clearing the field cancels it without posting a new one.
        AppState.INSTANCE.handler.removeCallbacks(mSearch);
        if (s.toString().trim().length() > 0) {
            AppState.INSTANCE.handler.postDelayed(mSearch, UserSearch.WAIT_BEFORE_SEARCH_MS);
        }
    }

    class SearchRunnable implements Runnable, Rpc.StatusCallback {
        @Override
        public void run() {
            // Reads the field when it runs, not when it was posted, so the search uses the latest
            // text.
            UserSearch.searchUser(mSearchInput.getText().toString().trim(), false, this);
        }

        @Override
        public void done(Status status) {
            // Results reach the list through reload, which reads UserSearch.getResults; without a
            // list there is nothing to redraw.
            if (mList != null) {
                reload();
            }
        }
    }
}
