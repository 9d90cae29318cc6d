/*
 * Lets a user ask the server for a password reminder or, after switching modes, a username
 * reminder. A button press trims the typed text and sends it through GetJSONResults, and
 * recoverCallback shows the server's localized reason in an end dialog on success or as a toast
 * otherwise, recording the outcome as a gaTracker event.
 */
package com.belvibex.coisas;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverpwdActivity extends BaseActivity
{
	
	EditText username_or_emailTxt;
	TextView recover_text;
	Button recoverButton;
	Button recoverUsernameLayoutButton;
	
	/**
	 * Static, so the mode is shared by every instance of this activity; onCreate resets it to
	 * false.
	 */
	private static boolean recover_username;
	
	private com.belvibex.coisas.Callback recoverCallback = new com.belvibex.coisas.Callback()
	{
		
		@Override
		public void onTaskCompleted(String result, int errorMessage)
		{
			if (!Utils.isEmpty(result))
			{
				Utils.LogDebug("json result", result);
				try
				{
					JSONObject obj = new JSONObject(result);
					String optStatus = obj.optString("status", "");
					// Read before the status test so both branches can show it; it is "" when
					// "reason" or the current language key is missing.
					String recoverText = obj.optJSONObject("reason") != null ? obj.optJSONObject("reason").optString(Utils.getLang(), "").toString() : "";
					if (optStatus.equals("ok"))
					{
						gaTracker.sendEvent("recover password", "success");
						showEndDialog(recoverText);
					}
					else
					{
						gaTracker.sendEvent("recover password", "failed");
						Utils.showToastTop(recoverText, RecoverpwdActivity.this, Toast.LENGTH_LONG);
					}
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recoverpass);
		recover_username = false;
		username_or_emailTxt = (EditText) findViewById(R.id.username_or_email);
		recover_text = (TextView) findViewById(R.id.recover_txt);
		recoverButton = (Button) findViewById(R.id.button_recover);
		
		recoverButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String username_or_email = username_or_emailTxt.getText().toString().trim();
				if(recover_username){
					recover(username_or_email);
				}else{
					recover(username_or_email);
				}
			}
		});
		
		recoverUsernameLayoutButton = (Button) findViewById(R.id.button_recover_username);
		recoverUsernameLayoutButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// One-way switch: the button hides itself, so there is no way back to password
				// mode until the activity is created again.
				RecoverpwdActivity.recover_username = true;
				recover_text.setText(getString(R.string.text_recover_username));
				username_or_emailTxt.setHint(getString(R.string.email));
				recoverUsernameLayoutButton.setVisibility(View.GONE);
				getSupportActionBar().setTitle(R.string.recoverusername_title);
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void recover(String email_or_username)
	{
		// The caller trims the input, so whitespace-only text reaches this check as "" and gets
		// the same fields message.
		if (Utils.isEmpty(email_or_username))
		{
			Utils.showToastTop(getString(R.string.register_fields_fail), this, Toast.LENGTH_LONG);
		}
		else
		{
			String the_action;
			if(recover_username)
				the_action = "username_reminder";
			else
				the_action = "password_reminder";
				
			// The parameter name follows the mode: username reminders send the text as "email",
			// password reminders as "username_or_email".
			String[] params = { 
					"action", the_action,
					recover_username ? "email" : "username_or_email", email_or_username
				};
			
			new GetJSONResults(RecoverpwdActivity.this, true, recoverCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
		}
	}
}
