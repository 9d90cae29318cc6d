package com.belvibex.coisas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the splash registers the device with the server, and a cloud message delivered to
 * GcmBroadcastReceiver becomes a notification whose tap opens the main screen on its subject.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AgainstServer {

	private final Application app = RuntimeEnvironment.getApplication();

	private String registrationId() {
		return app.getSharedPreferences("GCM_PREFERENCE", Context.MODE_PRIVATE).getString("GCM_REGISTERED", "");
	}

	@Test
	public void splashRegistersTheDeviceAndKeepsTheIdOnlyAfterTheServersOk() throws Exception {
		server.stop();
		AppHost.launch(SplashActivity.class);
		assertEquals("", registrationId());

		server = AppHost.startServer();
		AppHost.launch(SplashActivity.class);
		assertTrue(registrationId(), registrationId().startsWith("device-"));
	}

	/**
	 * Delivers a cloud message with the given view and extras (name, value...) to the receiver, runs
	 * the service it starts, and returns the tap intent of the notification posted.
	 */
	private Intent push(String view, String... extras) throws Exception {
		GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();
		app.registerReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), Context.RECEIVER_EXPORTED);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nova mensagem " + view)
				.putExtra("view", view).putExtra("with_sound", "1").putExtra("with_custom_sound", "0");
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendOrderedBroadcast(message, null);
		AppHost.settle();
		app.unregisterReceiver(receiver);

		Intent started = shadowOf(app).getNextStartedService();
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Nova mensagem " + view, shadowOf(notification).getContentText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		return tap;
	}

	/** The fragment the main screen opens on for a tap (each tap hands over a copy of the intent). */
	private static Fragment open(Intent tap) throws Exception {
		return AppHost.shown((MainActivity) AppHost.launch(new Intent(tap)));
	}

	@Test
	public void aMessageAboutABusinessBecomesANotificationThatOpensIt() throws Exception {
		Fragment shown = open(push("item", "item_id", "1001"));

		assertTrue(shown instanceof BusinessFragment);
		assertEquals("1001", shown.getArguments().getString(BusinessFragment.BUSINESS_ID));
	}

	@Test
	public void inboxNotificationsOpenTheInboxOnlyWhenSignedInAndSearchAlertsKeepTheirCategory() throws Exception {
		Intent inbox = push("message_inbox");
		assertTrue(open(inbox) instanceof HomeFragment);
		AppHost.signIn("bruno", "bruno123");
		assertTrue(open(inbox) instanceof AccountMessagesFragment);

		Fragment results = open(push("search_alert", "category_id", "11", "search", "livro"));
		assertTrue(results instanceof ResultsFragment);
		Bundle options = results.getArguments().getBundle(ResultsFragment.SEARCH_OPTIONS);
		assertEquals(11, options.getLong(ResultsFragment.SearchOptions.SEARCH_OPTIONS_CATEGORY_ID));
		assertEquals("livro", options.getString(ResultsFragment.SearchOptions.SEARCH_OPTIONS_KEYWORDS));
	}
}
