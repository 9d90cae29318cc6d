package com.belvibex.coisas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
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

	/** Starts the main screen as the splash does, and lets it settle on Home. */
	static MainActivity startMain() throws ClassNotFoundException {
		return (MainActivity) launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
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

	/** Signs in through the app's own login screen, as a user does; the app keeps the user. */
	static void signIn(String username, String password) throws ClassNotFoundException {
		Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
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

	/** Launches the activity the given one started last, or returns null when it started none. */
	static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : launch(next);
	}
}
