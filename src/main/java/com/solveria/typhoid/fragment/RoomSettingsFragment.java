/*
 * Shows and edits one room's settings. onCreateView wires each option row to a small listener and
 * asks AppState for the room; the callback stores mRoom and calls updateRoom to fill the views.
 * Title, description, the public flag and the image all become UpdateRoom requests through
 * sendUpdate, and done merges the answered room into mRoom, fires ACTION_ROOM_UPDATED and redraws.
 * Muting lives only in shared prefs keyed by room id, and leaving pops the whole back stack. A new
 * room image passes through ThumbnailTask and UploadHelper before its URL is sent as an update.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.S3Uploader;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.ThumbnailTask;
import com.solveria.typhoid.UploadHelper;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.RawImage;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.RoomAvatarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Settings and info page of one room: image, title and description (admins edit them), the public
 * switch, members, notifications, leave, and sharing the room's link. Changes go to the server
 * with UpdateRoom and the room it answers replaces the held one.
 */
public class RoomSettingsFragment extends Fragment implements View.OnClickListener,
        Rpc.Callback<Pickleback.UpdateRoomResponse>, UploadHelper.Callback {
    private static final String TAG = Util.getLogTag(RoomSettingsFragment.class);

    /**
     * Key under which newInstance stores the room id and onCreateView reads it back.
     */
    private static final String ARG_ROOM_ID = "roomId";
    // Context menu of the info block; RoomMemberContextMenu uses ids 0-9.
    private static final int MENU_EDIT_TITLE = 101, MENU_EDIT_DESCRIPTION = 102;
    // Notification choices, as offered: on, then muted for 1 hour, 8 hours, for good.
    private static final long[] MUTE_DURATIONS_MS = {0, 3600 * 1000L, 8 * 3600 * 1000L, Long.MAX_VALUE};
    /**
     * The stored long is the time the mute ends: 0 for notifications on, Long.MAX_VALUE for muted
     * with no end, otherwise a point in time.
     */
    private static final String PREF_MUTE_PREFIX = "mute_";

    /**
     * Set in onCreateView from the arguments, before any listener or lookup uses it.
     */
    String mRoomId;
    /**
     * Null until RoomSettingsFragmentRoomCallback stores the loaded room; updateRoom returns early
     * while it is null.
     */
    Room mRoom;
    /**
     * Looked up from the parent in onAttach; the members click listener reads it directly.
     */
    NavigationInteractionListener mNavigationInteractionListener;
    /**
     * Bound to the inflated root in onCreateView; every view lookup here goes through it, so
     * nothing that touches views can run before onCreateView.
     */
    private AQuery mAq;

    /**
     * The room id travels in the arguments bundle, so the framework can recreate the fragment with
     * the same id.
     */
    public static RoomSettingsFragment newInstance(String roomId) {
        RoomSettingsFragment frag = new RoomSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on each view creation, so mRoomId is set before the listeners and the room lookup
        // below can use it.
        mRoomId = getArguments().getString(ARG_ROOM_ID);
        View root = inflater.inflate(R.layout.room_settings_fragment, container, false);
        mAq = new AQuery(root);
        mAq.id(R.id.notificationsOption).clicked(new RoomSettingsFragmentNotificationsClickListener(this));
        mAq.id(R.id.leaveRoomOption).clicked(new RoomSettingsFragmentLeaveRoomClickListener(this));
        mAq.id(R.id.roomMembersAndFriendsCount).clicked(new RoomSettingsFragmentMembersClickListener(this));
        mAq.id(R.id.shareRoomLink).clicked(new RoomSettingsFragmentShareLinkClickListener(this));
        mAq.id(R.id.tweetRoom).clicked(new RoomSettingsFragmentTweetClickListener(this));
        mAq.id(R.id.shareRoomInstagram).clicked(new RoomSettingsFragmentInstagramClickListener(this));
        // The fragment itself handles the public switch, in onClick(View).
        mAq.id(R.id.publicRoomSwitch).clicked(this);
        // Loading is asynchronous. Until the callback stores mRoom, the page shows the layout's
        // defaults, and only that callback adds the info-block click handler for group rooms.
        AppState.INSTANCE.getRoomAsync(mRoomId, new RoomSettingsFragmentRoomCallback(this, this, mAq));
        return root;
    }

    /** Fills the page from mRoom. */
    void updateRoom() {
        // Called from the room callback, from done and from the mute listener. The activity check
        // skips redraws once the fragment is detached, for example when an UpdateRoom answer comes
        // back late.
        if (mRoom == null || getActivity() == null) {
            return;
        }
        mAq.id(R.id.roomTitle).text(mRoom.getTitle());
        mAq.id(R.id.roomDescription).text(mRoom.getDescription());
        String publicId = mRoom.getPublicId();
        // An empty public id shows nothing at all instead of a bare prefix.
        mAq.id(R.id.roomId).text(publicId.isEmpty() ? "" : Util.prefixHash(publicId));
        mAq.id(R.id.memberCount).text(String.valueOf(mRoom.getTotalMemberCount()));
        // Only admins of group rooms may change who can find the room.
        mAq.id(R.id.publicRoomSwitch).checked(mRoom.isPublic()).enabled(mRoom.isGroupRoom() && mRoom.hasAdminAccess());
        // Shown as on when the stored end time is not after now. 0 (never muted, or set back to
        // On) passes; Long.MAX_VALUE never does.
        mAq.id(R.id.notificationsEnabled).checked(getMutedUntil() <= Util.now());
        RoomAvatarView rav = (RoomAvatarView) mAq.id(R.id.roomAvatarView).getView();
        rav.setRoom(mRoom);
        // Admins get an editable avatar with this fragment as its callback; others see it
        // read-only.
        rav.setEditable(mRoom.hasAdminAccess(), this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // mRoom is set by now, because the info block gets its click handler only after the room
        // has loaded.
        menu.setHeaderTitle(mRoom.getTitle());
        menu.add(0, MENU_EDIT_TITLE, 0, "Edit Title");
        menu.add(0, MENU_EDIT_DESCRIPTION, 1, "Edit Description");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT_TITLE) {
            showEditDialog("Room Title", mRoom.getTitle(), true);
        } else if (item.getItemId() == MENU_EDIT_DESCRIPTION) {
            showEditDialog("Room Description", mRoom.getDescription(), false);
        } else {
            // Ids other than the two edit items go to the superclass, which leaves them to other
            // context menus.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void showEditDialog(String title, String value, boolean isTitle) {
        // The field starts with the current value, so saving without a change sends that same
        // value again.
        EditText et = new EditText(getActivity());
        et.setText(value);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(et)
                .setPositiveButton("Save", new EditListener(et, isTitle))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Saves the edited title or description. */
    class EditListener implements DialogInterface.OnClickListener {
        final EditText mInput;
        final boolean mIsTitle;

        EditListener(EditText input, boolean isTitle) {
            mInput = input;
            mIsTitle = isTitle;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Trimmed. An all-blank entry is still sent, as an empty value.
            String value = mInput.getText().toString().trim();
            // The request carries only the edited field.
            Pickleback.UpdateRoomRequest.Builder req = Pickleback.UpdateRoomRequest.newBuilder();
            if (mIsTitle) {
                req.setTitle(value);
            } else {
                req.setDescription(value);
            }
            sendUpdate(req.build());
        }
    }

    /** The public switch. */
    @Override
    public void onClick(View v) {
        // The switch has already toggled when the click arrives, so isChecked is the new state
        // being asked for.
        sendUpdate(Pickleback.UpdateRoomRequest.newBuilder().setIsPublic(((CompoundButton) v).isChecked()).build());
    }

    /** "" removes the room's image. */
    public void updateServerRoomImage(String url) {
        // Called with the uploaded image's URL from onFinishedUploadOrError.
        sendUpdate(Pickleback.UpdateRoomRequest.newBuilder().setImageUrl(url).build());
    }

    private void sendUpdate(Pickleback.UpdateRoomRequest req) {
        // Every request made here answers to done on this fragment.
        PicklebackClient.INSTANCE.UpdateRoom(mRoomId, req, this);
    }

    @Override
    public void done(Status status, Pickleback.UpdateRoomResponse response) {
        // An ok status without a room in the response still counts as a failure.
        if (status.ok() && response.hasRoom()) {
            // The server's room is merged into the held Room object rather than replacing the
            // reference.
            mRoom.updateData(response.getRoom(), true);
            NotificationCenter.fire(Constants.ACTION_ROOM_UPDATED, mRoomId, mRoom, null);
        } else {
            OKLog.w(TAG, "UpdateRoom failed: " + status);
            Util.shortToast("Couldn't change the room, please try again later.");
        }
        // On failure this puts the switch back.
        updateRoom();
    }

    /**
     * The item order must match MUTE_DURATIONS_MS, because MuteListener indexes that array with
     * the tapped position.
     */
    void onNotificationsButtonClicked() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notifications)
                .setItems(new String[] {"On", "Mute for 1 hour", "Mute for 8 hours", "Mute"}, new MuteListener())
                .show();
    }

    /** Keeps the chosen mute, until when, in prefs under "mute_" + room id. */
    class MuteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped item's position, 0 to 3.
            long duration = MUTE_DURATIONS_MS[which];
            // Long.MAX_VALUE is kept as it is, because adding now to it would overflow. For
            // example, "Mute for 1 hour" at now = T gives T + 3,600,000.
            long until = duration == Long.MAX_VALUE ? Long.MAX_VALUE : Util.now() + duration;
            // "On" stores 0, the same value a room that was never muted reads as.
            AppState.INSTANCE.getPrefs().edit().putLong(PREF_MUTE_PREFIX + mRoomId, duration == 0 ? 0 : until).apply();
            // Listeners get the end time. For "On" that is the current time, which is already
            // past.
            NotificationCenter.fire(Constants.MUTE_STATE_UPDATED, mRoomId, until, null);
            updateRoom();
        }
    }

    private long getMutedUntil() {
        // 0 when this room has no stored mute.
        return AppState.INSTANCE.getPrefs().getLong(PREF_MUTE_PREFIX + mRoomId, 0);
    }

    void onLeaveRoomButtonClicked() {
        // Group rooms ask first, since coming back needs a new invite.
        if (mRoom != null && mRoom.isGroupRoom()) {
            // If the room hasn't loaded yet, mRoom is null and the leave happens without asking.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Leave Chat")
                    .setMessage("To enter this chat again, you'll need to be reinvited.")
                    .setPositiveButton("Leave", new LeaveListener())
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            leaveRoom();
        }
    }

    class LeaveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            leaveRoom();
        }
    }

    private void leaveRoom() {
        AppState.INSTANCE.leaveRoom(mRoomId);
        // Back to the root screen: the room under this page is gone too.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        NotificationCenter.fire(Constants.ACTION_ROOM_EXIT, mRoomId, null, null);
    }

    /**
     * Every share carries the room's share message as text; callers set the type, and may add a
     * target or a stream.
     */
    private Intent shareIntent(String type) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(type);
        i.putExtra(Intent.EXTRA_TEXT, mRoom.getRoomShareMessage());
        return i;
    }

    void onShareRoomLinkClicked() {
        // The chooser offers any app that accepts plain text.
        startActivity(Intent.createChooser(shareIntent("text/plain"), "Share room link"));
    }

    void onTweetRoomClicked() {
        // Limited to the Twitter package through startInApp.
        startInApp(shareIntent("text/plain"), Constants.TWITTER_PACKAGE_NAME, Constants.INTENT_ID_SHARE_TO_TWITTER, "Twitter");
    }

    void onShareRoomToInstagram() {
        // Uses the avatar's current bitmap, so nothing is shared until the image has loaded.
        Bitmap bm = ((RoomAvatarView) mAq.id(R.id.roomAvatarView).getView()).getBitmap();
        if (bm == null) {
            Util.shortToast("The room image isn't loaded yet.");
            return;
        }
        // The file name is fixed per room, so a later share overwrites the earlier JPEG in the
        // external cache.
        File file = new File(getActivity().getExternalCacheDir(), "room_" + mRoomId + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(file);
            // Quality 92 on JPEG's 0-100 scale.
            bm.compress(Bitmap.CompressFormat.JPEG, 92, os);
            os.close();
        } catch (IOException e) {
            Util.logException(TAG, e);
            // A write failure is logged and the share is dropped without a message to the user.
            return;
        }
        Intent i = shareIntent("image/*");
        // Uri.fromFile gives the receiving app a file uri for the cached JPEG.
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startInApp(i, Constants.INSTAGRAM_PACKAGE_NAME, Constants.INTENT_ID_SHARE_TO_INSTAGRAM, "Instagram");
    }

    private void startInApp(Intent i, String packageName, int requestCode, String appName) {
        // Setting the package sends the intent to that one app.
        i.setPackage(packageName);
        // resolveActivity is checked first, since starting an intent that nothing handles throws
        // ActivityNotFoundException.
        if (i.resolveActivity(getActivity().getPackageManager()) == null) {
            Util.shortToast(appName + " is not installed.");
        } else {
            startActivityForResult(i, requestCode);
        }
    }

    /** The new room image from the camera (request 1, file path in prefs) or the library (2). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored, and so is any other request code, such as the Twitter and
        // Instagram shares started above.
        if (resultCode != Activity.RESULT_OK
                || (requestCode != Constants.INTENT_ID_TAKE_PHOTO && requestCode != Constants.INTENT_ID_CAMERA_ROLL)) {
            return;
        }
        if (requestCode == Constants.INTENT_ID_TAKE_PHOTO) {
            // The camera wrote its photo to the path kept in prefs under
            // SHARED_PREFS_CURRENT_ROOM_PATH; the library's result carries a uri in data instead.
            new ThumbnailTask(getActivity(), new File(AppState.INSTANCE.getPrefs().getString(Constants.SHARED_PREFS_CURRENT_ROOM_PATH, "")),
                    false, -1, -1, 300, new RoomImageCallback()).execute();
        } else {
            new ThumbnailTask(getActivity(), data.getData(), false, -1, -1, 300, new RoomImageCallback()).execute();
        }
    }

    class RoomImageCallback implements ThumbnailTask.Callback {
        @Override
        public void thumbnailDone(Status status, File src, RawImage full, RawImage medium, RawImage square) {
            if (!status.ok()) {
                Util.shortToast("Couldn't read that picture.");
                return;
            }
            // Only the square version is uploaded; the outcome comes back to
            // onFinishedUploadOrError on this fragment.
            UploadHelper.uploadRoomImage(square, RoomSettingsFragment.this);
        }
    }

    @Override
    public void onFinishedUploadOrError(Status status, S3Uploader.UploadResult uploadResult) {
        if (status.ok()) {
            // The URL goes out as an UpdateRoom request, and done then redraws the avatar from the
            // room the server answers with.
            updateServerRoomImage(uploadResult.url);
        } else {
            Util.shortToast("Couldn't upload the picture, please try again later.");
        }
    }
}
