/*
 * Shows one people list chosen by mode and tab, read afresh from AppState each time showTab runs.
 * onCreateView sets the visible controls and the title by mode, registers with NotificationCenter
 * for friend and suggestion changes, and asks AppState for fresh suggestions in every mode but
 * network mode. In ALL_FRIENDS it also fetches followers and their total. Change notices and new
 * followers call showTab again with the remembered tab, and onDestroyView drops the registrations.
 * Tabs switch the list, Done ends onboarding through a parent OnBoardingListener, and Find Friends
 * and row taps go through the parent NavigationInteractionListener.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.os.Bundle;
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
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.R;
import com.solveria.typhoid.adapters.UserAdapter;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.FollowersList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * People lists: my friends, my followers and suggested friends to add, or the friends and
 * followers found on a connected network. Rows add friends and open contact cards.
 */
public class FriendsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        FriendsAndFollowersListener, NotificationCenter.Callback, FollowersList.FollowersCallback {
    private static final String ARG_MODE = "mode";
    private static final String ARG_NETWORK = "network";

    /**
     * Saved in the arguments by name() and read back with valueOf, which throws on a name not in
     * this list.
     */
    public enum FragmentMode {
        ONBOARD_FRIENDS,   // suggestions, then Done ends onboarding
        ALL_FRIENDS,       // friends, followers and suggestions
        ADD_FRIENDS,       // suggestions only
        NETWORK_FRIENDS    // friends and followers from one network
    }

    public interface OnBoardingListener {
        void onBoardingComplete();
    }

    private FragmentMode mMode;
    private AppState.Network mNetwork;
    /**
     * View id of the tab last shown (friendsTab, followersTab or suggestedTab). Refreshes reuse
     * it.
     */
    private int mTab;
    private UserAdapter mAdapter;
    private View mView;
    private NavigationInteractionListener mNavigationInteractionListener;

