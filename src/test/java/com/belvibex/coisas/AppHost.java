package com.belvibex.coisas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import marketserver.MarketServer;

/**
 * The host's part that Robolectric leaves to the caller: starts the server replacement on this
 * machine and points the app at it, runs the app's background tasks and main looper until nothing
 * is pending, and starts the activities the app asks for.
 */
class AppHost {

	private static PausedExecutorService executor;

	/** Starts the server replacement on 127.0.0.1 with a free port and points the app at it. */
	static MarketServer startServer() throws Exception {
		MarketServer server = MarketServer.start(0);
		System.setProperty("coisas.api.url", server.apiUrl());
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		return server;
	}

	/** Runs background tasks and the main looper until neither has anything left to do. */
	static void settle() {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (executor.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/** Creates, starts and resumes the activity an intent names, then lets the app settle. */
	static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Launches the activity of that class as launch(intent) does. */
	static Activity launch(Class<? extends Activity> type) throws ClassNotFoundException {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Starts the app as a launcher does; returns the splash. */
	static Activity launchApp() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the main screen as the splash does, and lets it settle on Home. */
	static MainActivity startMain() throws ClassNotFoundException {
		return (MainActivity) launch(MainActivity.class);
	}

	/** Opens a fragment through the main screen's callback, as the app's own screens do. */
	static <F extends BaseFragment> F open(MainActivity main, F fragment, Bundle args) {
		main.fragmentCallback.callFragment(fragment, args, false);
		settle();
		return fragment;
	}

	/** The fragment the main screen shows now. */
	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens the results of a keyword search in a category (0 for all) through the callback. */
	static ResultsFragment openResults(MainActivity main, String keywords, long categoryId) {
		ResultsFragment.SearchOptions options = new ResultsFragment.SearchOptions();
		options.keywords = keywords;
		options.categoryId = categoryId;
		Bundle args = new Bundle();
		args.putBundle(ResultsFragment.SEARCH_OPTIONS, options.toBundle());
		return open(main, new ResultsFragment(), args);
	}

	/** Opens a business page through the callback. */
	static BusinessFragment openBusiness(MainActivity main, String id) {
		Bundle args = new Bundle();
		args.putString(BusinessFragment.BUSINESS_ID, id);
		return open(main, new BusinessFragment(), args);
	}

	/** Opens the account screen, taps one of its rows and returns the screen shown then. */
	static Fragment accountRow(MainActivity main, int row) {
		open(main, new AccountFragment(), null).getView().findViewById(row).performClick();
		settle();
		return shown(main);
	}

	/** Signs in through the app's own login screen, as a user does; the app keeps the user. */
	static void signIn(String username, String password) throws ClassNotFoundException {
		logIn(launch(LoginActivity.class), username, password);
	}

	/** Types the user and password into a login screen and taps login. */
	static void logIn(Activity login, String username, String password) {
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		login.findViewById(R.id.button_login).performClick();
		settle();
	}

	/** Types the text into the activity's field with that id. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the positive button of the latest alert dialog. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The text a TextView below the root shows. */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text a TextView shows in the list's row at that position. */
	static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** The shown button with that label (some buttons have no id). */
	static View button(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && !(view instanceof CompoundButton)) {
				return view;
			}
		}
		throw new AssertionError("no button " + activity.getString(label));
	}

	/** Scrolls a list to its last row and lets the next frame lay it out. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		settle();
	}

	/** Launches the activity the given one started last, or returns null when it started none. */
	static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : launch(next);
	}
}
