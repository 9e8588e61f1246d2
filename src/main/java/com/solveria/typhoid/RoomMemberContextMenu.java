/*
 * Builds and handles the long-press menu for one member of a room's member list.
 * onCreateContextMenu looks up the pressed contact through the listener and stores it in
 * mSelectedRoomMember. It adds items based on whether the member is the current user, whether the
 * room is a group room, whether the viewer has admin access, and whether the member is pending or
 * blocked. onContextItemSelected matches the chosen item id against MenuOptions ordinals and acts
 * on that stored member, so it depends on onCreateContextMenu having run first. Server changes go
 * through PicklebackClient calls whose callbacks update mRoom and ask the listener to reload.
 */
package com.solveria.typhoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;

/**
 * Context menu that appears when clicking on or holding a room member
 */
public class RoomMemberContextMenu implements View.OnCreateContextMenuListener {

	/**
	 * Starting value for item order; if order still equals this after building, no item was added.
	 */
	private static final int INITIAL_ORDER = 1;

	private static final String TAG = Util.getLogTag(RoomMemberContextMenu.class);

	/**
	 * Supplied by the owning list: maps an adapter position to a contact, refreshes the view after
	 * a change, and provides the fragment used for dialogs and navigation.
	 */
	public interface RoomMemberContextMenuListener {
		Contact getContactAt(int position);
		void reload();
		Fragment getFragment();
	}

	// Ordinals are used as the menu item ids.
	enum MenuOptions {VIEW_PROFILE_ID, SUMMON_USER_ID, REMOVE_FROM_ROOM_ID, 
		/**
		 * Menu building and selection both read ordinal(), so reordering these constants changes
		 * both sides together.
		 */
		UNBLOCK_USER_ID, REPORT_USER_ID, BLOCK_USER_ID, LEAVE_ROOM_ID, CANCEL_ID, SET_ADMIN_ID, REMOVE_ADMIN_ID};
		
	private RoomMemberContextMenuListener mListener;
	/**
	 * Set each time a menu is built and read later by onContextItemSelected and the dialog and RPC
	 * callbacks; it keeps pointing at the last member whose menu was built.
	 */
	private Contact mSelectedRoomMember;
	protected Fragment mFragment;
	protected Room mRoom;


	public RoomMemberContextMenu(Room room, RoomMemberContextMenuListener listener){
		this.mRoom = room;
		this.mListener = listener;
		// The fragment is fetched once here, so the listener must already be able to return it at
		// construction time.
		this.mFragment = mListener.getFragment();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (menuInfo == null) {
			OKLog.i(TAG, "ignoring click on element with no menu info");
			return;
		}
		// The cast assumes the menu comes from an AdapterView, whose info carries the pressed
		// row's position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Contact c = mListener.getContactAt(info.position);
		if (c == null) {
			OKLog.i(TAG, "ignoring click on element with no contact");
			return;
		}
		mSelectedRoomMember =  c;
		// Incremented after each add, so items get orders 1, 2, 3 and so on in the order they are
		// added.
		int order = INITIAL_ORDER;
		// The title is set before the room check, so when no room is loaded the menu shows only
		// this header.
		menu.setHeaderTitle(c.getDisplayName());
		

		if (mRoom == null) {
			OKLog.w(TAG, "Cannot create context menu. Room not loaded");
			logRoomNotLoaded();
			return;
		}
		
		// The user's own row offers only Leave Room; the equals call requires getMyId to be
		// non-null.
		if (AppState.INSTANCE.getMyId().equals(c.getUserId())){
			menu.add(0, MenuOptions.LEAVE_ROOM_ID.ordinal(), order++, "Leave Room");
		} else {			
			boolean isGroupRoom = mRoom.isGroupRoom();
			boolean isAdmin = mRoom.hasAdminAccess();
			final String userId = c.getUserId();

			if (!mRoom.isPendingContact(c)){
				menu.add(0, MenuOptions.VIEW_PROFILE_ID.ordinal(), order++, "View Profile");
			}
			if (isGroupRoom) {
				// Summoning requires that the member is neither a pending contact nor a pending
				// user.
				if (!mRoom.isPendingContact(c) && !mRoom.isPendingUser(userId)) {
					menu.add(0, MenuOptions.SUMMON_USER_ID.ordinal(), order++, "Summon "+mRoom.getFirstName(userId));
				}
				if (isAdmin) {
					// Removal needs admin access, and the creator is never offered for removal.
					if (!userId.equals(mRoom.getCreatorId())){
						menu.add(0, MenuOptions.REMOVE_FROM_ROOM_ID.ordinal(), order++, "Remove from Room");						
					}						
					// The creator and broadcaster cannot lose admin. Example: if the creator is an
					// admin, the first test fails on the creator check and the second fails
					// because they are already an admin, so neither admin item appears.
					if (mRoom.isAdmin(userId) && !userId.equals(mRoom.getCreatorId()) && !userId.equals(mRoom.getBroadcasterId())){
						menu.add(0, MenuOptions.REMOVE_ADMIN_ID.ordinal(), order++, "Remove Room Admin");
					} else if (!mRoom.isAdmin(userId) && !mRoom.isPendingContact(c) && !mRoom.isPendingUser(userId)) {
						menu.add(0, MenuOptions.SET_ADMIN_ID.ordinal(), order++, "Set Room Admin");
					}
				} 
				// Report and block/unblock are shown to any viewer, admin or not, for group-room
				// members who are not pending contacts and not the creator; the current block list
				// decides between Block and Unblock.
				if (!mRoom.isPendingContact(c) && !userId.equals(mRoom.getCreatorId())) {
					menu.add(0, MenuOptions.REPORT_USER_ID.ordinal(), order++, "Report User");
					boolean isBlocking = AppState.INSTANCE.isBlockingUserId(userId);
					if (isBlocking) {
						menu.add(0, MenuOptions.UNBLOCK_USER_ID.ordinal(), order++, "Unblock User");
					} else {
						menu.add(0, MenuOptions.BLOCK_USER_ID.ordinal(), order++, "Block User");
					}
				}
			}			
		}
		
		// Cancel is added only after another item. Example: a non-pending member of a non-group
		// room gets View Profile at order 1 and Cancel at 2, while a pending contact there gets no
		// items and no Cancel.
		if (order != INITIAL_ORDER) {
			menu.add(0, MenuOptions.CANCEL_ID.ordinal(), order++, "Cancel");
		}

	}



