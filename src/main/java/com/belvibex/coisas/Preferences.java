/*
 * Keeps the signed-in user, the stay-signed-in flag and a categories hash in one private
 * SharedPreferences file, with an in-memory copy in fields. The constructor loads every field
 * once, setters update the field and commit it at once, and getters read only the fields, so
 * values written through another Preferences instance after construction are not seen here.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{

	static final String PREFS_NAME = "Preferences";
	static final String PREFS_CATEGORIES_HASH = "categories_hash";
	static final String PREFS_STAY_SIGNED_IN = "stay_signed_in";
	static final String PREFS_USER_ID = "user_id";
	static final String PREFS_USER_EMAIL = "user_email";
	static final String PREFS_USER_USERNAME = "user_username";
	static final String PREFS_USER_NAME = "user_name";
	static final String PREFS_USER_SURNAME = "user_surname";
	static final String PREFS_USER_KEY = "user_key";

	private String categoriesHash = "";
	/**
	 * Default used when nothing is stored yet, so a fresh install reads as staying signed in.
	 */
	private boolean staySignedIn = true;
	// User
	private int userId = 0;
	private String userEmail = "";
	private String userUsername = "";
	private String userName = "";
	private String userSurname = "";
	private String userKey = "";

	SharedPreferences settings;

	public Preferences(Context c)
	{

		settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// e.g.: if no preference is saved before, the value returned will be ""
		// because of default value
		categoriesHash = settings.getString(PREFS_CATEGORIES_HASH, categoriesHash);
		staySignedIn = settings.getBoolean(PREFS_STAY_SIGNED_IN, staySignedIn);

		userId = settings.getInt(PREFS_USER_ID, userId);
		userEmail = settings.getString(PREFS_USER_EMAIL, userEmail);
		userUsername = settings.getString(PREFS_USER_USERNAME, userUsername);
		userName = settings.getString(PREFS_USER_NAME, userName);
		userSurname = settings.getString(PREFS_USER_SURNAME, userSurname);
		userKey = settings.getString(PREFS_USER_KEY, userKey);
	}

	/**
	 * Copies each User field and commits it under its own key, as six separate synchronous
	 * commits; a null string field removes its key, so the next load reads it back as "".
	 */
	public void setUser(User user)
	{
		this.userId = user.userid;
		this.userEmail = user.email;
		this.userUsername = user.username;
		this.userName = user.name;
		this.userSurname = user.surname;
		this.userKey = user.key;

		savePreference(PREFS_USER_ID, userId);
		savePreference(PREFS_USER_EMAIL, userEmail);
		savePreference(PREFS_USER_USERNAME, userUsername);
		savePreference(PREFS_USER_NAME, userName);
		savePreference(PREFS_USER_SURNAME, userSurname);
		savePreference(PREFS_USER_KEY, userKey);
	}

	/**
	 * Returns the value just stored, not the commit result.
	 */
	public boolean setStaySignedIn(boolean stay)
	{
		this.staySignedIn = stay;
		savePreference(PREFS_STAY_SIGNED_IN, this.staySignedIn);
		return this.staySignedIn;
	}

	public boolean getStaySignedIn()
	{
		return staySignedIn;
	}

	/**
	 * Builds a new User from the cached fields on each call, so changes to the returned object are
	 * not saved.
	 */
	public User getUser()
	{
		User user = new User();

		user.userid = this.userId;
		user.email = this.userEmail;
		user.username = this.userUsername;
		user.name = this.userName;
		user.surname = this.userSurname;
		user.key = this.userKey;

		return user;
	}

	public void setCategoriesHash(String hash)
	{
		// null is stored as "", so getCategoriesHash never returns null.
		this.categoriesHash = hash == null ? "" : hash;
		savePreference(PREFS_CATEGORIES_HASH, this.categoriesHash);
	}

	public String getCategoriesHash()
	{
		return categoriesHash;
	}

	// SaveData
	private boolean savePreference(String key, String value)
	{
		// commit writes synchronously and returns whether it succeeded; the setters above do not
		// use that result.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	private boolean savePreference(String key, boolean value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	private boolean savePreference(String key, int value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

}
