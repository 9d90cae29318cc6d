// Stands in for Google Play services (analytics hit builders): each builder gives back the
// fields it was given as the hit's map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
