package com.belvibex.coisas;

/**
 * Receives the social login token, an error code and the socialNetwork name.
 */
public interface CallbackSocialLogin {
	public void onTaskCompleted(String authToken, int errorMessage,
			String socialNetwork);
}
