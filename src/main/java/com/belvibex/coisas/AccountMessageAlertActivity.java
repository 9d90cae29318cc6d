/*
 * Shows one message alert and lets the user delete it. onCreate reads the message's identifiers
 * from the Intent extras and wires the delete button. onStart requests the message each time the
 * activity starts, and the callback fills the date, text and time views from the first returned
 * message. Delete first asks for confirmation, then sends a delete request with all four
 * identifiers. A successful delete closes the activity, and a failed one shows the server's reason
 * as a toast.
 */
package com.belvibex.coisas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMessageAlertActivity extends BaseActivity {
    
    TextView sent_day;
    TextView message;
    TextView sent_day_time;
    Button deleteButton;
    /**
     * These defaults of "" only survive when the Intent has no extras at all; if extras exist but
     * a key is missing, getStringExtra returns null.
     */
    String topicId = "";
    String isReceiver = "";
    String isRead = "";
    String msgHandle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_alert);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            topicId = intent.getStringExtra("topicId");
            isReceiver = intent.getStringExtra("isReceiver");
            isRead = intent.getStringExtra("isRead");
            msgHandle = intent.getStringExtra("msgHandle");
        }
        
        deleteButton = (Button)findViewById(R.id.msg_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askToDelete();
			}
		});
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // In onStart, not onCreate, so the message is fetched again whenever the activity returns
        // to the foreground.
        getMessageAlert();
    }
    
    private void askToDelete() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Non-cancelable, so the dialog can only be closed through OK or Cancel.
		builder.setMessage(R.string.msg_delete)
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               deleteMessageAlert();
		           }
		       	})
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           // Left empty: the dialog button closes the dialog, and nothing else happens.
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       	});
		AlertDialog alert = builder.create();
		alert.show();
    }

    private void getMessageAlert() {
    	// Request parameters go as alternating name and value strings; the message is chosen by
    	// topicId and the user's key.
    	String[] params = {"action", "read_message", "c", user.key, "topic_id", topicId};
        new GetJSONResults(this, true, getMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
    }
    
    private void deleteMessageAlert() {
    	// Deletion sends every identifier read from the Intent, not only the topic id.
    	String[] params = {"action", "delete_message", "c", user.key,  "topic_id", topicId, "is_receiver", isReceiver, "is_read", isRead, "msg_handle", msgHandle};
        new GetJSONResults(this, true, deleteMsgCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
    }
    
    private com.belvibex.coisas.Callback getMsgCallback = new com.belvibex.coisas.Callback() {
        @Override
        public void onTaskCompleted(String result, int errorMessage) {
            if (!Utils.isEmpty(result)) {

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("status") && json.getString("status").equals("ok")) {
                        if (json.has("messages")) {
                            // Only the first entry of "messages" is read; an empty array makes
                            // getJSONObject throw, and nothing is displayed.
                            String sentDayTxt = json.getJSONArray("messages").getJSONObject(0).getString("sent_day");
                            String messageTxt = json.getJSONArray("messages").getJSONObject(0).getString("message");
                            String sentTimeTxt = json.getJSONArray("messages").getJSONObject(0).getString("sent_day_time");

                            // The views are looked up each time a response arrives instead of once
                            // in onCreate.
                            sent_day = (TextView) findViewById(R.id.sent_day);
                            message = (TextView) findViewById(R.id.message);
                            sent_day_time = (TextView) findViewById(R.id.sent_day_time);

                            sent_day.setText(sentDayTxt);
                            message.setText(messageTxt);
                            sent_day_time.setText(sentTimeTxt);

                        }
                    } else {
                        Utils.showToastTop(json.getJSONObject("reason").getString(Utils.getLang()), AccountMessageAlertActivity.this, Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    private com.belvibex.coisas.Callback deleteMsgCallback = new com.belvibex.coisas.Callback() {
        @Override
        public void onTaskCompleted(String result, int errorMessage) {
            if (!Utils.isEmpty(result)) {

            	Utils.LogDebug("json result", result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("status") && json.getString("status").equals("ok")) {
                    	// Closing the activity is the only sign of success; nothing else is shown.
                    	finish();
                    } else {
                        Utils.showToastTop(json.getJSONObject("reason").getString(Utils.getLang()), AccountMessageAlertActivity.this, Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
