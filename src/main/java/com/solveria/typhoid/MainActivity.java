/*
 * Runs the signed-in part of the app from one activity. onCreate first checks AppState for an
 * active user and leaves for HomeActivity without one. Otherwise it fills the drawer header and
 * list and subscribes to NotificationCenter events that refresh them. Every screen goes into
 * main_root through FragmentUtils: drawer destinations replace it, and the listener methods
 * display detail screens. Launch extras are turned into a room or people screen by handleIntent,
 * and promptForUpdate compares the config's update prompt with this build on each resume and on
 * each config update. Subscriptions and dialogs are released in onDestroy.
 */
package com.solveria.typhoid;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.account.AccountSettingsFragment;
import com.solveria.typhoid.adapters.NavigationAdapter;
import com.solveria.typhoid.fragment.ContactCardFragment;
import com.solveria.typhoid.fragment.FindFriendsFragment;
import com.solveria.typhoid.fragment.FriendsFragment;
import com.solveria.typhoid.fragment.InviteToRoomFragment;
import com.solveria.typhoid.fragment.JoinRequestsFragment;
import com.solveria.typhoid.fragment.MyFragment;
import com.solveria.typhoid.fragment.RecommendedRoomsFragment;
import com.solveria.typhoid.fragment.RoomCardFragment;
import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.fragment.RoomInviteFragment;
import com.solveria.typhoid.fragment.RoomListFragment;
import com.solveria.typhoid.fragment.RoomSettingsFragment;
import com.solveria.typhoid.fragment.YTSearchFragment;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.User;
import com.solveria.typhoid.views.AppUpdatePrompterDialog;
import com.solveria.typhoid.views.UserAvatarView;

/**
 * The launcher and the logged-in hub: a drawer (rooms, people, settings) beside main_root, where
 * the screens are shown. Without a logged-in user it hands over to HomeActivity. Notification taps
 * arrive here with "roomId" or "buddyList" extras.
 */
public class MainActivity extends BaseActivity implements NavigationInteractionListener, RoomListListener {
    private static final String TAG = Util.getLogTag(MainActivity.class);
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, the minimum gap between two dismissable update prompts.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private DrawerLayout mDrawerLayout;
    private NavigationAdapter mNavigationAdapter;
    /**
     * Created on the first showProgress and reused after that, so repeated calls change one dialog
     * instead of stacking new ones.
     */
    private Dialog mProgress;
    /**
     * Kept so promptForUpdate can see that a prompt is already on screen, and so onDestroy can
     * dismiss it.
     */
    private AppUpdatePrompterDialog mUpdatePrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity.onCreate has already initialised AppState, so a null user here means nobody
        // is logged in. The early return skips setContentView and everything after it, leaving
        // mDrawerLayout null; onDestroy is written to cope with that, because it touches neither
        // the drawer nor the adapter.
        if (AppState.INSTANCE.getActiveUser() == null) {
            goHome();
            return;
        }
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // showMe dereferences the active user, which the check above guarantees is non-null at
        // this point.
        showMe();

