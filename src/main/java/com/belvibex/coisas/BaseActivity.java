package com.belvibex.coisas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base for all screens. user, db and preferences are static and replaced on every onCreate, and
 * BaseFragment copies them from here.
 */
public class BaseActivity extends AppCompatActivity {
	public static final String PAGE_TITLE = "page_title";
	public static final String PAGE_SUBTITLE = "page_subtitle";

	public static User user;
	public static DatabaseHandler db;
	public static Preferences preferences;

	CoisasTracker gaTracker;

	// when true, the GA page view is sent as the activity starts
	protected boolean autoStartGATracker = true;

	protected String pageTitle = null;
	protected String pageSubtitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Phones are locked to portrait; tablets may rotate.
		if (!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Must run before autoLogin below, which reads preferences.
		preferences = new Preferences(this);
		db = new DatabaseHandler(this);
		gaTracker = new CoisasTrackerGoogleAnalytics(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// restore the signed-in user, if any
		user = autoLogin();

		// Title comes from the intent extra, or else the activity label. The subtitle stays null
		// unless passed.
		if (getIntent().hasExtra(PAGE_TITLE)) {
			pageTitle = getIntent().getStringExtra(PAGE_TITLE);
		} else {
			pageTitle = getTitle().toString();
		}

		if (getIntent().hasExtra(PAGE_SUBTITLE)) {
			pageSubtitle = getIntent().getStringExtra(PAGE_SUBTITLE);
		}

		Utils.LogDebug("activity created", getTitle().toString());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Utils.LogDebug("activity started", pageTitle);

		// Reapplied on every start, so a pageTitle written after onCreate (BaseFragment does this)
		// is shown.
		setTitle(pageTitle);
		setSubtitle(pageSubtitle);

		if (autoStartGATracker) {
			gaTracker.sendView(new String[] { pageTitle, pageSubtitle });
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls see the new extras instead of the launching intent.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.LogDebug("go back", "menu item: " + item.getItemId());
		
		// Every menu item closes the activity, not just home/up.
		finish();
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * User login
	 * 
	 * @param u
	 *            User
	 */
	public void loginUser(User u) {
		// Stores the user only when the key is non-empty. The caller sets the static user field;
		// fragments, which keep their own, get the user here.
		BaseFragment.user = u;
		if (u.key.length() > 0) {
			preferences.setUser(u);
			preferences.setStaySignedIn(true);
		}
	}

	/**
	 * User logout
	 */
	public void logoutUser() {
		// The stored user is kept, but with the flag off, autoLogin returns an empty User from now
		// on. Fragments, which keep their own user field, get the empty user too.
		preferences.setStaySignedIn(false);
		user = new User();
		BaseFragment.user = user;
	}

	/**
	 * Auto login
	 * 
	 * @return the stored user when staying signed in, otherwise an empty user
	 */
	public static User autoLogin() {
		// Needs the static preferences set first, as onCreate does.
		User u = new User();

		if (preferences.getStaySignedIn()) {
			u = preferences.getUser();
		}

		return u;
	}

	protected void shareTheApp() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.belvibex.coisas");
		startActivity(Intent.createChooser(intent, getString(R.string.recommend_app)));
	}

	protected void likeTheApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}

	protected void showEndDialog(int messageId) {
		showEndDialog(getString(messageId));
	}

	protected void showEndDialog(String message) {
		MessageDialog dialog = new MessageDialog(BaseActivity.this, message);
		dialog.setButtonOK(R.string.button_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Show dialog to close application activity
	 */
	protected void showEndApplicationDialog() {
		MessageDialog dialog = new MessageDialog(BaseActivity.this, R.string.dialog_close_app_confirm_message);
		dialog.setButtonOK(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishFromChild(null);
			}
		});
		dialog.setButtonCancel(R.string.button_cancel, null);
		dialog.show();
	}

	protected void showErrorMessage(String message, DialogInterface.OnClickListener okListener) {
		MessageDialog dialog = new MessageDialog(BaseActivity.this, message);
		dialog.setButtonOK(R.string.button_continue, okListener);
		dialog.show();
	}

	protected void showErrorMessage(int messageId, DialogInterface.OnClickListener okListener) {
		showErrorMessage(getString(messageId), okListener);
	}

	protected void setTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	protected void setSubtitle(String subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
	}

	// show login activity
	public void showLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The same request code BaseFragment uses.
		startActivityForResult(intent, Constants.REQUEST_LOGIN);
	}

}
