/*
 * Holds helpers shared by the network sign-in classes. One sends a user's social ids for one
 * network to the backend, stores the returned friends and followers in AppState and then shows
 * that network's friends screen. The other picks the redirect URL from the build flags.
 */
package com.solveria.typhoid.networks;

import android.support.v4.app.Fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.fragment.FriendsFragment;

import java.util.List;

// shared functions for network auth variants such as TwitterAuth and FacebookAuth
public class NetworkAuth {

	private static final String TAG = Util.getLogTag(NetworkAuth.class);
	
	public static void updateUserSocialConnection(final AppState.Network network, final String myId, 
			                                         final List<String> friends, final List<String> /* nullable */ followers,
			                                         final Fragment callingFragment) {
		// The lowercased network name is sent as the request's service value and is also used in
		// the failure log.
		final String service = network.toString().toLowerCase();
		Pickleback.UserSocialRequest.Builder req = Pickleback.UserSocialRequest.newBuilder()
				                                 .setService(service)
				                                 .setSelfSocialId(myId)
				                                 .addAllFriends(friends);
		// Followers are optional; when the list is null the request carries none.
		if (followers != null) {
			req.addAllFollowers(followers);
		}
		PicklebackClient.INSTANCE.UserSocial(req.build(), new Rpc.Callback<Pickleback.UserSocialResponse>() {
			@Override
			public void done(Status status, Pickleback.UserSocialResponse response) {
				// On failure the code only logs; AppState and the screen stay unchanged.
				if (!status.ok()) {
					Util.logException(new Throwable("Updating user social graph for network " + service));
					return;
				}
				AppState.INSTANCE.updateNetworkFriends(network, response.getFriendsList());
				AppState.INSTANCE.updateNetworkFollowers(network, response.getFollowersList());
				
		        // The friends screen opens only after both lists are stored, and it is shown from
		        // callingFragment with the tag findfriends.
		        FriendsFragment fbFriendsFragment = FriendsFragment.newInstanceForNetworkFriends(network);
		        FragmentUtils.displayFragment(callingFragment, fbFriendsFragment, "findfriends", 
		        		                      R.anim.slide_left, R.anim.slide_right_out);
			}
		});	 		
	} 
    
	protected static String getRedirectUrl() {
        // The dev flag is checked first, so it wins if both flags are set; with neither flag set
        // the stage URL is used.
        if (AppState.INSTANCE.isDev) {
            return "http://dev.app.example";
        } else if (AppState.INSTANCE.isProd) {
            return "http://www.app.example";
        } else {
            return "http://stage.app.example";
        }		
	}
}