	/**
	 * Returns true only when the id matches a handled option; CANCEL_ID and any foreign id fall
	 * through to false. mRoom and mSelectedRoomMember are dereferenced here without null checks.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = false;

		if (item.getItemId() == MenuOptions.VIEW_PROFILE_ID.ordinal()) {
			NotificationCenter.fire("a_roomShowContactCard",mRoom.getId(), mSelectedRoomMember.getUserId(), mFragment);	
			retval = true;
		} 
		else if (item.getItemId() == MenuOptions.SUMMON_USER_ID.ordinal()) {
			NotificationCenter.fire("a_roomSummonUser",mRoom.getId(), mSelectedRoomMember.getUserId(), null);	
			retval = true;
		} 
		else if (item.getItemId() == MenuOptions.SET_ADMIN_ID.ordinal()) {
			// The id is captured before the async call, so the callback updates the member that
			// was chosen even if another menu replaces mSelectedRoomMember in the meantime.
			final String adminUserId = mSelectedRoomMember.getUserId();
			Pickleback.SetRoomAdminRequest sraq = Pickleback.SetRoomAdminRequest.newBuilder()
					.setIsAdmin(true).setUserId(mSelectedRoomMember.getUserId()).build();
			PicklebackClient.INSTANCE.SetRoomAdmin(mRoom.getId(),sraq,new Rpc.Callback<Pickleback.EmptyResponse>(){
				@Override
				public void done(Status status,Pickleback.EmptyResponse response) {				
					if (!status.ok()) {
						Util.shortToast("There was a problem adding that user as an admin.  Please try again later.");
					} else if (mRoom != null) {	
						Util.shortToast("Set user as admin");
						// The local admin list changes only after the server reports success;
						// reload then redraws the list.
						mRoom.getAdminIds().add(adminUserId);
						mListener.reload();
					} else {
						OKLog.w(TAG, "Cannot set room admin. Room not loaded");
						logRoomNotLoaded();
					}						
				}
			});		
			retval = true;
		} 	
		else if (item.getItemId() == MenuOptions.REMOVE_ADMIN_ID.ordinal()) {
			final String adminUserId = mSelectedRoomMember.getUserId();
			Pickleback.SetRoomAdminRequest srq = Pickleback.SetRoomAdminRequest.newBuilder()
					.setIsAdmin(false).setUserId(mSelectedRoomMember.getUserId()).build();
			
			PicklebackClient.INSTANCE.SetRoomAdmin(mRoom.getId(),srq,new Rpc.Callback<Pickleback.EmptyResponse>(){
				@Override
				public void done(Status status,Pickleback.EmptyResponse response) {					
					if (!status.ok()) {
						Util.shortToast("There was a problem removing that user as an admin.  Please try again later.");
					} else if (mRoom != null) {	
						Util.shortToast("Removed user as admin");
						// Mirrors the set-admin path: the id is removed locally only after a
						// successful server call.
						mRoom.getAdminIds().remove(adminUserId);
						mListener.reload();
					} else {
						OKLog.w(TAG, "Cannot remove room admin. Room not loaded");
						logRoomNotLoaded();
					}						
				}
			});			
			retval = true;
		} else if (item.getItemId() == MenuOptions.REMOVE_FROM_ROOM_ID.ordinal()) {
			// Pending contacts are removed by their pending-contact id through the pending-invite
			// request; all other members are removed by user id.
			if (mRoom.isPendingContact(mSelectedRoomMember)){
				removePendingContactFromRoom(mSelectedRoomMember.getPendingContactId());	
			} else {
				removePendingUserFromRoom(mSelectedRoomMember.getUserId());		
			}			
			retval = true;
		}else if (item.getItemId() == MenuOptions.REPORT_USER_ID.ordinal()) {
			onReportClicked();
			retval = true;
		}else if (item.getItemId() == MenuOptions.BLOCK_USER_ID.ordinal()) {
			AppState.INSTANCE.blockUser(mSelectedRoomMember.getUserId(),null);
			retval = true;
		}
		else if (item.getItemId() == MenuOptions.UNBLOCK_USER_ID.ordinal()) {
			AppState.INSTANCE.unblockUser(mSelectedRoomMember.getUserId(),null);
			retval = true;
		}
		else if (item.getItemId() == MenuOptions.LEAVE_ROOM_ID.ordinal()) {
			onLeaveRoomClicked();
			retval = true;
		}

		return retval;
	}
	/**
	 * Reports a Throwable through Util.logException, in addition to the warning each caller logs.
	 */
	private void logRoomNotLoaded() {
		Util.logException(new Throwable("Room not loaded")); 
	}

