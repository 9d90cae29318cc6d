/*
 * Runs the startup screen: on each start it asks the server for client details and compares the
 * returned categories hash with the stored one. If they differ, it downloads and stores the
 * category tree; otherwise it goes straight to the main screen. The update-check callback chooses
 * the path, and categoriesHash carries the server value across to the categories callback, so the
 * check must finish before the download runs. The categories task replaces the local categories
 * and passes on only the inserted count; its callback saves the new hash only when that count is
 * above zero. Separately, onCreate registers the device for push messages when no stored
 * registration id matches the current version code.
 */
package com.belvibex.coisas;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	
	/**
	 * Kept as fields so onStop can cancel whichever request is still running.
	 */
	CategoriesUpdateTask categoriesUpdateTask;
	
	GetJSONResults checkForUpdatesTask;
	
	private View progressContent;
	private TextView progressText;
	
	/**
	 * Categories MD5 hash returned by the checks for updates call.
	 */
	private String categoriesHash = "";
	
	/**
	 * Categories to insert in the database.
	 */
	List<ContentValues> dbCats;
	
	/**
	 * Name of the preferences file and the keys holding the push registration id and the version
	 * code it was saved under.
	 */
	public static final String GCM_PREFERENCE = "GCM_PREFERENCE";
	public static final String PROPERTY_REG_ID = "GCM_REGISTERED";
	/**
	 * Comparing this stored version code with the current one makes a newly installed version
	 * register again.
	 */
	private static final String PROPERTY_APP_VERSION = "GCM_APP_VERSION";
	
	GoogleCloudMessaging gcm;
	Context context;
	
	String device_name;
	String device_lang;
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set on the background thread in registerInBackground and read later by registerGCMCallback
	 * when it stores the id.
	 */
	String regid; // notification token id
	
	SharedPreferences prefs;
	
	AtomicInteger msgId = new AtomicInteger();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		progressContent = findViewById(R.id.progress_bar_content);
		progressText = (TextView)findViewById(R.id.progress_bar_text);
		
        // The version name only feeds the label; if the lookup fails, the stack trace is printed
        // and the screen still loads.
        try
        {
   			PackageInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	((TextView)findViewById(R.id.app_version)).setText(appInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		getSupportActionBar().hide();
		
        // get device info
        context = getApplicationContext();
        device_name = Utils.getDeviceName();
        device_lang = Locale.getDefault().getLanguage();
        
        Utils.LogDebug("DEVICE NAME", "" + device_name);
        Utils.LogDebug("DEVICE LANG", "" + device_lang);
        
        // sets gcm
        Utils.LogDebug("GCM", "GCM started");
        gcm = GoogleCloudMessaging.getInstance(this);
        // getRegistrationId returns an empty string when nothing is stored, when the version code
        // changed or on any exception, and each of these leads to a new registration.
        regid = getRegistrationId(context);
        
        if(regid.length() == 0)
        {
        	registerInBackground();
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		gaTracker.checkReferrer(getIntent().getData());
		
		db.deleteOldestViewed();
		
		// Runs on every onStart, so coming back to this screen after onStop repeats the whole
		// check.
		checkForUpdates();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// A cancelled task is simply dropped; the next onStart begins again from checkForUpdates.
		if (checkForUpdatesTask != null) {
			checkForUpdatesTask.cancel(true);
		}
		
		if (categoriesUpdateTask != null) {
			categoriesUpdateTask.cancel(true);
		}
	}
	
	/**
	 * Check for categories updates.
	 */
	private void checkForUpdates() {
		progressText.setText(R.string.searching_for_updates);
		progressContent.setVisibility(View.VISIBLE);
		
		checkForUpdatesTask = new GetJSONResults(this, false, checkForUpdatesCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		checkForUpdatesTask.execute(new String[] { "action", "client_details" });
	}
	
	private void updateCategories() {
		progressText.setText(R.string.updating_categories);
		progressContent.setVisibility(View.VISIBLE);
		
		categoriesUpdateTask = new CategoriesUpdateTask(this, false, categoriesUpdateCallback, GetJSONResults.DEFAULT_BUFFER_SIZE);
		categoriesUpdateTask.execute(new String[] { "action", "return_categories" });
	}
	
	/**
	 * Overrides onPostExecute so the JSON is parsed and written to the database first, and the
	 * parent receives only the inserted count as a string, which categoriesUpdateCallback then
	 * reads as a number.
	 */
	private class CategoriesUpdateTask extends GetJSONResults {
		public CategoriesUpdateTask(Context context, boolean showLoadingDialog, Callback callback, int bufferSize) {
			super(context, showLoadingDialog, callback, bufferSize);
		}
		
		@Override
		public void onPostExecute(String result) {
			// Stays 0 for an empty result or a JSON error, and the callback treats 0 as failure.
			int categoriesAdded = 0;
			
			if (!Utils.isEmpty(result)) {
				JSONArray jsonArr;
				try {
					// Existing categories are deleted before the response is parsed, so if parsing
					// throws, the table stays empty and the count stays 0.
					db.deleteCategories();
					
					jsonArr = new JSONArray(result);
					
					// Rebuilt on each run; readCategories fills it through addCategory before the
					// single batch insert.
					dbCats = new ArrayList<ContentValues>();
					
					readCategories(jsonArr);
					
					categoriesAdded = db.addCategories(dbCats);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			super.onPostExecute(String.valueOf(categoriesAdded));
		}
		
		/**
		 * Walks the tree depth-first, adding each object before its children, so parents come
		 * before their descendants in dbCats. For example, [{id 1, children [{id 2}]}, {id 3}]
		 * gives the order 1, 2, 3.
		 */
		private void readCategories(JSONArray arr) {
			if (!Utils.isEmpty(arr)) {
				int l = arr.length();
				for (int i = 0; i < l; i++) {
					JSONObject obj = arr.optJSONObject(i);
					addCategory(new Category(obj));
					
					if (obj.has("children") && obj.optJSONArray("children") != null) {
						readCategories(obj.optJSONArray("children"));
					}
				}
			}
		}
		
		/**
		 * Entries whose id is 0 are skipped, and they do not count toward the inserted total.
		 */
		private void addCategory(Category category) {
			if (category.id != 0) {
				ContentValues values = new ContentValues();
				
				values.put("id", category.id);
				values.put("parent_id", category.parentId);
				values.put("name_pt", category.namePT);
				values.put("name_en", category.nameEN);
				values.put("adult", category.adult);
				values.put("rank", category.rank);
				
				dbCats.add(values);
			}
		}
	}
	
	/**
	 * finish removes the splash screen from the back stack, so Back from the main screen does not
	 * return here.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Try again restarts from the update check, even when the failure happened during the category
	 * download.
	 */
	private void showErrorDialog(int errorMessageId) {
		MessageDialog dialog = new MessageDialog(this, errorMessageId);
		
		dialog.setButtonOK(R.string.button_try_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				checkForUpdates();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Callback for the check for updates task.
	 */
	private Callback checkForUpdatesCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessageId) {
			// The progress bar is hidden before branching, so it stays hidden if an empty result
			// matches neither branch below.
			progressContent.setVisibility(View.INVISIBLE);

			if (errorMessageId > 0) {
				showErrorDialog(errorMessageId);
			}
			else {
				// An empty result with no error id starts neither the update nor the main screen.
				if (!Utils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						// If the key is absent, categoriesHash keeps whatever it held before, for
						// example the value from an earlier attempt in this activity.
						if (json.has("categories_md5")) {
							categoriesHash = json.optString("categories_md5", "").toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Downloads only when the server hash is non-empty and differs from the stored
					// one. On a first launch with no stored hash, any non-empty server hash
					// triggers the update; an equal hash goes straight to the main screen.
					if (!Utils.isEmpty(categoriesHash) && !categoriesHash.equals(preferences.getCategoriesHash())) {
						updateCategories();
					}
					else {
						startMainActivity();
					}
				}
			}
		}
	};
	
	/**
	 * Callback for the categories task.
	 */
	private Callback categoriesUpdateCallback = new Callback() {
		@Override
		public void onTaskCompleted(String result, int errorMessageId) {
			progressContent.setVisibility(View.INVISIBLE);

			if (errorMessageId > 0) {
				showErrorDialog(errorMessageId);
			}
			else {
				boolean categoriesAdded = false;
				
				try {
					// result is the count string produced by CategoriesUpdateTask.onPostExecute; a
					// non-number falls through as "not added".
					Integer res = Integer.valueOf(result);
					if (res != null && res.intValue() > 0) {
						categoriesAdded = true;
					}
				} catch (NumberFormatException e) {
					// Error converting categories count to int.
					e.printStackTrace();
				}

				if (categoriesAdded) {
					// The hash is saved only after a successful insert, so a failed download is
					// attempted again on the next launch.
					preferences.setCategoriesHash(categoriesHash);
					startMainActivity();
				}
				else {
					// Unlike a request error, an empty insert offers no retry; dismissing the
					// message closes the activity.
					showErrorMessage(R.string.generic_error_message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
		}
	};
	
	// notifications
	private Callback registerGCMCallback = new Callback() {
		
		@Override
		public void onTaskCompleted(String result, int errorMessage) {
			// The id is stored only when the server answers with status ok and a network is
			// connected; otherwise nothing is saved and the next launch registers again.
			if (result != null && result.length() > 0) {
				try {
					JSONObject jObj = new JSONObject(result);
					
					// getString throws JSONException when status is missing, and the catch below
					// absorbs it, so nothing is stored.
					if (jObj.getString("status").equals("ok")) {
						ConnectivityManager connec = (ConnectivityManager) getSystemService(
								Context.CONNECTIVITY_SERVICE);
						// Check if wifi or mobile network is available or
						// not. If any of them is
						// available or connected then it will return true,
						// otherwise false;
						if (Utils.IsInternetOn(connec)) {
							// registration succeeded
							storeRegistrationId(context, regid);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
		
	// Retrieve the device's notification registration ID if there is one.
	private String getRegistrationId(Context context) {
		SharedPreferences prefs;
		String registrationId;
		try {
			prefs = getSharedPreferences(GCM_PREFERENCE, Context.MODE_PRIVATE);
			registrationId = prefs.getString(PROPERTY_REG_ID, "");
			
			if (registrationId.length() == 0) {
				Utils.LogDebug("GCM", "Not Saved in preferences yet");
				return "";
			}
			
			// Defaults to 0 when no version code was saved.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
			
			int currentVersion = getAppVersion(this);
			if (registeredVersion != currentVersion) {
				return "";
			}
			
			Utils.LogDebug("GCM", "Saved in preferences: " + registrationId);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		return registrationId;
	}
	
	// Stores the device's notification registration ID and the app's version
	// code in the application's shared
	// preferences.
	private void storeRegistrationId(Context context, String regId) {
		try {
			int appVersion = getAppVersion(this);
			
			SharedPreferences prefs = getSharedPreferences(GCM_PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			
			editor.commit();
			
			Utils.LogDebug("GCM storeRegistrationId", "regId:" + regId + " appVersion:" + appVersion);
		} catch (Exception e) {
			Utils.LogDebug("GCM", "storeRegistrationId error");
			e.printStackTrace();
		}
	}
	
	// Get version code of the current app version
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is turned into an unchecked exception, which the callers' catch
			// blocks absorb.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	// Registers the application with GCM servers asynchronously
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Utils.LogDebug("GCM", "Start register in background...");
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					
					regid = gcm.register(SENDER_ID);
					msg = "" + regid;
					
					// send to server
					GetJSONResults regGCMTask = new GetJSONResults(context,
							false, registerGCMCallback,
							GetJSONResults.RESULTS_BUFFER_SIZE);
					// device_name and device_lang are set in onCreate before registerInBackground
					// is called, so they are filled here.
					regGCMTask.execute(new String[] { "action", "register_device", "userid", "" + user.userid,
							"deviceid", "" + regid, "device_name",
							"" + device_name, "device_lang",
							"" + device_lang });
					
					Utils.LogDebug("GCM register", " " + msg);
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
					Utils.LogDebug("GCM register error", "Error: " + msg);
				}
				Utils.LogDebug("GCM", "Register in background DONE");
				return msg;
			}
			
			@Override
			protected void onPostExecute(String msg) {
				Utils.LogDebug("GCM device registered", "Message: " + msg);
			}
		}.execute();
	}
}
