/*
 * Passes Firebase token-refresh events to BackendService so that a changed token is sent again.
 */
package com.garteren.navigation.navigationbackendlib;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class NavigatorFirebaseInstanceIdService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		BackendService.sendTokenIfNeeded();
	}
}
