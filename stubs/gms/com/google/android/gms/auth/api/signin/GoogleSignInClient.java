// Stands in for Google Play services (sign-in client): its sign-in intent is answered by no
// activity, so nobody is signed in by itself; sign-out and revoke have nothing to clear.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public void signOut() {
	}

	public void revokeAccess() {
	}
}
