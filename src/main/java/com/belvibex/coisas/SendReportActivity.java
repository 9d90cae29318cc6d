/*
 * Lets the user report another user over an auction. It shows the username and auction title from
 * the intent extras, fetches the complaint reasons from the server, lets the user pick one in a
 * dialog, and then posts the report with the typed comment. Reason ids and their display names are
 * kept in two parallel lists filled by optionsCallback, and showOptions reads both at the same
 * index. reasonId stays empty until a pick is made, and the send button checks that before calling
 * sendReport. Both requests go through GetJSONResults, and each callback parses a JSON reply
 * carrying a status and a localized "reason" message.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReportActivity extends BaseActivity {
	
	Button sendButton;
	EditText mEdit;
	TextView report_username, report_business_title, report_business_reason;
	/**
	 * Every field starts as "" so the empty-reason check and the request parameters have a value
	 * before any extras or picks arrive.
	 */
	String comment = "", reasonId = "", auctionId = "", auctionTitle = "", auctionUsername = "", winnerId = "";
	/**
	 * listReasons holds the server ids and listReasonsNames the matching labels; both are appended
	 * in the same loop pass, so index i in one list goes with index i in the other.
	 */
	List<String> listReasons = new ArrayList<String>(), listReasonsNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_report);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			auctionId = extras.getString("auctionId");
			auctionTitle = extras.getString("auctionTitle");
			auctionUsername = extras.getString("auctionUsername");
			winnerId = extras.getString("winnerId");
		}

		report_username = (TextView) findViewById(R.id.report_username);
		report_business_title = (TextView) findViewById(R.id.report_business_title);
		report_business_reason = (TextView) findViewById(R.id.report_business_reason);

		report_username.setText(auctionUsername);
		report_business_title.setText(auctionTitle);

		// The request starts before the click listeners are set, and both lists stay empty until
		// the reply arrives, so a dialog opened earlier shows no items.
		getComplaintOptions();

		LinearLayout report_reason_layout = (LinearLayout) findViewById(R.id.report_reason_layout);
		report_reason_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions();
			}
		});

		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mEdit = (EditText) findViewById(R.id.message_text);
				// The comment is read only at click time and trimmed, so whitespace-only input is
				// sent as an empty string.
				comment = mEdit.getText().toString().trim();
				// An empty reasonId means no reason has been picked yet, so a toast is shown and
				// no request is made.
				if (reasonId.equals("")) {
					Utils.showToastTop(getResources().getString(R.string.write_report), SendReportActivity.this, Toast.LENGTH_LONG);
				} else {
					sendReport();
				}
			}
		});
	}

	private void showOptions() {
		final CharSequence[] Reasonitems = listReasonsNames.toArray(new CharSequence[listReasons.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.options_text));
		builder.setCancelable(true);
		builder.setItems(Reasonitems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.LogDebug("reason", listReasonsNames.get(which) + " " + which);
				report_business_reason.setText( "" + listReasonsNames.get(which));
				// which is the tapped row's index into both lists; for example, tapping the third
				// row sets reasonId to listReasons.get(2).
				reasonId = listReasons.get(which);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void getComplaintOptions() {
		// Request fields are listed in name, value order.
		String[] params = { "action", "complaint_options", "c", user.key };
		new GetJSONResults(this, true, optionsCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
	}

	private com.belvibex.coisas.Callback optionsCallback = new com.belvibex.coisas.Callback() {
		public void onTaskCompleted(String result, int errorMessage) {
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					// A reply only counts as success with status "ok" and a "types" key. Otherwise
					// the server's localized reason is shown and the activity closes, since there
					// would be nothing to choose. If that failure reply has no "reason" object,
					// getJSONObject throws, the catch below logs it, and the activity stays open.
					if (json.has("status") && json.getString("status").equals("ok") && json.has("types")) {
						JSONObject obj;
						JSONArray reasons = json.optJSONArray("types");
						if (reasons != null) {
							int l = reasons.length();
							for (int i = 0; i < l; i++) {
								obj = reasons.optJSONObject(i);
								listReasons.add(obj.optString("id").toString());
								// The label is the entry of the "reason" object keyed by
								// Utils.getLang().
								listReasonsNames.add(obj.getJSONObject("reason").getString(Utils.getLang()));
							}
						}
					}  else {
						Utils.showToastTop(json.getJSONObject("reason").getString(Utils.getLang()), SendReportActivity.this, Toast.LENGTH_LONG);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void sendReport() {
		// Every field is sent even when empty, so comment may be "".
		String[] params = { "action", "report_abuse", "c", user.key, "reason", reasonId, "auction_id", auctionId, "regarding_username", auctionUsername, "comment", comment, "winner_id", winnerId };
		new GetJSONResults(this, true, sendReportCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
	}

	private com.belvibex.coisas.Callback sendReportCallback = new com.belvibex.coisas.Callback() {
		public void onTaskCompleted(String result, int errorMessage) {
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					// On success a non-cancelable dialog shows the server's message, and only its
					// OK button closes the activity. On failure a toast is shown and the screen
					// stays open, so the user can send again.
					if (json.has("status") && json.getString("status").equals("ok")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SendReportActivity.this);
						String alert_str = json.getJSONObject("reason").getString(Utils.getLang());
						builder.setMessage(alert_str).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}  else {
						Utils.showToastTop(json.getJSONObject("reason").getString(Utils.getLang()), SendReportActivity.this, Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
