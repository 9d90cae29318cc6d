/*
 * Starts the server replacement, launches the app as a launcher would, and follows each activity
 * the previous one started until none is left, so activity ends as the last screen reached. It
 * then draws that screen's decor view into a bitmap, draws the latest dialog over it if it is
 * still showing, writes a PNG and stops the server.
 */
package com.belvibex.coisas;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import marketserver.MarketServer;

/**
 * Starts the app as a launcher would, against the server replacement, and lets it run until it
 * settles; prints where it ended and writes a screenshot to target/screenshot.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MarketServer server = AppHost.startServer();
		Activity activity = AppHost.launchApp();
		for (Activity next = AppHost.follow(activity); next != null; next = AppHost.follow(next)) {
			activity = next;
		}
		System.out.println("Reached " + activity.getClass().getSimpleName() + ": "
				+ ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Centres the dialog on the screen image: a 1080-wide screen and an 800-wide dialog
			// give an offset of (1080 - 800) / 2 = 140.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			System.out.println("Dialog showing over it");
		}
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		server.stop();
	}
}
