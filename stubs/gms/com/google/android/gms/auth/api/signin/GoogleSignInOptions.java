// Stands in for Google Play services (sign-in options): the options are accepted and change
// nothing, since the account comes whole from the result intent.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static class Builder {

		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestServerAuthCode(String serverClientId) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestProfile() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
