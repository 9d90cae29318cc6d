/*
 * Holds a user's profile read from a JSON object; each field keeps its default when its key is
 * missing, and the user counts as authenticated only when the encoded key is non-empty.
 */
package com.belvibex.coisas;

import org.json.JSONObject;

public class User {
	int userid = 0;
	String key = "";
	String email = "";
	String username = "";
	String name = "";
	String surname = "";

	public User() {

	}

	public User(JSONObject obj) {
		userid = obj.optInt("user_id", userid);
		email = obj.optString("email", email).toString();
		username = obj.optString("username", username).toString();
		name = obj.optString("name", name).toString();
		surname = obj.optString("surname", surname).toString();

		key = obj.optString("encoded", key).toString();
	}

	public boolean isAuthenticated() {
		return (key.length() > 0);
	}

}