    public static FriendsFragment newInstance(FragmentMode mode) {
        FriendsFragment frag = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode.name());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Adds the network name to the arguments that newInstance made. onCreateView reads it only in
     * NETWORK_FRIENDS mode.
     */
    public static FriendsFragment newInstanceForNetworkFriends(AppState.Network network) {
        FriendsFragment frag = newInstance(FragmentMode.NETWORK_FRIENDS);
        frag.getArguments().putString(ARG_NETWORK, network.name());
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMode = FragmentMode.valueOf(getArguments().getString(ARG_MODE));
        if (mMode == FragmentMode.NETWORK_FRIENDS) {
            // In every other mode mNetwork stays null.
            mNetwork = AppState.Network.valueOf(getArguments().getString(ARG_NETWORK));
        }
        mView = inflater.inflate(R.layout.activity_find_friends, container, false);
        mAdapter = new UserAdapter(getActivity(), R.layout.user_friend_follower, this);
        ListView list = (ListView) mView.findViewById(R.id.suggestedFriendsListView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        TextView title = (TextView) mView.findViewById(R.id.title);
        // ONBOARD_FRIENDS and ADD_FRIENDS hide the tab bar and open on suggestions.
        boolean suggestionsOnly = mMode == FragmentMode.ONBOARD_FRIENDS || mMode == FragmentMode.ADD_FRIENDS;
        mView.findViewById(R.id.find_friends_buttons).setVisibility(suggestionsOnly ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.suggestedTab).setVisibility(mMode == FragmentMode.ALL_FRIENDS ? View.VISIBLE : View.GONE);
        // Done shows only during onboarding, and Find Friends shows everywhere else.
        mView.findViewById(R.id.doneButton).setVisibility(mMode == FragmentMode.ONBOARD_FRIENDS ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.find_friends).setVisibility(mMode == FragmentMode.ONBOARD_FRIENDS ? View.GONE : View.VISIBLE);
        // Listeners are set on all five views, hidden ones included, so onClick must handle each
        // of these ids.
        for (int id : new int[] { R.id.friendsTab, R.id.followersTab, R.id.suggestedTab, R.id.doneButton, R.id.find_friends }) {
            mView.findViewById(id).setOnClickListener(this);
        }
        if (mMode == FragmentMode.NETWORK_FRIENDS) {
            // Any network other than Facebook or Twitter is titled as Instagram.
            title.setText(getString(R.string.network_friends_title, getString(mNetwork == AppState.Network.FACEBOOK
                    ? R.string.facebook : mNetwork == AppState.Network.TWITTER ? R.string.twitter : R.string.instagram)));
        } else if (suggestionsOnly) {
            title.setText(R.string.onboarding_add_fragments_title);
        } else {
            title.setText(R.string.friends_tab);
        }

        // Both notices land in receive, which redraws the current tab.
        NotificationCenter.register(Constants.FRIENDS_CHANGED, this, this);
        NotificationCenter.register(Constants.FRIENDS_SUGGESTIONS_CHANGED, this, this);
        if (mMode != FragmentMode.NETWORK_FRIENDS) {
            // When FRIENDS_SUGGESTIONS_CHANGED comes in, receive redraws the tab with the new
            // suggestions.
            AppState.INSTANCE.fetchSuggestedFriends(true);
        }
        if (mMode == FragmentMode.ALL_FRIENDS) {
            // Shows the total known now. The FOLLOWERS_TOTAL_CHANGED callback updates it, and
            // onNewFollowers redraws the followers tab once fetchFollowers reports.
            showFollowersTotal(AppState.INSTANCE.getFollowersList().getTotalFollowers());
            NotificationCenter.register(Constants.FOLLOWERS_TOTAL_CHANGED, this, new NotificationCenter.Callback() {
                @Override
                public void receive(Object arg1, Object arg2) {
                    showFollowersTotal((Integer) arg1);
                }
            });
            AppState.INSTANCE.getFollowersList().fetchFollowers(true, this);
        }
        // Must run after mMode and mNetwork are set, since showTab reads both.
        showTab(suggestionsOnly ? R.id.suggestedTab : R.id.friendsTab);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the registrations made in onCreateView, all of which pass this fragment as the
        // second argument, so that no notice redraws views that are gone.
        NotificationCenter.unregister(this);
    }

    /** The followers tab with my followers' total, once known. */
    private void showFollowersTotal(int total) {
        ((TextView) mView.findViewById(R.id.followersTab)).setText(getString(R.string.followers) + (total < 0 ? "" : " (" + total + ")"));
    }

    /**
     * Marks only the given tab as selected, then replaces the adapter's rows with that tab's
     * people. A null list leaves the adapter empty.
     */
    private void showTab(int tab) {
        mTab = tab;
        for (int id : new int[] { R.id.friendsTab, R.id.followersTab, R.id.suggestedTab }) {
            mView.findViewById(id).setSelected(id == tab);
        }
        List<Contact> people;
        if (mMode == FragmentMode.NETWORK_FRIENDS) {
            // In network mode only the friends tab shows friends; any other tab id shows the
            // network's followers.
            people = tab == R.id.friendsTab ? AppState.INSTANCE.getNetworkFriends(mNetwork) : AppState.INSTANCE.getNetworkFollowers(mNetwork);
        } else if (tab == R.id.friendsTab) {
            // Sorted on a copy, so AppState's own list keeps its order.
            people = new ArrayList<Contact>(AppState.INSTANCE.getFriends());
            Collections.sort(people);
        } else if (tab == R.id.followersTab) {
            people = AppState.INSTANCE.getFollowersList().getFollowers();
        } else {
            people = AppState.INSTANCE.getSuggestedFriendsList().getSuggestions();
        }
        mAdapter.clear();
        if (people != null) {
            mAdapter.addAll(people);
        }
    }

    @Override
    public void onClick(View v) {
        // Done and Find Friends are handled first. Any other click is one of the three tabs, and
        // its view id becomes the tab.
        if (v.getId() == R.id.doneButton) {
            OnBoardingListener listener = FragmentUtils.getParent(this, OnBoardingListener.class);
            if (listener != null) {
                listener.onBoardingComplete();
            }
        } else if (v.getId() == R.id.find_friends) {
            if (mNavigationInteractionListener != null) {
                mNavigationInteractionListener.showFindFriends();
            }
        } else {
            showTab(v.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Onboarding has no contact cards to show.
        if (mNavigationInteractionListener != null) {
            mNavigationInteractionListener.showContactCard(mAdapter.getItem(position));
        }
    }

    /** Friends or suggestions changed. */
    @Override
    public void receive(Object arg1, Object arg2) {
        // The current tab is redrawn whatever changed, since showTab reads fresh from AppState.
        showTab(mTab);
    }

    @Override
    public void onNewFollowers(List<Contact> followers) {
        // Ignored when the fragment is detached or another tab is showing. The followers tab reads
        // the list again when it is opened.
        if (getActivity() != null && mTab == R.id.followersTab) {
            showTab(mTab);
        }
    }

    @Override
    public void onFriendAddComplete() {
        // Redraws the rows after a friend add.
        mAdapter.notifyDataSetChanged();
    }
}
