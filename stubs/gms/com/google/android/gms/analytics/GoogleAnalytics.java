// Stands in for Google Play services (analytics): sends nothing anywhere; it only hands out
// trackers and a logger.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private final Logger logger = new Logger();

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public void setDryRun(boolean dryRun) {
	}

	public Logger getLogger() {
		return logger;
	}
}
