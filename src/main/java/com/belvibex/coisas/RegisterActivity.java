/*
 * Collects sign-up details, checks them locally and posts a "register" request, and can open the
 * terms page in WebActivity. checkRegister clears old error marks, marks every empty or unchecked
 * required input, and only when none failed builds the parameter pairs, adding the newsletter
 * flags, a stored device id, the device name and language. registerCallback logs the new user in
 * from the reply and, when that user is authenticated, sets RESULT_OK and shows the end dialog;
 * failed replies show the localized reason as a toast. Name, surname, email and username can be
 * prefilled from intent extras.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity
{
	EditText nameTxt;
	EditText surnameTxt;
	EditText emailTxt;
	EditText usernameTxt;
	EditText passwordTxt;
	Button loginButton;
	
	CheckBox termsChk;
	CheckBox ageChk;
	CheckBox newsletterChk;
	CheckBox campaignChk;
	
	/**
	 * Opens the terms page only when the reply holds an "html" object; the text under the current
	 * language key, or "", is passed on as the web page data.
	 */
	private com.belvibex.coisas.Callback termsCallback = new com.belvibex.coisas.Callback()
	{
		
		@Override
		public void onTaskCompleted(String result, int errorMessage)
		{
			if (!Utils.isEmpty(result))
			{
				try
				{
					JSONObject obj = new JSONObject(result);
					if(obj.optJSONObject("html") != null){
						String termsText = obj.optJSONObject("html").optString(Utils.getLang(), "").toString();
						showTerms(termsText);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	private com.belvibex.coisas.Callback registerCallback = new com.belvibex.coisas.Callback()
	{
		
		@Override
		public void onTaskCompleted(String result, int errorMessage)
		{
			if (!Utils.isEmpty(result))
			{
				try
				{
					JSONObject obj = new JSONObject(result);
					// Read before the status test so the success dialog and the failure toast can
					// both use it.
					String registerText = obj.optJSONObject("reason") != null ? obj.optJSONObject("reason").optString(Utils.getLang(), "").toString() : "";
					
					String optStatus = obj.optString("status", "");
					if (optStatus.equals("ok"))
					{
						// The whole reply is handed to the User constructor and then to loginUser
						// before the authentication check.
						user = new User(obj);
						loginUser(user);
						gaTracker.sendEvent("register", "success");
						
						// When the new user is not authenticated, nothing more is shown and no
						// result is set.
						if(user.isAuthenticated()){
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							showEndDialog(registerText);
						}

					}
					else
					{
						gaTracker.sendEvent("register", "failed");
						Utils.showToastTop(registerText, RegisterActivity.this, Toast.LENGTH_LONG);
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
		
		setContentView(R.layout.activity_register);
		
		nameTxt = (EditText) findViewById(R.id.name);
		surnameTxt = (EditText) findViewById(R.id.surname);
		emailTxt = (EditText) findViewById(R.id.email);
		usernameTxt = (EditText) findViewById(R.id.username);
		passwordTxt = (EditText) findViewById(R.id.password);
		
		termsChk = (CheckBox) findViewById(R.id.check_terms);
		ageChk = (CheckBox) findViewById(R.id.check_age);
		newsletterChk = (CheckBox) findViewById(R.id.check_newsletter);
		campaignChk = (CheckBox) findViewById(R.id.check_campaign);
		
		// Extras let a caller prefill the form; any exception while reading them is printed and
		// the fields keep what they had.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			try
			{
				String i_email = extras.getString("email");
				String i_name = extras.getString("name");
				String i_surname = extras.getString("surname");
				String i_username = extras.getString("username");
				
				emailTxt.setText(i_email);
				nameTxt.setText(i_name);
				surnameTxt.setText(i_surname);
				usernameTxt.setText(i_username);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	private void cleanInputErrors()
	{
		nameTxt.setError(null);
		surnameTxt.setError(null);
		emailTxt.setError(null);
		usernameTxt.setError(null);
		passwordTxt.setError(null);
		termsChk.setError(null);
		ageChk.setError(null);
		newsletterChk.setError(null);
		campaignChk.setError(null);
	}
	
	/**
	 * Takes a View so it fits a click handler; the view itself is not used.
	 */
	public void showTermsAndCondition(View v){
		GetJSONResults termsTask = new GetJSONResults(this, true, termsCallback, GetJSONResults.SMALL_BUFFER_SIZE);
		String[] data = { "action", "terms" };
		termsTask.execute(data);
	}
	
	private void showTerms(String data){
		Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
		intent.putExtra("page_title", getString(R.string.terms_n_conditions));
		intent.putExtra("web_data", data);
		startActivity(intent);
	}
	
	public void checkRegister(View v)
	{
		// Clearing first removes marks left by an earlier attempt, because the check below only
		// sets errors and never clears them.
		cleanInputErrors();
		boolean error = notifyErrorsOnInputsAndReturnTrueIfAny();
		
		if (error)
		{	
			Utils.showToastTop(getString(R.string.register_fields_fail), this, Toast.LENGTH_LONG);
		}
		else
		{
			String name = nameTxt.getText().toString().trim();
			String surname = surnameTxt.getText().toString().trim();
			String email = emailTxt.getText().toString().trim();
			String username = usernameTxt.getText().toString().trim();
			String password = passwordTxt.getText().toString().trim();
			String newsletter = "";
			String marketing = "";
			
			if (newsletterChk.isChecked())
				newsletter = "1";
			else
				newsletter = "0";
			
			if (campaignChk.isChecked())
				marketing = "1";
			else
				marketing = "0";
			
			// The device id is whatever "GCM_REGISTERED" holds in that preferences file, or ""
			// when nothing was stored.
			final SharedPreferences prefs = this.getSharedPreferences("GCM_PREFERENCE", Context.MODE_PRIVATE);
			String device_id = prefs.getString("GCM_REGISTERED", "");
			String device_name = Utils.getDeviceName();
			// Language code of the default locale, e.g. "pt" for Portuguese.
			String device_lang = Locale.getDefault().getLanguage();
			
			// Key, value pairs in one flat array; the password is sent trimmed, like every text
			// field.
			String[] params = { "action", "register", "name", name, "surname", surname, "email", email, "username", username, "password", password, "device_id", device_id, "device_name", device_name, "device_lang", device_lang, "newsletter", newsletter, "marketing", marketing };
			
			new GetJSONResults(RegisterActivity.this, true, registerCallback, GetJSONResults.SMALL_BUFFER_SIZE).execute(params);
		}
	}
	
	/**
	 * Checks every input rather than stopping at the first failure, so all problems are marked at
	 * once; e.g. an empty name and an unchecked age box both get the error and the method returns
	 * true. Text is trimmed before the test, so whitespace-only input is checked as "". The
	 * newsletter and campaign boxes are optional and not checked.
	 */
	private boolean notifyErrorsOnInputsAndReturnTrueIfAny()
	{
		String name = nameTxt.getText().toString().trim();
		String surname = surnameTxt.getText().toString().trim();
		String email = emailTxt.getText().toString().trim();
		String username = usernameTxt.getText().toString().trim();
		String password = passwordTxt.getText().toString().trim();
		boolean terms = termsChk.isChecked();
		boolean age = ageChk.isChecked();
		
		boolean isError = false;
		
		String error = getString(R.string.register_fields_fail);
		
		if (Utils.isEmpty(name))
		{
			nameTxt.setError(error);
			isError = true;
		}

		if (Utils.isEmpty(surname))
		{
			surnameTxt.setError(error);
			isError = true;
		}

		if (Utils.isEmpty(email))
		{
			emailTxt.setError(error);
			isError = true;
		}

		if (Utils.isEmpty(username))
		{
			usernameTxt.setError(error);
			isError = true;
		}

		if (Utils.isEmpty(password))
		{
			passwordTxt.setError(error);
			isError = true;
		}

		// The terms and age boxes are required; unchecked ones are marked like empty fields.
		if (!terms)
		{
			termsChk.setError(error);
			isError = true;
		}

		if (!age)
		{
			ageChk.setError(error);
			isError = true;
		}
		
		return isError;
	}
}
