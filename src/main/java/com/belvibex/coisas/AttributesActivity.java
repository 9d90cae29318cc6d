/*
 * Lists label and value pairs passed in the intent as a JSON array of two-element arrays. It
 * inflates one row per pair into the container, then sends a GA page view itself. Without the
 * extra the activity finishes at once.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class AttributesActivity extends BaseActivity {

	public static final String JSON_ARRAY = "json_array";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// This is set before onStart runs, so BaseActivity.onStart skips its page view and only
		// the one sent below is recorded.
		autoStartGATracker = false;

		if (!Utils.isEmpty(getIntent().getStringExtra(JSON_ARRAY))) {

			try {
				JSONArray data = new JSONArray(getIntent().getStringExtra(JSON_ARRAY));

				if (data != null) {
					LinearLayout parent = ((LinearLayout) findViewById(R.id.container));

					int l = data.length();
					for (int i = 0; i < l; i++) {
						// Entries that are not arrays are skipped, and a missing label or value
						// shows as empty text.
						JSONArray arrRow = data.optJSONArray(i);

						if (arrRow != null) {
							View itemView = getLayoutInflater().inflate(R.layout.attribute_item, parent, false);

							((TextView) itemView.findViewById(R.id.label)).setText(arrRow.optString(0, "").toString());
							((TextView) itemView.findViewById(R.id.value)).setText(arrRow.optString(1, "").toString());

							parent.addView(itemView);
						}
					}
				}

				String[] screenTitle = { pageTitle, pageSubtitle };
				gaTracker.sendView(screenTitle);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

}
