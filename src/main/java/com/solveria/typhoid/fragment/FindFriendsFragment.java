/*
 * Shows one sync step, for the address book or for Facebook as the contacts argument says, with
 * its texts and icon chosen from that flag. For contacts, Next reads the address book, uploads it
 * and waits for done. For Facebook, Next goes straight to a parent FindFriendsSelector, and so
 * does Skip; with no selector, Skip pops the back stack. When done finds no selector, the matched
 * people fill mAdapter and the buttons hide, and tapping one opens its contact card through the
 * parent NavigationInteractionListener. readAddressBook is static and is also used by the room
 * invite screen.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.FriendsAndFollowersListener;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.adapters.UserAdapter;
import com.solveria.typhoid.model.Contact;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One find-friends step: sync the address book (contacts) or connect Facebook. During onboarding
 * the FindFriendsSelector decides what comes next; elsewhere the people found are listed here.
 */
public class FindFriendsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        FriendsAndFollowersListener, Rpc.Callback<Pickleback.UploadContactsResponse> {
    private static final String ARG_CONTACTS = "contacts";

    public interface FindFriendsSelector {
        void onConnect(boolean contacts);
        void onSkip(boolean contacts);
    }

    private boolean mContacts;
    private View mView;
    private UserAdapter mAdapter;
    private NavigationInteractionListener mNavigationInteractionListener;

    /**
     * The flag is kept in the arguments, where onCreateView reads it back.
     */
    public static FindFriendsFragment newInstance(boolean contacts) {
        FindFriendsFragment frag = new FindFriendsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CONTACTS, contacts);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looked up on each attach. It may be null, and every use checks for that.
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContacts = getArguments().getBoolean(ARG_CONTACTS);
        mView = inflater.inflate(R.layout.find_friends, container, false);
        ((TextView) mView.findViewById(R.id.onBoardingSync)).setText(mContacts ? R.string.onboarding_contact_sync : R.string.on_boarding_facebook_sync);
        ((TextView) mView.findViewById(R.id.onBoardingSyncWarn)).setText(mContacts ? R.string.onboarding_contact_sync_warn : R.string.on_boarding_facebook_sync_warn);
        ((TextView) mView.findViewById(R.id.findFriendsNext)).setText(mContacts ? R.string.on_boarding_contacts_next : R.string.on_boarding_facebook_next);
        ((TextView) mView.findViewById(R.id.findFriendsSkip)).setText(mContacts ? R.string.on_boarding_contacts_skip : R.string.on_boarding_facebook_skip);
        mView.findViewById(R.id.onBoardingIcon).setBackgroundResource(mContacts ? R.drawable.ic_friends : R.drawable.ic_facebook);
        mView.findViewById(R.id.findFriendsNext).setOnClickListener(this);
        mView.findViewById(R.id.findFriendsSkip).setOnClickListener(this);

        // Rows report friend adds back through onFriendAddComplete.
        mAdapter = new UserAdapter(getActivity(), R.layout.user_friend_follower, this);
        ListView list = (ListView) mView.findViewById(R.id.contacts_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        // The selector is looked up on each click, so the same fragment works both inside
        // onboarding and on its own.
        FindFriendsSelector selector = FragmentUtils.getParent(this, FindFriendsSelector.class);
        if (v.getId() == R.id.findFriendsSkip) {
            if (selector != null) {
                selector.onSkip(mContacts);
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (mContacts) {
            // Next stays disabled until done re-enables it, so a second tap can't start a second
            // upload while one is pending.
            v.setEnabled(false);
            PicklebackClient.INSTANCE.UploadContacts(readAddressBook(getActivity()), this);
        } else if (selector != null) {
            // Facebook's Next only hands off to the selector; with no selector it does nothing
            // here.
            selector.onConnect(false);
        }
    }

    /**
     * One UploadContact per address-book contact, with all its phone numbers and email addresses.
     */
    static Pickleback.UploadContactsRequest readAddressBook(Context context) {
        // Keyed by contact id so that a contact's many data rows merge into one builder. The
        // linked map keeps first-seen order for the request.
        Map<Long, Pickleback.UploadContactsRequest.UploadContact.Builder> contacts =
                new LinkedHashMap<Long, Pickleback.UploadContactsRequest.UploadContact.Builder>();
        // Only phone and email rows are requested, each with its contact id, display name, kind
        // and value (DATA1).
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
                ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
        // A null cursor yields a request with no contacts.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Pickleback.UploadContactsRequest.UploadContact.Builder uc = contacts.get(c.getLong(0));
                    // A contact's first row creates its entry, with an empty name if none is
                    // stored.
                    if (uc == null) {
                        uc = Pickleback.UploadContactsRequest.UploadContact.newBuilder().setName(c.isNull(1) ? "" : c.getString(1));
                        contacts.put(c.getLong(0), uc);
                    }
                    // The entry is made before this check, so a contact whose rows all have empty
                    // values is still sent, with a name only.
                    if (c.isNull(3)) {
                        continue;
                    }
                    // Any row that isn't of the phone kind is an email, since the query allows
                    // only those two kinds.
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(2))) {
                        uc.addPhoneNumbers(c.getString(3));
                    } else {
                        uc.addEmails(c.getString(3));
                    }
                }
            } finally {
                // Closed in finally so that an exception while reading still closes the cursor.
                c.close();
            }
        }
        // Builders are added in map order, one contact per contact id.
        Pickleback.UploadContactsRequest.Builder req = Pickleback.UploadContactsRequest.newBuilder();
        for (Pickleback.UploadContactsRequest.UploadContact.Builder uc : contacts.values()) {
            req.addContacts(uc);
        }
        return req.build();
    }

    /** The people of the address book who use the app. */
    @Override
    public void done(Status status, Pickleback.UploadContactsResponse response) {
        // The reply can arrive after the fragment has left its activity; in that case the views
        // and resources are not touched.
        if (getActivity() == null) {
            return;
        }
        // Re-enabled after both success and failure.
        mView.findViewById(R.id.findFriendsNext).setEnabled(true);
        if (!status.ok()) {
            Util.shortToast("Sorry, unable to sync your contacts now.");
        } else {
            // Only a successful sync records its time.
            AppState.INSTANCE.getPrefs().edit().putLong(Constants.SHARED_PREFS_LAST_CONTACT_SYNC, Util.now()).apply();
        }
        FindFriendsSelector selector = FragmentUtils.getParent(this, FindFriendsSelector.class);
        if (selector != null) {
            // During onboarding the selector moves on even after a failed sync, once the toast has
            // shown.
            selector.onConnect(true);
        } else if (status.ok()) {
            // Outside onboarding the matches are listed and their count is shown. On failure the
            // list and buttons stay as they were.
            for (Pickleback.Contact c : response.getResultsList()) {
                mAdapter.add(new Contact(c));
            }
            ((TextView) mView.findViewById(R.id.connectText)).setText(getString(R.string.contacts_found, response.getResultsCount()));
            mView.findViewById(R.id.find_friends_buttons).setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mNavigationInteractionListener != null) {
            // getItem(position) gives the tapped row, since the list shows mAdapter.
            mNavigationInteractionListener.showContactCard(mAdapter.getItem(position));
        }
    }

    @Override
    public void onFriendAddComplete() {
        // Redraws the rows after a friend add so they reflect it.
        mAdapter.notifyDataSetChanged();
    }
}