        ListView navigation = (ListView) findViewById(R.id.navigation_drawer);
        mNavigationAdapter = new NavigationAdapter(this);
        navigation.setAdapter(mNavigationAdapter);
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed for every click, including positions that match none of the
                // cases below and so do nothing.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                switch (position) {
                    case NavigationAdapter.ROOMS:
                        showRooms();
                        break;
                    case NavigationAdapter.PEOPLE:
                        showAllFriends();
                        break;
                    case NavigationAdapter.SETTINGS:
                        showEditProfile();
                        break;
                }
            }
        });
        // The up arrow opens and closes the drawer when there is nothing to go back to; see
        // onOptionsItemSelected.
        setHomeAsUp(true);

        // One callback instance serves three events. Each registration is keyed on this activity,
        // and NotificationCenter.unregister(this) in onDestroy removes all of them at once.
        NotificationCenter.Callback refreshDrawer = new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                mNavigationAdapter.notifyDataSetChanged();
            }
        };
        NotificationCenter.register(Constants.BADGE_COUNT_UPDATED, this, refreshDrawer);
        NotificationCenter.register("roomsResorted", this, refreshDrawer);
        NotificationCenter.register(Constants.FRIENDS_SUGGESTIONS_CHANGED, this, refreshDrawer);
        NotificationCenter.Callback refreshMe = new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                showMe();
            }
        };
        NotificationCenter.register(Constants.PROFILE_UPDATED, this, refreshMe);
        NotificationCenter.register(Constants.PROFILE_IMAGE_UPDATED, this, refreshMe);
        // A config that arrives while this screen is open can raise the prompt straight away,
        // without waiting for the next resume.
        NotificationCenter.register(AppState.CONFIG_UPDATED, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                promptForUpdate();
            }
        });

        // On recreation the fragment manager restores the screens by itself. Running these steps
        // again would stack a second room list and open the notification's room a second time.
        if (savedInstanceState == null) {
            showRooms();
            RecommendedRoomsFragment.showAtLaunch(this);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent() calls see this launch instead of the
        // one that created the activity.
        setIntent(intent);
        // The user can log out while this activity stays alive in the task, so the check is
        // repeated for every new intent.
        if (AppState.INSTANCE.getActiveUser() == null) {
            goHome();
        } else {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // promptForUpdate reads the config and shared prefs from AppState, and only a logged-in
        // session gets as far as prompting.
        if (AppState.INSTANCE.getActiveUser() != null) {
            promptForUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.unregister(this);
        dismissProgress();
        // The prompt is dismissed here so its window does not outlive the activity.
        if (mUpdatePrompt != null && mUpdatePrompt.isShowing()) {
            mUpdatePrompt.dismiss();
        }
        super.onDestroy();
    }

    /** The drawer's header: who is logged in. */
    private void showMe() {
        // Callers reach this only when an active user exists: from onCreate after the check, and
        // from profile events.
        User me = AppState.INSTANCE.getActiveUser();
        ((UserAvatarView) findViewById(R.id.userAvatar)).setUserId(me.getId(), true);
        ((TextView) findViewById(R.id.userFullName)).setText(me.getDisplayName());
        ((TextView) findViewById(R.id.userName)).setText(Util.prefixAt(me.getUsername()));
    }

    /**
     * Shows the update prompt when the config asks this version to update: a forced one whenever
     * this screen comes back or a config arrives, a dismissable one at most once a day.
     */
    private void promptForUpdate() {
        Pickleback.UpdatePrompt prompt = AppState.INSTANCE.getConfig().getUpdatePrompt();
        // For example, with VERSION_CODE 42 and a minimum of 40, the method returns without
        // showing anything; with a minimum of 45 it continues. It also returns when a prompt is
        // already showing, so a config update cannot add a second dialog.
        if (BuildConfig.VERSION_CODE >= prompt.getMinVersionCode() || (mUpdatePrompt != null && mUpdatePrompt.isShowing())) {
            return;
        }
        SharedPreferences prefs = AppState.INSTANCE.getPrefs();
        // Only dismissable prompts are throttled. If the last check was 20 hours ago, 72,000,000 <
        // 86,400,000 and nothing is shown. A forced prompt skips this test and reappears on every
        // resume.
        if (prompt.getDismissable() && Util.now() - prefs.getLong(Constants.SHARED_PREFS_LAST_PROMPTER_CHECK, 0) < DAY_MS) {
            return;
        }
        // The timestamp is written for forced prompts too, but only dismissable prompts ever read
        // it.
        prefs.edit().putLong(Constants.SHARED_PREFS_LAST_PROMPTER_CHECK, Util.now()).apply();
        mUpdatePrompt = new AppUpdatePrompterDialog(this);
        // Any field the config leaves out keeps the dialog's own default.
        if (prompt.hasTitle()) {
            mUpdatePrompt.updateTitle(prompt.getTitle());
        }
        if (prompt.hasText()) {
            mUpdatePrompt.updateText(prompt.getText());
        }
        if (prompt.hasButtonText()) {
            mUpdatePrompt.updateButtonText(prompt.getButtonText());
        }
        if (prompt.hasPackageName()) {
            mUpdatePrompt.updatePackageName(prompt.getPackageName());
        }
        mUpdatePrompt.updateIsDismissable(prompt.getDismissable());
        mUpdatePrompt.show();
        // The event is tracked for dismissable prompts as well as forced ones.
        Analytics.track(Analytics.EVENT_FORCE_UPGRADE_SHOWN);
    }

    private void goHome() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // Clearing the task leaves HomeActivity as the only activity, so Back cannot return to
        // this logged-out hub.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A room notification opens the room (or its card while the invite is pending); a people
     * notification opens that person's card, or the friends list.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A plain launcher start usually carries no extras, and then nothing is opened beyond the
        // room list.
        if (extras == null) {
            return;
        }
        // The notification's event name is only forwarded to Analytics as the "notification"
        // property; it has no effect on which screen opens.
        String event = extras.getString("mixpanelEvent");
        if (event != null) {
            Analytics.track(Analytics.EVENT_APP_LAUNCHED, "notification", event);
        }
        String roomId = extras.getString("roomId");
        final boolean pending = extras.getBoolean("isPendingRoom", false);
        // The pending flag is tested first, so a pending room never reaches getRoomAsync.
        if (roomId != null && pending) {
            // A room I'm only invited to: GetRoom refuses non-members.
            PicklebackClient.INSTANCE.GetFetchRoom(roomId, Pickleback.GetRoomRequest.getDefaultInstance(),
                    new Rpc.Callback<Pickleback.GetFetchRoomResponse>() {
                @Override
                public void done(Status status, Pickleback.GetFetchRoomResponse response) {
                    if (!status.ok()) {
                        OKLog.w(TAG, "can't open the notification's room: " + status);
                    } else {
                        // A pending room is shown as its card, not entered, because the user is
                        // not yet a member.
                        showRoom(Room.newRoom(response.getRoom()));
                    }
                }
            });
        } else if (roomId != null) {
            // A member room is fetched through AppState and entered with flags 0.
            AppState.INSTANCE.getRoomAsync(roomId, new AppState.GetRoomCallback() {
                @Override
                public void callback(Status status, Room room) {
                    if (!status.ok()) {
                        OKLog.w(TAG, "can't open the notification's room: " + status);
                    } else {
                        enterRoom(room, 0);
                    }
                }
            });
        } else if (extras.getBoolean("buddyList", false)) {
            // A people notification with a userId opens that person's card; one without a userId
            // falls back to the full friends list.
            String userId = extras.getString("userId");
            if (userId != null) {
                showContactCard(userId);
            } else {
                showAllFriends();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The top fragment in main_root gets the first chance to consume Up. Only if it
            // declines does Up pop the back stack, and with an empty stack it toggles the drawer.
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_root);
            if (top instanceof MyFragment && ((MyFragment) top).fragOnUpPressed()) {
                return true;
            }
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_root);
        // Same order as Up: the top fragment can consume Back before the default handling pops the
        // back stack or finishes the activity.
        if (top instanceof MyFragment && ((MyFragment) top).fragOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /* Progress, as in BaseLoginActivity */

    public void showProgress(boolean cancelable, boolean progress, String message) {
        // The translucent, title-less style and the wrap-content layout make the dialog only as
        // large as its content.
        if (mProgress == null) {
            mProgress = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgress.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        mProgress.setCancelable(cancelable);
        // The content is swapped on each call, so one dialog switches between a spinner with a
        // message and an invisible placeholder view.
        if (progress) {
            mProgress.setContentView(getLayoutInflater().inflate(R.layout.loading_dialog, null, false));
            ((TextView) mProgress.findViewById(R.id.dialog_text)).setText(message);
        } else {
            View anyview = new View(this);
            anyview.setVisibility(View.GONE);
            mProgress.setContentView(anyview);
        }
        // show() is skipped when the dialog is already up, so a call that only changes the message
        // does not show it a second time.
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /* Rooms */

    @Override
    public void joinRoom(String roomId, String source, final Rpc.Callback<Pickleback.JoinRoomResponse> callback) {
        // The callback receives the server's answer directly; this activity keeps no state for the
        // join.
        PicklebackClient.INSTANCE.JoinRoom(roomId, Pickleback.JoinRoomRequest.getDefaultInstance(), callback);
    }

    /**
     * Callers leave the progress of a room creation up, and pass null after a failure.
     */
    @Override
    public void enterRoom(Room room, int flags) {
        // Progress is dismissed before the null check, so a failed creation that passes null still
        // clears the dialog.
        dismissProgress();
        if (room != null) {
            FragmentUtils.displayFragment(getSupportFragmentManager(), RoomFragment.newInstance(room.getId(), flags));
        }
    }

    @Override
    public void showRoom(Room room) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), RoomCardFragment.newInstance(room));
    }

    @Override
    public void showRooms() {
        // The drawer destinations (rooms, friends, settings) replace main_root, with tags null,
        // "friends" and "settings"; detail screens go through displayFragment instead.
        FragmentUtils.replaceFragment(getSupportFragmentManager(), RoomListFragment.newInstance(), R.id.main_root, null);
    }

    @Override
    public void showRoomJoinRequests(String id) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), JoinRequestsFragment.newInstance(id));
    }

    @Override
    public void showRoomMembers(String id) {
        // Opens the same InviteToRoomFragment as invitePeopleToRoom.
        FragmentUtils.displayFragment(getSupportFragmentManager(), InviteToRoomFragment.newInstance(id));
    }

    @Override
    public void showRoomSettings(String id) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), RoomSettingsFragment.newInstance(id));
    }

    @Override
    public void invitePeopleToRoom(String id) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), InviteToRoomFragment.newInstance(id));
    }

    @Override
    public void invitePersonToRooms(String userId, String name) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), RoomInviteFragment.newInstance(userId, name));
    }

    @Override
    public void showYoutubeSearch() {
        // When a room screen is on top, it becomes the search's target fragment with request code
        // INTENT_ID_YOUTUBE. From anywhere else the search opens with no target.
        YTSearchFragment search = YTSearchFragment.newInstance();
        // The pick goes back to the room screen that asked for it.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_root);
        if (top instanceof RoomFragment) {
            search.setTargetFragment(top, Constants.INTENT_ID_YOUTUBE);
        }
        FragmentUtils.displayFragment(getSupportFragmentManager(), search);
    }

    /* People */

    @Override
    public void showFindFriends() {
        FragmentUtils.displayFragment(getSupportFragmentManager(), FindFriendsFragment.newInstance(true));
    }

    @Override
    public void showFriends(AppState.Network network) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), FriendsFragment.newInstanceForNetworkFriends(network));
    }

    @Override
    public void showOnlyAddFriends() {
        FragmentUtils.displayFragment(getSupportFragmentManager(), FriendsFragment.newInstance(FriendsFragment.FragmentMode.ADD_FRIENDS));
    }

    @Override
    public void showAllFriends() {
        FragmentUtils.replaceFragment(getSupportFragmentManager(), FriendsFragment.newInstance(FriendsFragment.FragmentMode.ALL_FRIENDS), R.id.main_root, "friends");
    }

    @Override
    public void showContactCard(Contact c) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), ContactCardFragment.newInstance(c));
    }

    @Override
    public void showContactCard(String userId) {
        FragmentUtils.displayFragment(getSupportFragmentManager(), ContactCardFragment.newInstance(userId));
    }

    /* Account */

    @Override
    public void showEditProfile() {
        FragmentUtils.replaceFragment(getSupportFragmentManager(), AccountSettingsFragment.newInstance(), R.id.main_root, "settings");
    }

    @Override
    public void showProfile() {
        // The user's own profile is shown as a contact card, looked up by their own id.
        showContactCard(AppState.INSTANCE.getMyId());
    }

    @Override
    public void showPrivacySettings() {
        // Uses the same AccountSettingsFragment as showEditProfile, but through displayFragment
        // instead of replacing main_root.
        FragmentUtils.displayFragment(getSupportFragmentManager(), AccountSettingsFragment.newInstance());
    }
}
