/*
 * Base class for fragments hosted by a BaseActivity; the casts to BaseActivity here depend on that
 * host. onCreate takes the shared user, database and preferences from BaseActivity's static
 * fields. It also reads the title, subtitle and GA switch from the arguments. onActivityCreated
 * writes those titles into the host activity, and onStart shows them in its action bar and sends a
 * page view unless switched off. Error dialogs and title changes are passed on to the host
 * activity.
 */
package com.belvibex.coisas;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	public static final String PAGE_TITLE = "page_title";
	public static final String PAGE_SUBTITLE = "page_subtitle";

	public static final String DISABLE_AUTO_START_GATRACKER = "disable_gatracker_auto_start";

	public static User user;
	public static DatabaseHandler db;
	public static Preferences preferences;

	protected FragmentCallback fragmentCallback;
	protected CoisasTracker gaTracker;

	// when true, the GA page view is sent as the fragment starts
	protected boolean autoStartGATracker = true;

	protected String pageTitle = null;
	protected String pageSubtitle = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These are copies taken at creation. loginUser and logoutUser in BaseActivity also
		// replace user here.
		db = BaseActivity.db;
		preferences = BaseActivity.preferences;
		// Each fragment gets its own tracker instance.
		gaTracker = new CoisasTrackerGoogleAnalytics(getActivity());
		user = BaseActivity.user;

		setHasOptionsMenu(true);

		// Arguments are optional; without them the titles stay null and the page view is still
		// sent.
		if (getArguments() != null) {
			if (getArguments().containsKey(PAGE_TITLE)) {
				pageTitle = getArguments().getString(PAGE_TITLE);
			}
			if (getArguments().containsKey(PAGE_SUBTITLE)) {
				pageSubtitle = getArguments().getString(PAGE_SUBTITLE);
			}

			// getBoolean returns false for a missing key, so tracking stays on unless the flag is
			// set to true.
			if (getArguments().getBoolean(DISABLE_AUTO_START_GATRACKER)) {
				autoStartGATracker = false;
			}
		}

		Utils.LogDebug("fragment activity", getActivity().getLocalClassName());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This replaces the host activity's title fields, nulls included, so BaseActivity.onStart,
		// when it next runs, shows and reports the fragment's titles instead of its own.
		super.onActivityCreated(savedInstanceState);

		((BaseActivity) getActivity()).pageTitle = pageTitle;
		((BaseActivity) getActivity()).pageSubtitle = pageSubtitle;
	}

	@Override
	public void onStart() {
		super.onStart();

		setTitle(pageTitle);
		setSubtitle(pageSubtitle);

		Utils.LogDebug("fragment started", pageTitle);

		if (autoStartGATracker) {
			gaTracker.sendView(new String[] { pageTitle, pageSubtitle });
		}
	}

	public void setFragmentCallback(FragmentCallback callback) {
		fragmentCallback = callback;
	}

	public void showErrorMessage(String message, DialogInterface.OnClickListener okListener) {
		((BaseActivity) getActivity()).showErrorMessage(message, okListener);
	}

	public void showErrorMessage(int messageId, DialogInterface.OnClickListener okListener) {
		showErrorMessage(getString(messageId), okListener);
	}

	/**
	 * Show login activity
	 */
	public void showLoginActivity() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// The request is started from the fragment, so the result comes back to this fragment's
		// onActivityResult.
		startActivityForResult(intent, Constants.REQUEST_LOGIN);
	}

	public void setTitle(String title) {
		((BaseActivity) getActivity()).setTitle(title);
	}

	/**
	 * Returns the title taken from the arguments, which can be null; the action bar is not read.
	 */
	public String getTitle() {
		return pageTitle;
	}

	public void setSubtitle(String subtitle) {
		((BaseActivity) getActivity()).setSubtitle(subtitle);
	}

	protected void showEndDialog(int messageId) {
		showEndDialog(getString(messageId));
	}

	protected void showEndDialog(String message) {
		MessageDialog dialog = new MessageDialog(getActivity(), message);

		dialog.setButtonOK(R.string.button_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike BaseActivity.showEndDialog, OK pops the back stack instead of finishing
				// the activity.
				getFragmentManager().popBackStack();
			}
		});
		dialog.show();
	}
}
