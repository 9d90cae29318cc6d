package com.belvibex.coisas;

/**
 * Receives the social login request's text result, an error code and the socialNetwork name.
 */
public interface CallbackSocialLogin {
	public void onTaskCompleted(String result, int errorMessage,
			String socialNetwork);
}
