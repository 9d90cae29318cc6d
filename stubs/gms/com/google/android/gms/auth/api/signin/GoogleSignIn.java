// Stands in for Google Play services (sign-in): signs nobody in by itself. The account comes
// from the result intent handed to onActivityResult, where it travels as the extra EXTRA_ACCOUNT;
// an intent without one (or no intent) gives a failed task. No account is ever cached.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

	/** The result intent extra holding the signed-in GoogleSignInAccount. */
	public static final String EXTRA_ACCOUNT = "googleSignInAccount";

	/** The status code of a sign-in that was cancelled or gave no account. */
	private static final int SIGN_IN_CANCELLED = 12501;

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return null;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		GoogleSignInAccount account = data == null ? null
				: (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
		if (account == null) {
			return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED, "no account"));
		}
		return new Task<GoogleSignInAccount>(account, null);
	}
}
