// Stands in for Google Play services (analytics tracker): screen names, fields, campaign data
// and hits are accepted and sent nowhere.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void set(String key, String value) {
	}

	public void setCampaignParamsOnNextHit(Uri uri) {
	}

	public void send(Map<String, String> params) {
	}
}