	private void onLeaveRoomClicked() {
		if (mRoom == null) {
			OKLog.w(TAG, "Cannot leave room. Room not loaded");
			logRoomNotLoaded();	
		} else if (mRoom.isGroupRoom()) {
			new AlertDialog.Builder(mFragment.getActivity())
			.setTitle("Leave Chat")
			.setMessage("To enter this chat again, you'll need to be reinvited.")
			.setPositiveButton("Leave",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					leaveRoom();
				}})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
				}})
			.show();
		} else {
			leaveRoom();
		}		
	}


	/**
	 * After leaving, popBackStack with a null name and POP_BACK_STACK_INCLUSIVE clears every
	 * back-stack entry, and a_roomExit is fired with the room id.
	 */
	private void leaveRoom() {
		AppState.INSTANCE.leaveRoom(mRoom.getId());
		mFragment.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		NotificationCenter.fire("a_roomExit",mRoom.getId(), null, null);
	}

	private void removePendingUserFromRoom(final String userId) {
		Pickleback.RemoveRoomUserRequest rureq = Pickleback.RemoveRoomUserRequest.newBuilder()
				.setUserId(userId).build();

		PicklebackClient.INSTANCE.RemoveRoomUser(mRoom.getId(), rureq, new Rpc.Callback<Pickleback.EmptyResponse>() {
			@Override
			public void done(Status status, Pickleback.EmptyResponse response) {
				if (!status.ok()) {
					Util.shortToast("There was a problem removing that member. Please try again later.");
				} else if (mRoom != null) {
					Util.shortToast("Removed");
					// Drops the member locally only after the server confirms the removal.
					mRoom.removeRoomMember(userId);
					mListener.reload();
				} else {
					OKLog.w(TAG, "Cannot remove room members. Room not loaded");
					logRoomNotLoaded();
				}
			}            
		});
	}
	private void removePendingContactFromRoom(String pendingContactId) {
		final Pickleback.RoomRemovePendingInviteRequest req =
				Pickleback.RoomRemovePendingInviteRequest.newBuilder().
				setRemoveId(pendingContactId).
				build();
		PicklebackClient.INSTANCE.RoomRemovePendingInvite(mRoom.getId(),req, 
				new Rpc.Callback<Pickleback.RoomRemovePendingInviteResponse>() {
			@Override
			public void done(Status status, Pickleback.RoomRemovePendingInviteResponse response) {
				if (status.ok()) {
					Util.shortToast("Removed");
					// Here the room is refreshed from the room returned in the response, rather
					// than edited locally.
					mRoom.updateData(response.getRoom(),true);
					mListener.reload();										
				} else {
					Util.shortToast("There was a problem removing that user. Please try again later.");
				}					
			}				
		});		
	}

	private void onReportClicked() {

		// Created before the dialog so the Report handler can read its text through the closure.
		final EditText et = new EditText(mFragment.getActivity());
		AlertDialog.Builder abd =  new AlertDialog.Builder(mFragment.getActivity());
		AlertDialog ad = abd.setTitle("Report User")
				.setMessage("Please briefly explain why you are reporting this user")
				.setCancelable(true)
				.setPositiveButton("Report",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Pickleback.ReportRoomUserRequest req = Pickleback.ReportRoomUserRequest.newBuilder()
								.setUserId(mSelectedRoomMember.getUserId())
								.setReason(et.getText().toString())
								.build();
						PicklebackClient.INSTANCE.ReportRoomUser(mRoom.getId(), req, 
								new Rpc.Callback<Pickleback.EmptyResponse>() {
							@Override
							public void done(Status status, Pickleback.EmptyResponse response) {
								if (!status.ok()) {
									Util.shortToast("There was a problem reporting that user. Please try again later.");
								} else {	
									Util.shortToast("User reported");
								}		
							}                    
						});                        
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				}).create();
		Activity act = mFragment.getActivity();
		// The input field is attached after create(), with 15 dp of padding on the left and right
		// (converted by Util.getDp) and none at top or bottom.
		ad.setView(et, Util.getDp(act,15),0,Util.getDp(act,15),0);
		ad.show();
	}           
}
