/*
 * Runs the room screen: a two-page pager with the chat history and the shared stage, the room bar
 * above it, and the input line with its sticker tray. onCreate binds MessageSenderService and
 * looks up the room; onCreateView builds the views and registers NotificationCenter callbacks
 * filtered by room id, which rebuild the history or the room bar; onResume and onPause enter and
 * leave the room's presence and the stage, and onDestroyView and onDestroy undo the registrations,
 * the camera and the binding. Every outgoing message becomes a pending message appended to the
 * room, then a task queued to the sender service, with a buffer used until the service is bound.
 * Photos, videos and YouTube picks first pass through ThumbnailTask, and the camera runs through a
 * Publisher whose delegate calls report back to the RoomStage and the camera switch.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.HeadsetReceiver;
import com.solveria.typhoid.MessageSenderService;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Publisher;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RecordVideoActivity;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Tecate;
import com.solveria.typhoid.ThumbnailTask;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.PendingImageMessage;
import com.solveria.typhoid.model.PendingTextMessage;
import com.solveria.typhoid.model.PendingVideoMessage;
import com.solveria.typhoid.model.PendingYTMessage;
import com.solveria.typhoid.model.RawImage;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.CameraSwitch;
import com.solveria.typhoid.views.HistoryItemClickHandler;
import com.solveria.typhoid.views.HistoryItemView;
import com.solveria.typhoid.views.RoomStagePageIndicator;
import com.solveria.typhoid.views.SharedSpaceView;
import com.solveria.typhoid.views.StageSnapshotPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The room screen. A pager holds the chat (history, input line, sticker tray) and the stage; the
 * bar above it has the title and member count (both open the members), summon-all, the camera
 * switch, the page dots and, for admins, the pending join requests.
 */
