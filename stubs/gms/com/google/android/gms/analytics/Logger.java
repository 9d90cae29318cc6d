// Stands in for Google Play services (analytics logger): the log level is accepted and nothing
// is logged.
package com.google.android.gms.analytics;

public class Logger {

	public void setLogLevel(int level) {
	}
}
