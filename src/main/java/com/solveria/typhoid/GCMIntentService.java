/*
 * Turns incoming push messages into one stacked status-bar notification for the app. onMessage
 * drops messages while the app is in the foreground or no user is logged in, then picks a layout
 * from the numeric "type" extra and fills an OKNotification; handleUserAction covers the
 * user-event types. Every path ends in addNotification, which also keeps the recent lines in the
 * "unacked" shared preference so each new notification can list earlier ones. onCreate must run
 * first because it fetches the NotificationManager that addNotification posts through.
 */
package com.solveria.typhoid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;

public class GCMIntentService extends GCMBaseIntentService {
	public final String TAG;
	public final int APP_CATEGORY=0;
	
	private String[] mSenderIds2;
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
    	TAG = Util.getLogTag(GCMIntentService.class);
    }
    
    @Override
    protected String[] getSenderIds(Context context) {
        // Built lazily and cached, so the string resource is read only on the first call; the
        // array always holds exactly one sender id.
        if (mSenderIds2 == null) {
            mSenderIds2 = new String[] {
            		context.getString(R.string.gcm_sender_id) };
        }
        return mSenderIds2;
    }

    @Override
    protected void onError(Context context, String id) {
        OKLog.w(TAG, "onError ID: " + id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the service's lifetime; addNotification relies on it being set here before any
        // message is handled.
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //makes the OKLog to actually print messages to logcat
        OKLog.useAndroidLog = true;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        OKLog.w(TAG, "onRegistered ID: " + registrationId);
        // The registration id is handed to AppState for storage; unregistering only logs and
        // leaves that stored token untouched.
        AppState.setGcmToken(this, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        OKLog.w(TAG, "onUnregistered ID: " + registrationId);
    }
    
    /**
     * Value holder passed from the message handlers to addNotification, where an unset field (0 or
     * null) means the builder default is kept, and defaults of 0 means DEFAULT_ALL.
     */
    private class OKNotification
    {
    	String title;
    	String body;
    	String threadLine;
	    Uri sound;
	    int smallIcon;
	    Bitmap largeIcon;
	    String ticker;
	    int defaults;
    	
    }
    
    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	//if the app is already in forefront, then ignore the notification 
    	if(AppState.INSTANCE.isInited() && AppState.INSTANCE.getAppActive()) {
    		OKLog.w(TAG, "IGNORING GCM WHEN APP IS ACTIVE");
    		return;
    	}
    	
    	//if the user is not logged in, get out from here i.e.drop the notification 
    	if (!AppState.hasActiveUserOnDisk(getApplicationContext())) {
    		OKLog.w(TAG, "Dropping GCM message when not logged in");
    		return;
    	}
    	
    	// A missing "type" becomes -1, which matches no case and so takes the default chat-style
    	// branch.
    	String typeString = intent.getStringExtra("type");
    	if(typeString == null){
    		typeString = "-1";
    	}
    	int type = Integer.parseInt(typeString);
    	OKNotification notif = new OKNotification();
    	Bundle b = intent.getExtras();
        
        switch(type) {
        case 0: // Invite accepted
        	handleUserAction(intent, true, "invite_accepted");
        	break;
        case 1: // Incoming Call
            notif.title = "Incoming Call";
            if (b.containsKey("androidTitle")) {
            	notif.title = b.getString("androidTitle");
            }
            notif.body = b.getString("title");
            notif.smallIcon = R.drawable.ic_stat;
            // The doorbell flag chooses between two raw resource ids for the ringtone; both URIs
            // are addressed by numeric id under this package.
            if (b.containsKey("doorbell") && b.getBoolean("doorbell")) {
            	notif.sound = Uri.parse("android.resource://" + getPackageName() +
            						 "/2131099648");
            } else {
            	notif.sound = Uri.parse("android.resource://" + getPackageName() +
            							"/2131099651");
            }
            // Only lights are requested here, so the DEFAULT_ALL fallback in addNotification is
            // not used for calls.
            notif.defaults = Notification.DEFAULT_LIGHTS;
            // The plain body becomes the inbox line, unlike other types that wrap the title in
            // bold.
            notif.threadLine = notif.body;
            notif.ticker = notif.body;
            Intent incomingCallIntent = new Intent(this, MainActivity.class);
            if (b.containsKey("roomId"))
            {
            	incomingCallIntent.putExtra("roomId", b.getString("roomId"));
            	incomingCallIntent.putExtra("mixpanelEvent", "call");
            }
            incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            incomingCallIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            addNotification(notif, intent, incomingCallIntent);
            break;
        case 2: // Contact Sign-Up
        	handleUserAction(intent, true, "contact_signup");
        	break;
        case 3: // Invite from another user
        	// Fetches the sender's avatar bitmap synchronously on the service's worker thread
        	// before the notification is built.
        	notif.largeIcon = Util.getBitmapFromURL(
    				AvatarCache.INSTANCE.getAvatarUrl(getApplicationContext(),
    										   b.getString("userId")));
    		notif.smallIcon = R.drawable.ic_stat;
    		notif.body = b.getString("title");
    		notif.title = "SolveRia";
    		notif.ticker = notif.body;
    		Intent inviteIntent = new Intent(this, MainActivity.class);
    		if (b.containsKey("roomId"))
            {
    			inviteIntent.putExtra("roomId", b.getString("roomId"));
    			inviteIntent.putExtra("mixpanelEvent", "invited_room");
            }
    		// Only the presence of "p" matters; its value is never read.
    		if (b.containsKey("p"))
            {
    			inviteIntent.putExtra("isPendingRoom", true);
            }
    		inviteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		inviteIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		addNotification(notif, intent, inviteIntent);
    		break;
        case 5: // Content fullscreen notification
        	String title = b.getString("title");
    		String text = b.getString("text");
    		notif.largeIcon = Util.getBitmapFromURL(
    				AvatarCache.INSTANCE.getAvatarUrl(getApplicationContext(),
    										   b.getString("userId")));
    		notif.smallIcon = R.drawable.ic_stat;
    		notif.body = text;
    		notif.title = title;
    		// The ticker joins title and text with a space; no threadLine is set, so
    		// addNotification stores this ticker as the inbox line.
    		notif.ticker = title + " " + text;
    		
    		Intent contentIntent = new Intent(this, MainActivity.class);
    		
    		if (b.containsKey("roomId"))
            {
    			contentIntent.putExtra("roomId", b.getString("roomId"));
    			contentIntent.putExtra("mixpanelEvent", "content_fullscreen");
            	
            }
    		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		addNotification(notif, intent, contentIntent);
    		break;
    	case 7: // Friend added
    		handleUserAction(intent, true, "added_friend");
    		break;
    	case 8: // user is online notification
    		handleUserAction(intent, true, "user_online");
    		break;
    	case 13: // Join request
    		notif.title = b.getString("title");
    		notif.body = b.getString("text");
    		notif.smallIcon = R.drawable.ic_stat;
    		Intent joinRequestIntent = new Intent(this, MainActivity.class);
            if (b.containsKey("roomId"))
            {
            	joinRequestIntent.putExtra("roomId", b.getString("roomId"));
            	joinRequestIntent.putExtra("mixpanelEvent", "join_request");
            }
            notif.sound = Uri.parse("android.resource://" + getPackageName() +
					 				"/2131099650");
    		notif.ticker = notif.title + " " + notif.body;
    		notif.threadLine = "<b>" + notif.title + "</b> " + notif.body;
    		joinRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		joinRequestIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		addNotification(notif, intent, joinRequestIntent);
    		// Returns rather than breaks, which ends onMessage the same way since nothing follows
    		// the switch.
    		return;
    	case 14: // Join request approved
    		notif.title = b.getString("title");
    		notif.body = b.getString("text");
    		notif.smallIcon = R.drawable.ic_stat;
    		Intent joinApprovedIntent = new Intent(this, MainActivity.class);
            if (b.containsKey("roomId"))
            {
            	joinApprovedIntent.putExtra("roomId", b.getString("roomId"));
            	joinApprovedIntent.putExtra("mixpanelEvent", "join_request_approved");
            }
            notif.sound = Uri.parse("android.resource://" + getPackageName() +
					 				"/2131099650");
    		notif.ticker = notif.title + " " + notif.body;
    		notif.threadLine = "<b>" + notif.title + "</b> " + notif.body;
    		joinApprovedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		joinApprovedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		addNotification(notif, intent, joinApprovedIntent);
    		return;
    	// Type 4 only adds a custom sound, then runs the default handling unchanged.
    	case 4:
        	notif.sound = Uri.parse("android.resource://" + getPackageName() +
        			 			 "/2131099650");
        	// falls through to the common handling below
        default:
        	notif.title = b.getString("title");
    		notif.body = b.getString("text");
    		notif.smallIcon = R.drawable.ic_stat;
    		notif.largeIcon = Util.getBitmapFromURL(
    				AvatarCache.INSTANCE.getAvatarUrl(getApplicationContext(),
    										   b.getString("userId")));
    		boolean showColon =
    				b.getString("ic", "false").equals("true");
    		String colon = (showColon ? ": " : " ");
    		notif.ticker = notif.title + colon + notif.body;
    		notif.threadLine = "<b>" + notif.title + "</b>" + colon + notif.body;
    		Intent chatIntent = new Intent(this, MainActivity.class);
    		if (b.containsKey("roomId"))
            {
    			chatIntent.putExtra("roomId", b.getString("roomId"));
    			chatIntent.putExtra("mixpanelEvent", "call");
            }
    		chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		chatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		addNotification(notif, intent, chatIntent);
        }
    }

    /**
     * Shared by the user-event types (0, 2, 7, 8), all of which pass true, so the tap opens the
     * buddy list for the given user id with the event name attached.
     */
    private void handleUserAction(Intent intent, boolean openBuddyList, String mixpanelEvent) {
    	OKNotification notif = new OKNotification();
    	Bundle b = intent.getExtras();
		notif.title = b.getString("title");
		notif.body = b.getString("text");
		notif.smallIcon = R.drawable.ic_stat;
		notif.largeIcon = Util.getBitmapFromURL(
				AvatarCache.INSTANCE.getAvatarUrl(getApplicationContext(),
										   b.getString("userId")));
		notif.ticker = notif.title + " " + notif.body;
		notif.threadLine = "<b>" + notif.title + "</b> " + notif.body;
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		if (openBuddyList) {
			resultIntent.putExtra("buddyList", true);
			resultIntent.putExtra("userId", b.getString("userId"));
			resultIntent.putExtra("mixpanelEvent", mixpanelEvent);
		} 
		addNotification(notif, intent, resultIntent);
    }

    
    private void addNotification(OKNotification notif, Intent intent, Intent resultIntent) 
    {
    	JSONArray notifs, newNotifs;
    	
    	SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Lines of earlier notifications not yet cleared, kept as a JSON array string; null means
        // there are none.
        String notifStr = prefs.getString("unacked", null);
        
        if(notifStr != null) {
        	try {
				notifs = new JSONArray(notifStr);
			} catch (JSONException e1) {
				// An unreadable stored value is replaced by an empty array, which is then handled
				// like the no-history case below.
				notifs = new JSONArray();
			}
        } else {
        	notifs = null;
        }
        
        Context context = getApplicationContext();
        NotificationCompat.Builder mb = new NotificationCompat.Builder(context);
    	
    	String unseenStr = intent.getStringExtra("unseenCount");
    	if(unseenStr == null){
    		unseenStr = "0";
    	}
    	// The unseen count sets the badge number and drives the "more" summary; a missing extra
    	// counts as 0.
    	int unseen = Integer.parseInt(unseenStr);
    	
    	mb.setAutoCancel(true);
    	mb.setNumber(unseen);
    	
    	if(notif.smallIcon != 0)
    		mb.setSmallIcon(notif.smallIcon);
    	if(notif.largeIcon != null)
    		mb.setLargeIcon(notif.largeIcon);
    	if(notif.defaults != 0)
    		mb.setDefaults(notif.defaults);
        else
        	mb.setDefaults(Notification.DEFAULT_ALL);
        
        if(notif.title != null)
        	mb.setContentTitle(notif.title);
    	if(notif.body != null)
    		mb.setContentText(notif.body);
    	if(notif.sound != null)
    		mb.setSound(notif.sound);
        mb.setTicker(notif.ticker);
        
        
        // With history, an inbox-style view lists the stored lines plus the new one; without
        // history a plain notification is shown and the new list starts empty.
        if(notifs != null && notifs.length() != 0) {
        	
        	NotificationCompat.InboxStyle is = new NotificationCompat.InboxStyle();
        	// At exactly 5 stored lines the oldest (index 0) is left out of the copy, so after the
        	// new line is appended the stored list stays at 5.
        	boolean limitReached = (notifs.length() == 5);
        	
        	newNotifs = new JSONArray();
        	for(int i = 0; i < notifs.length(); i++) {
        		try {
					is.addLine(Html.fromHtml(notifs.getString(i)));
					if(!(i == 0 && limitReached))
						newNotifs.put(notifs.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	if(notif.threadLine != null)
        		is.addLine(Html.fromHtml(notif.threadLine));
        	else
        		is.addLine(notif.ticker);
        	is.setBigContentTitle("SolveRia Notifications");
        	
        	// Summarises what the inbox can't show: with 5 stored lines and unseen 9, six lines
        	// are shown and the summary reads "and 3 more".
        	if(unseen > notifs.length() + 1) {
        		is.setSummaryText("and " + (unseen - notifs.length() - 1) + " more");
        	}
        	mb.setStyle(is);
        	notifs = newNotifs;
        }
        else
        	notifs = new JSONArray();
        
        PendingIntent resultPendingIntent;
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
        // always carries the newest message's extras.
        resultPendingIntent =
            PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
        );
        
        mb.setContentIntent(resultPendingIntent);
        
		Intent intentDelete = new Intent();
		intentDelete.setAction("com.solveria.typhoid.action.NOTIFICATIONS_DELETED");
        
        // Fires a broadcast with the notifications-deleted action when the user dismisses the
        // notification.
        PendingIntent pinding = PendingIntent.getBroadcast(getApplicationContext(), 1, intentDelete, 0);
        mb.setDeleteIntent(pinding);
        
        // Bold thread lines are stored when present so later inbox views render them through
        // Html.fromHtml; otherwise the ticker text is stored.
        if(notif.threadLine != null)
        	notifs.put(notif.threadLine);
        else
        	notifs.put(notif.ticker);
        editor.putString("unacked", notifs.toString());
        editor.commit();
        
        Notification n = mb.build();
        // Custom LED colour with 300 ms on and 1000 ms off.
        n.ledARGB = 0xFFFF6D50;
        n.ledOffMS = 1000;
        n.ledOnMS = 300;
    	// A fixed id of 0 means each new notification replaces the previous one instead of adding
    	// another.
    	this.mNotificationManager.notify(0, n);
    }
}