public class RoomFragment extends Fragment implements HistoryItemClickHandler, ServiceConnection,
        Publisher.PublisherDelegate, MyFragment {
    /**
     * Used as the log tag and as the tag of the wake lock made when the camera first turns on.
     */
    static final String TAG = Util.getLogTag(RoomFragment.class);
    /** A time separator goes before a message sent this long after the one before it. */
    private static final long SEPARATOR_GAP_MS = 60 * 60 * 1000L;
    /**
     * Sticker tray page size; loadStickerTray rounds the page count up, so 17 stickers make 3
     * pages holding 8, 8 and 1.
     */
    private static final int STICKERS_PER_PAGE = 8;

    /**
     * Looked up once in onAttach; menu items, the member count, the contact-card callback and
     * YouTube search all navigate through it.
     */
    NavigationInteractionListener mNavigationInteractionListener;
    /**
     * Read from the arguments in onCreate; it is also the filter for every room-scoped
     * NotificationCenter registration.
     */
    String mRoomId;
    /**
     * Set in onCreate from AppState; the listener classes read and use this field directly.
     */
    Room mRoom;
    RoomStagePageIndicator mRoomStagePageIndicator;
    EditText mEditText;
    View mSendButton;
    /**
     * When true, onPause sends a presence with typing off and clears it.
     */
    boolean mIsTyping;
    /**
     * Kept in step with the tray's visibility by setStickerTrayShowing; back presses read it.
     */
    boolean mStickerTrayShowing;
    /**
     * Set while an older-history fetch is running so the scroll listener does not start another;
     * cleared when the fetch answers, ok or not.
     */
    boolean mFetchingOlder;

    private TextView mTitle;
    private TextView mMemberCount;
    private View mJoinRequests;
    private TextView mTotalJoinRequests;
    private ListView mHistory;
    private HistoryAdapter mHistoryAdapter;
    private SharedSpaceView mSharedSpace;
    private CameraSwitch mCameraSwitch;
    private View mStickerTray;
    private ViewPager mStickerPager;
    private LinearLayout mStickerDots;
    private HeadsetReceiver mHeadsetReceiver;
    /**
     * Made on the first camera-on and reused for later turns; only onDestroy destroys it.
     */
    private Publisher mPublisher;
    private RoomStage mStage;
    private Util.WakeLock mWakeLock;
    /**
     * Set in onServiceConnected and cleared on disconnect; while it is null, queue puts tasks in
     * mUnsent.
     */
    private MessageSenderService mSender;
    /** Tasks made before the sender service was bound. */
    private final List<MessageSenderService.Task> mUnsent = new ArrayList<MessageSenderService.Task>();
    /** Where the camera app writes the photo being taken. */
    private File mPhotoFile;

    /**
     * Only the room id goes into the arguments, where onCreate reads it back; arguments survive
     * the fragment being re-created.
     */
    public static RoomFragment newInstance(String roomId, int flags) {
        RoomFragment fragment = new RoomFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resolved from the parent here so it is ready before any view or callback can use it.
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments must hold the room id; every room lookup, presence call and notification
        // filter below uses it.
        mRoomId = getArguments().getString(Constants.ROOM_ID);
        mRoom = AppState.INSTANCE.getOrInsertRoom(mRoomId);
        // Restores the photo path saved in onSaveInstanceState, so a camera result that arrives
        // after re-creation still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            mPhotoFile = new File(savedInstanceState.getString("photoFile"));
        }
        // Bound here and unbound in onDestroy; until onServiceConnected runs, queued tasks wait in
        // mUnsent.
        getActivity().bindService(new Intent(getActivity(), MessageSenderService.class), this, Context.BIND_AUTO_CREATE);
        // Built once here but registered only between onResume and onPause.
        mHeadsetReceiver = new HeadsetReceiver(new RoomFragmentHeadsetStateTask(this));
        // The tray is built in onCreateView from whatever stickers are loaded by then, and built
        // again when ACTION_STICKERS_LOADED arrives.
        AppState.INSTANCE.loadStickers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_room, container, false);
        mTitle = (TextView) root.findViewById(R.id.title);
        mTitle.setOnClickListener(new RoomFragmentTitleClickListener(this));
        mMemberCount = (TextView) root.findViewById(R.id.memberCount);
        mMemberCount.setOnClickListener(new RoomFragmentMemberCountClickListener(this));
        root.findViewById(R.id.summonButton).setOnClickListener(new RoomFragmentSummonClickListener(this));
        mJoinRequests = root.findViewById(R.id.joinRequests);
        mJoinRequests.setOnClickListener(new RoomFragmentJoinRequestsClickListener(this));
        mTotalJoinRequests = (TextView) root.findViewById(R.id.totalJoinRequests);
        mCameraSwitch = (CameraSwitch) root.findViewById(R.id.liveModeToggle);
        mCameraSwitch.setOnCheckedChangedListener(new RoomFragmentCameraSwitchListener(this));

        // The list is made in code and given an id, then handed to the pager as page 0.
        mHistory = new ListView(getActivity());
        mHistory.setId(R.id.history);
        mHistory.setDivider(null);
        // It opens at the newest lines and follows new ones unless scrolled up (older lines stay put).
        mHistory.setStackFromBottom(true);
        mHistory.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mHistoryAdapter = new HistoryAdapter(this);
        mHistory.setAdapter(mHistoryAdapter);
        mHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // first == 0 means the top row is on screen; visible > 0 skips calls made before
                // layout; mFetchingOlder stops duplicate fetches; canFetchOlder stops once the
                // room has nothing older.
                if (first == 0 && visible > 0 && !mFetchingOlder && mRoom.canFetchOlder()) {
                    fetchOlderHistory();
                }
            }
        });
        // Every registration uses this fragment as the owner, so the single unregister in
        // onDestroyView removes all of them.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_MESSAGES_UPDATED, mRoomId, this, new HistoryChangedCallback());
        mSharedSpace = new SharedSpaceView(getActivity());
        mSharedSpace.setId(R.id.sharedSpace);
        mSharedSpace.setRoomId(mRoomId);
        // The stage gets the room and the shared space view; onResume enters it and onPause leaves
        // it.
        mStage = new RoomStage(getActivity(), mRoom, mSharedSpace);
        ViewPager pager = (ViewPager) root.findViewById(R.id.sharedSpaceViewPager);
        // Page 0 is the chat and page 1 the stage; StageVisit depends on the stage being at index
        // 1.
        pager.setAdapter(new PagesAdapter(new View[]{mHistory, mSharedSpace},
                new String[]{getString(R.string.room_page_chat), getString(R.string.room_page_stage)}));
        pager.addOnPageChangeListener(new RoomFragmentStagePageChangeListener(this));
        pager.addOnPageChangeListener(new StageVisit());
        mRoomStagePageIndicator = (RoomStagePageIndicator) root.findViewById(R.id.stagePageIndicator);
        // The dots start on page 0, the chat page the pager opens on.
        mRoomStagePageIndicator.updatePagerDots(0, false);

        mEditText = (EditText) root.findViewById(R.id.editText);
        mSendButton = root.findViewById(R.id.sendButton);
        mEditText.addTextChangedListener(new RoomFragmentMessageTextWatcher(this));
        mEditText.setOnEditorActionListener(new RoomFragmentEnterKeyListener(this));
        mEditText.setOnFocusChangeListener(new RoomFragmentMessageFocusListener(this));
        mSendButton.setOnClickListener(new RoomFragmentSendClickListener(this));
        // The send button starts disabled and dimmed to 0.3 alpha, the same level used for
        // inactive sticker dots.
        mSendButton.setEnabled(false);
        mSendButton.setAlpha(0.3f);
        root.findViewById(R.id.addContentButton).setOnClickListener(new RoomFragmentAddContentClickListener(this));
        root.findViewById(R.id.stickerButton).setOnClickListener(new RoomFragmentStickerClickListener(this));
        mStickerTray = root.findViewById(R.id.stickerTray);
        mStickerPager = (ViewPager) root.findViewById(R.id.stickerViewPager);
        mStickerDots = (LinearLayout) root.findViewById(R.id.stickerViewPagerDots);
        mStickerPager.addOnPageChangeListener(new RoomFragmentStickerPageChangeListener(this));
        // mStickerPager is set just above, so the tray is built now; with no stickers loaded yet
        // it has zero pages.
        loadStickerTray();

        // New messages, failed pending messages and presence changes all rebuild the history;
        // presence matters because typing lines come from it.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_NEW_MESSAGE, mRoomId, this, new HistoryChangedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_PENDING_MESSAGE_FAILED, mRoomId, this, new HistoryChangedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_PRESENCE_UPDATED, mRoomId, this, new HistoryChangedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_UPDATED, mRoomId, this, new RoomUpdatedCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_OPEN_MEDIA_PICKER, mRoomId, this, new OpenMediaPickerCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SHOW_CONTACT_CARD, mRoomId, this,
                new ShowContactCardCallback());
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_SUMMON_USER, mRoomId, this,
                new SummonUserCallback());
        NotificationCenter.register(Constants.ACTION_STICKERS_LOADED, this, new StickersLoadedCallback());
        // Join request changes redraw the room bar, which holds the pending request count.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_JOIN_REQUEST_UPDATE, mRoomId, this, new RoomUpdatedCallback());

        // Views are filled from the room as cached now; the loads started in onResume redraw them
        // when they finish.
        updateRoomViews();
        refreshHistory();
        return root;
    }

    /**
     * Rebuilds the whole list from the room on each event; the event arguments are not read.
     */
    class HistoryChangedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            refreshHistory();
        }
    }

    /**
     * Shared by room updates and join request updates; both only need the bar redrawn.
     */
    class RoomUpdatedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            updateRoomViews();
        }
    }

    class OpenMediaPickerCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            showMediaChooser();
        }
    }

    class ShowContactCardCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object userId, Object arg2) {
            // The first argument carries the user id of the contact to show.
            mNavigationInteractionListener.showContactCard((String) userId);
        }
    }

    class SummonUserCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object userId, Object arg2) {
            // Summons one user: the summon builder with that user id added, sent through the same
            // path as text.
            sendMessage(summon().addUserIds((String) userId));
        }
    }

    class StickersLoadedCallback implements NotificationCenter.Callback {
        @Override
        public void receive(Object arg1, Object arg2) {
            loadStickerTray();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Headset changes are only followed while the room is on screen.
        getActivity().registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Marks me as present in the room; onPause sends the matching false.
        RoomManager.INSTANCE.setPresence(mRoomId, true, 0, null);
        // Opening the room clears its unseen count.
        AppState.INSTANCE.clearUnseen(mRoomId);
        // The stage is entered at once with the cached room, and again by RoomLoadedCallback once
        // the server copy arrives.
        mStage.enter();
        mRoom.loadFromServer(new RoomLoadedCallback());
        // Newer history is fetched on every resume, and the list is rebuilt when it answers.
        mRoom.fetchHistoryNewer(new HistoryFetchedCallback());
    }

    class RoomLoadedCallback implements Rpc.StatusCallback {
        @Override
        public void done(Status status) {
            // Runs whatever the status; updateRoomViews itself returns early when the views are
            // not built.
            updateRoomViews();
            // The load can finish after onPause; entering then would leave the stage entered with
            // no matching leave.
            if (isResumed()) {
                mStage.enter();
            }
        }
    }

    class HistoryFetchedCallback implements Rpc.StatusCallback {
        @Override
        public void done(Status status) {
            // Runs whatever the status, so the list shows what the room holds even after a failed
            // fetch.
            refreshHistory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mHeadsetReceiver);
        // Withdraws a typing presence sent earlier, since the other members' lists keep a typing
        // line for a user whose presence is in the room and typing.
        if (mIsTyping) {
            mIsTyping = false;
            sendIsTyping(false);
        }
        RoomManager.INSTANCE.setPresence(mRoomId, false, 0, null);
        // Pairs with the enter in onResume.
        mStage.leave();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            // Read back in onCreate so the camera result can find the photo.
            outState.putString("photoFile", mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every callback registered in onCreateView, so none reaches a fragment without
        // views.
        NotificationCenter.unregister(this);
        mSharedSpace.cleanup();
        // Stops publishing and resets the switch; the publisher object itself stays until
        // onDestroy.
        setCameraOn(false);
        mStage.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPublisher != null) {
            mPublisher.destroy();
            mPublisher = null;
        }
        // Pairs with the bind in onCreate.
        getActivity().unbindService(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_room, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other id goes to the default handling.
        if (item.getItemId() == R.id.roomSettings) {
            mNavigationInteractionListener.showRoomSettings(mRoomId);
            return true;
        } else if (item.getItemId() == R.id.inviteToRoom) {
            mNavigationInteractionListener.invitePeopleToRoom(mRoomId);
            return true;
        } else if (item.getItemId() == R.id.tuneIn) {
            FragmentUtils.displayFragment(this, TuneInFragment.newInstance(mRoomId), "tuneIn",
                    R.anim.slide_left, R.anim.slide_right_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean fragOnUpPressed() {
        // Up is never handled here.
        return false;
    }

    /**
     * Back closes the sticker tray first.
     */
    @Override
    public boolean fragOnBackPressed() {
        if (mStickerTrayShowing) {
            setStickerTrayShowing(false);
            return true;
        }
        return false;
    }

    void updateRoomViews() {
        // mTitle is null until onCreateView runs, and room callbacks can arrive before that;
        // nothing is drawn then.
        if (mTitle == null) {
            return;
        }
        mTitle.setText(mRoom.getTitle());
        // Shows the count with the singular or plural word, for example 3 members.
        mMemberCount.setText(mRoom.getUserIds().size() + " " + Util.pluralize("member", "members", mRoom.getUserIds().size()));
        // Requests count pending users plus pending contacts, for example 2 + 1 = 3; the badge
        // shows only to admins with at least one request, though its number is set either way.
        int requests = mRoom.getPendingUserIds().size() + mRoom.getPendingContacts().size();
        mJoinRequests.setVisibility(requests > 0 && mRoom.hasAdminAccess() ? View.VISIBLE : View.GONE);
        mTotalJoinRequests.setText(String.valueOf(requests));
    }

    // =================================================================
    // history

    void refreshHistory() {
        // The adapter exists only after onCreateView, and the activity is null once detached;
        // notifications and fetch answers can arrive at either time.
        if (mHistoryAdapter == null || getActivity() == null) {
            return;
        }
        // Screen width less the item gutter, converted from dp to pixels, is the widest a history
        // item may be.
        int maxWidth = Util.getScreenSize(getActivity()).x - Util.getDp(getActivity(), HistoryItemView.ITEM_GUTTER);
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        HistoryItem prev = null;
        HistoryItem seen = null;
        long lastSent = 0;
        for (Room.Message m : mRoom.getHistory()) {
            // lastSent starts at 0, so the first message gets a separator whenever its sent value
            // is at least the gap; after that, two messages exactly 3,600,000 apart get one
            // between them and 3,599,999 apart do not.
            if (m.getSent() - lastSent >= SEPARATOR_GAP_MS) {
                // The separator becomes prev, so the message after it is built against the
                // separator.
                items.add(prev = HistoryItem.newSeparator(m));
            }
            lastSent = m.getSent();
            // Each item is built with the item before it, be that a separator, a message or null
            // for the first.
            items.add(prev = HistoryItem.newItemFromMessage(m, prev, maxWidth));
            // Overwritten on each match, so it ends as my newest message that has read receipts.
            if (m.isFromMe() && m.hasReadReceipts()) {
                seen = prev;
            }
        }
        // My newest line that others have seen says so.
        if (seen != null) {
            seen.updateReadReceipt(mRoom, true);
        }
        String myId = AppState.INSTANCE.getMyId();
        // One typing line per other member whose presence is both in the room and typing, all
        // after the newest message; my own presence is skipped.
        for (String userId : mRoom.getUserIds()) {
            Pickleback.UserPresence p = mRoom.getUserPresence(userId);
            if (!userId.equals(myId) && p.getInRoom() && p.getIsTyping()) {
                items.add(prev = HistoryItem.newTypingIndicator(userId, mRoom.getDisplayName(userId), prev));
            }
        }
        // The list is replaced whole and the adapter told once, rather than patched item by item.
        mHistoryAdapter.mItems = items;
        mHistoryAdapter.notifyDataSetChanged();
        // Runs after the rebuild because lines now on screen count as seen.
        sendReadReceipts();
    }

    /**
     * A failed message of mine is sent again or discarded; another opens its preview.
     */
    @Override
    public void handleHistoryItemClick(final Room.Message message) {
        if (message.isFailed()) {
            new AlertDialog.Builder(getActivity()).setTitle("Message not sent")
                    .setItems(new String[]{"Resend", "Discard"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 1 is Discard in the items array above; index 0, Resend, falls
                            // through.
                            if (which == 1) {
                                mRoom.discardFailedMessage(message.getPlaceholderId());
                                refreshHistory();
                                return;
                            }
                            // If the room no longer has the failed message, nothing is resent.
                            Room.PendingMessage pm = mRoom.getFailedMessageForRetry(message.getPlaceholderId());
                            if (pm != null) {
                                // Resent through the same queue as new messages, so it also waits
                                // in mUnsent when the service is not bound.
                                queue(pm.getTask(mRoom));
                                refreshHistory();
                            }
                        }
                    }).show();
        } else {
            // Messages that did not fail open in the stage's preview.
            mStage.preview(message);
        }
    }

    /**
     * Holds the fragment to reach its activity, room and click handling; refreshHistory replaces
     * mItems and then notifies.
     */
    static class HistoryAdapter extends BaseAdapter {
        final RoomFragment fragment;
        List<HistoryItem> mItems = new ArrayList<HistoryItem>();

        HistoryAdapter(RoomFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public HistoryItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each HistoryItem carries its own id, returned as the row id.
            return mItems.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            // Separate view types let the list recycle a row view only into a row of the same
            // type.
            return HistoryItem.NUM_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem item = mItems.get(position);
            // A recycled row view is refilled in place with the new item; otherwise a new view is
            // made with the fragment as its click handler.
            if (convertView instanceof HistoryItemView) {
                ((HistoryItemView) convertView).convert(fragment.getActivity(), fragment.mRoom, item);
                return convertView;
            }
            return new HistoryItemView(fragment.getActivity(), fragment, fragment.mRoom, item);
        }
    }

    /**
     * Serves a fixed array of prebuilt views, used by both the room pager and the sticker pager.
     */
    static class PagesAdapter extends PagerAdapter {
        private final View[] mPages;
        private final String[] mTitles;

        PagesAdapter(View[] pages, String[] titles) {
            mPages = pages;
            mTitles = titles;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page view is added when shown and is itself the key, which isViewFromObject
            // matches by identity.
            container.addView(mPages[position]);
            return mPages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }

    /**
     * At the top of the history the page before it is fetched; the lines that were shown stay put.
     */
    void fetchOlderHistory() {
        mFetchingOlder = true;
        // The row count before the fetch is kept so the scroll position can be restored after the
        // rebuild.
        final int before = mHistoryAdapter.getCount();
        mRoom.fetchHistoryOlder(new Rpc.StatusCallback() {
            @Override
            public void done(Status status) {
                // Cleared before the status check, so after a failure the next scroll to the top
                // tries again.
                mFetchingOlder = false;
                if (status.ok()) {
                    refreshHistory();
                    // New count minus old count is the number of rows added above; for example 40
                    // rows before and 65 after selects row 25, the row that was at the top.
                    mHistory.setSelection(mHistoryAdapter.getCount() - before);
                }
            }
        });
    }

    /**
     * The others' lines shown while the room is on screen are seen: my receipt goes on them here
     * and, through the server, to their senders.
     */
    private void sendReadReceipts() {
        // Lines are counted as seen only while the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        Pickleback.SendReadReceiptsRequest.Builder b = Pickleback.SendReadReceiptsRequest.newBuilder();
        for (Room.Message m : mRoom.getHistory()) {
            // Each message that needs my receipt gets one locally, with the current time, and its
            // id joins one batched request.
            if (m.needsReadReceiptFromMe()) {
                m.addReadReceipt(AppState.INSTANCE.getMyId(), Util.now());
                b.addMessageIds(m.getId());
            }
        }
        // No request is sent when nothing new was seen.
        if (b.getMessageIdsCount() > 0) {
            PicklebackClient.INSTANCE.SendReadReceipts(mRoomId, b.build(), new Rpc.Callback<Pickleback.EmptyResponse>() {
                @Override
                public void done(Status status, Pickleback.EmptyResponse response) {
                    // A failed send is only logged; the receipts already added locally stay.
                    if (!status.ok()) {
                        OKLog.w(TAG, "read receipts not sent: " + status);
                    }
                }
            });
        }
    }

    // =================================================================
    // sending

    /**
     * An empty or blank line is not sent.
     */
    void onSendClick() {
        // Text is trimmed before the check and before sending, so "  hi  " goes out as "hi".
        String text = mEditText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // The trimmed text is the body, with type 0.
        sendMessage(Pickleback.RoomMessage.newBuilder().setType(0).setBody(text));
        // The field is cleared only after the message is handed off; blank input leaves it
        // untouched.
        mEditText.setText("");
    }

    void onSummonAllClick() {
        sendMessage(summon());
        // Summons everyone, since no user ids are added.
        Toast.makeText(getActivity(), "Summoning everyone to this room", Toast.LENGTH_SHORT).show();
    }

    /** Message type 3 with the doorbell: a summon of the user ids it lists, or of everyone. */
    private Pickleback.RoomMessage.Builder summon() {
        return Pickleback.RoomMessage.newBuilder().setType(3).setDoorbell(true);
    }

    void sendSticker(int stickerId) {
        // The tray closes after each sticker sent.
        sendMessage(Pickleback.RoomMessage.newBuilder().setType(7).setStickerId(stickerId));
        setStickerTrayShowing(false);
    }

    /**
     * Shared by text, summon and sticker builders: the pending message is appended so it shows at
     * once, its task is queued, and the list is rebuilt.
     */
    private void sendMessage(Pickleback.RoomMessage.Builder b) {
        PendingTextMessage pm = PendingTextMessage.create(mRoom, b);
        mRoom.appendPendingMessage(pm);
        queue(pm.getTask(mRoom));
        refreshHistory();
    }

    private void queue(MessageSenderService.Task task) {
        // Started as well as bound: the send goes on after the room is left, until the queues
        // drain once the app is in the background.
        AppState.INSTANCE.context.startService(new Intent(AppState.INSTANCE.context, MessageSenderService.class));
        // Tasks go straight to a bound sender, otherwise to mUnsent until onServiceConnected
        // flushes them.
        if (mSender != null) {
            mSender.queue(task);
        } else {
            mUnsent.add(task);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // With a binder of another type, mSender stays null and tasks keep collecting in mUnsent.
        if (!(service instanceof MessageSenderService.MyBinder)) {
            OKLog.w(TAG, "no message sender: " + service);
            return;
        }
        mSender = ((MessageSenderService.MyBinder) service).getService();
        // Buffered tasks are queued in the order they were made, then the buffer is emptied.
        for (MessageSenderService.Task t : mUnsent) {
            mSender.queue(t);
        }
        mUnsent.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Tasks made after a disconnect go to mUnsent until the service connects again.
        mSender = null;
    }

    /**
     * Typing shows in the others' histories through the room presence.
     */
    void sendIsTyping(boolean typing) {
        // The presence also keeps me in the room, with typing on or off and the current time.
        Pickleback.UserPresence p = Pickleback.UserPresence.newBuilder()
                .setUserId(AppState.INSTANCE.getMyId())
                .setRoomId(mRoomId)
                .setInRoom(true)
                .setIsTyping(typing)
                .setTimestamp(Util.now())
                .build();
        PicklebackClient.INSTANCE.UpdateRoomPresence(mRoomId, p, new TypingSentCallback());
    }

    /**
     * Failures are only logged; nothing is retried.
     */
    static class TypingSentCallback implements Rpc.Callback<Pickleback.EmptyResponse> {
        @Override
        public void done(Status status, Pickleback.EmptyResponse response) {
            if (!status.ok()) {
                OKLog.w(TAG, "typing status not sent: " + status);
            }
        }
    }

    // =================================================================
    // media

    void showMediaChooser() {
        // The chooser is told whether the shared space has no tiles; getTileCount also gives 0
        // before the stage is built.
        FragmentUtils.showDialogFragment(getChildFragmentManager(),
                MediaChooserFragment.newInstance(getTileCount() == 0), "mediaChooser");
    }

    void takePhoto() {
        // Photos go in a folder under the public pictures directory, made if absent.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SolveRia");
        dir.mkdirs();
        // The name is built from the current time to the second with the pattern yyyyMMdd_HHmmss.
        mPhotoFile = new File(dir, "okh_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file, so onActivityResult reads mPhotoFile
        // and not the returned data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(intent, Constants.INTENT_ID_TAKE_PHOTO);
    }

    void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picked image comes back as a Uri in the result data.
        startActivityForResult(intent, Constants.INTENT_ID_CAMERA_ROLL);
    }

    void recordVideo() {
        // The recorder's result carries a Uri whose path is read as a file path.
        startActivityForResult(new Intent(getActivity(), RecordVideoActivity.class), Constants.INTENT_ID_TAKE_VIDEO);
    }

    void searchYoutube() {
        mNavigationInteractionListener.showYoutubeSearch();
    }

    /** The snapshotter: the stage in StageSnapshotPreview, with its shutter. */
    void snapshotStage() {
        new StageSnapshotPreview(getActivity(), mSharedSpace).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        ThumbnailTask task = null;
        // A photo result also needs mPhotoFile, which onCreate restores after re-creation.
        if (requestCode == Constants.INTENT_ID_TAKE_PHOTO && mPhotoFile != null) {
            task = new ThumbnailTask(getActivity(), mPhotoFile, false, 1280, 300, 150,
                    new PhotoThumbnailsCallback());
        } else if (requestCode == Constants.INTENT_ID_CAMERA_ROLL && data != null && data.getData() != null) {
            task = new ThumbnailTask(getActivity(), data.getData(), false, 1280, 300, 150,
                    new PhotoThumbnailsCallback());
        } else if (requestCode == Constants.INTENT_ID_YOUTUBE && data != null) {
            // The YouTube branch starts its own work, so task stays null.
            shareYoutube(data);
        } else if (requestCode == Constants.INTENT_ID_TAKE_VIDEO && data != null && data.getData() != null) {
            final File video = new File(data.getData().getPath());
            // Video passes true as the fourth argument; its callback keeps the file because the
            // message carries the video itself.
            task = new ThumbnailTask(getActivity(), video, true, -1, 300, 150,
                    new VideoThumbnailsCallback(video));
        }
        // Only one branch sets a task, and the task runs only when one was set.
        if (task != null) {
            task.execute();
        }
    }

    class PhotoThumbnailsCallback implements ThumbnailTask.Callback {
        @Override
        public void thumbnailDone(Status status, File src, RawImage full, RawImage medium, RawImage square) {
            // Photos send all three images.
            sendImage(status, full, medium, square);
        }
    }

    class VideoThumbnailsCallback implements ThumbnailTask.Callback {
        final File mVideo;

        VideoThumbnailsCallback(File video) {
            mVideo = video;
        }

        @Override
        public void thumbnailDone(Status status, File src, RawImage full, RawImage medium, RawImage square) {
            // Videos send the file with the medium and square images; the full image is not used.
            sendVideo(status, mVideo, medium, square);
        }
    }

    private void sendImage(Status status, RawImage full, RawImage thumb, RawImage square) {
        // A failed thumbnail stops the send with a toast; no pending message is made.
        if (!status.ok()) {
            Toast.makeText(AppState.INSTANCE.context, "Couldn't read that photo", Toast.LENGTH_SHORT).show();
            return;
        }
        Pickleback.RoomMessage.Builder b = Pickleback.RoomMessage.newBuilder().setType(2).setIsPlaceholder(true);
        PendingImageMessage pm = PendingImageMessage.create(mRoom, b, full, thumb, square);
        mRoom.appendPendingMessage(pm);
        queue(pm.getTask(mRoom));
        refreshHistory();
    }

    private void sendVideo(Status status, File video, RawImage thumb, RawImage square) {
        if (!status.ok()) {
            Toast.makeText(AppState.INSTANCE.context, "Couldn't read that video", Toast.LENGTH_SHORT).show();
            return;
        }
        Pickleback.RoomMessage.Builder b = Pickleback.RoomMessage.newBuilder().setType(1).setIsPlaceholder(true)
                .setVideoWidth(thumb.width).setVideoHeight(thumb.height);
        PendingVideoMessage pm = PendingVideoMessage.create(mRoom, b, video, thumb, square);
        mRoom.appendPendingMessage(pm);
        queue(pm.getTask(mRoom));
        refreshHistory();
    }

    /**
     * A video picked in YTSearchFragment: its thumbnail is fetched and made into the message's
     * thumbnail and square before the message goes out.
     */
    private void shareYoutube(final Intent data) {
        // The cached thumbnail is named after the YouTube id from the result.
        final File thumbFile = new File(getActivity().getCacheDir(), "yt_" + data.getStringExtra("youtubeId") + ".jpg");
        final String url = data.getStringExtra("thumbnailUrl");
        // The network read runs on the shared executor, off the main thread.
        AppState.INSTANCE.executor.execute(new YoutubeThumbnailFetch(data, thumbFile, url));
    }

    /**
     * Runs first on the executor, where it fetches the thumbnail, then, posted, on the main thread,
     * where the thumbnail is made into the message's pictures.
     */
    class YoutubeThumbnailFetch implements Runnable, ThumbnailTask.Callback {
        final Intent mData;
        final File mThumbFile;
        final String mUrl;
        /** Null until the fetch is done. */
        Boolean mFetched;

        YoutubeThumbnailFetch(Intent data, File thumbFile, String url) {
            mData = data;
            mThumbFile = thumbFile;
            mUrl = url;
        }

        @Override
        public void run() {
            // mFetched null means the first run, on the executor; posted runs find it true or
            // false and go on from there.
            if (mFetched == null) {
                try {
                    FileOutputStream os = new FileOutputStream(mThumbFile);
                    try {
                        // The whole thumbnail is read into memory and written to the cache file in
                        // one call.
                        os.write(Util.readUrl(mUrl));
                    } finally {
                        // The stream is closed even when the write throws.
                        os.close();
                    }
                    mFetched = true;
                } catch (IOException e) {
                    OKLog.w(TAG, "no thumbnail from " + mUrl + ": " + e);
                    mFetched = false;
                }
                // Posted for both outcomes so the toast or the thumbnail task runs on the main
                // thread.
                AppState.INSTANCE.handler.post(this);
            } else if (!mFetched) {
                Toast.makeText(AppState.INSTANCE.context, "Couldn't share that video", Toast.LENGTH_SHORT).show();
            } else {
                // This object is the thumbnail callback, so the result comes back to thumbnailDone
                // below.
                new ThumbnailTask(AppState.INSTANCE.context, mThumbFile, false, -1, 300, 150, this).execute();
            }
        }

        @Override
        public void thumbnailDone(Status status, File src, RawImage full, RawImage medium, RawImage square) {
            // As with video, only the medium and square images are used.
            sendYoutube(status, mData, medium, square);
        }
    }

    private void sendYoutube(Status status, Intent data, RawImage thumb, RawImage square) {
        if (!status.ok()) {
            Toast.makeText(AppState.INSTANCE.context, "Couldn't share that video", Toast.LENGTH_SHORT).show();
            return;
        }
        // Id, title and duration come from the picker's result extras; a missing duration is sent
        // as 0.
        Pickleback.RoomMessage.Builder b = Pickleback.RoomMessage.newBuilder().setType(10).setIsPlaceholder(true)
                .setYoutubeId(data.getStringExtra("youtubeId"))
                .setTitle(data.getStringExtra("title"))
                .setDuration(data.getIntExtra("duration", 0));
        PendingYTMessage pm = PendingYTMessage.create(mRoom, b, thumb, square);
        mRoom.appendPendingMessage(pm);
        queue(pm.getTask(mRoom));
        refreshHistory();
    }

    // =================================================================
    // stage, camera, audio

    /** The stage page's first showing brings its introduction. */
    class StageVisit extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int page) {
            // Page 1 is the stage in the pager built in onCreateView.
            if (page == 1) {
                mStage.visited();
            }
        }
    }

    int getTileCount() {
        // Gives 0 before the shared space is built.
        return mSharedSpace == null ? 0 : mSharedSpace.getTileCount();
    }

    void setCameraOn(boolean on) {
        mCameraSwitch.setChecked(on);   // the thumb goes to the end it stands for, so a next tap turns it over
        if (on) {
            // The wake lock and publisher are made only on the first turn-on; later turns reuse
            // them.
            if (mPublisher == null) {
                mWakeLock = new Util.WakeLock(getActivity(), TAG);
                mPublisher = new Publisher(getActivity(), this, AppState.INSTANCE.getMyId(), mRoomId, mWakeLock);
            }
            // The room's tecate value is set again on each turn-on.
            mPublisher.setLegacyTecate(mRoom.getTecate());
            // Audio and video follow AppState's mute flags, and the front camera is used.
            mPublisher.startPublishing(!AppState.INSTANCE.audioMuted, !AppState.INSTANCE.videoMuted,
                    Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else if (mPublisher != null) {
            mPublisher.stopPublishing();
            // The stage is told at once, without waiting for a delegate call.
            mStage.publishing(mPublisher, false);
        }
    }

    @Override
    public void publisherConnected(boolean waiting) {
        OKLog.i(TAG, "publishing" + (waiting ? ", waiting" : ""));
        // The stage shows my publisher once it connects.
        mStage.publishing(mPublisher, true);
    }

    @Override
    public void publisherDisconnected(Status reason) {
        OKLog.w(TAG, "publisher disconnected: " + reason);
        // A disconnect clears the stage's publisher and resets the switch; the null check covers
        // calls before the views are built.
        mStage.publishing(mPublisher, false);
        if (mCameraSwitch != null) {
            mCameraSwitch.setChecked(false);
        }
    }

    @Override
    public void publisherReconnecting() {
        OKLog.i(TAG, "publisher reconnecting");
    }

    @Override
    public void publisherIsLive(boolean isLive) {
        // The switch glows while the stream is live.
        mCameraSwitch.setGlow(isLive);
    }

    @Override
    public void publisherStreamKilled(Tecate.StreamControlMessage.Killed reason) {
        // A killed stream turns the camera off the same way the switch does.
        setCameraOn(false);
        mCameraSwitch.setChecked(false);
    }

    @Override
    public void publisherAlert(Tecate.Alert alert) {
        // The alert is shown as its string form.
        Toast.makeText(getActivity(), String.valueOf(alert), Toast.LENGTH_LONG).show();
    }

    @Override
    public void handleVolumeUpdate(float vol) {
    }

    @Override
    public void cameraPreviewLoaded(TextureView preview, boolean settingCameraDirection) {
        // The camera preview is handed to the stage.
        mStage.cameraPreviewLoaded(preview);
    }

    /**
     * With a headset plugged in, the room's audio leaves the speaker.
     */
    void onHeadsetStateChange() {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The speaker is on only while no wired headset is plugged in; the headset receiver made
        // in onCreate leads here.
        am.setSpeakerphoneOn(!am.isWiredHeadsetOn());
    }

    // =================================================================
    // stickers

    void setStickerTrayShowing(boolean showing) {
        // The flag and the visibility are set together so the back press sees the tray's real
        // state.
        mStickerTrayShowing = showing;
        mStickerTray.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (showing) {
            // Opening the tray drops the text focus and hides the keyboard so the two do not
            // overlap.
            mEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * The sticker pages: STICKERS_PER_PAGE first frames per page, with one dot per page.
     */
    private void loadStickerTray() {
        // Called from onCreate's sticker load notice as well, which can come before or after the
        // views exist.
        if (mStickerPager == null) {
            return;
        }
        List<Pickleback.Sticker> stickers = AppState.INSTANCE.getStickers();
        // Rounds up: 0 stickers make 0 pages, 8 make 1, 9 make 2.
        int pages = (stickers.size() + STICKERS_PER_PAGE - 1) / STICKERS_PER_PAGE;
        View[] pageViews = new View[pages];
        String[] titles = new String[pages];
        // Each tile is a 60 dp square.
        int size = Util.getDp(getActivity(), 60);
        for (int p = 0; p < pages; p++) {
            LinearLayout page = new LinearLayout(getActivity());
            // Page p covers indexes p * 8 up to the smaller of the list size and (p + 1) * 8; with
            // 17 stickers page 2 holds only index 16.
            for (int i = p * STICKERS_PER_PAGE; i < Math.min(stickers.size(), (p + 1) * STICKERS_PER_PAGE); i++) {
                final Pickleback.Sticker s = stickers.get(i);
                ImageView image = new ImageView(getActivity());
                image.setContentDescription("sticker " + s.getSId());
                image.setOnClickListener(new StickerClickListener(s.getSId()));
                page.addView(image, new LinearLayout.LayoutParams(size, size));
                // Only the first frame is loaded; a sticker with no frames gets a blank tile that
                // still sends when tapped.
                if (s.getSFramesCount() > 0) {
                    // AQuery loads the image from the sticker base URL joined with the frame path,
                    // using its default cache policy.
                    new AQuery(image).policy(AQuery.CACHE_DEFAULT).image(AppState.INSTANCE.getStickerImagesBaseUrl() + "/" + s.getSFrames(0).getFramePath());
                }
            }
            pageViews[p] = page;
            titles[p] = String.valueOf(p + 1);
        }
        // A new adapter replaces the old pages whole each time the tray is built.
        mStickerPager.setAdapter(new PagesAdapter(pageViews, titles));
        // Dots are rebuilt to one filled-circle character per page.
        mStickerDots.removeAllViews();
        for (int p = 0; p < pages; p++) {
            TextView dot = new TextView(getActivity());
            dot.setText("\u25cf");
            dot.setPadding(4, 0, 4, 0);
            mStickerDots.addView(dot);
        }
        // The first page's dot is highlighted.
        updateStickerTrayDots(0);
    }

    class StickerClickListener implements View.OnClickListener {
        final int mStickerId;

        StickerClickListener(int stickerId) {
            mStickerId = stickerId;
        }

        @Override
        public void onClick(View v) {
            sendSticker(mStickerId);
        }
    }

    void updateStickerTrayDots(int page) {
        // The current page's dot is at full opacity and all others at 0.3.
        for (int i = 0; i < mStickerDots.getChildCount(); i++) {
            mStickerDots.getChildAt(i).setAlpha(i == page ? 1f : 0.3f);
        }
    }
}
