// Stands in for Google Play services (sign-in account): the signed-in Google account's details.
// It travels in a sign-in result intent as the Serializable extra GoogleSignIn.EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {

	private final String email;
	private final String displayName;
	private final String givenName;
	private final String familyName;
	private final String serverAuthCode;

	public GoogleSignInAccount(String email, String displayName, String givenName, String familyName,
			String serverAuthCode) {
		this.email = email;
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.serverAuthCode = serverAuthCode;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
